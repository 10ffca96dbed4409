/*
 * Collects requests from the "req" array and activities from the "activity" array of one update
 * object. Either array may be absent, leaving its list empty, but a malformed element throws
 * JSONException and aborts the whole parse.
 */
package com.synero.report2gov.api.contracts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestUpdateObject {
	public ArrayList<RequestObject> requests = new ArrayList<RequestObject>();
	public ArrayList<ActivityObject> activities = new ArrayList<ActivityObject>();
	
	public static RequestUpdateObject fromJson(JSONObject json) throws JSONException {
		RequestUpdateObject result = new RequestUpdateObject();
		// optJSONArray returns null for a missing or non-array value, which the null check below
		// skips.
		JSONArray reqJson = json.optJSONArray("req");
		if (reqJson != null) {
			for (int i = 0; i < reqJson.length(); i++) {
				JSONObject j = reqJson.getJSONObject(i);
				RequestObject update = RequestObject.fromJson(j);
				result.requests.add(update);
			}
		}
		JSONArray actJson = json.optJSONArray("activity");
		if (actJson != null) {
			for (int i = 0; i < actJson.length(); i++) {
				JSONObject j = actJson.getJSONObject(i);
				ActivityObject update = ActivityObject.fromJson(j);
				result.activities.add(update);
			}
		}
		return result;
	}
}
