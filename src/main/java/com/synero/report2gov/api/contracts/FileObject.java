/*
 * Reads a file link from JSON, mapping href to url and user to owner; any missing key throws
 * JSONException.
 */
package com.synero.report2gov.api.contracts;

import org.json.JSONException;
import org.json.JSONObject;

public class FileObject {

	public String owner;
	public String title;
	public String url;

	public static FileObject fromJson(JSONObject json) throws JSONException {
		FileObject request = new FileObject();
		request.url = json.getString("href");
		request.title = json.getString("title");
		request.owner = json.getString("user");
		return request;
	}
}
