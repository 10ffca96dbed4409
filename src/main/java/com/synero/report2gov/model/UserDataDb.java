/*
 * Per-user SQLite store of a user's requests, their server activities and the paths of attached
 * photos, kept in a database file named after the user id. Callers pair open with close: a shared
 * reference count keeps one connection alive while any caller holds it, and the last close
 * releases it. A request is created locally as pending, later receives the server's request_id,
 * and is then replaced wholesale by server data while keeping its locally recorded last-read time.
 * Local status is stored as the LocalStatus ordinal. Activities link to requests through the
 * server id, while photos keep the local _id in a column with the same name.
 */
package com.synero.report2gov.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.am.db.ScriptRunner;
import com.synero.report2gov.R;
import com.synero.report2gov.api.contracts.ActivityObject;
import com.synero.report2gov.api.contracts.RequestObject;
import com.synero.report2gov.objects.UserProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class UserDataDb {

  public static final String F_ID = "_id";
  public static final String F_DETAIL = "detail";
  public static final String F_LATITUDE = "latitude";
  public static final String F_LONGITUDE = "longitude";
  public static final String F_REQUEST_DATE = "request_date";
  public static final String F_REQUEST_TYPE_NAME = "request_type_name";
  public static final String F_REQUEST_TYPE_ID = "request_type_id";
  /**
   * Bracket-quoted because cross is an SQL keyword; SQLite accepts the brackets as identifier
   * quoting.
   */
  public static final String F_CROSS = "[cross]";
  public static final String F_LOCATION = "location";
  public static final String F_QALERT_REQUEST_ID = "qalert_request_id";
  public static final String F_REQUEST_ID = "request_id";
  /**
   * Both names map to the same column name, but the photo table stores the local request _id
   * there, while the activity table stores the server request id.
   */
  public static final String F_PHOTO_REQUEST_ID = "request_id";
  public static final String F_ACTIVITY_REQUEST_ID = "request_id";
  public static final String F_LAST_ACTIVITY = "last_activity";
  public static final String F_LAST_ACTIVITY_CODE = "last_activity_code";
  public static final String F_LAST_ACTIVITY_ID = "last_activity_id";
  public static final String F_STATE = "state";
  public static final String F_STREET_NUM = "street_num";
  public static final String F_STREET = "street";
  public static final String F_CITY = "city";
  public static final String F_STATUS = "status";
  public static final String F_LAST_MODIFIED = "last_modified";
  public static final String F_LOCAL_STATUS = "local_status";
  public static final String F_PATH = "path";
  public static final String F_LAST_READ = "last_read";

  /**
   * An activity's _id holds the server activity id, so replace overwrites an activity already
   * stored instead of adding a copy.
   */
  public static final String F_ACTIVTY_ID = "_id";
  public static final String F_ACTIVTY_CODE = "activity_code";
  public static final String F_ACTIVTY_TYPE = "activity_type";
  public static final String F_ACTIVTY_DETAIL = "activity_detail";
  public static final String F_ACTIVTY_DATE = "activity_date";

  private static final String TAG = UserDataDb.class.getSimpleName();

  /**
   * Raising this number makes onUpgrade drop and recreate all four tables, which discards every
   * stored row.
   */
  private static final int DATABASE_VERSION = 203;
  private static final String TABLE_REQUEST = "request";
  public static final String TABLE_ACTIVITY = "activity";
  private static final String TABLE_PHOTO = "photo";
  private SQLiteDatabase db;
  private String userId;
  private Context context;
  // Concurrency support:
  private AtomicLong usageCounter = new AtomicLong(0);
  private Object referenceLock = new Object();

  /**
   * Opens the file named by the user id and builds or rebuilds the schema from raw SQL resource
   * scripts.
   */
  private static class DbHelper extends SQLiteOpenHelper {

    private Context context;
    private String filename;

    public DbHelper(Context context, String filename) {
      super(context, filename, null, DATABASE_VERSION);

      this.context = context;
      this.filename = filename;
      Log.w(TAG, "DB FILE : " + this.filename);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // An IOException is logged and not rethrown, so getReadableDatabase still returns the
      // database even if a script failed part way.
      try {
        ScriptRunner.run(db, context, R.raw.uc_request);
        ScriptRunner.run(db, context, R.raw.uc_activity);
        ScriptRunner.run(db, context, R.raw.uc_photo);
        ScriptRunner.run(db, context, R.raw.uc_favorite);

        Log.w(TAG, "Successfully created database");
      } catch (IOException exception) {
         Log.e("DATABASE", Log.getStackTraceString(exception));
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      try {
        Log.w(TAG, "Attempting to upgrade database from version " + oldVersion + " to " + newVersion);
        // The drop scripts run before the create scripts, so every table comes back empty with the
        // current schema.
        ScriptRunner.run(db, context, R.raw.ud_request);
        ScriptRunner.run(db, context, R.raw.ud_activity);
        ScriptRunner.run(db, context, R.raw.ud_photo);
        ScriptRunner.run(db, context, R.raw.ud_favorite);

        Log.w(TAG, "DROPPED TABLES");

        ScriptRunner.run(db, context, R.raw.uc_request);
        ScriptRunner.run(db, context, R.raw.uc_activity);
        ScriptRunner.run(db, context, R.raw.uc_photo);
        ScriptRunner.run(db, context, R.raw.uc_favorite);

        // The profile timestamp is reset only after the tables are recreated, because they no
        // longer hold any of the data fetched before.
        UserProfile profile = SessionManager.getInstance(context).getUserProfile();
        profile.setLastUpdateTimestamp(0); // force refresh
        Log.w(TAG, "Successfully upgraded database from version " + oldVersion + " to " + newVersion);

      } catch (IOException exception) {
        Log.e(TAG, Log.getStackTraceString(exception));
      }
    }
  }

  /**
   * No connection is opened here; the first open creates it.
   */
  UserDataDb(Context context, String userId) {
    this.context = context;
    this.userId = userId;
  }

  void open() {
    // The null check, the creation and the increment happen under one lock, so two threads cannot
    // each open their own connection.
    synchronized (referenceLock) {
      if (db == null)
        renew();
      usageCounter.incrementAndGet();
    }
  }

  private void renew() {
    try {
      DbHelper mDbHelper = new DbHelper(context, userId);
      // getReadableDatabase normally returns a writable database, and the write methods of this
      // class depend on that.
      db = mDbHelper.getReadableDatabase();
    } catch (Exception e) {
      throw new RuntimeException("Failed to open database: " + userId, e);
    }
  }

  public void close() {
    synchronized (referenceLock) {
      // The connection is closed only when the last holder releases it, and db is reset to null so
      // the next open reconnects.
      if (usageCounter.decrementAndGet() == 0 && db != null) {
        db.close();
        db = null;
      }
    }
  }

  /**
   * Returns the new local _id, or -1 if the insert fails. A new row is pending, has never been
   * read, is dated with the current time in milliseconds, and has no server id yet.
   */
  public long createRequest(String typeName, long typeId, double latitude, double longtitude, String address) {
    ContentValues rowValues = new ContentValues();
    rowValues.put(F_REQUEST_TYPE_NAME, typeName);
    rowValues.put(F_REQUEST_TYPE_ID, typeId);
    rowValues.put(F_LATITUDE, latitude);
    rowValues.put(F_LONGITUDE, longtitude);
    rowValues.put(F_LOCATION, address);
    rowValues.put(F_REQUEST_DATE, System.currentTimeMillis());
    rowValues.put(F_LAST_READ, 0);
    rowValues.put(F_LOCAL_STATUS, Request.LocalStatus.pending.ordinal());
    return db.insert(TABLE_REQUEST, null, rowValues);
  }

  /**
   * replace deletes any row whose key clashes and inserts a new one, so every column not listed
   * here goes back to its default. Passing localId keeps the row's existing _id; null gives it a
   * fresh one.
   */
  public void updateRequestFromServer(Long localId, RequestObject value, Request.LocalStatus newLocalStatus) {

    ContentValues rowValues = new ContentValues();
    rowValues.put(F_REQUEST_ID, value.requestId);
    rowValues.put(F_QALERT_REQUEST_ID, value.qalertRequestId);
    rowValues.put(F_DETAIL, value.detail);
    rowValues.put(F_REQUEST_TYPE_NAME, value.requestType);
    rowValues.put(F_LATITUDE, value.latitude);
    rowValues.put(F_LONGITUDE, value.longtitude);
    rowValues.put(F_REQUEST_DATE, value.requestDate);

    rowValues.put(F_LOCATION, value.rawLocation);
    rowValues.put(F_CITY, value.city);
    rowValues.put(F_CROSS, value.cross);
    rowValues.put(F_STATE, value.state);
    rowValues.put(F_STREET, value.street);
    rowValues.put(F_STREET_NUM, value.streetNum);

    rowValues.put(F_LAST_ACTIVITY, value.lastActivity);
    rowValues.put(F_LAST_ACTIVITY_CODE, value.lastActivityCode);
    rowValues.put(F_LAST_ACTIVITY_ID, value.lastActivityId);
    rowValues.put(F_LAST_MODIFIED, value.lastModified);

    // Must be read before replace, because replace removes the old row. For example, a request
    // last read at time T keeps T after a server refresh, while a request not seen before gets 0.
    rowValues.put(F_LAST_READ, getRequestReadByServerId(value.requestId));
    rowValues.put(F_STATUS, value.status);
    rowValues.put(F_LOCAL_STATUS, newLocalStatus.ordinal());

    if (localId != null)
      rowValues.put(F_ID, localId);

    db.replace(TABLE_REQUEST, null, rowValues);
  }

  /**
   * Finds the local row that holds this server id, if there is one. With no match, id stays null
   * and the server data is inserted as a new local row.
   */
  public void updateRequestFromServer(RequestObject value, Request.LocalStatus newLocalStatus) {
    Long id = null;
    Cursor requestCursor = db.query(TABLE_REQUEST, new String[]{F_ID}, F_REQUEST_ID + " = " + value.requestId, null, null, null, null);
    if (requestCursor.getCount() > 0 && requestCursor.moveToFirst()) {
      id = requestCursor.getLong(0);
    }
    requestCursor.close();

    updateRequestFromServer(id, value, newLocalStatus);
  }

  public void updateActivityFromServer(ActivityObject value) {
    ContentValues rowValues = new ContentValues();
    rowValues.put(F_ACTIVTY_ID, value.id);
    rowValues.put(F_REQUEST_ID, value.requestId);
    rowValues.put(F_ACTIVTY_CODE, value.code);
    rowValues.put(F_ACTIVTY_TYPE, value.type);
    rowValues.put(F_ACTIVTY_DETAIL, value.detail);
    rowValues.put(F_ACTIVTY_DATE, value.date);

    db.replace(TABLE_ACTIVITY, null, rowValues);
  }

  public String getActivityType(long activityId) {
    String activity = "";

    // Returns an empty string when no activity has this id.
    Cursor activityCursor = db.query(TABLE_ACTIVITY, new String[]{F_ACTIVTY_TYPE}, F_ACTIVTY_ID + " = " + activityId, null, null, null, null);

    if (activityCursor.getCount() > 0 && activityCursor.moveToFirst()) {
      activity = activityCursor.getString(0);
    }
    activityCursor.close();
    return activity;
  }

  public Cursor getRequestActivities(long requestId) {
    // The argument is the local _id; the join goes through the server request id, and rows are
    // sorted newest activity first.
    return db.rawQuery("SELECT a.* FROM " + TABLE_REQUEST + " r INNER JOIN " + TABLE_ACTIVITY + " a ON r." + F_REQUEST_ID + " = a." + F_REQUEST_ID + " WHERE r." + F_ID + " = ? ORDER BY a." + F_ACTIVTY_DATE + " DESC", new String[]{String.valueOf(requestId)});
  }

  /**
   * Returns null when no request has this local _id.
   */
  public Long getRequestServerId(long requestId) {
    Long id = null;
    Cursor cursor = db.query(TABLE_REQUEST, new String[]{F_REQUEST_ID}, F_ID + " = " + requestId, null, null, null, null);
    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
      id = cursor.getLong(0);
    }
    cursor.close();
    return id;
  }

  /**
   * Returns null when no local row holds this server id yet.
   */
  public Long getRequestLocalId(long requestServerId) {
    Long id = null;
    Cursor cursor = db.query(TABLE_REQUEST, new String[]{F_ID}, F_REQUEST_ID + " = " + requestServerId, null, null, null, null);
    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
      id = cursor.getLong(0);
    }
    cursor.close();
    return id;
  }

  public Cursor getRequestById(long requestId) {
    return db.rawQuery("SELECT * FROM " + TABLE_REQUEST + " WHERE _id = ?", new String[]{String.valueOf(requestId)});
  }

  /**
   * Photos are keyed by the local request _id, as set in addPhoto.
   */
  public int getRequestPhotosCount(long requestId) {
    int count = 0;
    Cursor cursor = db.rawQuery("SELECT COUNT(_id) FROM " + TABLE_PHOTO + " WHERE " + F_PHOTO_REQUEST_ID + " = ?", new String[]{String.valueOf(requestId)});
    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
      count = cursor.getInt(0);
    }
    cursor.close();
    return count;
  }

  public ArrayList<String> getRequestPhotos(long requestId) {
    ArrayList<String> photos = new ArrayList<String>();
    Cursor cursor = db.rawQuery("SELECT path FROM " + TABLE_PHOTO + " WHERE " + F_PHOTO_REQUEST_ID + " = ?", new String[]{String.valueOf(requestId)});
    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
      do {
        photos.add(cursor.getString(0));
      } while (cursor.moveToNext());
    }
    cursor.close();
    return photos;
  }

  /**
   * Stores the server id on the local row. This links the row to its activities and lets
   * updateRequestFromServer find it later.
   */
  public int updateRequestId(long requestLocalId, long requestServerId) {
    ContentValues args = new ContentValues();
    args.put(F_REQUEST_ID, requestServerId);
    return db.update(TABLE_REQUEST, args, F_ID + "=" + requestLocalId, null);
  }

  public int updateRequestStatus(long requestId, Request.LocalStatus newLocalStatus) {
    ContentValues args = new ContentValues();
    args.put(F_LOCAL_STATUS, newLocalStatus.ordinal());
    return db.update(TABLE_REQUEST, args, F_ID + "=" + requestId, null);
  }

  /**
   * Returns the number of rows changed, or -1 if the update threw.
   */
  public int updateRequestRead(long requestId, long last_read_timestamp) {
    ContentValues args = new ContentValues();
    args.put(F_LAST_READ, last_read_timestamp);
    int result = -1;
    try {
      result = db.update(TABLE_REQUEST, args, F_ID + "=" + requestId, null);
    } catch (Exception e) {
    }
    return result;
  }

  public long getRequestRead(long requestId) {
    long timestamp = 0;
    Cursor requestCursor = db.rawQuery("SELECT " + F_LAST_READ + " FROM " + TABLE_REQUEST + " WHERE " + F_ID + " = ?", new String[]{String.valueOf(requestId)});
    if (requestCursor.getCount() > 0 && requestCursor.moveToFirst()) {
      timestamp = requestCursor.getLong(0);
    }
    requestCursor.close();
    // A missing row gives 0, and negative stored values are clamped to 0.
    return timestamp > 0 ? timestamp : 0;
  }

  public long getRequestReadByServerId(long requestServerId) {
    long timestamp = 0;
    Cursor requestCursor = db.rawQuery("SELECT " + F_LAST_READ + " FROM " + TABLE_REQUEST + " WHERE " + F_REQUEST_ID + " = ?", new String[]{String.valueOf(requestServerId)});
    if (requestCursor.getCount() > 0 && requestCursor.moveToFirst()) {
      timestamp = requestCursor.getLong(0);
    }
    requestCursor.close();
    return timestamp > 0 ? timestamp : 0;
  }

  public void delete(long id) {
    db.delete(TABLE_REQUEST, F_ID + "=" + id, null);
  }

  /**
   * Does nothing when both statuses are the same. For example, (unread, submitted) sets every row
   * with ordinal 2 to ordinal 1.
   */
  public void bulkReplaceRequestStatus(Request.LocalStatus filter, Request.LocalStatus newStatus) {
    if (filter != newStatus) {
      ContentValues args = new ContentValues();
      args.put(F_LOCAL_STATUS, newStatus.ordinal());
      db.update(TABLE_REQUEST, args, F_LOCAL_STATUS + "=" + String.valueOf(filter.ordinal()), null);
    }
  }

  public Cursor getRequestsByStatus(Request.LocalStatus filter) {
    return db.query(TABLE_REQUEST, null, F_LOCAL_STATUS + "=" + filter.ordinal(), null, null, null, F_REQUEST_DATE + " DESC");
  }

  /**
   * Builds an IN list of ordinals. For example, (submitted, unread) gives "(1,2)". Results are
   * sorted newest request first.
   */
  public Cursor getRequestsByStatus(Request.LocalStatus ... filter) {
    StringBuilder enumBuilder = new StringBuilder("(");
    boolean first = true;
    for(int i=0; i<filter.length; i++) {
      if (first)
        first = false;
      else
        enumBuilder.append(",");

      enumBuilder.append(String.valueOf(filter[i].ordinal()));
    }
    enumBuilder.append(")");

    return db.query(TABLE_REQUEST, null, F_LOCAL_STATUS + " IN " + enumBuilder.toString(), null, null, null, F_REQUEST_DATE + " DESC");
  }

  public Request.LocalStatus getRequestStatus(long requestId) {
    Request.LocalStatus status = null;
    Cursor requestCursor = db.rawQuery("SELECT " + F_LOCAL_STATUS + " FROM " + TABLE_REQUEST + " WHERE " + F_ID + " = ?", new String[]{String.valueOf(requestId)});
    if (requestCursor.getCount() > 0 && requestCursor.moveToFirst()) {
      // Turns the stored ordinal back into the enum; a missing row gives null.
      status = Request.LocalStatus.values()[requestCursor.getInt(0)];
    }
    requestCursor.close();
    return status;
  }

  /**
   * Writes the raw int, so the caller must pass a valid LocalStatus ordinal.
   */
  public int updateStatus(int id, int status) {
    ContentValues args = new ContentValues();
    args.put(F_LOCAL_STATUS, status);
    return db.update(TABLE_REQUEST, args, F_ID + "=" + id, null);
  }

  public void addPhoto(long requestLocalId, String path) {
    ContentValues rowValues = new ContentValues();

    rowValues.put(F_PHOTO_REQUEST_ID, requestLocalId);
    rowValues.put(F_PATH, path);

    db.insert(TABLE_PHOTO, null, rowValues);
  }

  /**
   * Returns early on a null or empty list. Otherwise it builds one placeholder per path; two paths
   * give "(?, ?)" and a two-element argument array.
   */
  public void removeRequestPhotos(long requestLocalId, List<String> pathList) {

    if (pathList == null || pathList.size() == 0)
      return;

    // paths are bound as arguments so quotes in a path cannot break the statement
    StringBuilder setBuilder = new StringBuilder("(");
    String[] pathArgs = new String[pathList.size()];
    int index = 0;
    boolean first = true;
    for (String path : pathList) {
      if (first) {
        setBuilder.append("?");
        first = false;
      } else {
        setBuilder.append(", ?");
      }
      // String.valueOf turns a null entry into the text "null".
      pathArgs[index++] = String.valueOf(path);
    }
    setBuilder.append(")");
    String set = setBuilder.toString();

    if (db != null)
      db.delete(TABLE_PHOTO, F_PATH + " IN " + set + " AND " + F_PHOTO_REQUEST_ID + " = " + requestLocalId, pathArgs);
  }

  /**
   * The path is compared with LIKE, so % and _ in unique act as wildcards. The loop returns true
   * once any matching row belongs to another request, and the result stays true after that. For
   * example, with local id 5, rows [5, 7] give true and rows [5, 5] give false.
   */
  public boolean duplicatePhoto(long requestLocalId, String unique) {
    boolean isDup = false;
    if (db != null) {
      Cursor c = db.rawQuery("SELECT " + F_PHOTO_REQUEST_ID + " FROM " + TABLE_PHOTO + " WHERE " + F_PATH + " LIKE ?", new String[]{unique});

      if (c.getCount() > 0 && c.moveToFirst()) {
        do {
          int match_id = c.getInt(0);
          if (!isDup && match_id == requestLocalId)
            isDup = false;
          else
            isDup = true;
        } while (c.moveToNext());
      }
      c.close();
    }
    return isDup;
  }

  /**
   * Returns the number of rows updated, which is 0 when no row has this _id.
   */
  public int updateDetail(long id, String detail) {
    ContentValues args = new ContentValues();
    args.put(F_DETAIL, detail);
    return db.update(TABLE_REQUEST, args, F_ID + "=" + id, null);
  }
}
