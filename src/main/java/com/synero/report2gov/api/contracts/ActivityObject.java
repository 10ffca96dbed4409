/*
 * Parses one activity entry from JSON; every key is required, so a missing one throws
 * JSONException.
 */
package com.synero.report2gov.api.contracts;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityObject {

	public long id;
	public long requestId;
	public long date;
	public String type;
	public long code;
	public String detail;

	public static ActivityObject fromJson(JSONObject json) throws JSONException {
		ActivityObject result = new ActivityObject();
		result.id = json.getLong("id");
		result.requestId = json.getLong("reqid");
		// act_date is in seconds; multiplying by 1000 gives milliseconds, so 1500 becomes 1500000.
		result.date = json.getLong("act_date") * 1000;
		result.type = json.getString("act_type");
		result.code = json.getLong("code");
		result.detail = json.getString("detail");
		return result;
	}
	
}
