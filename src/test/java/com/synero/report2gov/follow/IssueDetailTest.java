/*
 * Robolectric tests of the request detail screen. The first test opens it from the request list
 * and checks its fields, map camera, map marker and history rows. It then changes the request's
 * status on the server and checks that a ten-second poll picks the change up. The second test
 * checks that a saved photo upload failure raises a notification, that tapping it shows an error
 * dialog with Retry and Close, and that Retry re-sends the photo. The third test checks that
 * pausing and resuming the screen leaves exactly one poll queued. texts(Activity, ids) flattens
 * several views' texts into one list so one assertion covers a whole screen.
 */
package com.synero.report2gov.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.synero.report2gov.R;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.sync.SyncService;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

public class IssueDetailTest extends FollowTestBase {

	@Test
	public void showsTheRequestItsMapAndHistoryAndFollowsTheServerEveryTenSeconds() throws Exception {
		// Two photos are attached, so the screen shows "2 Attachments" and the history has two
		// Photo rows next to Submitted.
		long id = pothole(photo("a.jpg", 200, 100), photo("b.jpg", 2000, 1500));
		ListView list = openRequests();
		// Position 1 skips the section header that the request list shows at position 0.
		list.performItemClick(null, 1, id);
		Activity detail = start(shadowOf(app).getNextStartedActivity());
		// This lets the detail screen's background loading finish before its views are read.
		finishTasks();
		assertEquals(Arrays.asList("10001", "Pothole", "12 Oak St, Riverton, IL 62701", "Open", "Deep pothole by the curb",
				"2 Attachments", "Add Comment"), texts(detail, R.id.text_request_id, R.id.text_request_name,
				R.id.text_request_location, R.id.text_last_activity_status, R.id.edit_original_comment,
				R.id.btn_photo_attachments, R.id.btn_add_comment));
		GoogleMap map = googleMap(detail);
		CameraPosition camera = map.getCameraPosition();
		// The camera is centred on the request's own coordinates at zoom 13.
		assertEquals(Arrays.asList(39.78, -89.70, 13f), Arrays.asList(camera.target.latitude, camera.target.longitude, camera.zoom));
		assertEquals(1, ((List<?>) field(map, "markers")).size());
		ListView history = detail.findViewById(R.id.listView1);
		List<String> kinds = new java.util.ArrayList<>(); // rows of the same second come in no set order
		for (int row = 0; row < history.getAdapter().getCount(); row++)
			kinds.add(texts(history.getAdapter().getView(row, null, history)).get(0));
		java.util.Collections.sort(kinds);
		// After sorting, the three history rows compare in a fixed order however they were loaded.
		assertEquals(Arrays.asList("Photo", "Photo", "Submitted"), kinds);

		// Request 1001 is the server's id for the pothole created above.
		setStatus(1001, "Closed");
		// Moving the main looper on by ten seconds runs the pending poll, which fetches the new
		// status.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		finishTasks();
		// Once the request is Closed, the Add Comment button has no text left, so only the status
		// text remains; the history gains a fourth row for the change.
		assertEquals(Arrays.asList("Closed"), texts(detail, R.id.text_last_activity_status, R.id.btn_add_comment));
		assertEquals(4, history.getAdapter().getCount());
	}

	@Test
	public void savedUploadErrorsOfferRetryAndClose() throws Exception {
		// Nothing is written at this path, so the photo upload fails and the failure is saved
		// against the request.
		String lost = new File(app.getExternalFilesDir(null), "lost.jpg").getPath(); // gone before it was sent
		long id = pothole(lost);
		// text() joins a notification's title and body with " / ", so the prefix picks out the
		// upload-failure notification.
		Notification failed = notifications().stream().filter(n -> text(n).startsWith("Photo Upload Failed / ")).findFirst().get();
		assertEquals("Photo Upload Failed / 1 attachments failed to send", text(failed));
		// Tapping the notification is simulated by handing its saved intent to the running main
		// activity.
		deliver(main, shadowOf(failed.contentIntent).getSavedIntent());
		start(shadowOf(app).getNextStartedActivity());
		finishTasks();
		Dialog errors = ShadowDialog.getLatestDialog();
		ListView files = errors.findViewById(R.id.errorList);
		assertEquals(Arrays.asList("lost.jpg"), texts(files.getAdapter().getView(0, null, files)));

		// photo() writes a real image at the same path and returns that path, so Retry can now
		// send the file.
		assertEquals(lost, photo("lost.jpg", 300, 200)); // found again
		errors.findViewById(R.id.btn_error_retry).performClick();
		// Retry hands the work to SyncService with the add_photos action; running the service
		// uploads the file to request 1001 and clears the saved errors.
		assertEquals("add_photos", runService(SyncService.class).getAction());
		assertEquals(1, AggregatorApiClient.getInstance(app).pullRequestPhotos(1001).length());
		assertNull(savedErrors(id));
		assertFalse(errors.isShowing());

		// A second request whose attachment path does not exist, so opening its detail shows the
		// error dialog at once.
		long other = request(true, "Graffiti", 104, 39.76, -89.60, "40 Elm St, Riverton, IL", "Tags on the wall", lost + ".gone");
		detail(other);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_error_close).performClick();
		assertNull(savedErrors(other));
		// Close drops the saved errors without starting any service.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void leavingAndComingBackWithinTenSecondsKeepsOnePoll() throws Exception {
		Activity detail = detail(pothole());
		ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
		// Number of messages queued on the main looper, including the next poll, before the pause
		// and resume.
		int pending = queue.internalGetSize();
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(detail);
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(detail);
		finishTasks();
		// An equal count shows that resuming did not queue a second poll next to the first.
		assertEquals(pending, queue.internalGetSize()); // the next poll, once
	}

	/** The texts of the views with these ids that are shown. */
	static List<String> texts(Activity screen, int... ids) {
		// Texts are collected in the order of the ids, so callers can compare them to one expected
		// list.
		List<String> texts = new java.util.ArrayList<>();
		for (int id : ids)
			texts.addAll(texts(screen.findViewById(id)));
		return texts;
	}

	/**
	 * The saved errors are read from default shared preferences under the key getUserId() + id;
	 * null means nothing is saved for that request.
	 */
	private Object savedErrors(long id) {
		return PreferenceManager.getDefaultSharedPreferences(app).getAll()
				.get(SessionManager.getInstance(app).getUserId() + id);
	}
}
