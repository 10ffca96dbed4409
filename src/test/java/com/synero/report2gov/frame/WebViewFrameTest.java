/*
 * Checks the in-app web page screen against its WebView's Robolectric shadow. The shadow loads
 * nothing, so the tests call the page's own WebViewClient by hand: they push history entries and
 * invoke onPageStarted and onPageFinished. They read the toolbar's back and forward state through
 * the resource each icon was created from. The cases are a home button's page with its zoom
 * settings, history, refresh and links handed to other apps; a PDF routed through an online
 * viewer; and a button lacking a URL.
 */
package com.synero.report2gov.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.R;
import com.synero.report2gov.control.MainFrameActivity;
import com.synero.report2gov.objects.MainFrameFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The in-app web page (WebViewFrame): a page of the settings, its history and the links it hands on. */
public class WebViewFrameTest extends AppTestBase {

	/**
	 * Returns the drawable resource the toolbar item's icon came from, which tells the enabled and
	 * disabled arrows apart.
	 */
	private static int icon(MainFrameActivity main, int item) {
		MenuItem action = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(item);
		return shadowOf(action.getIcon()).getCreatedFromResId();
	}

	@Test
	public void pageOfItsButtonWithFixedZoomHistoryAndLinksForOtherApps() throws Exception {
		MainFrameActivity main = startApp();
		tapHomeButton(main, "City Services");
		assertEquals("City Services", main.getSupportActionBar().getTitle());
		WebView page = webView(main);
		assertEquals(backend("/pages/services"), shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getUseWideViewPort());
		assertEquals(WebSettings.ZoomDensity.FAR, page.getSettings().getDefaultZoom());
		// With no history yet, back shows its disabled icon.
		assertEquals(R.drawable.ic_action_back_disabled, icon(main, R.id.action_back));

		// The page's engine follows a link within the site.
		shadowOf(page).pushEntryToHistory(backend("/pages/services"));
		shadowOf(page).pushEntryToHistory(backend("/pages/city"));
		WebViewClient client = shadowOf(page).getWebViewClient();
		client.onPageStarted(page, backend("/pages/city"), null);
		// The icon is not updated when a page starts, only once it finishes.
		assertEquals(R.drawable.ic_action_back_disabled, icon(main, R.id.action_back));
		client.onPageFinished(page, backend("/pages/city"));
		assertEquals(R.drawable.ic_action_back, icon(main, R.id.action_back));
		// A link within the site returns false, so the WebView loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(page, backend("/pages/city")));

		// A tel link is handed to the dialer, and the client reports it as handled.
		assertTrue(client.shouldOverrideUrlLoading(page, "tel:5550100"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
		// The mailto query is split into extras, with the recipient as an array and the subject
		// and body percent-decoded.
		assertTrue(client.shouldOverrideUrlLoading(page, "mailto:clerk@riverton.test?subject=Bulk%20pickup&body=When%3F"));
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals("clerk@riverton.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Bulk pickup", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("When?", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(client.shouldOverrideUrlLoading(page, "report2gov://request/1001"));
		assertEquals(Uri.parse("report2gov://request/1001"), shadowOf(app).getNextStartedActivity().getData());
		// An empty subject still hands the mail on, carrying only the body.
		assertTrue(client.shouldOverrideUrlLoading(page, "mailto:clerk@riverton.test?subject=&body=Hi"));
		assertEquals("Hi", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// A mail link whose query has no value is the page's own mistake: the page keeps it.
		assertFalse(client.shouldOverrideUrlLoading(page, "mailto:clerk@riverton.test?subject"));

		shadowOf(main).clickMenuItem(R.id.action_refresh);
		assertEquals(1, shadowOf(page).getReloadInvocations());
		// With history in the page, back steps back within the page rather than leaving the
		// screen.
		main.onBackPressed();
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		client.onPageFinished(page, backend("/pages/services"));
		// Once the earlier page finishes loading, forward shows its enabled icon.
		assertEquals(R.drawable.ic_action_forward, icon(main, R.id.action_forward));
		// The second back leaves the screen, and the home title returns.
		main.onBackPressed();
		finishTasks();
		assertEquals("Report2Gov", main.getSupportActionBar().getTitle());
	}

	@Test
	public void pdfOpensThroughTheViewerWhosePageMayLoadBeforeTheMenuIsMade() throws Exception {
		MainFrameActivity main = startApp();
		Bundle bundle = new Bundle();
		bundle.putString("WebViewUrl", backend("/pages/rules.pdf"));
		// navigate(5) with a WebViewUrl opens this screen directly, with no home button involved.
		main.navigate(5, bundle);
		// Committing the fragment now makes its WebView exist before the test reaches it.
		main.getSupportFragmentManager().executePendingTransactions();
		WebView page = webView(main);
		// The page's callbacks fire before finishTasks, which may be before the toolbar menu
		// exists, and they must not fail then.
		shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		finishTasks();
		// The PDF's URL is appended unencoded as the viewer's url parameter.
		assertEquals("http://drive.google.com/viewerng/viewer?embedded=true&url=" + backend("/pages/rules.pdf"),
				shadowOf(page).getLastLoadedUrl());
		// Opened without a button, the screen uses the generic title.
		assertEquals("Mobile Website", main.getSupportActionBar().getTitle());
		assertEquals(R.drawable.ic_action_back_disabled, icon(main, R.id.action_back));
	}

	@Test
	public void buttonWithoutUrlShowsToastAndBacksOut() throws Exception {
		// Settings with a single InternalURI button that has no url.
		storeSettings("{schema_version:1, app_settings:{use_welcome_screen:true}, buttons:[{type:'InternalURI', label:'Broken Link'}]}");
		MainFrameActivity main = startApp();
		tapHomeButton(main, "Broken Link");
		assertEquals("Unable to load page. There was a problem with the URL.", ShadowToast.getTextOfLatestToast());
		assertEquals("Report2Gov", main.getSupportActionBar().getTitle());
		// The toast is followed by a return to frame 1, which carries the app's home title.
		assertEquals(1, ((MainFrameFragment) frame(main)).getFrameId());
	}
}
