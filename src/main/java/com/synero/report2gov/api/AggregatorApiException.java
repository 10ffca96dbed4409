/*
 * Carries a failure from the aggregator API, either as a message with an optional cause or as
 * coded errors parsed from a JSON array. Only the array constructor fills the error list and sets
 * isError, so getErrors returns null for the message constructors.
 */
package com.synero.report2gov.api;

import com.am.api.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AggregatorApiException extends ApiException {

	private static final long serialVersionUID = 7831284820141370948L;
	
	private List<Error> errors;
	private boolean isError = false;
	
	public AggregatorApiException(String detailMessage) {
		super(detailMessage);
	}	
	
	public AggregatorApiException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}	

	/**
	 * Each element must hold an int "code" and a string "desc", or JSONException stops the parse.
	 */
	public AggregatorApiException(JSONArray arr) throws JSONException {
		super("Server error");
		errors = new ArrayList<Error>();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject jsonObject = arr.getJSONObject(i);
			Error e = new Error();
			e.code = jsonObject.getInt("code");
			e.message = jsonObject.getString("desc");
			errors.add(e);
		}
		isError = true;
	}
	
	public boolean isError() {
		return isError;
	}
	
	public List<Error> getErrors() {
		return errors;
	}
	
	public class Error {
		public int code;
		public String message;
	}
}
