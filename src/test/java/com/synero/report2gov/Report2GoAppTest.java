package com.synero.report2gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synero.report2gov.model.AppSettingsDb;
import com.synero.report2gov.model.SessionManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class Report2GoAppTest extends AppTestBase {

	@Test
	public void hitsGoOutOnlyWhileAnalyticsIsEnabled() {
		AppSettingsDb db = SessionManager.getInstance(app).GetAppSettingsDb();
		db.setAnalyticsTracking(false);
		Report2GoApp.trackAction("ui_action", "while off", "x");
		db.setAnalyticsTracking(true);
		Report2GoApp.trackAction("ui_action", "while on", "x", 1);
		db.close();

		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
		assertEquals(1, hits.size());
		assertTrue(hits.get(0).msg, hits.get(0).msg.contains("&ea=while on"));
	}
}
