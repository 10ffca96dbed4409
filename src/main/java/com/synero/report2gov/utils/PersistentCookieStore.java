/*
 * Mirrors an Apache HttpClient BasicCookieStore into one SharedPreferences string holding a JSON
 * array. It loads that array once, when the singleton is built, and rewrites the whole array after
 * every addCookie or clear. The public methods are synchronized on the instance, so each save sees
 * a consistent set. toJson and fromJson are the only encoding, so a field added to one must be
 * added to the other.
 */
package com.synero.report2gov.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web service clients' cookies, kept in SharedPreferences so that the login's session cookie
 * (ASP.NET_SessionId) survives a restart. Cookies without an expiry are kept as well; expired ones
 * are dropped. Process-wide singleton.
 */
public class PersistentCookieStore extends BasicCookieStore {

	private static final String TAG = PersistentCookieStore.class.getSimpleName();

	private static final String PREF_NAME = "cookies";
	private static final String PREF_KEY_COOKIES = "cookies";

	private static PersistentCookieStore instance;

	private final SharedPreferences prefs;

	private PersistentCookieStore(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		try {
			// Calls super.addCookie rather than this class's, so loading does not write back the
			// list it is reading. A corrupt entry ends the loop, and the cookies read before it
			// are kept.
			JSONArray stored = new JSONArray(prefs.getString(PREF_KEY_COOKIES, "[]"));
			for (int i = 0; i < stored.length(); i++)
				super.addCookie(fromJson(stored.getJSONObject(i)));
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Only the first caller's Context is used, for its application context; later calls ignore
	 * their argument.
	 */
	public static synchronized PersistentCookieStore getInstance(Context context) {
		if (instance == null)
			instance = new PersistentCookieStore(context);
		return instance;
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		// BasicCookieStore replaces a cookie with the same name, domain and path, so a repeated
		// login overwrites the session cookie rather than adding a second one.
		super.addCookie(cookie);
		save();
	}

	/**
	 * A copy, as other threads may add cookies while the caller reads it.
	 */
	@Override
	public synchronized List<Cookie> getCookies() {
		return new ArrayList<Cookie>(super.getCookies());
	}

	@Override
	public synchronized void clear() {
		super.clear();
		save();
	}

	/**
	 * Called only from synchronized methods, so it reads the live list under the same lock. apply
	 * writes the preferences asynchronously.
	 */
	private void save() {
		JSONArray stored = new JSONArray();
		try {
			for (Cookie cookie : super.getCookies())
				stored.put(toJson(cookie));
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		prefs.edit().putString(PREF_KEY_COOKIES, stored.toString()).apply();
	}

	private static JSONObject toJson(Cookie cookie) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", cookie.getName());
		json.put("value", cookie.getValue());
		json.put("domain", cookie.getDomain());
		json.put("path", cookie.getPath());
		// Session cookies have no expiry date, so the key is left out and fromJson restores them
		// without one.
		if (cookie.getExpiryDate() != null)
			json.put("expiry", cookie.getExpiryDate().getTime());
		json.put("secure", cookie.isSecure());
		json.put("version", cookie.getVersion());
		return json;
	}

	private static Cookie fromJson(JSONObject json) throws JSONException {
		// Only the name is required. JSONObject.put with a null value stores no key, so fields
		// that were null come back through optString's null fallback as null rather than as the
		// text "null".
		BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.optString("value", null));
		cookie.setDomain(json.optString("domain", null));
		cookie.setPath(json.optString("path", null));
		if (json.has("expiry"))
			cookie.setExpiryDate(new Date(json.getLong("expiry")));
		cookie.setSecure(json.optBoolean("secure"));
		cookie.setVersion(json.optInt("version"));
		return cookie;
	}
}
