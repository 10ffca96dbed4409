package com.synero.report2gov.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.am.api.ApiException;
import com.am.http.ThreadSafeWebServiceClient;
import com.am.http.WebServiceException;
import com.synero.report2gov.api.flickr.AsyncPhotoRequestObject;
import com.synero.report2gov.api.flickr.PhotoRequestObject;
import com.synero.report2gov.model.SessionManager;
import com.synero.report2gov.utils.PersistentCookieStore;
import com.synero.report2gov.view.SlideshowFragment;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches Flickr for geotagged photos near a point; results reach delegate, which must be set
 * before the search completes.
 */
public class FlickrApiClient {

	private static final String flickrUrl = "https://api.flickr.com/services/rest/";
	private ThreadSafeWebServiceClient webServiceClient;
	public SlideshowFragment delegate = null;
	private Context context;
	/**
	 * Lets the inner task pass this client as the parser's delegate.
	 */
	private FlickrApiClient self = this;

	/**
	 * Returns at once after starting the request; results arrive later through delegate callbacks.
	 * Also keeps myContext for the background task.
	 */
	public void getPhotos(Context myContext, double lat, double lng) throws ApiException {

		context = myContext;
		Log.d("Flickr", "Add all parameters");

		// set the minimum date to be one year and one month ago
		DateTime minDate = new DateTime().plusMonths(-1).plusYears(-1);

		// get the flickrApiKey
		String flickrApiKey = SessionManager.getInstance(myContext).GetAppSettings().flickr_api_key;

		// add the parameters
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("api_key", flickrApiKey));
		params.add(new BasicNameValuePair("method", "flickr.photos.search"));
		params.add(new BasicNameValuePair("format", "json"));
		// Asks Flickr for bare JSON instead of a JSONP callback wrapper, so the body parses
		// directly as a JSONObject.
		params.add(new BasicNameValuePair("nojsoncallback", "1"));
		params.add(new BasicNameValuePair("machine_tag_mode", "any"));
		params.add(new BasicNameValuePair("has_geo", "1"));
		// %s uses Double.toString, so 42.5 becomes "42.5" with a dot whatever the default locale.
		params.add(new BasicNameValuePair("lat", String.format("%s", lat)));
		params.add(new BasicNameValuePair("lon", String.format("%s", lng)));
		// Flickr's default radius unit is kilometres.
		params.add(new BasicNameValuePair("radius", "20"));
		params.add(new BasicNameValuePair("sort", "interestingness-desc"));
		params.add(new BasicNameValuePair("per_page", "60"));
		params.add(new BasicNameValuePair("page", "1"));
		// Month/day/year, one year and one month before now.
		params.add(new BasicNameValuePair("min_date", minDate.toString("MM/dd/yyyy")));
		params.add(new BasicNameValuePair("safe_search", "1"));
		// url_m must stay in the list: PhotoObject.fromJson requires it for every photo.
		params.add(new BasicNameValuePair("extras", "'date_taken, url_m, path_alias, url_sq, user_id'"));
		
		Log.d("Flickr", "Parameters added.  Request ready.");		

		// run the query in the getFlickrPhotos task
		try {
			// A fresh task per call; any failure to start it is rethrown as ApiException naming
			// the URL.
			new getFlickrPhotos().execute(params);
		} catch (Exception e) {
			throw new ApiException("Failed to request photos.\nURL = " + flickrUrl, e);
		}
		
	}
	
	/**
	 * Reached through AsyncPhotoRequestObject, whose delegate is set to this client before parsing
	 * starts.
	 */
	public void onPhotoRequestComplete(PhotoRequestObject result) {
		
		delegate.onPhotoRequestComplete(result);
		
	}
	
	// asynchronous query to the URL in order to grab a response
	class getFlickrPhotos extends AsyncTask<List<NameValuePair>, Void, JSONObject> {
		
		private AsyncPhotoRequestObject requestData;
		
		@Override
		protected JSONObject doInBackground(List<NameValuePair> ... params) {

			String response = "";
			// A new client per request, using the app user agent and the shared persistent cookie
			// store.
			String userAgent = UserAgentString.build(context);		
						
			// Create new WebClient
			webServiceClient = new ThreadSafeWebServiceClient(userAgent);
			
			// Set the Cookie Store to be a persistent store
			webServiceClient.setCookieStore(PersistentCookieStore.getInstance(context));
			
			if (params[0] != null) {
				try {
					Log.d("Flickr", "Requesting photos...");
					response = webServiceClient.post(flickrUrl, params[0]);
					
					Log.d("Flickr", "Request complete, formatting result..");		
					
					return new JSONObject(response);
				} catch (WebServiceException e) {
				} catch (JSONException je){
					try {
						// try to parse the response as a JSONArray instead
						new JSONArray(response);
					} catch (JSONException excp) {
					}
				}
			}
				
			return null;
		} 
	 	
		@Override
		protected void onPostExecute(JSONObject result) {
			
		    if (result != null) {
		    	
		    	// parse the photo data in a separate task
				requestData = new AsyncPhotoRequestObject(context);
				requestData.delegate = self;
				// Parsing runs in a second task, so onPhotoRequestSuccess fires before
				// onPhotoRequestComplete delivers the parsed photos.
				requestData.execute(result);
				
				// let everyone know we've completed the request
				delegate.onPhotoRequestSuccess();
		    	
		    }
		    else {
		    	// a failed request reaches the delegate as a failed parse does, with no photos
		    	onPhotoRequestComplete(null);
		    }
		    
		}
		 
	}

}
