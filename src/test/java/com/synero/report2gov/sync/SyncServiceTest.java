/*
 * Tests the background submission of a new report. CommentSubActivity saves the request locally,
 * and runServices then runs the started services against the test server. The tests read back the
 * local request row, the server's photo list, shared preferences, notifications, and the count of
 * "refresh" broadcasts. The cases are a submit with photos where one file has been deleted, an
 * unverified account offered the verification mail, and a submit with no server reachable, which
 * leaves the row pending.
 */
package com.synero.report2gov.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.R;
import com.synero.report2gov.ReportTestBase;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.control.CommentSubActivity;
import com.synero.report2gov.model.SessionManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SyncServiceTest extends ReportTestBase {

	/** The notifications shown, as "title / text". */
	private List<String> notified() {
		return notifications().stream().map(AppTestBase::text).collect(Collectors.toList());
	}

	private long refreshes() {
		// Counts the "refresh" broadcasts the services sent, each one telling the request lists to
		// reload.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> "refresh".equals(i.getAction())).count();
	}

	/** Describes a new streetlight report with photos, submits it and closes the screen. */
	private long submit(String... photos) throws Exception {
		// chooseType builds the screen's intent for a streetlight report at that address, and
		// setup takes the activity up to resumed.
		ActivityController<CommentSubActivity> comment = Robolectric.buildActivity(CommentSubActivity.class,
				chooseType("12 Oak St, Riverton, IL 62701", 39.78, -89.65, 2)).setup();
		if (photos.length > 0)
			attach(comment.get(), photos);
		((EditText) comment.get().findViewById(R.id.edit_comment)).setText("Light out in front of the library.");
		// button2 submits the report.
		comment.get().findViewById(R.id.button2).performClick();
		comment.pause().stop().destroy();
		// The activity records the new local row id in its own intent, and -1 means none was
		// recorded.
		return comment.get().getIntent().getLongExtra("request_id", -1);
	}

	@Test
	public void submitStoresTheAnswerAndUploadsThePhotos() throws Exception {
		signIn(startApp());
		File dcim = new File(app.getCacheDir(), "DCIM");
		String gone = photo(dcim, "gone.jpg", 800, 600);
		long id = submit(photo(dcim, "big.jpg", 1600, 1200), photo(dcim, "small.jpg", 800, 600), gone);
		// The photo is deleted after submitting but before the services run, so its upload fails.
		new File(gone).delete();
		runServices();

		Cursor row = SessionManager.getInstance(app).GetUserDataDb().getRequestById(id);
		row.moveToFirst();
		long server = row.getLong(row.getColumnIndex("request_id"));
		assertEquals("Open 12 Oak St", row.getString(row.getColumnIndex("status")) + " "
				+ row.getString(row.getColumnIndex("street_num")) + " " + row.getString(row.getColumnIndex("street")));
		row.close();
		JSONArray files = AggregatorApiClient.getInstance(app).pullRequestPhotos(server);
		// The 1600×1200 photo is uploaded as an optimized copy, while the 800×600 one keeps its
		// name.
		assertEquals("optimized_big.jpg small.jpg", files.getJSONObject(0).getString("name") + " " + files.getJSONObject(1).getString("name"));
		assertEquals(2, files.length());

		// Paths of failed photos are kept in a string set keyed by the user id combined with the
		// local id.
		assertEquals(Collections.singleton(gone), PreferenceManager.getDefaultSharedPreferences(app)
				.getStringSet(SessionManager.getInstance(app).getUserId() + id, null));
		assertEquals(Arrays.asList("Photo Upload Failed / 1 attachments failed to send"), notified());
		assertEquals(2, refreshes());
		assertTrue(SessionManager.getInstance(app).GetUserDataDb().getRequestPhotos(id).isEmpty());
		// The local photo list is cleared and no copies are left in external storage.
		assertEquals(0, app.getExternalFilesDir(null).list().length);
	}

	@Test
	public void unverifiedAccountIsOfferedTheVerificationMail() throws Exception {
		// Registers an account that is never verified.
		AggregatorApiClient.getInstance(app).register("Nia", "Park", "nia@report2gov.test", "secret34");
		signIn(startApp(), "nia@report2gov.test", "secret34");
		Activity comment = start(chooseType("100 Main St, Riverton, IL", 39.7817, -89.6501, 3));
		((EditText) comment.findViewById(R.id.edit_comment)).setText("Bin left at the curb since Monday.");
		comment.findViewById(R.id.button2).performClick();
		waitFor("the account check", () -> alert().startsWith("Account Not Verified"));
		// The screen stays open while the dialog waits for an answer.
		assertFalse(comment.isFinishing());
		// The negative button requests the verification mail. The screen then closes, and the
		// request is still sent.
		press(DialogInterface.BUTTON_NEGATIVE);
		finishTasks();
		assertEquals("A verification email has been sent.", ShadowToast.getTextOfLatestToast());
		assertTrue(comment.isFinishing());
		runServices();
		assertEquals(Arrays.asList("Request Sent / Graffiti"), notified());
	}

	@Test
	public void submitWithoutNetworkIsNotifiedAndKeptPending() throws Exception {
		signIn(startApp());
		long id = submit();
		// Set after the submit but before the services run, so only the upload meets the dead
		// port.
		setConfig("api_url", "http://127.0.0.1:1/api/v1/");
		runServices();
		assertEquals(Arrays.asList("Request Not Sent / No network connection. Please try again later."), notified());
		assertEquals(0, refreshes());
		Cursor row = SessionManager.getInstance(app).GetUserDataDb().getRequestById(id);
		row.moveToFirst();
		// A null request_id means the row never got a server id and is still pending.
		assertTrue(row.isNull(row.getColumnIndex("request_id")));
		row.close();
	}
}
