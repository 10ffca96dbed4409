/*
 * Runs off the main thread to turn a photo search response into a PhotoRequestObject, then hands
 * it to the delegate on the UI thread. doInBackground passes its first argument to fromJson.
 * fromJson reads the total and the photo array, builds a PhotoObject for each entry, and posts one
 * flickr.people.getInfo request per photo to replace the owner id with the owner's user name. Any
 * failure ends the whole parse, so the delegate gets either a fully resolved list or null.
 */
package com.synero.report2gov.api.flickr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.am.http.ThreadSafeWebServiceClient;
import com.am.http.WebServiceException;
import com.synero.report2gov.api.FlickrApiClient;
import com.synero.report2gov.api.UserAgentString;
import com.synero.report2gov.api.contracts.PhotoObject;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.utils.PersistentCookieStore;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncPhotoRequestObject extends AsyncTask<JSONObject, Void, PhotoRequestObject> {
  private Context myContext;
  public int total;
  /**
   * Must be assigned before execute, because onPostExecute calls it with no null check.
   */
  public FlickrApiClient delegate = null;
  public JSONArray photos = new JSONArray();
  public LinkedList<PhotoObject> photoList = new LinkedList<PhotoObject>();


  public AsyncPhotoRequestObject(Context context) {
    myContext = context;
  }

  @Override
  protected PhotoRequestObject doInBackground(JSONObject... params) {
    // Only the first argument is read. Its root must hold a "photos" object, or fromJson throws.
    JSONObject json = params[0];
    PhotoRequestObject requestObj = null;
    try {
      requestObj = fromJson(json);
    } catch (Exception e) {
      // String.valueOf turns a missing message into the text "null", so Log.e is never handed
      // null.
      Log.e("Error", String.valueOf(e.getMessage()));
      e.printStackTrace();
    }
    return requestObj;
  }

  @Override
  protected void onPostExecute(final PhotoRequestObject photoRequestObj) {
    // photoRequestObj is null whenever doInBackground caught an exception.
    delegate.onPhotoRequestComplete(photoRequestObj);
  }


  /**
   * Parses the photo list and replaces each photo's owner id with the owner's user name.
   *
   * @throws org.json.JSONException
   */
  public PhotoRequestObject fromJson(final JSONObject jsonObj) throws JSONException {
    JSONObject person;
    String userAgent = UserAgentString.build(myContext);
    // A new client is built on each call and shares the app's persistent cookie store, so stored
    // cookies go out with every lookup.
    final ThreadSafeWebServiceClient webServiceClient = new ThreadSafeWebServiceClient(userAgent);
    webServiceClient.setCookieStore(PersistentCookieStore.getInstance(myContext));
    final String apiKey = SessionManager.getInstance(myContext).GetAppSettings().flickr_api_key;

    final PhotoRequestObject requestObj = new PhotoRequestObject();
    JSONObject photosJson = jsonObj.getJSONObject("photos");
    // total is copied as given and does not depend on the length of the photo array.
    requestObj.total = photosJson.getInt("total");
    requestObj.photos = photosJson.getJSONArray("photo");

    // Lookups run one after another, so a page of 20 photos costs 20 posts on this thread.
    int l = requestObj.photos.length();
    Log.d("Flickr", "Looping through photos...");

    for (int i = 0; i < l; ++i) {

      final PhotoObject photo = PhotoObject.fromJson(requestObj.photos.getJSONObject(i));
      final List<NameValuePair> params = new LinkedList<NameValuePair>();
      params.add(new BasicNameValuePair("api_key", apiKey));
      params.add(new BasicNameValuePair("method", "flickr.people.getInfo"));
      params.add(new BasicNameValuePair("format", "json"));
      params.add(new BasicNameValuePair("nojsoncallback", "1"));
      // This sends the raw owner id. After a successful lookup, the same field holds the user
      // name.
      params.add(new BasicNameValuePair("user_id", photo.owner));

      final String url = "https://api.flickr.com/services/rest/";
      String response = "";

      try {

        Log.d("Flickr", "Requesting user data...");
        response = webServiceClient.post(url, params);
        Log.d("Flickr", "Request complete, formatting data...");

        // The expected shape is {"person":{"username":{"_content":name}}}. Any missing key throws
        // JSONException, which is handled below.
        JSONObject node = new JSONObject(response);
        person = node.getJSONObject("person");
        node = person.getJSONObject("username");
        photo.owner = node.getString("_content");

        // A photo is added only after its own lookup succeeds, so photoList keeps the same order
        // as the array.
        requestObj.photoList.addLast(photo);

      } catch (WebServiceException e) {
        // Network errors are rewrapped as JSONException, so callers handle a single exception
        // type.
        throw new JSONException("Failed to request photos.\n" + "URL = " + url + "\nError Message: " + e.getMessage());
      } catch (JSONException e) {
        try {
          // If the response is a JSON array, the exception thrown with its text is caught by the
          // inner catch below. Every path therefore ends at the final throw, whose message then
          // carries that array text.
          JSONArray arr = new JSONArray(response);
          throw new JSONException(arr.toString());
        } catch (JSONException ex) {
          throw new JSONException("Failed to request photos.\n" + "RESPONSE = " + response + "\nURL = " + url + "\nError Message: " + ex.getMessage());
        }
      }

    }
    return requestObj;
  }

}
