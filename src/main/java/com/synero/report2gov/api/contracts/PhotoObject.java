/*
 * Reads a photo from JSON, taking url from url_m and owner from owner; any missing key throws
 * JSONException.
 */
package com.synero.report2gov.api.contracts;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoObject {

	public String owner;
	public String title;
	public String url;

	public static PhotoObject fromJson(JSONObject json) throws JSONException {
		PhotoObject request = new PhotoObject();
		request.url = json.getString("url_m");
		request.title = json.getString("title");
		request.owner = json.getString("owner");
		return request;
	}
}
