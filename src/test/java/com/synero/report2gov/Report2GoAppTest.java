package com.synero.report2gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synero.report2gov.model.AppSettingsDb;
import com.synero.report2gov.model.SessionManager;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Report2GoAppTest {

	@After
	public void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] { SessionManager.class, Config.class }) {
			Field instance = c.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	@Test
	public void hitsGoOutOnlyWhileAnalyticsIsEnabled() {
		AppSettingsDb db = SessionManager.getInstance(RuntimeEnvironment.getApplication()).GetAppSettingsDb();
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
