/*
 * Tests of how MainFrameActivity handles VIEW intents. App-scheme view-request links open the
 * request's detail screen, and request-intake links open the report map with arguments taken from
 * the query string. Unknown app paths show a toast. Backend /r/ links open the named request when
 * the user is signed in and the request can be found, or else load the page into the in-app
 * WebViewFrame. view() hands each link to the already running activity and waits until a screen
 * starts or the web frame appears.
 */
package com.synero.report2gov.follow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.synero.report2gov.R;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.control.IssueDetailSubActivity;
import com.synero.report2gov.control.MainFrameActivity;
import com.synero.report2gov.model.SessionManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LinksTest extends FollowTestBase {

	@Test
	public void appLinksOpenTheMapWithTheirValuesOrTheRequest() throws Exception {
		long id = pothole();
		// The link carries the server id 1001; the detail screen is opened with the local id that
		// pothole() returned.
		view("report2gov:///view-request/?id=1001");
		assertOpened(IssueDetailSubActivity.class, id);

		// Each query parameter lands in a ReportMapFrame argument: maptype in MapType, requesttype
		// as a long in RequestFilter, address in SearchQuery, lat and long in FrameLatitude and
		// FrameLongitude, and buttontext in CustomLabel.
		view("report2gov:///request-intake/?maptype=satellite&requesttype=111&address=12%20Oak%20St&lat=39.78&long=-89.7&buttontext=Report%20it");
		Bundle map = main.getSupportFragmentManager().findFragmentByTag("ReportMapFrame").getArguments();
		assertEquals(Arrays.asList("satellite", 111L, "12 Oak St", 39.78, -89.7, "Report it"), Arrays.asList(map.get("MapType"),
				map.get("RequestFilter"), map.get("SearchQuery"), map.get("FrameLatitude"), map.get("FrameLongitude"),
				map.get("CustomLabel")));

		view("report2gov:///no-such-page/");
		assertEquals("Invalid app url.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webLinksOpenTheRequestTheyNameWhenSignedInElseThePage() throws Exception {
		// sent from another phone, so not yet on this one
		AggregatorApiClient.getInstance(app).addRequest(104, "40 Elm St, Riverton, IL", 39.76, -89.60, "Tags on the wall");
		// The app has no local copy of request 1001 yet, so it must pull the request before it can
		// open it; the local id is then read back from the database.
		view(backend("/r/1001"));
		com.synero.report2gov.model.UserDataDb db = SessionManager.getInstance(app).GetUserDataDb();
		long id = db.getRequestLocalId(1001);
		db.close();
		assertOpened(IssueDetailSubActivity.class, id);
		// An app link for a request not stored on this phone starts no activity.
		view("report2gov:///view-request/?id=4040"); // not on this phone
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// A request id that does not open a detail screen falls back to showing the web page.
		view(backend("/r/4242"));
		assertPage(backend("/r/4242"));
		view(backend("/r/4243")); // while that page shows
		// The second link is loaded into the web view that is already showing.
		assertEquals(backend("/r/4243"), shadowOf(webView(main)).getLastLoadedUrl());
		drawer(main, R.id.drawer_sign_out);
		drawer(main, R.id.drawer_home);
		// Once signed out, even a request the app knows about opens as a web page.
		view(backend("/r/1001"));
		assertPage(backend("/r/1001"));
	}

	/** Opens the link as the system hands it to the running app, and waits for what it opens. */
	private void view(String url) throws Exception {
		deliver(main, new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainFrameActivity.class));
		// App-scheme links make the condition true at once, so only http links wait for an
		// activity or the web frame.
		waitFor("the link's screen", () -> shadowOf(app).peekNextStartedActivity() != null
				|| main.getSupportFragmentManager().findFragmentByTag("WebViewFrame") != null || !url.startsWith("http"));
		finishTasks();
	}

	private void assertPage(String url) {
		assertEquals(url, main.getSupportFragmentManager().findFragmentByTag("WebViewFrame").getArguments().getString("WebViewUrl"));
	}
}
