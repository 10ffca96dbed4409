/*
 * Keeps the running Application in a static field so helpers without a Context can reach it, and
 * sends analytics screen views and events through one lazily created tracker. Every hit goes
 * through getTracker, which first re-reads the stored settings and sets the app-wide opt-out from
 * them, so hits follow the user's current choice. The static track methods do nothing before
 * onCreate has run.
 */
package com.synero.report2gov;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.synero.report2gov.model.AppSettings;
import com.synero.report2gov.model.SessionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The application. Gives code without a context the app's own, and sends analytics hits only while
 * the user's opt-in (AppSettings.analytics_enabled, the About screen's checkbox) is on.
 */
public class Report2GoApp extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private static Report2GoApp instance;

	/**
	 * One tracker per name, created on first use and then kept; guarded by getTracker's
	 * synchronization.
	 */
	private final Map<TrackerName, Tracker> trackers = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context getAppContext() {
		return instance;
	}

	/**
	 * The opt-out follows the stored setting on each call, so a change on the About screen holds
	 * from the next hit. Missing settings count as opted out.
	 */
	public synchronized Tracker getTracker(TrackerName name) {
		AppSettings settings = SessionManager.getInstance(this).GetAppSettings();
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		analytics.setAppOptOut(settings == null || !settings.analytics_enabled);

		Tracker tracker = trackers.get(name);
		if (tracker == null) {
			// The tracker takes the key as it was on first use; a key changed later does not reach
			// the cached tracker.
			tracker = analytics.newTracker(settings == null ? null : settings.analytics_key);
			trackers.put(name, tracker);
		}
		return tracker;
	}

	public static void trackScreen(String screenName) {
		if (instance == null)
			return;
		Tracker tracker = instance.getTracker(TrackerName.APP_TRACKER);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static void trackAction(String category, String action, String label) {
		send(event(category, action, label));
	}

	public static void trackAction(String category, String action, String label, long value) {
		// The same event as the three-argument form, with a numeric value attached.
		send(event(category, action, label).setValue(value));
	}

	private static HitBuilders.EventBuilder event(String category, String action, String label) {
		return new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label);
	}

	private static void send(HitBuilders.EventBuilder event) {
		if (instance != null)
			instance.getTracker(TrackerName.APP_TRACKER).send(event.build());
	}
}
