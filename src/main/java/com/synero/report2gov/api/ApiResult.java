/*
 * Holds the outcome of one API call: each constructor sets either the exception or the data,
 * leaving the other null.
 */
package com.synero.report2gov.api;

import com.am.api.ApiException;

public class ApiResult<T> {
	private ApiException exception;
	private T data;
	
	public ApiResult(ApiException exception) {
		this.exception = exception;
	}
	
	public ApiResult(T data) {
		this.data = data;
	}
	
	public ApiException getException() {
		return exception;
	}
	
	public T getData() {
		return data;
	}
}
