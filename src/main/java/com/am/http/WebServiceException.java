/*
 * Holds a failed request's HTTP status, or -1 when no reply arrived and an I/O cause is attached
 * instead.
 */
package com.am.http;

/**
 * A request that got a non-2xx reply (its status in getStatusCode()) or no reply at all (an I/O
 * failure as the cause, status -1).
 */
public class WebServiceException extends Exception {

	private static final long serialVersionUID = -2739516810243165730L;

	private final int statusCode;

	public WebServiceException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public WebServiceException(String message, Throwable cause) {
		super(message, cause);
		// -1 is never a real HTTP status, so callers can test for it to spot a missing reply.
		this.statusCode = -1;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
