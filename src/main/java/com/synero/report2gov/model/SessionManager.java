/*
 * Keeps one process-wide session: the current user id saved in private shared preferences, a
 * profile and per-user databases keyed by that id, and app-wide settings and features databases.
 * login derives the id from the email, saves it, and rebuilds the per-user objects. logout clears
 * the cookie store and the saved id. A user counts as logged in only with a non-empty id and an
 * ASP.NET_SessionId cookie. The Get accessors open their database on every call, and UserDataDb
 * counts those opens, so each call must be matched by a close.
 */
package com.synero.report2gov.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.synero.report2gov.R;
import com.synero.report2gov.objects.UserProfile;
import com.synero.report2gov.utils.PersistentCookieStore;

import java.util.List;

import org.apache.commons.codec.binary.Base32;
import org.apache.http.cookie.Cookie;

public class SessionManager {

  // Shared Preferences
  private SharedPreferences prefs;
  private Context context;
  private static SessionManager instance;
  private UserProfile userProfile;
  private UserDataDb userDataDb;
  private UserFavoritesDb userFavoritesDb;
  private AppSettingsDb appSettingsDb;
  private AppFeaturesDB appFeaturesDB;
  private String userId = "";

  // Shared pref file name
  private static final String PREF_NAME = "session";

  // key of the current user id
  private static final String PREF_KEY_CURRENT_USER_ID = "authenticated";

  // --Constructor
  // --------------------------------------------------------------------------------

  private SessionManager(Context context) {
    // The application context is kept so the long-lived singleton does not hold on to a
    // short-lived Activity.
    this.context = context.getApplicationContext();
    prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    // Falls back to an empty id when no login has been saved, and the per-user objects below are
    // still built with that id.
    userId = prefs.getString(PREF_KEY_CURRENT_USER_ID, "");
    userProfile = new UserProfile(context, userId);
    userDataDb = new UserDataDb(context, userId);
    userFavoritesDb = new UserFavoritesDb(context, userId);
    appFeaturesDB = new AppFeaturesDB(context, context.getString(R.string.app_name) + "_features");
    appSettingsDb = new AppSettingsDb(context, context.getString(R.string.app_name) + "_settings");
  }

  /**
   * The instance is built on the first call only, and later calls ignore their context; this check
   * is not synchronized.
   */
  public static SessionManager getInstance(Context context) {
    if (instance == null)
      instance = new SessionManager(context);
    return instance;
  }

  // --Public methods
  // ------------------------------------------------------------------------------------

  /**
   * Create login session
   */
  public void login(String email) {
    String userId = generateUserId(email);
    changeUserId(userId);
    userProfile = new UserProfile(context, userId);
    userDataDb = new UserDataDb(context, userId);
    userFavoritesDb = new UserFavoritesDb(context, userId);
  }

  /** Convert the login into a filename compatible string. */
  private String generateUserId(String login) {
    // Base32 output uses only letters, the digits 2 to 7 and '=' padding, so dropping the padding
    // leaves a string that is safe to use as a file name. The same login always maps to the same
    // id; getBytes uses the platform default charset.
    return new Base32().encodeAsString(login.getBytes()).replace("=", "");
  }

  /**
   * Clear session details
   * */
  public void logout() {
    // Clear Auth Cookie
    PersistentCookieStore.getInstance(context).clear();

    // Clear current user id
    changeUserId("");
  }

  public String getUserId() {
    return userId;
  }

  public UserProfile getUserProfile() {
    return userProfile;
  }

  public UserDataDb GetUserDataDb() {
    userDataDb.open();
    return userDataDb;
  }

  public UserFavoritesDb GetUserFavoritesDb() {
    userFavoritesDb.open();
    return userFavoritesDb;
  }

  public AppSettingsDb GetAppSettingsDb() {
    appSettingsDb.open();
    return appSettingsDb;
  }

  /**
   * Opens, reads and closes around the read, so callers get a settings object without having to
   * manage the database.
   */
  public AppSettings GetAppSettings() {
    appSettingsDb.open();
    AppSettings result = appSettingsDb.getSettings();
    appSettingsDb.close();
    return result;
  }

  public AppFeaturesDB GetFeaturesDb() {
    appFeaturesDB.open();
    return appFeaturesDB;
  }

  // --Private Methods
  // ------------------------------------------------------------------------------------

  private void changeUserId(String userId) {
    this.userId = userId;
    // commit writes synchronously, so the new id is on disk before login or logout returns.
    prefs.edit().putString(PREF_KEY_CURRENT_USER_ID, userId).commit();
  }

  public boolean isLoggedIn() {
    return !"".equals(userId) && hasAuthCookie();
  }

  /**
   * Matches on the cookie name only, ignoring case; an empty store gives false.
   */
  public boolean hasAuthCookie() {
    PersistentCookieStore c = PersistentCookieStore.getInstance(context);

    boolean hasSessionCookie = false;
    List<Cookie> cookies = c.getCookies();
    for (Cookie cookie : cookies)
      if ("ASP.NET_SessionId".equalsIgnoreCase(cookie.getName())) {
        hasSessionCookie = true;
        break;
      }
    return hasSessionCookie;
  }
}
