/*
 * Stores a user's saved places in a per-user SQLite database and also searches the device's
 * contact postal addresses. Callers pair open() with close(): a shared lock and usage count keep
 * one writable handle alive while any caller holds it, and every favorite method reads the db
 * field that open() fills. Each favorite has a position column; createFavorite appends after
 * getLastPosition, and delete first moves the row to the last position through updatePositions so
 * the rows left behind close the gap. Contact searches read every postal address row and filter in
 * Java, attaching a contact photo when one decodes.
 */
package com.synero.report2gov.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.am.db.ScriptRunner;
import com.google.android.gms.maps.model.LatLng;
import com.synero.report2gov.R;
import com.synero.report2gov.Report2GoApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class UserFavoritesDb {

	private static final String TAG = UserFavoritesDb.class.getSimpleName();

	/**
	 * Any change to this number makes DbHelper run onUpgrade on existing files, and onUpgrade
	 * rebuilds the schema instead of migrating it.
	 */
	private static final int DATABASE_VERSION = 203;

	// ########################################################
	// ### SCHEMA DECLARATION

	private static final String TABLE_FAVORITES = "favorite";

	/**
	 * Public column names, so callers can read the Cursor returned by getFavorites by name.
	 */
	public static final String F_ID = "_id";
	public static final String F_POSITION = "_pos";
	public static final String F_LATITUDE = "_lat";
	public static final String F_LONGITUDE = "_lon";
	public static final String F_TITLE = "_title";
	public static final String F_ADDRESS = "_address";
	public static final String F_MODIFIED = "_modified";

	// ########################################################
	// DB connection holder
	private SQLiteDatabase db;

	// re-reference holder
	private AtomicLong usageCounter = new AtomicLong(0);
	private Object referenceLock = new Object();

	private String userId;
	private Context context;

	/**
	 * The userId doubles as the database file name, so each user gets a separate file.
	 */
	UserFavoritesDb(Context context, String userId) {
		this.context = context;
		this.userId = userId;
	}

	/**
	 * Only the first open() while the handle is closed creates a connection; later calls just
	 * raise the count, so N opens need N closes before the file is released.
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
	 * Failure is rethrown unchecked so that open() never returns with db still null.
	 */
	private void renew() {
		try {
			db = new DbHelper(context, userId).getWritableDatabase();
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
			throw new RuntimeException("Failed to open database: " + userId, e);
		}
	}

	/**
	 * The handle is closed only when the count drops to exactly zero; an extra close() drives it
	 * negative, and the next open() then brings it back only to zero.
	 */
	public void close() {
		synchronized (referenceLock) {
			if (usageCounter.decrementAndGet() == 0) {
				if (db != null) {
					db.close();
					db = null;
				}
			}
		}
	}

	/**
	 * Returns the new row id, or -1 if SQLite rejects the insert, as SQLiteDatabase.insert does.
	 */
	public long createFavorite(String title, double latitude, double longitude,
			String address) {
		ContentValues values = new ContentValues();
		// getLastPosition
		// The return position will automatically be to the next index
		values.put(F_POSITION, getLastPosition() + 1);
		values.put(F_TITLE, title);
		values.put(F_LATITUDE, latitude);
		values.put(F_LONGITUDE, longitude);
		values.put(F_ADDRESS, address);
		values.put(F_MODIFIED, System.currentTimeMillis());
		return db.insert(TABLE_FAVORITES, null, values);
	}

	/**
	 * Moves the row to the last position first, shifting every row after it down by one, so with
	 * positions 0..4, deleting position 1 leaves 0..3.
	 */
	public void delete(long favoriteId) {
		updatePositions(getPosition(favoriteId), getLastPosition());
		db.delete(TABLE_FAVORITES, F_ID + "=" + favoriteId, null);
	}

	/**
	 * The caller owns the returned Cursor and must close it; rows come in position order.
	 */
	public Cursor getFavorites() {
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_FAVORITES + " ORDER BY "
				+ F_POSITION + " ASC", new String[] {});
		return c;
	}

	/**
	 * Matches the query as a substring of title or address; SQLite's LIKE ignores ASCII case, and
	 * a % or _ inside the query acts as a wildcard.
	 */
	public ArrayList<MetaPlace> searchFavorites(String query) {
		ArrayList<MetaPlace> result = new ArrayList<MetaPlace>();
		Cursor c = db.rawQuery(
				"SELECT * FROM " + TABLE_FAVORITES + " WHERE " + F_TITLE
						+ " LIKE ? OR " + F_ADDRESS + " LIKE ?" + " ORDER BY "
						+ F_POSITION + " ASC", new String[] {
						"%" + query + "%", "%" + query + "%" });

		if (c.getCount() > 0 && c.moveToFirst()) {
			do {
				// Reads by index from SELECT *, so these depend on the column order of the
				// favorite table.
				String _title = c.getString(2);
				String _address = c.getString(5);
				result.add(new MetaPlace(R.drawable.ic_favorites_on, _title,
						_address));
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	/**
	 * Needs the Context but not the favorites database, so it works before open().
	 */
	public ArrayList<MetaPlace> searchContacts(String query) {
		ArrayList<MetaPlace> result = new ArrayList<MetaPlace>();
		// No selection is passed, so every postal address on the device is read and filtered here.
		Cursor postal = context.getContentResolver().query(StructuredPostal.CONTENT_URI, null, null, null, null);
		while (postal.moveToNext()) {
			String _address = postal.getString(postal.getColumnIndex(StructuredPostal.DATA));
			String _name = postal.getString(postal.getColumnIndex(StructuredPostal.DISPLAY_NAME));
			long contact_id = postal.getInt(postal.getColumnIndex(StructuredPostal.CONTACT_ID));
			String address = null;
			String name = null;
			// Keeps rows whose address is longer than one character and whose name or address
			// contains the query, compared after lower-casing both sides.
			if (_address != null 
					&& _address.length() > 1 
					&& ((_name != null && _name.toLowerCase().contains(query.toLowerCase())) 
							|| _address.toLowerCase().contains(query.toLowerCase()))) {
				// Line breaks in multi-line addresses become spaces so the address fits one
				// display line.
				address = _address.replaceAll("(\\r|\\n)", " ");
				name = _name;
				if (address.length() > 1) {
					// Contacts with a decodable photo carry the bitmap and contact id; the rest
					// fall back to a generic account icon.
					Bitmap userThumbnail = loadContactPhoto(context.getContentResolver(), contact_id);
					if (userThumbnail != null) {
						result.add(new MetaPlace(userThumbnail, name, address, contact_id));
					} else {
						result.add(new MetaPlace(R.drawable.ic_menu_account, name, address));
					}
				}
			}
		}
		postal.close();
		return result;
	}

	/**
	 * Returns null when the contact has no photo, when decoding fails, or when closing the stream
	 * throws.
	 */
	public Bitmap loadContactPhoto(ContentResolver cr, long id) {
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
		InputStream input = Contacts.openContactPhotoInputStream(cr, uri);
		Bitmap bitmap;
		if (input == null) {
			bitmap = null;
		} else {
			try {
				bitmap = BitmapFactory.decodeStream(input);
				input.close();
			} catch (IOException e) {
				Log.e(TAG, "Error collecting contact photo.");
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * Same filter as searchContacts, but takes the application context from Report2GoApp, so it
	 * needs no instance.
	 */
	public static ArrayList<MetaPlace> _searchContacts(String query) {
		ArrayList<MetaPlace> result = new ArrayList<MetaPlace>();
		Context context = Report2GoApp.getAppContext();
		Cursor postal = context.getContentResolver().query(StructuredPostal.CONTENT_URI, null, null, null, null);
		while (postal.moveToNext()) {
			String _address = postal.getString(postal.getColumnIndex(StructuredPostal.DATA));
			String _name = postal.getString(postal.getColumnIndex(StructuredPostal.DISPLAY_NAME));
			long contact_id = postal.getInt(postal.getColumnIndex(StructuredPostal.CONTACT_ID));
			String address = null;
			String name = null;
			if (_address != null 
					&& _address.length() > 1 
					&& ((_name != null && _name.toLowerCase().contains(query.toLowerCase())) 
							|| _address.toLowerCase().contains(query.toLowerCase()))) {
				address = _address.replaceAll("(\\r|\\n)", " ");
				name = _name;
				if (address.length() > 1) {
					Bitmap userThumbnail = _loadContactPhoto(context.getContentResolver(), contact_id);
					if (userThumbnail != null) {
						result.add(new MetaPlace(userThumbnail, name, address, contact_id));
					} else {
						result.add(new MetaPlace(R.drawable.ic_menu_account, name, address));
					}
				}
			}
		}
		postal.close();
		return result;
	}

	/**
	 * Static twin of loadContactPhoto for use from _searchContacts.
	 */
	public static Bitmap _loadContactPhoto(ContentResolver cr, long id) {
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
		InputStream input = Contacts.openContactPhotoInputStream(cr, uri);
		Bitmap bitmap;
		if (input == null) {
			bitmap = null;
		} else {
			try {
				bitmap = BitmapFactory.decodeStream(input);
				input.close();
			} catch (IOException e) {
				Log.e(TAG, "Error collecting contact photo.");
				bitmap = null;
			}
		}
		return bitmap;
	}

	// /////////////////////////////////////////////////////////
	// *********************************************************
	// *********************************************************
	// FAV DB CONFIGURATION

	public void updatePositions(Integer startPos, Integer endPos) {
		Cursor c = getFavorites();
		ArrayList<Integer> fav_ids = new ArrayList<Integer>();
		ArrayList<Integer> fav_pos = new ArrayList<Integer>();

		Log.w("FAV MOV", startPos + " to " + endPos);

		// New positions are computed in one pass over the rows, then written only after the cursor
		// is closed.
		if (c.getCount() > 0 && c.moveToFirst()) {
			do {
				Integer _id = c.getInt(0);
				Integer _pos = c.getInt(1);
				fav_ids.add(_id);
				if (startPos > endPos && _pos >= endPos) {
					if (_pos.equals(startPos)) {
						fav_pos.add(endPos);
					} else if (_pos >= endPos && _pos < startPos) {
						fav_pos.add(_pos + 1);
					} else {
						fav_pos.add(_pos);
					}
				} else if (startPos < endPos && _pos >= startPos) {
					if (_pos.equals(startPos)) {
						fav_pos.add(endPos);
					} else if (_pos > startPos && _pos <= endPos) {
						fav_pos.add(_pos - 1);
					} else {
						fav_pos.add(_pos);
					}
				} else {
					fav_pos.add(_pos);
				}
			} while (c.moveToNext());
		}
		c.close();

		// Each row is written back, changed or not, one UPDATE per favorite.
		if (fav_ids.size() == fav_pos.size()) {
			for (int i = 0; i < fav_ids.size(); i++) {
				if (fav_ids.get(i) != null) {
					newPostion(fav_ids.get(i), fav_pos.get(i));
				}
			}
		}
	}

	/**
	 * Sets one row's position directly and returns the number of rows changed.
	 */
	private int newPostion(Integer _id, Integer _pos) {
		ContentValues args = new ContentValues();
		args.put(F_POSITION, _pos);
		return this.db.update(TABLE_FAVORITES, args, F_ID + "=" + _id, null);
	}

	/**
	 * Returns the number of rows updated, 0 for an unknown id; the modified time is refreshed
	 * along with the title.
	 */
	public int updateTitle(long _id, String nTitle) {
		ContentValues args = new ContentValues();
		args.put(F_TITLE, nTitle);
		args.put(F_MODIFIED, System.currentTimeMillis());
		return this.db.update(TABLE_FAVORITES, args, F_ID + "=" + _id, null);
	}
	
	/**
	 * Changes place data only; the position and title stay as they were.
	 */
	public int updateLocation(long _id, double lat, double lon, String address) {
		ContentValues args = new ContentValues();
		args.put(F_LATITUDE, lat);
		args.put(F_LONGITUDE, lon);
		args.put(F_ADDRESS, address);
		args.put(F_MODIFIED, System.currentTimeMillis());
		return db.update(TABLE_FAVORITES, args, F_ID + "=" + _id, null);
	}

	/**
	 * Returns null when no row has that id.
	 */
	public LatLng getLocation(long _id) {
		LatLng location = null;
		Cursor c = db.rawQuery(
				"SELECT " + F_LATITUDE + ", " + F_LONGITUDE + ", " + F_ADDRESS
				+ " FROM " + TABLE_FAVORITES + " WHERE " + F_ID
				+ " = ? LIMIT 1", new String[] { String.valueOf(_id) });
		if (c.getCount() > 0 && c.moveToFirst()) {
			double mLatitude = c.getDouble(0);
			double mLongitude = c.getDouble(1);
			location = new LatLng(mLatitude, mLongitude);
		}
		c.close();
		return location;
	}

	/**
	 * Returns the id of the favorite within 10 metres of the point, or -1.
	 */
	public Integer isFavorite(double lat, double lon) {
		Integer result = -1;
		Location myLocation = new Location("");
		myLocation.setLatitude(lat);
		myLocation.setLongitude(lon);
		Cursor c = db.rawQuery("SELECT " + F_ID + ", " + F_LATITUDE + ", "
				+ F_LONGITUDE + " FROM " + TABLE_FAVORITES + " WHERE 1 " + 
				"ORDER BY ABS ( " + F_LATITUDE + " - ? ) + ABS ( "
				+ F_LONGITUDE + " - ? ) ASC LIMIT 1",
				new String[] { String.valueOf(lat), String.valueOf(lon) });
		if (c.getCount() > 0 && c.moveToFirst()) {
			Location location = new Location("");
			location.setLatitude(c.getDouble(1));
			location.setLongitude(c.getDouble(2));

			// SQL picks a single candidate by the sum of absolute degree differences; only that row
			// is then checked against a 10 metre radius, and -1 means no match.
			if (location.distanceTo(myLocation) <= 10) {
				result = c.getInt(0);
			}
		}
		c.close();
		return result;
	}

	/**
	 * The address is lower-cased and no wildcards are added, so it matches the whole stored
	 * address, ignoring ASCII case under SQLite's LIKE; returns -1 when nothing matches.
	 */
	public Integer isFavorite(String address) {
		Integer result = -1;
		Cursor c = db.rawQuery("SELECT " + F_ID + " FROM " + TABLE_FAVORITES
				+ " WHERE " + F_ADDRESS + " LIKE ? LIMIT 1",
				new String[] { address.toLowerCase() });
		if (c.getCount() > 0 && c.moveToFirst()) {
			result = c.getInt(0);

		}
		c.close();
		return result;
	}

	/**
	 * Highest position in use, or -1 when the table is empty, which is what lets createFavorite
	 * start at 0.
	 */
	public Integer getLastPosition() {
		Integer result = -1;
		Cursor c = db.rawQuery("SELECT " + F_POSITION + " FROM "
				+ TABLE_FAVORITES + " ORDER BY " + F_POSITION + " DESC LIMIT 1",
				new String[] {});
		if (c.getCount() > 0 && c.moveToFirst()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	/**
	 * Returns null, not -1, when the id is absent.
	 */
	public Integer getPosition(long _id) {
		Integer result = null;
		Cursor c = db.rawQuery("SELECT " + F_POSITION + " FROM "
				+ TABLE_FAVORITES + " WHERE " + F_ID + " = ? ORDER BY "
				+ F_POSITION + " DESC LIMIT 1", new String[] { String.valueOf(_id) });
		if (c.getCount() > 0 && c.moveToFirst()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	/**
	 * Returns null when the id is absent or the title is NULL.
	 */
	public String getTitle(long _id) {
		String result = null;
		Cursor c = db.rawQuery("SELECT " + F_TITLE + " FROM " + TABLE_FAVORITES
				+ " WHERE " + F_ID + " = ? ORDER BY " + F_POSITION
				+ " DESC LIMIT 1", new String[] { String.valueOf(_id) });
		if (c.getCount() > 0 && c.moveToFirst()) {
			result = c.getString(0);
		}
		c.close();
		return result;
	}
	
	public String getAddress(long _id) {
		String result = null;
		Cursor c = db.rawQuery("SELECT " + F_ADDRESS + " FROM " + TABLE_FAVORITES
				+ " WHERE " + F_ID + " = ? ORDER BY " + F_POSITION
				+ " DESC LIMIT 1", new String[] { String.valueOf(_id) });
		if (c.getCount() > 0 && c.moveToFirst()) {
			result = c.getString(0);
		}
		c.close();
		return result;
	}

	/**
	 * Exact comparison; if several favorites share the title, the one with the highest position
	 * wins, and -1 means none.
	 */
	public Integer findByTitle(String _title) {
		Integer result = -1;
		Cursor c = db.rawQuery("SELECT " + F_ID + " FROM " + TABLE_FAVORITES
				+ " WHERE " + F_TITLE + " = ? ORDER BY " + F_POSITION
				+ " DESC LIMIT 1", new String[] { _title });
		if (c.getCount() > 0 && c.moveToFirst()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	/**
	 * Opens the database file named by the user id at DATABASE_VERSION, building the schema from
	 * raw resource scripts.
	 */
	private static class DbHelper extends SQLiteOpenHelper {

		private Context context;

		public DbHelper(Context context, String fileName) {
			super(context, fileName, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				ScriptRunner.run(db, context, R.raw.uc_request);
				ScriptRunner.run(db, context, R.raw.uc_activity);
				ScriptRunner.run(db, context, R.raw.uc_photo);
				ScriptRunner.run(db, context, R.raw.uc_favorite);
				Log.w(TAG, "Successfully created database");
			} catch (IOException e) {
				Log.e(TAG, android.util.Log.getStackTraceString(e));
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				Log.w(TAG, "Attempting to upgrade database from version "
						+ oldVersion + " to " + newVersion);
				ScriptRunner.run(db, context, R.raw.ud_request);
				ScriptRunner.run(db, context, R.raw.ud_activity);
				ScriptRunner.run(db, context, R.raw.ud_photo);
				ScriptRunner.run(db, context, R.raw.ud_favorite);
				Log.w(TAG, "DROPPED TABLES");
				ScriptRunner.run(db, context, R.raw.uc_request);
				ScriptRunner.run(db, context, R.raw.uc_activity);
				ScriptRunner.run(db, context, R.raw.uc_photo);
				ScriptRunner.run(db, context, R.raw.uc_favorite);
				Log.w(TAG, "Successfully upgraded database from version "
						+ oldVersion + " to " + newVersion);
			} catch (IOException e) {
				Log.e(TAG, android.util.Log.getStackTraceString(e));
			}
		}

	}
}
