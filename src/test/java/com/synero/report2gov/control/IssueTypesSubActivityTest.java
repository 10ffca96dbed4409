/*
 * Robolectric tests of the issue-type picker, reached from the map's new-request flow, from a home
 * button after sign-in, or directly by intent. `open` starts the screen and waits until its list
 * has an adapter. After that, taps plus a second of main-looper time reveal each level of the type
 * tree as the list's visible row texts. The tests check that Back and Up climb one level and leave
 * only when there is nothing to climb. They also check that a leaf type creates a draft request
 * that is deleted when its comment screen is backed out of, and how a location outside the served
 * area is flagged.
 */
package com.synero.report2gov.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.synero.report2gov.R;
import com.synero.report2gov.ReportTestBase;
import com.synero.report2gov.model.SessionManager;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class IssueTypesSubActivityTest extends ReportTestBase {

	/**
	 * The list of the screen opened last; `open` replaces it, and `tap` and `shown` always read
	 * this one.
	 */
	private ListView types;

	/**
	 * Types arrive asynchronously, so reading the list before its adapter is set would give an
	 * empty level.
	 */
	private Activity open(Intent intent) throws Exception {
		Activity activity = start(intent);
		types = (ListView) activity.findViewById(R.id.issue_type_list);
		waitFor("the types", () -> types.getAdapter() != null);
		return activity;
	}

	/** Taps a row and lets the next level slide in. */
	private List<String> tap(int position) {
		shadowOf(types).performItemClick(position);
		return shown();
	}

	private List<String> shown() {
		// One second of looper time lets the level's slide and any posted work finish, since
		// visibleTexts reads only what is on screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return visibleTexts(types);
	}

	@Test
	public void typeTreeFromTheMapCreatesAndDropsTheDraft() throws Exception {
		MainFrameActivity main = startApp();
		signIn(main);
		runServices();
		// This fix reappears below as the draft's latitude and longitude.
		fix(39.7812, -89.6501);
		drawer(main, R.id.drawer_requests);
		shadowOf(main).clickMenuItem(R.id.action_new);
		// The new-request action starts a service for the address, and it must be queued before
		// runServices answers it.
		waitFor("the fix", () -> shadowOf(app).peekNextStartedService() != null);
		// The answered address lines come back joined by ", " as the screen's address line checked
		// below.
		runServices(address(0, 0, "12 Oak St", "Riverton, IL 62701"));
		main.findViewById(R.id.btn_service_request).performClick();

		Activity activity = open(shadowOf(app).getNextStartedActivity());
		assertEquals("12 Oak St, Riverton, IL 62701", ((TextView) activity.findViewById(R.id.txt_address)).getText().toString());
		assertEquals(Arrays.asList("Streets & Sidewalks", "Trash & Recycling", "Streetlight Out", "Graffiti"), shown());
		// Position 0 of the top level opens "Streets & Sidewalks", and position 2 there opens
		// "Traffic Signs".
		assertEquals(Arrays.asList("Pothole", "Broken Sidewalk", "Traffic Signs"), tap(0));
		assertEquals(Arrays.asList("Stop Sign Down", "Faded Street Sign"), tap(2));
		// Back goes up one level, and Up from the second level returns to the top, yet the screen
		// is not finishing since a level was left to climb.
		activity.onBackPressed();
		assertEquals(Arrays.asList("Pothole", "Broken Sidewalk", "Traffic Signs"), shown());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(Arrays.asList("Streets & Sidewalks", "Trash & Recycling", "Streetlight Out", "Graffiti"), shown());
		assertFalse(activity.isFinishing());

		// Position 3 is "Graffiti", a leaf, so the tap starts the comment screen for a result
		// instead of a new level.
		tap(3);
		IntentForResult comment = shadowOf(activity).getNextStartedActivityForResult();
		long draft = comment.intent.getLongExtra("request_id", -1);
		assertTrue(comment.intent.getBooleanExtra("new_request", false));
		Cursor row = SessionManager.getInstance(app).GetUserDataDb().getRequestById(draft);
		assertTrue(row.moveToFirst());
		// One joined string checks the draft's type name, its type id 104, the address and both
		// coordinates at once.
		assertEquals("Graffiti 104 12 Oak St, Riverton, IL 62701 39.7812 -89.6501", row.getString(row.getColumnIndex("request_type_name"))
				+ " " + row.getLong(row.getColumnIndex("request_type_id")) + " " + row.getString(row.getColumnIndex("location"))
				+ " " + row.getDouble(row.getColumnIndex("latitude")) + " " + row.getDouble(row.getColumnIndex("longitude")));
		row.close();

		// The comment screen is left with Back and its result handed to the picker by hand; the
		// draft is then gone, while the picker stays open.
		Activity describe = start(comment.intent);
		describe.onBackPressed();
		shadowOf(activity).receiveResult(comment.intent, shadowOf(describe).getResultCode(), shadowOf(describe).getResultIntent());
		assertEquals(0, SessionManager.getInstance(app).GetUserDataDb().getRequestById(draft).getCount());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void signInComesFirstAndAnotherCitysLocationIsFlagged() throws Exception {
		MainFrameActivity main = startApp();
		tapHomeButton(main, "Trash & Recycling");
		// This fix at 39.90, -89.65 falls in another city's area, which is what raises the alert.
		runServices(address(39.90, -89.65));
		main.findViewById(R.id.btn_custom_submit).performClick();
		type(ShadowDialog.getLatestDialog(), "verified@report2gov.test", "secret12").findViewById(R.id.btn_login_go).performClick();
		finishTasks();

		// The button's type (Trash & Recycling) is not taken there: the filter falls back to
		// that city's own top types, and Continue leaves.
		Activity activity = open(shadowOf(app).getNextStartedActivity());
		// alert() joins the alert's title and message with ": ", hence the prefix check.
		assertTrue(alert().startsWith("Location Alert: The selected location is not within the area handled by Report2Gov and"));
		assertEquals(Arrays.asList("Road Damage", "Park Maintenance", "Noise Complaint"), shown());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		// Without a type the user may go on there.
		activity = open(new Intent(app, IssueTypesSubActivity.class).putExtra("Address", "8 Lake Dr, Lakeview, IL")
				.putExtra("Latitude", 39.9).putExtra("Longitude", -89.65).putExtra("RequestFilter", -1L));
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
		assertEquals(Arrays.asList("Pothole", "Sinkhole"), tap(0));
	}

	@Test
	public void upOrBackLeavesWhenThePlaceHasNoTypes() throws Exception {
		// Port 0 lets the system pick a free port, read back below for api_url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // the city lists no types
		server.createContext("/", exchange -> {
			// Paths with "geo" answer one customer, 7, and every other call an empty list, so the
			// place resolves but has no types.
			byte[] body = (exchange.getRequestURI().getPath().contains("geo") ? "[{\"customer\":7}]" : "[]").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			setConfig("api_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/");
			Intent intent = new Intent(app, IssueTypesSubActivity.class).putExtra("Address", "12 Oak St")
					.putExtra("Latitude", 39.78).putExtra("Longitude", -89.7);
			Activity activity = open(intent);
			shadowOf(activity).clickMenuItem(android.R.id.home);
			assertTrue(activity.isFinishing());
			// The same intent is reopened to check the Back path on a fresh screen.
			activity = open(intent);
			activity.onBackPressed();
			assertTrue(activity.isFinishing());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
