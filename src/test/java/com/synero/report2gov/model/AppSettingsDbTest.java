/*
 * Reads the settings and home buttons through SessionManager on a fresh install, checking that
 * they come from the bundled asset: the welcome screen flag, three rows per page, the terms
 * address, and a single Map button labelled for reporting an issue.
 */
package com.synero.report2gov.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.objects.AppFeature;

import java.util.List;

import org.junit.Test;

/** The settings databases start from the app_settings.json asset, through the R.raw scripts. */
public class AppSettingsDbTest extends AppTestBase {

	@Test
	public void firstOpenHoldsTheAssetsSettingsAndButton() {
		AppSettings settings = SessionManager.getInstance(app).GetAppSettings();
		assertTrue(settings.use_welcome_screen);
		assertEquals(3, settings.rows_per_page);
		assertEquals("http://127.0.0.1:8642/terms", settings.terms_of_use);

		List<AppFeature> buttons = SessionManager.getInstance(app).GetFeaturesDb().getButtons();
		assertEquals(1, buttons.size());
		assertEquals("Map", buttons.get(0).type);
		assertEquals("Report an Issue", buttons.get(0).label);
	}
}
