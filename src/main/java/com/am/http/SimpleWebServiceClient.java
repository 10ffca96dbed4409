/*
 * Supplies BaseWebServiceClient with one DefaultHttpClient, created on the first getHttpClient
 * call and reused after that.
 */
package com.am.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class SimpleWebServiceClient extends BaseWebServiceClient {
	
	private HttpClient httpClient;

	@Override
	protected HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}
}
