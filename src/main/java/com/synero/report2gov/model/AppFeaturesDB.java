/*
 * Stores the app's feature buttons in a per-user SQLite table and rebuilds that table from JSON.
 * The JSON comes either from a bundled asset, when the database is created or upgraded, or from a
 * server object passed to setButtons. Callers pair open and close: open lazily opens the database
 * through DbHelper and counts users, close shuts it when that count returns to zero, and the other
 * methods need db to be open. JSON items are mapped to columns by addButton and by initialize with
 * the same rules for URIs, map fields and images. getButtons reads rows back by column position
 * into AppFeature objects.
 */
package com.synero.report2gov.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import com.am.db.ScriptRunner;
import com.am.http.ThreadSafeWebServiceClient;
import com.synero.report2gov.Config;
import com.synero.report2gov.R;
import com.synero.report2gov.api.UserAgentString;
import com.synero.report2gov.objects.AppFeature;
import com.synero.report2gov.utils.PersistentCookieStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppFeaturesDB {

    public static final String F_ID = "_id";
    public static final String F_LABEL = "label";
    public static final String F_TYPE = "type";
    public static final String F_URI = "uri";
    public static final String F_FALLBACK_URI = "fallback_uri";
    public static final String F_ANDROID_SUPPORT = "android_supported";
    public static final String F_ICONS = "icons";
    public static final String F_FIX_ZOOM = "fix_zoom";
    public static final String F_COLUMNS_WIDE = "columns_wide";
    public static final String F_IMAGE = "image";
    public static final String F_ADDRESS = "address";
    public static final String F_REQTYPE = "reqType";
    public static final String F_HIDEGIS = "hidegisdata";
    private static final String TABLE_FEATURES = "appFeature";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the next open run DbHelper.onUpgrade, which
     * rebuilds the table and reseeds it from the asset.
     */
    private static final int DATABASE_VERSION = 203;
    private static final String TAG = AppFeaturesDB.class.getSimpleName();

    /**
     * Number of open calls not yet matched by close; it is changed together with db under
     * referenceLock, so the check on db and the count change happen as one step.
     */
    private AtomicLong usageCounter = new AtomicLong(0);
    private Object referenceLock = new Object();
    private SQLiteDatabase db;
    private String userId;
    private Context context;
    /**
     * Schema version read from Config at construction; setButtons(JSONObject) accepts a server
     * object only when its schema_version equals this value.
     */
    private int schema_version;

    private ThreadSafeWebServiceClient webServiceClient;

    /**
     * userId doubles as the database file name in DbHelper, so each user gets a separate database
     * file.
     */
    AppFeaturesDB(final Context context, final String userId) {
        this.context = context;
        this.userId = userId;
        this.schema_version = Config.instance(context).getSchemaVersion();
    }

    /**
     * Only the first open after the count reached zero creates the connection; later calls just
     * increment. Example: open, open, close leaves the count at 1 and db still open.
     */
    void open() {

        synchronized (referenceLock) {
            if (db == null) {
                renew();
            }
            usageCounter.incrementAndGet();
        }
    }

    /**
     * getWritableDatabase runs DbHelper.onCreate or onUpgrade when the file is new or its version
     * differs. Any failure becomes a RuntimeException naming the user id, so open throws instead
     * of returning with db null.
     */
    private void renew() {
        try {
            db = new DbHelper(context, userId).getWritableDatabase();
        } catch (Exception e) {
            throw new RuntimeException("Failed to open database: " + userId, e);
        }
    }

    /**
     * The database is closed only when this decrement brings the count to zero; db is set to null
     * so the next open reopens it.
     */
    public void close() {
        synchronized (referenceLock) {
            if ((usageCounter.decrementAndGet() == 0) && db != null) {
                db.close();
                db = null;
            }
        }
    }

    /**
     * Inserts one server button and returns the new row id. It returns -1 when the item has
     * neither label nor image, or when any step throws. type is required: getString throws when it
     * is missing, the exception is logged and nothing is inserted.
     */
    private long addButton(JSONObject newButton) {
        long result = -1;
        try {
            if (newButton.has(AppFeaturesDB.F_LABEL) || (newButton.has(AppFeaturesDB.F_IMAGE))) {
                ContentValues values = new ContentValues();
                values.put(AppFeaturesDB.F_TYPE, newButton.getString(AppFeaturesDB.F_TYPE));
                if (newButton.has(AppFeaturesDB.F_LABEL)) values.put(AppFeaturesDB.F_LABEL, newButton.getString(AppFeaturesDB.F_LABEL));
                // A plain URI wins. Otherwise appURI selects a pair: androidSupported true keeps
                // appURI, false stores fallbackURI in both columns, and androidURI replaces
                // appURI. Every appURI branch reads fallbackURI, so its absence throws. Example:
                // appURI a, androidSupported false, fallbackURI f gives uri f and fallback_uri f.
                if (newButton.has("URI")) {
                    values.put (AppFeaturesDB.F_URI, newButton.getString("URI"));
                } else if (newButton.has("appURI")) {
                    if (newButton.has("androidSupported")) {
                        if (newButton.getBoolean("androidSupported")) {
                            values.put (AppFeaturesDB.F_URI, newButton.getString("appURI"));
                            values.put (AppFeaturesDB.F_FALLBACK_URI, newButton.getString("fallbackURI"));
                        } else {
                            values.put (AppFeaturesDB.F_URI, newButton.getString("fallbackURI"));
                            values.put (AppFeaturesDB.F_FALLBACK_URI, newButton.getString("fallbackURI"));
                        }
                    } else if (newButton.has("androidURI")) {
                        values.put (AppFeaturesDB.F_URI, newButton.getString("androidURI"));
                        values.put (AppFeaturesDB.F_FALLBACK_URI, newButton.getString("fallbackURI"));
                    } else {
                        values.put (AppFeaturesDB.F_URI, newButton.getString("appURI"));
                        values.put (AppFeaturesDB.F_FALLBACK_URI, newButton.getString("fallbackURI"));
                    }
                }
                // Only Map and BusMap items that carry srButtonLabel get the request type and
                // address. equalsIgnoreCase lets map or BUSMAP match too.
                if ((newButton.getString("type").equalsIgnoreCase("Map") || newButton.getString("type").equalsIgnoreCase("BusMap"))&&
                            newButton.has("srButtonLabel")) {
                    // Map buttons keep their submit button label in the fallback_uri column
                    values.put (AppFeaturesDB.F_FALLBACK_URI, newButton.getString("srButtonLabel"));
                    if (newButton.has("requestType")) {
                        values.put (AppFeaturesDB.F_REQTYPE, newButton.getInt("requestType"));
                    }
                    if (newButton.has("address")) {
                        values.put (AppFeaturesDB.F_ADDRESS, newButton.getString("address"));
                    }
                }
                // hidegisdata is stored as 1 or 0, and only for Map, not BusMap.
                if (newButton.getString("type").equalsIgnoreCase("Map") && newButton.has("hidegisdata")) {
                    values.put (AppFeaturesDB.F_HIDEGIS, newButton.getBoolean("hidegisdata") ? 1 : 0);
                }
                if (newButton.has("fixZoom")) values.put(AppFeaturesDB.F_FIX_ZOOM, newButton.getBoolean("fixZoom") ? 1 : 0);
                // Missing icons default to the text of an empty JSON array and missing colsWide to
                // 1, so rows from this path carry values in both columns.
                if (newButton.has(AppFeaturesDB.F_ICONS)) { values.put (AppFeaturesDB.F_ICONS, newButton.getString("icons")); }
                else {values.put (AppFeaturesDB.F_ICONS, "[]");}
                if (newButton.has("colsWide")) { values.put (AppFeaturesDB.F_COLUMNS_WIDE, newButton.getString("colsWide")); }
                else {values.put (AppFeaturesDB.F_COLUMNS_WIDE, 1);}
                if (newButton.has(AppFeaturesDB.F_IMAGE)) {
                    String img = newButton.getString(AppFeaturesDB.F_IMAGE); byte[] imageByte;
                    // A value containing :// is treated as a URL and downloaded synchronously on
                    // the calling thread. permitAll switches off StrictMode checks for this thread
                    // so the network call is allowed there. The client uses the app user agent and
                    // the shared persistent cookie store.
                    if (img.contains("://")) {
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                        String userAgent = UserAgentString.build(context);
                        webServiceClient = new ThreadSafeWebServiceClient(userAgent);
                        webServiceClient.setCookieStore(PersistentCookieStore.getInstance(context));
                        imageByte = IOUtils.toByteArray(webServiceClient.getBinary(img));
                        if (imageByte != null) {
                            values.put(AppFeaturesDB.F_IMAGE, imageByte);
                        }
                    } else {
                        // Takes the text after "base64,". For "data:image/png;base64,AAA", pos is
                        // 15, so decoding starts at index 22 with "AAA". If the marker is absent,
                        // pos is -1 and the whole text is decoded. Bad Base64 throws and skips
                        // the item.
                        int pos = img.indexOf("base64,");
                        img = img.substring(pos < 0 ? 0 : pos+7);
                        imageByte = Base64.decode(img, Base64.DEFAULT);
                        if (imageByte != null) {
                            values.put(AppFeaturesDB.F_IMAGE, imageByte);
                        }
                    }
                }
                // insert itself returns -1 when SQLite rejects the row, which this method passes
                // on.
                result = db.insert(TABLE_FEATURES, null, values);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return result;
    }

    /**
     * Copies every AppFeature field into a row, turning booleans into 1 or 0. Returns the row id,
     * or -1 after logging a failure.
     */
    private long addButton(AppFeature nFeature) {
        long result = -1;
        try {
            ContentValues values = new ContentValues();
            values.put (AppFeaturesDB.F_LABEL, nFeature.label);
            values.put (AppFeaturesDB.F_TYPE, nFeature.type);
            values.put (AppFeaturesDB.F_URI, nFeature.uri);
            values.put (AppFeaturesDB.F_FALLBACK_URI, nFeature.fallbackUri);
            values.put (AppFeaturesDB.F_ICONS, nFeature.icons);
            values.put (AppFeaturesDB.F_FIX_ZOOM, nFeature.fixZoom ? 1 : 0);
            values.put (AppFeaturesDB.F_COLUMNS_WIDE, nFeature.columnsWide);
            values.put (AppFeaturesDB.F_IMAGE, nFeature.image);
            values.put (AppFeaturesDB.F_REQTYPE, nFeature.reqType);
            values.put (AppFeaturesDB.F_ADDRESS, nFeature.address);
            values.put (AppFeaturesDB.F_HIDEGIS, nFeature.hidegisdata ? 1 : 0);
            result = db.insert(TABLE_FEATURES, null, values);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return result;
    }

    /**
     * Returns rows sorted by _id. An empty table gives an empty list. An exception gives the rows
     * read so far, after logging.
     */
    public ArrayList<AppFeature> getButtons() {
        ArrayList<AppFeature> result = new ArrayList<>();
        try {
            Cursor c = db.rawQuery("SELECT * FROM " + TABLE_FEATURES + " ORDER BY " + F_ID + " ASC", new String []{});
            if (c.getCount()>0) {
                if (c.moveToFirst()) {
                    do {
                        // Columns are read by position, so these indices depend on the column
                        // order set by the gc_appfeature script; positions 0 and 9 are not read. A
                        // stored 1 means true for fixZoom and hideGisData, and any other value
                        // means false.
                        String label = c.getString(1);
                        String type = c.getString(2);
                        String uri = c.getString(3);
                        String fallbackUri = c.getString(4);
                        String icons = c.getString(5);
                        boolean fixZoom = c.getInt(6) == 1;
                        int colsWide = c.getInt(7);
                        byte[] image = c.getBlob(8);
                        int reqType = c.getInt(10);
                        String address = c.getString(11);
                        boolean hideGisData = (c.getInt(12)) == 1;
                        result.add(new AppFeature(label, type, uri, fallbackUri, icons,
                                fixZoom, colsWide, image, reqType, address, hideGisData));
                    } while (c.moveToNext());
                }
            }
            c.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return result;
    }

    /**
     * Replaces the whole table with the given list. A failed single insert is only logged by
     * addButton and does not change the result. false comes only from an exception here; a null
     * list, for example, throws after clearTable and leaves the table empty.
     */
    public boolean setButtons(final ArrayList<AppFeature> buttons) {
        boolean result = false;
        try {
            clearTable();
            for (int i=0; i < buttons.size(); i++) {
                addButton(buttons.get(i));
            }
            result = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return result;
    }

    /**
     * Replaces the table with the server buttons only when mainObj carries a schema_version equal
     * to the configured one. Otherwise it returns false and leaves the rows untouched; example:
     * configured 3, object says 2, nothing changes. A missing buttons array throws after
     * clearTable, leaving the table empty and returning false.
     */
    public boolean setButtons(JSONObject mainObj){
        boolean result = false;
        if (mainObj != null) {
            try {
                if (mainObj.has("schema_version") && (mainObj.getInt("schema_version") == schema_version)) {
                    clearTable();
                    JSONArray buttonList = mainObj.getJSONArray("buttons");
                    for (int i = 0; i < buttonList.length(); i++) {
                        JSONObject item = buttonList.getJSONObject(i);
                        addButton(item);
                    }
                    result = true;
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
        return result;
    }

    public Intent getInternalLinkIntent() {
        Intent intent = null;
        getButtons();
        return intent;
    }

    /**
     * A null where clause deletes every row in the table.
     */
    private void clearTable() {
        db.delete(TABLE_FEATURES, null, null);
    }

    /**
     * Seeds the table from the app_settings.json asset when the asset root lists it; without it,
     * the table stays as the creation script left it. It uses the db passed in by DbHelper, not
     * the instance field, because it runs inside onCreate or onUpgrade before open has assigned
     * db.
     */
    private static void initialize(Context context, SQLiteDatabase db) {
        try {
            boolean found = false;

            for (String path : context.getResources().getAssets().list("")) {
                if (path.equals("app_settings.json")) {
                    found = true;
                }
            }
            if (found) {
                InputStream is = context.getAssets().open("app_settings.json");
                // The whole asset is read into one buffer sized by available() and turned into
                // text with the default charset before JSON parsing.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String str_Data = new String(buffer);
                JSONObject mainObject = new JSONObject(str_Data);
                // Existing rows are removed before the import. The catch sits outside the loop, so
                // any exception later ends the whole import and keeps the rows already inserted.
                db.delete(TABLE_FEATURES, null, null);
                JSONArray buttonList = mainObject.getJSONArray("buttons");
                for (int i = 0; i < buttonList.length(); i++) {
                    JSONObject item = buttonList.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    // Unlike addButton, there is no label-or-image check, and type is put only
                    // when present. The Map check below still reads type with getString, so an
                    // item without type ends the import.
                    if (item.has(AppFeaturesDB.F_LABEL)) { values.put(AppFeaturesDB.F_LABEL, item.getString(AppFeaturesDB.F_LABEL)); }
                    if (item.has(AppFeaturesDB.F_TYPE)) { values.put(AppFeaturesDB.F_TYPE, item.getString(AppFeaturesDB.F_TYPE)); }
                    if (item.has("URI")) {
                        values.put (AppFeaturesDB.F_URI, item.getString("URI"));
                    } else if (item.has("appURI")) {
                        if (item.has("androidSupported")) {
                            if (item.getBoolean("androidSupported")) {
                                values.put (AppFeaturesDB.F_URI, item.getString("appURI"));
                                values.put (AppFeaturesDB.F_FALLBACK_URI, item.getString("fallbackURI"));
                            } else {
                                values.put (AppFeaturesDB.F_URI, item.getString("fallbackURI"));
                                values.put (AppFeaturesDB.F_FALLBACK_URI, item.getString("fallbackURI"));
                            }
                        } else if (item.has("androidURI")) {
                            values.put (AppFeaturesDB.F_URI, item.getString("androidURI"));
                            values.put (AppFeaturesDB.F_FALLBACK_URI, item.getString("fallbackURI"));
                        } else {
                            values.put (AppFeaturesDB.F_URI, item.getString("appURI"));
                            values.put (AppFeaturesDB.F_FALLBACK_URI, item.getString("fallbackURI"));
                        }
                    }
                    if ((item.getString("type").equalsIgnoreCase("Map") || item.getString("type").equalsIgnoreCase("BusMap"))&&
                            item.has("srButtonLabel")) {
                        // Map buttons keep their submit button label in the fallback_uri column
                        values.put (AppFeaturesDB.F_FALLBACK_URI, item.getString("srButtonLabel"));
                        if (item.has("requestType")) {
                            values.put (AppFeaturesDB.F_REQTYPE, item.getInt("requestType"));
                        }
                        if (item.has("address")) {
                            values.put (AppFeaturesDB.F_ADDRESS, item.getString("address"));
                        }
                    }
                    if (item.getString("type").equalsIgnoreCase("Map") && item.has("hidegisdata")) {
                        values.put (AppFeaturesDB.F_HIDEGIS, item.getBoolean("hidegisdata") ? 1 : 0);
                    }
                    if (item.has("fixZoom")) values.put(AppFeaturesDB.F_FIX_ZOOM, item.getBoolean("fixZoom") ? 1 : 0);
                    // colsWide is read with getInt here, so a value that cannot be read as a
                    // number throws and ends the import.
                    if (item.has("colsWide")) { values.put (AppFeaturesDB.F_COLUMNS_WIDE, item.getInt("colsWide")); }
                    else {values.put (AppFeaturesDB.F_COLUMNS_WIDE, 1);}
                    if (item.has(AppFeaturesDB.F_ICONS)) { values.put (AppFeaturesDB.F_ICONS, item.getString("icons")); }
                    else {values.put (AppFeaturesDB.F_ICONS, "[]");}
                    if (item.has(AppFeaturesDB.F_IMAGE)) {
                        String img = item.getString(AppFeaturesDB.F_IMAGE); byte[] imageByte;
                        if (img.contains("://")) {
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);
                            String userAgent = UserAgentString.build(context);
                            ThreadSafeWebServiceClient webServiceClient = new ThreadSafeWebServiceClient(userAgent);
                            webServiceClient.setCookieStore(PersistentCookieStore.getInstance(context));
                            imageByte = IOUtils.toByteArray(webServiceClient.getBinary(img));
                            if (imageByte != null) {
                                values.put(AppFeaturesDB.F_IMAGE, imageByte);
                            }
                        } else {
                            int pos = img.indexOf("base64,");
                            img = img.substring(pos < 0 ? 0 : pos+7);
                            imageByte = Base64.decode(img, Base64.DEFAULT);
                            if (imageByte != null) {
                                values.put(AppFeaturesDB.F_IMAGE, imageByte);
                            }
                        }
                    }
                    // The insert result is not checked; a rejected row is left out and the loop
                    // continues with the next item.
                    db.insert(TABLE_FEATURES, null, values);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Opens the per-user file named by the id passed in, at DATABASE_VERSION, and keeps the
     * context for the raw scripts and the asset.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        private Context context;

        public DbHelper(Context context, String fileName) {
            super(context, fileName, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Runs the gc_appfeature script to create the schema, then seeds it from the asset. An
         * IOException from the script is only logged, and getWritableDatabase still returns the
         * database.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                ScriptRunner.run(db, context, R.raw.gc_appfeature);
                AppFeaturesDB.initialize(context, db);
                Log.w(TAG, "Successfully created database");
            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        }

        /**
         * Handles every version change the same way, whatever oldVersion is. It runs the
         * gd_appfeature script, then the same creation script and asset seeding that onCreate
         * uses.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                ScriptRunner.run(db, context, R.raw.gd_appfeature);
                ScriptRunner.run(db, context, R.raw.gc_appfeature);
                AppFeaturesDB.initialize(context, db);
                Log.w(TAG, "Successfully upgraded database from version " + oldVersion + " to " + newVersion);

            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }
}
