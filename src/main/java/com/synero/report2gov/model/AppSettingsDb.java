/*
 * Keeps the app's settings in a per-user SQLite database as one row, filled first from the bundled
 * app_settings.json asset and later overwritten from JSON of the same layout. Callers must call
 * open before any query or update and match each open with a close. A reference count guarded by
 * referenceLock shares one connection until the last close. DbHelper builds or rebuilds the table
 * from raw SQL scripts and seeds it through initialize. updateSettings(JSONObject) writes into the
 * row whose schema_version equals the value from Config, and plain social-media credentials are
 * AES-encrypted with a key from genKey before they are stored.
 */
package com.synero.report2gov.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import com.am.db.ScriptRunner;
import com.synero.report2gov.Config;
import com.synero.report2gov.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The instance is package-private to construct, so code in the model package creates it. Every
 * instance method except open and close assumes that open has already set db.
 */
public class AppSettingsDb {
    private static final String TAG = AppSettingsDb.class.getSimpleName();
    /**
     * The one table every query targets; the whole class treats it as holding a single settings
     * row.
     */
    private static final String TABLE_SETTINGS = "appSettings";

    //Columns and values from app_settings.json
    private static final int DATABASE_VERSION = 203;

    /**
     * The row key: updates match on this column against the configured schema version, and reads
     * order by it.
     */
    public static final String F_SCHEMA = "schema_version";
    public static final String F_ABOUT_DIALOG = "about_dialog_text";
    public static final String F_PRIVACY_URL = "privacy_policy";
    public static final String F_TERMS_URL = "terms_of_use";
    public static final String F_SLIDESHOW_URL = "slideshow_api_url";
    public static final String F_ROWS_PER_PAGE = "rows_per_page";
    public static final String F_COLUMNS_PER_PAGE = "columns_per_page";
    public static final String F_FLICKR_API_KEY = "flickr_api_key";
    public static final String F_USE_WELCOME_SCREEN = "use_welcome_screen";
    public static final String F_UI_TINT_RED = "ui_tint_red";
    public static final String F_UI_TINT_GREEN = "ui_tint_green";
    public static final String F_UI_TINT_BLUE = "ui_tint_blue";
    public static final String F_ENABLE_PUSH = "enable_push";

    /**
     * Filled either with pre-encrypted values from the s_* JSON keys or with values encrypted here
     * by doEncrypt; readers need doDecrypt with the genKey key.
     */
    public static final String F_TWITTER_KEY = "twitter_key";
    public static final String F_TWITTER_SECRET = "twitter_secret";
    public static final String F_FACEBOOK_ID = "facebook_app_id";

    /**
     * Written only when the incoming use_gis_data object has gis_data_attr; the three columns
     * below depend on that key.
     */
    public static final String F_GIS_DATA_ATTR = "gis_data_attr";
    public static final String F_GIS_DATA_FRIENDLY = "gis_data_friendly_names";
    public static final String F_GIS_TITLE = "gis_title";
    public static final String F_GIS_CALENDAR_FUNC = "gis_calendar_functions";

    /**
     * The six columns below are filled only when firebase_url is present in use_firebase_data.
     */
    public static final String F_FIREBASE_URL = "firebase_url";
    public static final String F_FIREBASE_PARENT = "firebase_parent_obj";
    public static final String F_FIREBASE_PARAM_LABEL = "firebase_param_label";
    public static final String F_FIREBASE_PARAM_LAT = "firebase_param_lat";
    public static final String F_FIREBASE_PARAM_LON = "firebase_param_lon";
    public static final String F_FIREBASE_PARAM_OPACITY = "firebase_param_opacity";
    public static final String F_FIREBASE_OPACITY_DELAY = "firebase_opacity_delay";

    public static final String F_ANALYTICS_PROVIDER = "analytics_provider";
    public static final String F_ANALYTICS_KEY = "analytics_key";

    /**
     * Seeded to -1 by initialize and changed later through setMaxFileSize and setMaxRequestSize.
     */
    public static final String F_MAX_ATTACHMENT_SIZE = "max_attachment_size";
    public static final String F_MAX_REQUEST_SIZE = "max_request_size";

    /**
     * Only an explicit false in the JSON is written by updateSettings; an absent key leaves the
     * stored value as it was.
     */
    public static final String F_ANALYTICS_ENABLED = "analytics_enabled";

    // Database fields
    private SQLiteDatabase db;
    private Context context;
    /**
     * Used as the database file name, so each user gets a separate settings database.
     */
    private String userId;
    /**
     * Counts open calls that have not yet been matched by close; only changed while referenceLock
     * is held.
     */
    private AtomicLong usageCounter = new AtomicLong(0);
    private Object referenceLock = new Object();

    /**
     * The schema version this build expects, read from Config; update methods only touch the row
     * carrying this value.
     */
    private int schema_version = 1;


    AppSettingsDb(Context context, String userId) {
        this.context = context;
        this.userId = userId;

        // Read once here, so a later change in Config does not affect an instance that already
        // exists.
        this.schema_version = Config.instance(context).getSchemaVersion();
    }

    /**
     * Open the database connection.
     */
    /*package*/ void open() {

        // Add one to the reference count to keep track of how many objects have references to
        // the database
        synchronized (referenceLock) {
            // Only the first opener creates the connection; later openers reuse it and just bump
            // the count, so two threads cannot build two helpers.
            if (db == null) {
                renew();
            }
            // Incremented after renew, so if renew throws the count stays unchanged and a later
            // open tries again.
            usageCounter.incrementAndGet();
        }

    }

    /**
     * Opens or creates the database through DbHelper, which runs onCreate or onUpgrade as needed
     * before handing back the writable handle.
     */
    private void renew() {
        try {
            db = new DbHelper(context, userId).getWritableDatabase();
        } catch (Exception e) {
            // Any failure, including failures from the SQL scripts run by DbHelper, reaches the
            // caller as an unchecked exception that names the user's file.
            throw new RuntimeException("Failed to open database: " + userId, e);
        }
    }

    /**
     * Close the database connection.
     */
    public void close() {
        // The same lock as open, so a close cannot release the connection while an open is reusing
        // it.
        synchronized (referenceLock) {
            // The connection is released only when the count drops to exactly zero, for example
            // after two opens and two closes.
            if (usageCounter.decrementAndGet() == 0) {
                if (db != null) {
                    db.close();
                    db = null;
                }
            }
        }
    }

    /**
     * Returns null when the table is empty or when the query throws, for example when open was
     * never called; callers must handle null.
     */
    public AppSettings getSettings() {
        AppSettings result = null;
        try {
            // Ordering by schema_version and taking one row returns the lowest version if more
            // than one row ever exists.
            Cursor c = db.rawQuery("SELECT * FROM " + TABLE_SETTINGS
                    + " ORDER BY " + F_SCHEMA + " ASC LIMIT 1", new String[] {});
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    result = new AppSettings(c);
                }
            }
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return result;
    }

    public boolean updateSettings(AppSettings newSettings) {
        boolean result = false;

        ContentValues values = new ContentValues();
        // Matches the row by this instance's schema_version, so a row with any other version is
        // left unchanged.
        db.update(TABLE_SETTINGS, values, F_SCHEMA + "=?", new String[]{String.valueOf(this.schema_version)});
        return result;
    }

    /**
     * Stores a new attachment size limit in the current schema's row.
     */
    public boolean setMaxFileSize(int newMaxFileSize) {
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put(F_MAX_ATTACHMENT_SIZE, newMaxFileSize);
        db.update(TABLE_SETTINGS, values, F_SCHEMA + "=?", new String[]{String.valueOf(this.schema_version)});
        return result;
    }

    /**
     * Stores a new request size limit in the current schema's row.
     */
    public boolean setMaxRequestSize(int newMaxRequestSize) {
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put(F_MAX_REQUEST_SIZE, newMaxRequestSize);
        db.update(TABLE_SETTINGS, values, F_SCHEMA + "=?", new String[]{String.valueOf(this.schema_version)});
        return result;
    }

    /**
     * Applies a settings JSON to the existing row and returns true only after an update was
     * issued. Unlike initialize, many optional keys that are absent are written as NULL, which
     * clears values stored earlier, while others are left unchanged when absent.
     */
    public boolean updateSettings(JSONObject mainObj) {
        boolean result = false;
        try {
            if(mainObj != null && mainObj.has(F_SCHEMA) && mainObj.has("app_settings")) {
                // A payload for another schema version is rejected before any column is touched,
                // for example 2 arriving while this build expects 1.
                if(mainObj.getInt(F_SCHEMA) != this.schema_version)
                    return false;

                ContentValues values = new ContentValues();
                // The schema is always added, so values always holds at least this one entry.
                values.put(F_SCHEMA, mainObj.getInt(F_SCHEMA));

                JSONObject appSettings = mainObj.getJSONObject("app_settings");
                if(appSettings.has("terms_of_useurl")) {
                    values.put(F_TERMS_URL, appSettings.getString("terms_of_useurl"));
                }
                if(appSettings.has("privacy_policy_url")) {
                    values.put(F_PRIVACY_URL, appSettings.getString("privacy_policy_url"));
                }
                // If the flag is false, only the flag is stored and the slideshow and Flickr
                // columns keep their old values; if it is true, a missing URL or key is written as
                // NULL.
                if(appSettings.has("use_welcome_screen")) {
                    values.put(F_USE_WELCOME_SCREEN, appSettings.getBoolean("use_welcome_screen"));
                    if(appSettings.getBoolean("use_welcome_screen")) {
                        if(appSettings.has("slideshow_api_url")) {
                            values.put(F_SLIDESHOW_URL, appSettings.getString("slideshow_api_url"));
                        } else {
                            values.putNull(F_SLIDESHOW_URL);
                        }
                        if(appSettings.has("flickr_api_key")) {
                            values.put(F_FLICKR_API_KEY, appSettings.getString("flickr_api_key"));
                        } else {
                            values.putNull(F_FLICKR_API_KEY);
                        }
                    }
                } else {
                    // With no flag at all, the welcome screen and both of its columns are cleared.
                    values.putNull(F_USE_WELCOME_SCREEN);
                    values.putNull(F_SLIDESHOW_URL);
                    values.putNull(F_FLICKR_API_KEY);
                }
                // The tint is written only as a complete triple; if any one of the three keys is
                // missing, all three columns are set to NULL.
                if(appSettings.has("ui_tint_red_value") &&
                        appSettings.has("ui_tint_green_value") &&
                        appSettings.has("ui_tint_blue_value")) {
                    values.put(F_UI_TINT_RED, appSettings.getInt("ui_tint_red_value"));
                    values.put(F_UI_TINT_GREEN, appSettings.getInt("ui_tint_green_value"));
                    values.put(F_UI_TINT_BLUE, appSettings.getInt("ui_tint_blue_value"));
                } else {
                    values.putNull(F_UI_TINT_RED);
                    values.putNull(F_UI_TINT_GREEN);
                    values.putNull(F_UI_TINT_BLUE);
                }
                if(appSettings.has("enable_push")) {
                    values.put(F_ENABLE_PUSH, appSettings.getBoolean("enable_push"));
                }
                if(appSettings.has("about_dialog_text")) {
                    values.put(F_ABOUT_DIALOG, appSettings.getString("about_dialog_text"));
                } else {
                    values.putNull(F_ABOUT_DIALOG);
                }
                if(appSettings.has("use_social_media")) {
                    JSONObject socialMedia = appSettings.getJSONObject("use_social_media");
                    //
                    // Encryption is applied to the server's configuration before storing it.
                    //
                    // Skip to encryption version if new keys have been supplied.
                    //
                    if(socialMedia.has("s_tk") && socialMedia.has("s_ts")) {
                        values.put(F_TWITTER_KEY, socialMedia.getString("s_tk"));
                        values.put(F_TWITTER_SECRET, socialMedia.getString("s_ts"));
                    } else if(socialMedia.has("twitter_key") && socialMedia.has("twitter_secret")) {
                        // The key is rebuilt from the asset on each call; the same genKey bytes
                        // must be used later to decrypt these columns.
                        Key skey = new SecretKeySpec(AppSettingsDb.genKey(context), "AES");
                        String e_tk = AppSettingsDb.doEncrypt(socialMedia.getString("twitter_key"), skey);
                        String e_ts = AppSettingsDb.doEncrypt(socialMedia.getString("twitter_secret"), skey);

                        values.put(F_TWITTER_KEY, e_tk);
                        values.put(F_TWITTER_SECRET, e_ts);
                    }
                    // The Facebook id follows its own rule, independent of the Twitter pair: the
                    // s_f form is stored as it is, otherwise the plain id is encrypted.
                    if(socialMedia.has("s_f")) {
                        values.put(F_FACEBOOK_ID, socialMedia.getString("s_f"));
                    } else if(socialMedia.has("facebook_app_id")) {
                        Key skey = new SecretKeySpec(AppSettingsDb.genKey(context), "AES");
                        String e_f = AppSettingsDb.doEncrypt(socialMedia.getString("facebook_app_id"), skey);

                        values.put(F_FACEBOOK_ID, e_f);
                    }
                } else {
                    values.putNull(F_TWITTER_KEY);
                    values.putNull(F_TWITTER_SECRET);
                    values.putNull(F_FACEBOOK_ID);
                }
                // Same pattern as Firebase below: with the object absent every GIS column is
                // cleared, but with the object present and no gis_data_attr only that column is
                // cleared and the other three keep their old values.
                if(appSettings.has("use_gis_data")) {
                    JSONObject gisData = appSettings.getJSONObject("use_gis_data");
                    if(gisData.has("gis_data_attr")) {
                        values.put(F_GIS_DATA_ATTR, gisData.getString("gis_data_attr"));
                        if(gisData.has("gis_data_friendly_names")) {
                            values.put(F_GIS_DATA_FRIENDLY, gisData.getString("gis_data_friendly_names"));
                        } else {
                            values.putNull(F_GIS_DATA_FRIENDLY);
                        }
                        if(gisData.has("gis_title")) {
                            values.put(F_GIS_TITLE, gisData.getString("gis_title"));
                        } else {
                            values.putNull(F_GIS_TITLE);
                        }
                        if(gisData.has("gis_calendar_functions")) {
                            values.put(F_GIS_CALENDAR_FUNC, gisData.getBoolean("gis_calendar_functions"));
                        } else {
                            values.putNull(F_GIS_CALENDAR_FUNC);
                        }
                    } else {
                        values.putNull(F_GIS_DATA_ATTR);
                    }
                } else {
                    values.putNull(F_GIS_DATA_ATTR);
                    values.putNull(F_GIS_DATA_FRIENDLY);
                    values.putNull(F_GIS_TITLE);
                    values.putNull(F_GIS_CALENDAR_FUNC);
                }
                if(appSettings.has("use_firebase_data")) {
                    JSONObject firebaseData = appSettings.getJSONObject("use_firebase_data");
                    if(firebaseData.has("firebase_url")) {
                        values.put(F_FIREBASE_URL, firebaseData.getString("firebase_url"));
                        if(firebaseData.has("firebase_parent_obj")) {
                            values.put(F_FIREBASE_PARENT, firebaseData.getString("firebase_parent_obj"));
                        } else {
                            values.putNull(F_FIREBASE_PARENT);
                        }
                        if(firebaseData.has("firebase_param_label")) {
                            values.put(F_FIREBASE_PARAM_LABEL, firebaseData.getString("firebase_param_label"));
                        } else {
                            values.putNull(F_FIREBASE_PARAM_LABEL);
                        }
                        if(firebaseData.has("firebase_param_lat")) {
                            values.put(F_FIREBASE_PARAM_LAT, firebaseData.getString("firebase_param_lat"));
                        } else {
                            values.putNull(F_FIREBASE_PARAM_LAT);
                        }
                        if(firebaseData.has("firebase_param_lon")) {
                            values.put(F_FIREBASE_PARAM_LON, firebaseData.getString("firebase_param_lon"));
                        } else {
                            values.putNull(F_FIREBASE_PARAM_LON);
                        }
                        if(firebaseData.has("firebase_param_opacity")) {
                            values.put(F_FIREBASE_PARAM_OPACITY, firebaseData.getString("firebase_param_opacity"));
                        } else {
                            values.putNull(F_FIREBASE_PARAM_OPACITY);
                        }
                        if(firebaseData.has("firebase_opacity_delay")) {
                            values.put(F_FIREBASE_OPACITY_DELAY, firebaseData.getInt("firebase_opacity_delay"));
                        } else {
                            // A missing delay is stored as -1 rather than NULL while a Firebase
                            // URL is set.
                            values.put(F_FIREBASE_OPACITY_DELAY, -1);
                        }
                    } else {
                        // Only the URL is cleared here; the parameter columns keep whatever was
                        // stored before.
                        values.putNull(F_FIREBASE_URL);
                    }
                } else {
                    values.putNull(F_FIREBASE_URL);
                    values.putNull(F_FIREBASE_PARENT);
                    values.putNull(F_FIREBASE_PARAM_LABEL);
                    values.putNull(F_FIREBASE_PARAM_LAT);
                    values.putNull(F_FIREBASE_PARAM_LON);
                    values.putNull(F_FIREBASE_PARAM_OPACITY);
                    values.putNull(F_FIREBASE_OPACITY_DELAY);
                }
                // Layout falls back to 2 columns and 3 rows, so these columns are always written
                // even when the JSON omits them.
                if(appSettings.has("columnsPerPage")) {
                    values.put(F_COLUMNS_PER_PAGE, appSettings.getInt("columnsPerPage"));
                }
                else {
                    values.put(F_COLUMNS_PER_PAGE, 2);
                }
                if(appSettings.has("rowsPerPage")) {
                    values.put(F_ROWS_PER_PAGE, appSettings.getInt("rowsPerPage"));
                }
                else {
                    values.put(F_ROWS_PER_PAGE, 3);
                }

                // The provider is always written, falling back to "Google".
                if(appSettings.has("analytics_provider")) {
                    values.put(F_ANALYTICS_PROVIDER, appSettings.getString("analytics_provider"));
                }
                else {
                    values.put(F_ANALYTICS_PROVIDER, "Google");
                }

                // An absent analytics key leaves the stored key unchanged, whereas initialize
                // writes NULL in that case.
                if(appSettings.has("analytics_key")) {
                    values.put(F_ANALYTICS_KEY, appSettings.getString("analytics_key"));
                }

                // Analytics can only be switched off here; a true value writes nothing, so a
                // user's choice made through setAnalyticsTracking is kept.
                if(appSettings.has("analytics_enabled") && !appSettings.getBoolean("analytics_enabled")) {
                    values.put(F_ANALYTICS_ENABLED, false);
                }

                // The schema value alone gives a size of 1, but the layout and provider defaults
                // above are always added, so any payload that gets this far is written.
                if(values.size() > 1) {
                    db.update(TABLE_SETTINGS, values, F_SCHEMA + "=?", new String[]{String.valueOf(this.schema_version)});
                    result = true;
                }
            }
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        }


        return result;
    }

    /**
     * Removes every row, not just the one for the current schema.
     */
    private void clearTable() {
        db.delete(TABLE_SETTINGS,null, null);
    }

    /**
     * Seeds the table from the app_settings.json asset; it is called only from DbHelper after the
     * create script has run. It deletes any rows first and inserts one fresh row, and missing
     * optional keys are simply left out so the columns take their table defaults.
     */
    private static void initialize(Context context, SQLiteDatabase db) {
        try {
            // Listing the asset root first means a build without the file quietly leaves the table
            // empty instead of logging an open failure.
            String[] jsonAssetFiles = context.getResources().getAssets()
                    .list("");
            if (!Arrays.asList(jsonAssetFiles).contains("app_settings.json")) {
                return;
            }
            // The whole asset is read into a buffer sized by available().
            InputStream is = context.getAssets().open("app_settings.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String bufferString = new String(buffer);
            JSONObject mainObject = new JSONObject(bufferString);

            // A file without a schema or an app_settings object is ignored and the table is not
            // cleared.
            if(!mainObject.has(F_SCHEMA) || !mainObject.has("app_settings"))
                return;

            ContentValues values = new ContentValues();
            // Cleared before the insert so the table ends up with exactly one row.
            db.delete(TABLE_SETTINGS, null, null);

            // The stored schema comes from the asset; update methods find the row only if this
            // equals the version from Config.
            values.put(F_SCHEMA, mainObject.getInt(F_SCHEMA));

            JSONObject appSettings = mainObject.getJSONObject("app_settings");
            if(appSettings.has("terms_of_useurl")) {
                values.put(F_TERMS_URL, appSettings.getString("terms_of_useurl"));
            }
            if(appSettings.has("privacy_policy_url")) {
                values.put(F_PRIVACY_URL, appSettings.getString("privacy_policy_url"));
            }
            // Only a true flag is stored; false or absent leaves the welcome columns to their
            // defaults.
            if(appSettings.has("use_welcome_screen")) {
                if(appSettings.getBoolean("use_welcome_screen")) {
                    values.put(F_USE_WELCOME_SCREEN, true);
                    if(appSettings.has("slideshow_api_url")) {
                        values.put(F_SLIDESHOW_URL, appSettings.getString("slideshow_api_url"));
                    }
                    if(appSettings.has("flickr_api_key")) {
                        values.put(F_FLICKR_API_KEY, appSettings.getString("flickr_api_key"));
                    }
                }
            }
            if(appSettings.has("ui_tint_red_value") &&
                    appSettings.has("ui_tint_green_value") &&
                    appSettings.has("ui_tint_blue_value")) {
                values.put(F_UI_TINT_RED, appSettings.getInt("ui_tint_red_value"));
                values.put(F_UI_TINT_GREEN, appSettings.getInt("ui_tint_green_value"));
                values.put(F_UI_TINT_BLUE, appSettings.getInt("ui_tint_blue_value"));
            }
            if(appSettings.has("enable_push")) {
                values.put(F_ENABLE_PUSH, appSettings.getBoolean("enable_push"));
            }
            if(appSettings.has("about_dialog_text")) {
                values.put(F_ABOUT_DIALOG, appSettings.getString("about_dialog_text"));
            }
            // Same credential handling as in updateSettings: s_* values are stored as they are,
            // plain ones are encrypted with the genKey key.
            if(appSettings.has("use_social_media")) {
                JSONObject socialMedia = appSettings.getJSONObject("use_social_media");

                //
                // Encryption is applied to the server's configuration before storing it.
                //
                // Skip to encryption version if new keys have been supplied.
                //
                if(socialMedia.has("s_tk") && socialMedia.has("s_ts")) {
                    values.put(F_TWITTER_KEY, socialMedia.getString("s_tk"));
                    values.put(F_TWITTER_SECRET, socialMedia.getString("s_ts"));
                } else if(socialMedia.has("twitter_key") && socialMedia.has("twitter_secret")) {
                    Key skey = new SecretKeySpec(AppSettingsDb.genKey(context), "AES");
                    String e_tk = AppSettingsDb.doEncrypt(socialMedia.getString("twitter_key"), skey);
                    String e_ts = AppSettingsDb.doEncrypt(socialMedia.getString("twitter_secret"), skey);

                    values.put(F_TWITTER_KEY, e_tk);
                    values.put(F_TWITTER_SECRET, e_ts);
                }
                if(socialMedia.has("s_f")) {
                    values.put(F_FACEBOOK_ID, socialMedia.getString("s_f"));
                } else if(socialMedia.has("facebook_app_id")) {
                    Key skey = new SecretKeySpec(AppSettingsDb.genKey(context), "AES");
                    String e_f = AppSettingsDb.doEncrypt(socialMedia.getString("facebook_app_id"), skey);

                    values.put(F_FACEBOOK_ID, e_f);
                }
            }
            // No NULLs are written here, because the row is new and columns that are not set
            // already take their defaults.
            if(appSettings.has("use_gis_data")) {
                JSONObject gisData = appSettings.getJSONObject("use_gis_data");
                if(gisData.has("gis_data_attr")) {
                    values.put(F_GIS_DATA_ATTR, gisData.getString("gis_data_attr"));
                    if(gisData.has("gis_data_friendly_names")) {
                        values.put(F_GIS_DATA_FRIENDLY, gisData.getString("gis_data_friendly_names"));
                    }
                    if(gisData.has("gis_title")) {
                        values.put(F_GIS_TITLE, gisData.getString("gis_title"));
                    }
                    if(gisData.has("gis_calendar_functions")) {
                        values.put(F_GIS_CALENDAR_FUNC, gisData.getBoolean("gis_calendar_functions"));
                    }
                }
            }
            if(appSettings.has("use_firebase_data")) {
                JSONObject firebaseData = appSettings.getJSONObject("use_firebase_data");
                if(firebaseData.has("firebase_url")) {
                    values.put(F_FIREBASE_URL, firebaseData.getString("firebase_url"));
                    if(firebaseData.has("firebase_parent_obj")) {
                        values.put(F_FIREBASE_PARENT, firebaseData.getString("firebase_parent_obj"));
                    }
                    if(firebaseData.has("firebase_param_label")) {
                        values.put(F_FIREBASE_PARAM_LABEL, firebaseData.getString("firebase_param_label"));
                    }
                    if(firebaseData.has("firebase_param_lat")) {
                        values.put(F_FIREBASE_PARAM_LAT, firebaseData.getString("firebase_param_lat"));
                    }
                    if(firebaseData.has("firebase_param_lon")) {
                        values.put(F_FIREBASE_PARAM_LON, firebaseData.getString("firebase_param_lon"));
                    }
                    if(firebaseData.has("firebase_param_opacity")) {
                        values.put(F_FIREBASE_PARAM_OPACITY, firebaseData.getString("firebase_param_opacity"));
                    }
                    if(firebaseData.has("firebase_opacity_delay")) {
                        values.put(F_FIREBASE_OPACITY_DELAY, firebaseData.getInt("firebase_opacity_delay"));
                    }
                }
            }
            // Defaults are the same as in updateSettings, so both paths store the same layout when
            // the JSON omits it.
            if(appSettings.has("columnsPerPage")) {
                values.put(F_COLUMNS_PER_PAGE, appSettings.getInt("columnsPerPage"));
            }
            else {
                values.put(F_COLUMNS_PER_PAGE, 2);
            }
            if(appSettings.has("rowsPerPage")) {
                values.put(F_ROWS_PER_PAGE, appSettings.getInt("rowsPerPage"));
            }
            else {
                values.put(F_ROWS_PER_PAGE, 3);
            }
            if(appSettings.has("analytics_provider")) {
                values.put(F_ANALYTICS_PROVIDER, appSettings.getString("analytics_provider"));
            }
            else {
                values.put(F_ANALYTICS_PROVIDER, "Google");
            }
            // Unlike updateSettings, an absent key is written as NULL explicitly.
            if(appSettings.has("analytics_key")) {
                values.put(F_ANALYTICS_KEY, appSettings.getString("analytics_key"));
            } else {
                values.putNull(F_ANALYTICS_KEY);
            }
            // Absent means enabled; an explicit true writes nothing and leaves the column default,
            // and only false is stored.
            if(appSettings.has("analytics_enabled")) {
                if (!appSettings.getBoolean("analytics_enabled"))
                    values.put(F_ANALYTICS_ENABLED, false);
            } else {
                values.put(F_ANALYTICS_ENABLED, true);
            }
            // -1 is the starting value for both limits until the setters change them.
            values.put(F_MAX_ATTACHMENT_SIZE, -1);
            values.put(F_MAX_REQUEST_SIZE, -1);

            // Always more than one entry here because of the defaults above, so a qualifying asset
            // always produces an insert.
            if(values.size() > 1)
                db.insert(TABLE_SETTINGS, null, values);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Stores the flag as 1 or 0 in every row, with no schema filter, unlike the other setters.
     */
    public void setAnalyticsTracking(boolean enabled) {
        ContentValues values = new ContentValues();
        values.put(F_ANALYTICS_ENABLED, (enabled) ? 1 : 0);

        db.update(TABLE_SETTINGS, values, null, null);
    }

    /**
     * Each user's database file is named by userId and versioned by DATABASE_VERSION; a higher
     * version than the one on disk triggers onUpgrade.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        private Context context;

        public DbHelper(Context context, String fileName) {
            // No cursor factory, so the default cursors are used.
            super(context, fileName, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Runs on the first open of a new file: the create script builds the table, then
         * initialize seeds it from the asset.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // An IOException from the script is only logged, so the database can still be
                // returned without the table or the seed row.
                ScriptRunner.run(db, context, R.raw.gc_appsettings);
                initialize(context, db);
            } catch(IOException e)
            {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

        /**
         * Any version change rebuilds rather than migrates: the drop script runs, then the create
         * script, then the asset seed, so values written by the setters or by updateSettings are
         * lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            try {
                // Dropping before creating is required so the create script does not collide with
                // the existing table.
                ScriptRunner.run(db, context, R.raw.gd_appsettings);
                ScriptRunner.run(db, context, R.raw.gc_appsettings);
                initialize(context, db);

                android.util.Log.w(TAG,
                        "Successfully upgraded database from version "
                                + oldVersion + " to " + newVersion);
            }
            catch(IOException e)
            {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    //
    // The encryption functions are applied only to the social media keys, while parsing and
    // loading the configuration.
    //
    public static void reverse(byte[] array) {
        // A null array is ignored and left as it is.
        if (array == null) {
            return;
        }
        // Swaps from both ends toward the middle in place; with an odd length the middle byte
        // stays, for example {1,2,3} becomes {3,2,1}.
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        // The loop stops once the indexes meet or cross, so an empty or single-byte array is
        // unchanged.
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * Builds 32 key bytes from the app.config asset and returns the array; if any step throws, the
     * error is logged and the array is returned with whatever bytes were filled in so far.
     */
    public static byte[] genKey(Context context) {
        byte[] raw = new byte[32];
        try {
            // The asset is read whole, with the buffer sized by available().
            InputStream is = context.getAssets().open("app.config");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Spaces and line breaks are removed first, so the byte offsets below count only the
            // remaining characters.
            String bufferString = new String(buffer, "UTF-8").replace(" ", "").replace("\r\n", "").replace("\n", "");

            // Everything from the last '=' onward is dropped, for example "ab=cd=ef" becomes
            // "ab=cd"; a string with no '=' makes substring throw.
            buffer = bufferString.substring(0, bufferString.lastIndexOf("=")).getBytes("UTF-8");

            // Bytes 6 to 21 of the trimmed text fill key bytes 0 to 15, which needs at least 22
            // bytes of text.
            for(int i = 6; i < 22; i++) {
                raw[i - 6] = buffer[i];
            }
            // The second half of the key is taken from the reversed buffer, so it is read from the
            // end of the text.
            reverse(buffer);
            for(int i = 19; i < 35; i++) {
                raw[i] = buffer[i];
            }
        } catch(Exception e) {
            Log.e("DEBUG", e.getMessage());
        }
        return raw;
    }

    /**
     * Encrypts the UTF-8 bytes of item with the provider's default AES transformation and returns
     * Base64 text, or an empty string on any failure, including a null item.
     */
    public static String doEncrypt(String item, Key skey) {
        String encrypted = "";

        try {
            // doDecrypt must request the same transformation string, or the ciphertext will not
            // round-trip.
            Cipher cipher = Cipher.getInstance("AES");

            cipher.init(Cipher.ENCRYPT_MODE, skey);
            byte[] value = cipher.doFinal(item.getBytes("UTF-8"));

            // Base64.DEFAULT inserts line breaks in long output; doDecrypt decodes with the same
            // flag.
            encrypted = new String(Base64.encode(value, Base64.DEFAULT));
        } catch(Exception ex) {
            Log.d("ENCRYPTION", "Encryption Failure: " + ex.getMessage());
        }

        // Callers cannot tell an empty result caused by a failure from a real one except through
        // the debug log.
        return encrypted;
    }

    /**
     * Reverses doEncrypt: decodes the Base64 text, then decrypts with the same key and default AES
     * transformation, returning an empty string on any failure.
     */
    public static String doDecrypt(String item, Key skey) {
        String decrypted = "";

        try {
            Cipher cipher = Cipher.getInstance("AES");

            cipher.init(Cipher.DECRYPT_MODE, skey);
            // The key must carry the same bytes that genKey produced when the value was encrypted,
            // or doFinal throws and the empty string is returned.
            byte[] value = cipher.doFinal(Base64.decode(item.getBytes("UTF-8"), Base64.DEFAULT));

            // Decodes with the platform default charset, whereas doEncrypt encoded with UTF-8; on
            // Android the default is UTF-8, so text round-trips there.
            decrypted = new String(value);
        } catch(Exception ex) {
            Log.d("ENCRYPTION", "Decryption Failure: " + ex.getMessage());
        }

        return decrypted;
    }
}
