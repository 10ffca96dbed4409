/*
 * Stores one user's profile in a SharedPreferences file named after the username: login, password,
 * phone numbers, a verified flag and a last-update time. Each setter commits immediately. Getters
 * return an empty string, false or 0 when nothing has been saved. ReportMapSettings opens the same
 * file.
 */
package com.synero.report2gov.objects;

import android.content.Context;
import android.content.SharedPreferences;

import com.synero.report2gov.encryption.PasswordUtils;

public class UserProfile {

    private final static String PREF_KEY_LOGIN = "login";
    private final static String PREF_KEY_PASSWORD = "password";

    private final static String PREF_KEY_PHONE = "phone";
    private final static String PREF_KEY_ALT_PHONE = "alt_phone";


    private final static String PREF_KEY_VERIFIED = "verified";
    private final static String PREF_LAST_UPDATE_TIMESTAMP = "last_update_timestamp";

    private SharedPreferences prefs;

    /**
     * Naming the file by username gives each user separate values; MODE_PRIVATE limits the file to
     * this app.
     */
    public UserProfile(Context context, String username) {
        this.prefs = context.getSharedPreferences(username,
                Context.MODE_PRIVATE);
    }

    public String getUserLogin() {
        return this.prefs.getString(PREF_KEY_LOGIN, "");
    }

    public void setUserLogin(String value) {
        this.prefs.edit().putString(PREF_KEY_LOGIN, value).commit();
    }

    /**
     * Passes the stored text through PasswordUtils.decrypt; with nothing saved, decrypt receives
     * an empty string.
     */
    public String getPassword() {
        String enc = this.prefs.getString(PREF_KEY_PASSWORD, "");
        return PasswordUtils.decrypt(enc);
    }

    public String getUserPhone() {
        return this.prefs.getString(PREF_KEY_PHONE, "");
    }

    public void setUserPhone(String value) {
        this.prefs.edit().putString(PREF_KEY_PHONE, value).commit();
    }

    public String getUserAltPhone() {
        return this.prefs.getString(PREF_KEY_ALT_PHONE, "");
    }

    public void setUserAltPhone(String value) {
        this.prefs.edit().putString(PREF_KEY_ALT_PHONE, value).commit();
    }

    /**
     * Stores the output of PasswordUtils.encrypt rather than the given value, so the password must
     * be read back through getPassword.
     */
    public void setPassword(String value) {
        String pwd = PasswordUtils.encrypt(value);
        this.prefs.edit().putString(PREF_KEY_PASSWORD, pwd).commit();
    }

    public boolean isVerified() {
        return this.prefs.getBoolean(PREF_KEY_VERIFIED, false);
    }

    public void setVerified(boolean value) {
        this.prefs.edit().putBoolean(PREF_KEY_VERIFIED, value).commit();
    }

    public long getLastUpdateTimestamp() {
        // Returns 0 when no timestamp has been saved.
        return this.prefs.getLong(PREF_LAST_UPDATE_TIMESTAMP, 0);
    }

    public void setLastUpdateTimestamp(long value) {
        this.prefs.edit().putLong(PREF_LAST_UPDATE_TIMESTAMP, value).commit();
    }
}
