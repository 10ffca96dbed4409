/*
 * Builds a request record from one JSON object, reading every field with a getter that throws
 * JSONException when its key is missing. reqdate and lastmodified come in seconds and are stored
 * in milliseconds. lastRead is never set here and stays 0.
 */
package com.synero.report2gov.api.contracts;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestObject {
	public long requestId;
	public long qalertRequestId;
	public String requestType;
	public double latitude;
	public double longtitude;
	public long requestDate;
	public String city;
	public String cross;
	public String detail;
	public String lastActivity;
	public long lastActivityCode;
	public long lastActivityId;
	public long lastModified;
	public long lastRead;
	public String rawLocation;
	public String state;
	public String status;
	public String street;
	public String streetNum;

	public static RequestObject fromJson(JSONObject json) throws JSONException {
		RequestObject request = new RequestObject();
		request.requestId = json.getLong("id");
		request.requestType = json.getString("reqtype");
		request.latitude = json.getDouble("lat");
		request.longtitude = json.getDouble("lng");
		// Seconds times 1000 gives milliseconds: 1400000000 becomes 1400000000000, past the int
		// range, which is why the product is kept as a long.
		request.requestDate = json.getLong("reqdate") * 1000;
		request.city = json.getString("city");
		request.cross = json.getString("cross");
		request.detail = json.getString("detail");
		request.lastActivity = json.getString("lastactivity");
		request.lastActivityCode = json.getLong("lastactivitycode");
		request.lastActivityId = json.getLong("lastactivityid");
		request.lastModified = json.getLong("lastmodified") * 1000;
		request.rawLocation = json.getString("rawlocation");
		request.state = json.getString("state");
		request.status = json.getString("status");
		request.street = json.getString("street");
		request.streetNum = json.getString("streetnum");
		request.qalertRequestId = json.getInt("qalertid");
		return request;
	}
}
