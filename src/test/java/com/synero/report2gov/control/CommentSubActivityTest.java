/*
 * Tests the comment screen of a new draft report: the comment length rules, adding photos from the
 * in-app picker and the camera, removing them, and what follows a submit in the brandless app.
 * Media answers media-store queries with the paths in its static images list and records the path
 * a camera scan asks for. submit, badge, photos and pick drive the screen and read its photo
 * counter. bringItOn leaves a submitted report at its first dialog, and sent tears the screen
 * down, runs queued services and lists what the back end stored.
 */
package com.synero.report2gov.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.synero.report2gov.R;
import com.synero.report2gov.ReportTestBase;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.api.contracts.RequestObject;
import com.synero.report2gov.model.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CommentSubActivityTest extends ReportTestBase {

	/** The device's media store: the images the picker lists, and the scan of a camera's file. */
	public static class Media extends Provider {
		/**
		 * Static, so the test can fill it before the provider is built and query can read it
		 * afterwards; because it outlives a single test, each test must clear it first.
		 */
		static final List<String> images = new ArrayList<>();
		static String scanned;

		/**
		 * Ignores the projection, selection and sort order: every query returns one DATA column
		 * with one row per listed path, in list order.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String image : images)
				rows.addRow(new Object[] { image });
			return rows;
		}
		@Override public Bundle call(String method, String arg, Bundle extras) {
			// Keeps the argument so the test can find the file the camera flow names; the returned
			// bundle always carries the same image URI under EXTRA_STREAM.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
			return out;
		}
	}

	/**
	 * Sets the text, presses the submit button and returns the latest alert in the "title:
	 * message" form the assertions compare against.
	 */
	private String submit(Activity comment, CharSequence text) {
		((EditText) comment.findViewById(R.id.edit_comment)).setText(text);
		comment.findViewById(R.id.button2).performClick();
		return alert();
	}

	/**
	 * Joins the counter text with shown or hidden; for example, a counter of 2 with a visible
	 * badge gives "2 shown".
	 */
	private static String badge(Activity comment) {
		return ((TextView) comment.findViewById(R.id.text_counter)).getText()
				+ (comment.findViewById(R.id.photo_count_badge).getVisibility() == View.VISIBLE ? " shown" : " hidden");
	}

	/** Photos, then the item of the add-photos menu, which must list the given items. */
	private static IntentForResult photos(Activity comment, int item, int items) {
		withText(comment.getWindow().getDecorView(), "Photos").performClick();
		// The menu's item count follows the draft: two items before any photo is attached and
		// three afterwards, when the removal item at index 2 appears.
		assertEquals(items, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(comment).getNextStartedActivityForResult();
	}

	/**
	 * Picks photos in the picker the chooser offers (the app's picker, its OK off until a pick), at
	 * the given grid positions (a second tap unpicks); returns the picked paths.
	 */
	private String[] pick(Activity comment, int items, int... positions) throws Exception {
		IntentForResult chooser = photos(comment, 0, items);
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps the real pick intent in EXTRA_INTENT; resolving it through the package
		// manager and setting the class explicitly starts whichever activity handles it, and the
		// next line requires that to be the app's own gallery.
		Activity picker = start(new Intent(pick).setClassName(app, app.getPackageManager().resolveActivity(pick, 0).activityInfo.name));
		assertTrue(picker instanceof CustomGallerySubActivity);
		GridView grid = (GridView) picker.findViewById(R.id.gridGallery);
		// OK stays disabled until at least one image is picked.
		assertFalse(picker.findViewById(R.id.btnGalleryOk).isEnabled());
		for (int position : positions)
			grid.performItemClick(grid.getChildAt(position), position, position);
		picker.findViewById(R.id.btnGalleryOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Passes the picker's result back to the comment screen under the chooser's intent, as the
		// system would when the picker closes.
		shadowOf(comment).receiveResult(chooser.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return shadowOf(picker).getResultIntent().getStringArrayExtra("all_path");
	}

	@Test
	public void commentRulesAndPhotosFromPickerCameraAndRemoval() throws Exception {
		signIn(startApp());
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		File dcim = new File(app.getCacheDir(), "DCIM");
		// Cleared because the list is static and would otherwise still hold paths from an earlier
		// test.
		Media.images.clear();
		for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" })
			Media.images.add(photo(dcim, name, 640, 480));
		Activity comment = start(chooseType("12 Oak St, Riverton, IL", 39.78, -89.65, 3));
		// -1 marks a missing draft id; the id is used later to read the draft's photos directly
		// from the user data store.
		long draft = comment.getIntent().getLongExtra("request_id", -1);
		assertEquals("0 hidden", badge(comment));

		// Surrounding spaces don't count: "  abc   " trims to three characters, which is below the
		// five-character minimum.
		assertEquals("Comment Too Short: Please describe the issue in at least 5 characters.", submit(comment, "  abc   "));
		press(DialogInterface.BUTTON_POSITIVE);
		// 4001 characters is one over the limit; each error dialog is dismissed before the next
		// submit.
		assertEquals("Comment Too Long: Comments can be at most 4000 characters long.", submit(comment, "x".repeat(4001)));
		press(DialogInterface.BUTTON_POSITIVE);

		// The menu has two items here because the draft has no photos yet.
		pick(comment, 2, 0, 1);
		assertEquals("2 shown", badge(comment));
		// The first pick gave a and b, and this one gives a and c, yet the badge reads 3, so a
		// photo picked twice is counted once.
		assertArrayEquals(new String[] { Media.images.get(0), Media.images.get(2) }, pick(comment, 3, 0, 1, 2, 1));
		assertEquals("3 shown", badge(comment));

		IntentForResult camera = photos(comment, 1, 3);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera's file is the path the media provider was asked to scan, and it must sit in
		// the app's external files directory.
		File shot = new File(Media.scanned);
		assertEquals(app.getExternalFilesDir(null), shot.getParentFile());
		// No camera runs, so the test writes the image at that name itself; the OK result with no
		// data then adds it as the fourth photo.
		photo(shot.getName(), 800, 600);
		shadowOf(comment).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals("4 shown", badge(comment));

		IntentForResult removal = photos(comment, 2, 3);
		Activity remove = start(removal.intent);
		GridView grid = (GridView) remove.findViewById(R.id.gridGallery);
		// The grid fills in the background, so the clicks wait until all four photos are laid out.
		waitFor("the photos", () -> grid.getChildCount() == 4);
		for (int position : new int[] { 0, 3 })
			grid.performItemClick(grid.getChildAt(position), position, position);
		// The button label counts the selection: two taps give "Remove 2 Photos".
		assertEquals("Remove 2 Photos", ((TextView) remove.findViewById(R.id.btnGalleryOk)).getText().toString());
		remove.findViewById(R.id.btnGalleryOk).performClick();
		assertEquals("Photos removed.", ShadowToast.getTextOfLatestToast());
		shadowOf(comment).receiveResult(removal.intent, shadowOf(remove).getResultCode(), shadowOf(remove).getResultIntent());
		assertEquals("2 shown", badge(comment));
		// Removing positions 0 and 3 leaves b and c in the draft; the picked file a stays on disk,
		// while the camera shot, which the app created, is deleted.
		assertEquals(Media.images.subList(1, 3), SessionManager.getInstance(app).GetUserDataDb().getRequestPhotos(draft));
		assertFalse(shot.exists());
		assertTrue(new File(Media.images.get(0)).exists());

		((EditText) comment.findViewById(R.id.edit_comment)).setText("Graffiti on the underpass wall.");
		comment.findViewById(R.id.button2).performClick();
		// A valid comment finishes the screen with RESULT_OK instead of raising an alert.
		assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
		assertTrue(comment.isFinishing());
	}

	/** As the brandless app, a report from a city with no service, with a photo; back at "We Got It!". */
	private ActivityController<CommentSubActivity> bringItOn() throws Exception {
		// Set before startApp so the app starts with this brand setting.
		setConfig("brand", "0");
		signIn(startApp());
		// Built with an ActivityController so the tests can recreate the screen and drive pause,
		// stop and destroy themselves.
		ActivityController<CommentSubActivity> comment = Robolectric.buildActivity(CommentSubActivity.class,
				chooseType("233 S Wacker Dr, Chicago, IL 60606", 41.8781, -87.6298, 1)).setup();
		// attach gives the draft its one photo without going through the menu; this is the photo
		// the sent report counts.
		attach(comment.get(), photo("IMG_1.jpg", 640, 480));
		assertTrue(submit(comment.get(), "Deep pothole at the corner.").startsWith("We Got It!: "));
		return comment;
	}

	/** The requests in the back end's store, with their photo counts, once the finished screen's services ran. */
	private List<String> sent(ActivityController<CommentSubActivity> comment) throws Exception {
		assertTrue(comment.get().isFinishing());
		// Destroying the finished screen and then running services lets the queued work, photo
		// uploads included, reach the back end before it is queried.
		comment.pause().stop().destroy();
		runServices();
		AggregatorApiClient api = AggregatorApiClient.getInstance(app);
		List<String> requests = new ArrayList<>();
		// pullRequestUpdates(0) lists the stored requests; each becomes a "type: detail (photo
		// count)" line.
		for (RequestObject r : api.pullRequestUpdates(0).requests)
			requests.add(r.requestType + ": " + r.detail + " (" + api.pullRequestPhotos(r.requestId).length() + ")");
		return requests;
	}

	@Test
	public void bringItOnSendsTheCompanionRequestToo() throws Exception {
		ActivityController<CommentSubActivity> comment = bringItOn();
		// Accepting at "We Got It!" leads to "Thank You!" and adds a second request with no
		// photos.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(alert().startsWith("Thank You!: "));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Road Problem: Deep pothole at the corner. (1)",
				"Bring Report2Gov to my community: Deep pothole at the corner. (0)"), sent(comment));
	}

	@Test
	public void notNowStillUploadsThePhoto() throws Exception {
		ActivityController<CommentSubActivity> comment = bringItOn();
		// Declining skips the second request, but the first report still uploads its photo.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of("Road Problem: Deep pothole at the corner. (1)"), sent(comment));
	}

	@Test
	public void weGotItAndThankYouStayTillAnswered() throws Exception {
		bringItOn();
		for (String title : new String[] { "We Got It!", "Thank You!" }) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Back must not dismiss either dialog; only a button press moves on to the next step.
			dialog.onBackPressed();
			assertTrue(title, dialog.isShowing());
			press(DialogInterface.BUTTON_POSITIVE);
		}
	}

	@Test
	public void rotationAtThankYouKeepsTheSentPhoto() throws Exception {
		ActivityController<CommentSubActivity> comment = bringItOn();
		press(DialogInterface.BUTTON_POSITIVE);
		// Recreating the screen at "Thank You!" mimics a rotation; backing out afterwards must
		// still leave the report with its one photo.
		comment.recreate();
		comment.get().onBackPressed();
		assertEquals(List.of("Road Problem: Deep pothole at the corner. (1)"), sent(comment));
	}

	/** A draft's photos outlive a rotation, also one while the remove screen is open, and go when the draft is left. */
	@Test
	public void rotationKeepsTheDraftsPhotosTillItIsLeft() throws Exception {
		signIn(startApp());
		ActivityController<CommentSubActivity> comment = Robolectric.buildActivity(CommentSubActivity.class,
				chooseType("12 Oak St, Riverton, IL", 39.78, -89.65, 3)).setup();
		long draft = comment.get().getIntent().getLongExtra("request_id", -1);
		String[] shots = { photo("IMG_1.jpg", 640, 480), photo("IMG_2.jpg", 640, 480) };
		attach(comment.get(), shots);
		// Opens the removal item, at index 2, and then rotates while that screen is open.
		photos(comment.get(), 2, 3);
		comment.recreate();
		// Removes the first shot directly in the store and then delivers a result under request
		// code 777; the recreated screen must recount from the store, showing "1 shown", and
		// delete the removed file.
		SessionManager.getInstance(app).GetUserDataDb().removeRequestPhotos(draft, List.of(shots[0]));
		shadowOf(comment.get()).callOnActivityResult(777, Activity.RESULT_OK, null);
		assertEquals("1 shown", badge(comment.get()));
		assertFalse(new File(shots[0]).exists());
		// Leaving the draft with back and destroying the screen must delete the remaining shot as
		// well.
		comment.get().onBackPressed();
		comment.pause().stop().destroy();
		assertFalse(new File(shots[1]).exists());
	}

	@Test
	public void removeScreenLeavesNoThreadRunning() throws Exception {
		signIn(startApp());
		// waitFor passes once no live thread's class is nested in RemovePhotoSubActivity, meaning
		// its loader thread has ended.
		start(new Intent(app, RemovePhotoSubActivity.class).putExtra("request_id", 1L));
		waitFor("the photo loader to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(RemovePhotoSubActivity.class.getName() + "$")));
	}
}
