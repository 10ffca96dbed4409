/*
 * Shares the setup of the tests of followed requests. Before each test it starts the app, signs in
 * and runs the push registration that sign-in queued. `request` creates a pending draft in the
 * user database as the report screens do and optionally sends it through SyncService. `pothole` is
 * the fixed request most tests use. The other helpers open the request list, read list rows and
 * views as texts, open a request's detail, change a status on the back end through reflection, and
 * check a started screen's request id.
 */
package com.synero.report2gov.follow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.C2DMReceiver;
import com.synero.report2gov.R;
import com.synero.report2gov.control.IssueDetailSubActivity;
import com.synero.report2gov.control.MainFrameActivity;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.model.UserDataDb;
import com.synero.report2gov.sync.SyncService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

/** What the tests of following requests share: a signed-in app and requests sent as its submit sends them. */
public abstract class FollowTestBase extends AppTestBase {

	/**
	 * Set before each test; `openRequests` and `detail` rely on it.
	 */
	protected MainFrameActivity main;

	@Before
	public void signedIn() throws Exception {
		main = startApp();
		signIn(main);
		runService(C2DMReceiver.class); // the push registration that signing in asked for
	}

	/** A request as the report screens leave it (pending), with its photos; sent when asked, as Submit does. */
	protected long request(boolean send, String type, long typeId, double lat, double lng, String address, String detail,
			String... photos) throws Exception {
		UserDataDb db = SessionManager.getInstance(app).GetUserDataDb();
		// The draft gets its type, place, detail text and photos in this order, so it matches what
		// a report leaves.
		long id = db.createRequest(type, typeId, lat, lng, address);
		db.updateDetail(id, detail);
		for (String photo : photos)
			db.addPhoto(id, photo);
		db.close();
		// Unsent requests stay pending on the device only.
		if (send) {
			SyncService.sendRequest(app, id);
			runService(SyncService.class);
		}
		return id;
	}

	/** Becomes 1001 on the server. */
	protected long pothole(String... photos) throws Exception {
		return request(true, "Pothole", 111, 39.78, -89.70, "12 Oak St, Riverton, IL 62701", "Deep pothole by the curb", photos);
	}

	/** The city's staff changes a request's status on the stand-in back end. */
	protected static void setStatus(long serverId, String status) throws Exception {
		Object server = backendServer();
		// The back end's `setStatus(long, String)` is looked up by name, and any failure surfaces
		// as a reflection exception.
		server.getClass().getMethod("setStatus", long.class, String.class).invoke(server, serverId, status);
	}

	protected ListView openRequests() throws Exception {
		drawer(main, R.id.drawer_requests);
		finishTasks();
		// The list is read after the drawer switch and its loading tasks have finished.
		return main.findViewById(R.id.listView);
	}

	/** Each row of the list as the texts it shows, "|"-joined. */
	protected static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
		return rows;
	}

	/**
	 * The texts of the TextViews under the view that are set visible, in tree order; unlike
	 * visibleTexts, for list rows made off the screen and views scrolled out of it too.
	 */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Empty TextViews are skipped, and a child that is invisible or gone is skipped together
		// with its whole subtree.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
			texts.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/** Opens a request's detail as its list row does. */
	protected Activity detail(long id) throws Exception {
		// The detail is started as an intent from the main screen, which the test then launches
		// itself.
		IssueDetailSubActivity.start(main, id);
		Activity detail = start(shadowOf(app).getNextStartedActivity());
		finishTasks();
		return detail;
	}

	protected Intent assertOpened(Class<?> screen, long id) {
		Intent started = assertOpened(screen);
		// The -1 default makes a missing request id fail the check.
		assertEquals(id, started.getLongExtra("request_id", -1));
		return started;
	}
}
