/*
 * A checked exception for failed API calls that can tell a transport failure apart from every
 * other failure, by looking for an IOException in its cause chain.
 */
package com.am.api;

import java.io.IOException;

/**
 * A failed API call, with the failure that caused it when there was one.
 */
public class ApiException extends Exception {

	private static final long serialVersionUID = 4182259063157614213L;

	public ApiException(String detailMessage) {
		super(detailMessage);
	}

	public ApiException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * True only when the transport failed: an I/O failure is in the cause chain. A reply with an
	 * HTTP status, a reply that failed to parse, or a bare message gives false.
	 */
	public boolean isNetworkDown() {
		// Walks every level of the chain, so an IOException wrapped inside another exception still
		// counts.
		for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof IOException)
				return true;
		}
		return false;
	}
}
