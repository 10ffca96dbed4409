/*
 * Runs an API request on a background thread and hands the outcome to the subclass on the main
 * thread. doInBackground wraps the returned data or a thrown ApiException in an ApiResult.
 * onPostExecute then calls onException or onSuccess, but only while an Activity is bound, so a
 * result arriving after unbind with no later bind is dropped.
 */
package com.synero.report2gov.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.am.api.ApiException;

public abstract class ApiTask<T> extends AsyncTask<Void, Void, ApiResult<T>> {
	
	private Activity context;
	
	public ApiTask(Activity context) {
		this.context = context;	
	}
	
	public void bind(Activity context) {
		this.context = context;
	}

	public void unbind() {
		this.context = null;
	}

	@Override
	protected ApiResult<T> doInBackground(Void... params) {
		ApiResult<T> result;
		try {
			T data = asyncRunApiRequest();
			result = new ApiResult<T>(data);
		} catch (ApiException e) {
			result = new ApiResult<T>(e);
		}
		return result;
	}
	
	@Override
	protected final void onPostExecute(ApiResult<T> result) {
		super.onPostExecute(result);
		
		if (context != null) {
			if (result.getException() != null) {
				onException(result.getException());
			} else {
				onSuccess(result.getData());
			}
		}
	}
	
	protected abstract T asyncRunApiRequest() throws ApiException;
	protected abstract void onSuccess(T data);
	protected abstract void onException(ApiException exception);
	
	protected Activity getContext() {
		return context;
	}
	
	protected AggregatorApiClient getApiClient() {
		return AggregatorApiClient.getInstance(context);
	}
}
