/*
 * Reads and writes per-user map settings, a map type and a Firebase flag, in a private
 * SharedPreferences file named after the username. UserProfile opens the same file by the same
 * name, so keys must stay distinct.
 */
package com.synero.report2gov.objects;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.GoogleMap;

public class ReportMapSettings {

    private final static String PREF_KEY_MAP_TYPE = "map_type";
    private final static String PREF_KEY_FIREBASE_ENABLED = "firebase_enabled";

    private SharedPreferences prefs;

    public ReportMapSettings(Context context, String username) {
        this.prefs = context.getSharedPreferences(username,
                Context.MODE_PRIVATE);
    }

    public boolean getFirebaseEnabled() {
        return this.prefs.getBoolean(PREF_KEY_FIREBASE_ENABLED, false);
    }

    public int getMapType() {
        // Defaults to GoogleMap.MAP_TYPE_NORMAL when nothing has been saved.
        return this.prefs.getInt(PREF_KEY_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
    }

    public void setFirebaseEnabled(boolean enabled) {
        // commit() writes to storage synchronously before returning.
        this.prefs.edit().putBoolean(PREF_KEY_FIREBASE_ENABLED, enabled).commit();
    }

    public void setMapType(int mapType) {
        this.prefs.edit().putInt(PREF_KEY_MAP_TYPE, mapType).commit();
    }
}
