/*
 * Holds a photo search result: the reported total, the raw photo array and the parsed photos. The
 * static fromJson builds one on the calling thread. It blocks for one getInfo post per photo and
 * swaps each owner id for the owner's user name. Any failed request or unexpected response aborts
 * with a JSONException, so no partial object is returned.
 */
package com.synero.report2gov.api.flickr;

import android.content.Context;
import android.util.Log;

import com.am.http.ThreadSafeWebServiceClient;
import com.am.http.WebServiceException;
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

/**
 * POJO : Plain Old Java Objects
 */
public class PhotoRequestObject {
  /**
   * Copied from the response's "photos" object. It is not derived from the array length.
   */
  public int total;

  /**
   * Raw entries. photoList holds the parsed entries in the same order, with owners resolved.
   */
  public JSONArray photos = new JSONArray();
  public LinkedList<PhotoObject> photoList = new LinkedList<PhotoObject>();


  /**
   * Parses the photo list and replaces each photo's owner id with the owner's user name.
   *
   * @throws org.json.JSONException
   */
  public static PhotoRequestObject fromJson(Context myContext, final JSONObject jsonObj) throws JSONException {
    // Needs a Context for the user agent, the cookie store and the API key from app settings.
    JSONObject person;
    final Object requestOperationsLock = new Object();
    String userAgent = UserAgentString.build(myContext);
    final ThreadSafeWebServiceClient webServiceClient = new ThreadSafeWebServiceClient(userAgent);
    webServiceClient.setCookieStore(PersistentCookieStore.getInstance(myContext));
    final String apiKey = SessionManager.getInstance(myContext).GetAppSettings().flickr_api_key;

    final PhotoRequestObject requestObj = new PhotoRequestObject();
    JSONObject photosJson = jsonObj.getJSONObject("photos");
    // A missing "photos", "total" or "photo" key throws at once, before any network request.
    requestObj.total = photosJson.getInt("total");
    requestObj.photos = photosJson.getJSONArray("photo");

    int l = requestObj.photos.length();
    Log.d("Flickr", "Looping through photos...");

    // For example, 3 entries mean 3 sequential posts; if the second one fails, the first photo is
    // dropped along with the whole result.
    for (int i = 0; i < l; ++i) {

      final PhotoObject photo = PhotoObject.fromJson(requestObj.photos.getJSONObject(i));


      synchronized (requestOperationsLock) {
        final List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("api_key", apiKey));
        params.add(new BasicNameValuePair("method", "flickr.people.getInfo"));
        params.add(new BasicNameValuePair("format", "json"));
        params.add(new BasicNameValuePair("nojsoncallback", "1"));
        // This sends the owner id. After a successful lookup the same field holds the user name.
        params.add(new BasicNameValuePair("user_id", photo.owner));

        final String url = "http://api.flickr.com/services/rest/";
        String response = "";

        try {

          Log.d("Flickr", "Requesting user data...");
          response = webServiceClient.post(url, params);
          Log.d("Flickr", "Request complete, formatting data...");

          // The response must be an object shaped {"person":{"username":{"_content":name}}}.
          JSONObject node = new JSONObject(response);
          person = node.getJSONObject("person");
          node = person.getJSONObject("username");
          photo.owner = node.getString("_content");

          // Reached only after the owner was resolved, so every listed photo carries a user name.
          requestObj.photoList.addLast(photo);

        } catch (WebServiceException e) {
          // Network failures are reported as JSONException, with the request URL included.
          throw new JSONException("Failed to request photos.\n" + "URL = " + url + "\nError Message: " + e.getMessage());
        } catch (JSONException e) {
          try {
            // When the response is an array, the exception thrown here is caught by the next
            // catch. That rethrow then carries the response, the URL and the array text.
            JSONArray arr = new JSONArray(response);
            throw new JSONException(arr.toString());
          } catch (JSONException ex) {
            throw new JSONException("Failed to request photos.\n" + "RESPONSE = " + response + "\nURL = " + url + "\nError Message: " + ex.getMessage());
          }
        }

      }
    }
    return requestObj;
  }

}
