/*
 * Tests of adding a comment to a sent request from its detail screen. `addComment` clicks the
 * detail's button, builds the comment screen from the intent started for a result, and can pick a
 * photo before tapping Add. `typeAndAdd` sets the text, calls the Add handler directly and lets
 * tasks finish. Photos reach the server only when SyncService runs afterwards. The rotation test
 * recreates the screen while the camera or the remove screen is still due to answer.
 */
package com.synero.report2gov.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.synero.report2gov.R;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.control.AddCommentSubActivity;
import com.synero.report2gov.control.CommentSubActivityTest;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserDataDb;
import com.synero.report2gov.sync.SyncService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AddCommentTest extends FollowTestBase {

	@Test
	public void rulesThenTheCommentAndItsPhotosReachTheServer() throws Exception {
		// pothole sends the request, which becomes 1001 on the server as pullRequestPhotos
		// expects.
		long id = pothole();
		Activity detail = detail(id);

		AddCommentSubActivity screen = addComment(detail, "ok  ", false); // too short, and no photo
		assertEquals("Comment Too Short", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Each rejection leaves the same screen open, so later attempts reuse it.
		typeAndAdd(screen, "x".repeat(4001));
		assertEquals("Comment Too Long", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Two photos picked from the library make the counter read "2".
		pickPhotos(screen, photo("c.jpg", 300, 200), photo("d.jpg", 300, 200));
		typeAndAdd(screen, "Please fill it before winter");
		assertEquals("Comment has been added", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		// Add queues SyncService with "add_photos", and running it uploads both photos to request
		// 1001.
		assertEquals("add_photos", runService(SyncService.class).getAction());
		assertEquals(2, AggregatorApiClient.getInstance(app).pullRequestPhotos(1001).length());

		addComment(detail, "", true); // a photo alone is enough
		assertEquals("Comment has been added", ShadowToast.getTextOfLatestToast());
		runService(SyncService.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the detail's next update
		finishTasks();
		ListView history = detail.findViewById(R.id.listView1);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < history.getAdapter().getCount(); i++)
			rows.add(texts(history.getAdapter().getView(i, null, history)).get(0));
		// Two comments and three photos (two, then one) appear in the history, matching "3
		// Attachments".
		assertEquals(Arrays.asList(2, 3), Arrays.asList(Collections.frequency(rows, "Comment"), Collections.frequency(rows, "Photo")));
		assertEquals("3 Attachments", ((TextView) detail.findViewById(R.id.btn_photo_attachments)).getText().toString());
	}

	/** Opens the comment screen from the detail's button, with a picked photo if asked, and taps Add. */
	private AddCommentSubActivity addComment(Activity detail, String text, boolean photo) throws Exception {
		detail.findViewById(R.id.btn_add_comment).performClick();
		ShadowActivity.IntentForResult opened = shadowOf(detail).getNextStartedActivityForResult();
		// setup takes the screen through create, start and resume with the detail's intent, so its
		// request id is present.
		ActivityController<AddCommentSubActivity> controller = Robolectric.buildActivity(AddCommentSubActivity.class,
				opened.intent).setup();
		if (photo)
			pickPhotos(controller.get(), photo("e.jpg", 300, 200));
		typeAndAdd(controller.get(), text);
		return controller.get();
	}

	private void typeAndAdd(AddCommentSubActivity screen, String text) throws Exception {
		((EditText) screen.findViewById(R.id.edit_comment)).setText(text);
		screen.onBtnAddClick(null);
		finishTasks();
	}

	/** Chooses "from library" in the photo menu and answers as the photo picker does. */
	private void pickPhotos(AddCommentSubActivity screen, String... paths) {
		attach(screen, paths);
		// The counter must equal the number of paths just attached.
		assertEquals(String.valueOf(paths.length), ((TextView) screen.findViewById(R.id.text_counter)).getText().toString());
	}

	/** Photos, the camera's path and the remove screen's snapshot outlive rotations. */
	@Test
	public void rotationKeepsThePhotos() throws Exception {
		long id = pothole();
		Activity detail = detail(id);
		detail.findViewById(R.id.btn_add_comment).performClick();
		ActivityController<AddCommentSubActivity> screen = Robolectric.buildActivity(AddCommentSubActivity.class,
				shadowOf(detail).getNextStartedActivityForResult().intent).setup();
		String picked = photo("c.jpg", 300, 200);
		pickPhotos(screen.get(), picked);
		// A content provider under the MediaStore authority gives the camera item somewhere to
		// create its file.
		Robolectric.buildContentProvider(CommentSubActivityTest.Media.class).create(MediaStore.AUTHORITY);
		// Item 1 starts the camera, and the recreate that follows checks that its file path
		// survives to the result.
		menu(screen.get(), 1); // the camera
		screen.recreate();
		// The camera's result arrives with no data, and the saved path is stored as the second
		// photo under the app's external files folder.
		shadowOf(screen.get()).callOnActivityResult(1, Activity.RESULT_OK, null);
		UserDataDb db = SessionManager.getInstance(app).GetUserDataDb();
		List<String> photos = db.getRequestPhotos(id);
		assertEquals(picked, photos.get(0));
		assertEquals(app.getExternalFilesDir(null), new File(photos.get(1)).getParentFile());
		// Item 2 opens the remove screen, and the screen is recreated before that answers too.
		menu(screen.get(), 2);
		screen.recreate();
		db.removeRequestPhotos(id, Arrays.asList(picked));
		// With the picked photo already dropped from the database, the remove screen's result
		// deletes its file.
		shadowOf(screen.get()).callOnActivityResult(777, Activity.RESULT_OK, null);
		assertFalse(new File(picked).exists());
	}

	/** Taps the item of the photo menu; returns the intent it starts. */
	private static Intent menu(Activity screen, int item) {
		// withText finds the "Photos" control that opens the menu.
		withText(screen.getWindow().getDecorView(), "Photos").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}
}
