/*
 * Opens the about screen from the main screen's drawer and checks its full list of visible texts,
 * the terms link's URL built from the back end's base, the analytics check box and the website
 * link. It then reaches the same screen again from the sign-in dialog. The analytics part toggles
 * the setting twice and reads the Analytics log tag to prove that only the action tracked while
 * analytics was on was sent.
 */
package com.synero.report2gov.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;
import com.synero.report2gov.model.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class AboutSubActivityTest extends AppTestBase {

	@Test
	public void showsTheBrandsTextAndLinksAndKeepsTheAnalyticsChoice() throws Exception {
		MainFrameActivity main = startApp();
		main.navToItem(MainFrameActivity.NAV_DRAWER_ABOUT);
		// navToItem only requests the screen; start builds the activity from the intent the shadow
		// recorded.
		Activity about = start(shadowOf(main).getNextStartedActivity());
		String base = backend("");
		assertEquals(Arrays.asList("About Report2Gov",
				"Riverton 311 sends your reports straight to the city's service crews.",
				"Terms of Use", base + "/pages/terms", "Privacy Policy", base + "/pages/privacy",
				"Send anonymous usage statistics", "Visit our website", "Build Version 4.2.8-production"),
				visibleTexts(about.getWindow().getDecorView()));
		assertEquals(base + "/pages/terms", ((TextView) about.findViewById(R.id.termofuseurlTextView)).getUrls()[0].getURL());

		// The brand's settings turn analytics off; the box turns it on and off again.
		CheckBox analytics = about.findViewById(R.id.cb_analytics);
		// Each click writes straight through to the stored settings, which the two reads of
		// analytics_enabled below check.
		assertFalse(analytics.isChecked());
		analytics.performClick();
		assertTrue(SessionManager.getInstance(app).GetAppSettingsDb().getSettings().analytics_enabled);
		Report2GoApp.trackAction("ui_action", "while on", "x", 1);
		analytics.performClick();
		assertFalse(SessionManager.getInstance(app).GetAppSettingsDb().getSettings().analytics_enabled);
		Report2GoApp.trackAction("ui_action", "while off", "x");
		// Only log messages containing the event action &ea=while are kept, which drops all other
		// analytics traffic; exactly one match means the event tracked while off was never sent.
		List<String> hits = ShadowLog.getLogsForTag("Analytics").stream().map(hit -> hit.msg).filter(hit -> hit.contains("&ea=while"))
				.collect(Collectors.toList());
		assertEquals(hits.toString(), 1, hits.size());
		assertTrue(hits.get(0).contains("&ea=while on"));

		ArrayList<View> link = new ArrayList<>();
		about.getWindow().getDecorView().findViewsWithText(link, "Visit our website", View.FIND_VIEWS_WITH_TEXT);
		link.get(0).performClick();
		Intent out = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		// The website link leaves the app through a VIEW intent instead of opening a screen of its
		// own.
		assertEquals("http://www.civic-portal.example/", out.getDataString());

		// The sign-in dialog's link opens the same screen.
		main.callLoginDialog();
		// getLatestDialog finds the dialog that callLoginDialog just showed, without needing a
		// handle to it from main.
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_lnk_about).performClick();
		assertOpened(AboutSubActivity.class);
	}
}
