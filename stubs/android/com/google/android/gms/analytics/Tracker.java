// Stand-in for Google Analytics v4's Tracker (com.google.android.gms.analytics.Tracker), which can't be had here.
// Instead of sending a hit to the analytics service it writes it to the log, unless the app has opted out.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private static final String TAG = "Analytics";

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private volatile String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /** The screen every later hit is sent for. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        if (analytics.getAppOptOut())
            return;
        Map<String, String> hit = new TreeMap<>(params);
        hit.put("&tid", trackingId);
        if (screenName != null)
            hit.put("&cd", screenName);
        Log.i(TAG, "hit " + hit);
    }
}
