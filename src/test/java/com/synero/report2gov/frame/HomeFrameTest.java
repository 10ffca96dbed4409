/*
 * Tests of the home screen's grid of configurable buttons. storeButtons() saves settings for a
 * welcome screen with a 2×2 grid per page, and startApp() shows the pages with one indicator dot
 * per page. The tests check that an empty button list goes straight to the report map, and that
 * Map buttons open the map with their own label, address and request filter. They also check that
 * link, phone and app buttons hand their URIs to other apps, with a phone call asking first and an
 * app link falling back to its web page. Tests that call no storeButtons() use the seed settings'
 * buttons.
 */
package com.synero.report2gov.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.R;
import com.synero.report2gov.control.IssueTypesSubActivity;
import com.synero.report2gov.control.MainFrameActivity;
import com.synero.report2gov.utils.FetchGeoPointIntentService;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home grid (HomeFrame, AppFeaturesFragment) and what its buttons do. */
public class HomeFrameTest extends AppTestBase {

	private void storeButtons(String buttons) throws Exception {
		// rowsPerPage × columnsPerPage gives 2 × 2 = 4 cells on each page.
		storeSettings("{schema_version:1, app_settings:{use_welcome_screen:true, rowsPerPage:2, columnsPerPage:2},"
				+ " buttons:" + buttons + "}");
	}

	private int dotColor(MainFrameActivity main, int dot) {
		return ((TextView) ((ViewGroup) main.findViewById(R.id.dots_count)).getChildAt(dot)).getCurrentTextColor();
	}

	private static boolean showsImage(View view) {
		// An ImageView counts only if it has a drawable and some part of it is on screen.
		if (view instanceof ImageView)
			return ((ImageView) view).getDrawable() != null && view.getGlobalVisibleRect(new Rect());
		// This searches ViewGroups depth-first and stops at the first visible image.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (showsImage(((ViewGroup) view).getChildAt(i)))
				return true;
		return false;
	}

	@Test
	public void buttonsFillRowsTimesColumnsPerPageWithADotPerPage() throws Exception {
		// Page 1 holds Parks and Pools in the first row, with Library spanning both columns of the
		// second, which fills four cells. Page 2 holds the image-only ExternalURI button and
		// Museum. The Teleport button is of an unknown type and is dropped, so there are two pages
		// and two dots.
		storeButtons("[{type:'InternalURI', label:'Parks', URI:'http://x/p'}, {type:'InternalURI', label:'Library',"
				+ " URI:'http://x/l', colsWide:2}, {type:'ExternalURI', label:'Pools', URI:'http://x/o'}, {type:'ExternalURI',"
				+ " image:'data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGNQSFiAFTEMLQkAAmxIAbLcbYIAAAAASUVORK5CYII=',"
				+ " URI:'http://x/z'}, {type:'Teleport', label:'Moon'}, {type:'PhoneCall', label:'Museum', URI:'5550123'}]");
		MainFrameActivity main = startApp();
		ViewPager pager = main.findViewById(R.id.pager);
		assertEquals(Arrays.asList("Parks", "Pools", "Library"), visibleTexts(pager));
		int selected = main.getResources().getColor(R.color.dot_selected);
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.dots_count)).getChildCount());
		assertEquals(selected, dotColor(main, 0));
		// The image-only button is on page 2, so page 1 shows no image.
		assertFalse(showsImage(pager));

		pager.setCurrentItem(1, false);
		finishTasks();
		assertEquals(Arrays.asList("Museum"), visibleTexts(pager)); // the unknown type gets no button
		assertTrue(showsImage(pager));
		assertEquals(selected, dotColor(main, 1));
		assertTrue(selected != dotColor(main, 0));
	}

	@Test
	public void noButtonsLeadToTheMap() throws Exception {
		storeButtons("[]");
		MainFrameActivity main = startApp();
		// With no buttons, the report map frame is shown at once.
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("ReportMapFrame").isVisible());
	}

	@Test
	public void mapButtonSearchesItsAddressAndSubmitsWithItsLabelAndType() throws Exception {
		MainFrameActivity main = startApp();
		signIn(main);
		tapHomeButton(main, "Trash & Recycling");
		assertEquals("Trash & Recycling", main.getSupportActionBar().getTitle());
		// Tapping the Map button starts the geocoder service for its address; running it with a
		// result at (39.8, -89.7) passes the address on as the location data extra.
		Intent search = runService(FetchGeoPointIntentService.class, address(39.8, -89.7));
		assertEquals("100 Main St, Riverton, IL", search.getStringExtra(app.getPackageName() + ".LOCATION_DATA_EXTRA"));
		View submit = withText(main.getWindow().getDecorView(), "Report Trash Issue Here");
		// The button's own submit label replaces the default service request button, which is
		// hidden.
		assertEquals(View.GONE, main.findViewById(R.id.btn_service_request).getVisibility());
		submit.performClick();
		Intent report = assertOpened(IssueTypesSubActivity.class);
		// The Map button's request type is passed on as RequestFilter, along with the searched
		// address.
		assertEquals(102, report.getLongExtra("RequestFilter", -1));
		assertEquals("100 Main St, Riverton, IL", report.getStringExtra("Address"));
	}

	@Test
	public void linkPhoneAndAppButtonsHandTheirLinksToOtherApps() throws Exception {
		MainFrameActivity main = startApp();
		tapHomeButton(main, "City Website");
		assertEquals(Uri.parse(backend("/pages/city")), shadowOf(app).getNextStartedActivity().getData());

		tapHomeButton(main, "Call City Hall");
		// A PhoneCall button asks for confirmation first; the negative answer starts no activity.
		assertEquals("Want to dial 5550100?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		press(AlertDialog.BUTTON_NEGATIVE);
		finishTasks();
		assertNull(shadowOf(app).getNextStartedActivity());
		tapHomeButton(main, "Call City Hall");
		press(AlertDialog.BUTTON_POSITIVE);
		finishTasks();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:5550100"), call.getData());

		tapHomeButton(main, "Transit App");
		assertEquals(Uri.parse("riverton-transit://routes"), shadowOf(app).getNextStartedActivity().getData());
		// No app takes the transit app's link, so its web page opens instead.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(backend("/pages/transit")));
		// Only the fallback web URL is made to resolve, so the started activity must be the
		// fallback.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		tapHomeButton(main, "Transit App");
		assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void appButtonWithoutAFallbackLaunchesItsAppOrNothing() throws Exception {
		storeButtons("[{type:'LaunchApp', label:'Tickets', URI:'riverton-tickets://buy'}]");
		MainFrameActivity main = startApp();
		tapHomeButton(main, "Tickets");
		assertEquals(Uri.parse("riverton-tickets://buy"), shadowOf(app).getNextStartedActivity().getData());
		shadowOf(app).checkActivities(true); // no app takes the link
		tapHomeButton(main, "Tickets");
		// Without a fallback URI, an app link that nothing resolves starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
