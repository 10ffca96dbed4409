/*
 * Tests of app launch: the splash pulling settings from the back end, recovering a stored login,
 * and the server-limit calls. newProcess stands for a fresh process, so the next startApp runs the
 * splash again against whatever the config now serves. restartSplash starts the package's launch
 * intent, waits for the splash to finish forwarding, then drains background tasks before anything
 * is checked.
 */
package com.synero.report2gov.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.am.api.ApiException;
import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.R;
import com.synero.report2gov.api.AggregatorApiClient;
import com.synero.report2gov.frame.ReportMapFrame;
import com.synero.report2gov.model.AppSettings;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.objects.AppFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTestBase {

	@Test
	public void splashPullsChangedSettingsAndOpensTheReportMapWhenTheWelcomeScreenIsOff() throws Exception {
		// The home grid of brand 7, whose settings have the welcome screen on.
		assertEquals(new TreeSet<>(Arrays.asList("Trash & Recycling", "Where's My Bus", "News & Events", "City Services",
				"City Website", "Call City Hall", "Transit App")), new TreeSet<>(visibleTexts(startApp().findViewById(R.id.pager))));
		newProcess();
		// Switching the served brand between processes shows the splash replacing, rather than
		// keeping, the stored settings.
		setConfig("brand", "0"); // the settings served now: another brand's, welcome screen off
		MainFrameActivity main = startApp();

		// With the welcome screen off, the main screen opens on the report map instead of the home
		// grid.
		assertTrue(frame(main) instanceof ReportMapFrame);
		List<String> labels = new ArrayList<>();
		for (AppFeature button : SessionManager.getInstance(app).GetFeaturesDb().getButtons())
			labels.add(button.label);
		// The feature table holds only the new brand's one button, so the old grid's buttons were
		// dropped.
		assertEquals(Arrays.asList("Report a Problem"), labels);
		AppSettings settings = SessionManager.getInstance(app).GetAppSettings();
		assertFalse(settings.use_welcome_screen);
		assertEquals(5242880, settings.max_attachment_size);
		// The stored request limit is expected 1024 below the 10485760 given, not equal to it.
		assertEquals(10485760 - 1024, settings.max_request_size);
		// Signed out: the menu without Sign Out, each item with its icon, no login in the header.
		Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
		// Six items when signed out, since Sign Out is absent.
		assertEquals(6, menu.size());
		assertNull(menu.findItem(R.id.drawer_sign_out));
		for (int i = 0; i < menu.size(); i++)
			assertTrue(menu.getItem(i).getIcon() != null);
		assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.username).isShown());
	}

	@Test
	public void storedLoginIsSignedInAgainWhenItsSessionEndedOrAskedToSignIn() throws Exception {
		signIn(startApp());
		// Only the server session ends here, while the login stays stored on the device.
		AggregatorApiClient.getInstance(app).logout(); // the server ends the session
		// The splash notices the dead session and signs in again with the stored login.
		restartSplash();
		assertTrue(SessionManager.getInstance(app).isLoggedIn());
		assertTrue(AggregatorApiClient.getInstance(app).isSessionValid());

		AggregatorApiClient.getInstance(app).logout();
		// A stored password that no longer matches makes the re-login fail, so the splash signs
		// out and shows the toast.
		SessionManager.getInstance(app).getUserProfile().setPassword("changed elsewhere");
		restartSplash();
		assertFalse(SessionManager.getInstance(app).isLoggedIn());
		assertEquals("Unable to recover session.  Please log in.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverLimitsAnsweredWithAnEmptyObjectFailAsApiExceptions() throws Exception {
		setConfig("api_url", backend("/api/v1/account/get?")); // signed out: "{}" to every call, the re-login too
		// Both pulls must throw ApiException on "{}", not return a default.
		assertThrows(ApiException.class, () -> AggregatorApiClient.getInstance(app).pullMaxFileSize());
		assertThrows(ApiException.class, () -> AggregatorApiClient.getInstance(app).pullMaxRequestSize());
	}

	/** Starts the app again, up to the splash forwarding to the main screen, and lets its tasks end. */
	private void restartSplash() throws Exception {
		newProcess();
		// Launched as a launcher would, through the package's launch intent.
		Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		waitFor("the splash to forward", splash::isFinishing);
		finishTasks();
	}
}
