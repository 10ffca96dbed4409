/*
 * Gives the base client one HttpClient whose connections come from a thread-safe pooled manager,
 * with schemes for plain HTTP on port 80 and TLS on port 443, and with the given User-Agent set in
 * its parameters.
 */
package com.am.http;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * One instance may serve several threads at once: its connections come from a thread-safe pool.
 * Every request carries the given User-Agent.
 */
public class ThreadSafeWebServiceClient extends BaseWebServiceClient {

	private final HttpClient httpClient;

	public ThreadSafeWebServiceClient(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(params, userAgent);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The same params object goes to both the connection manager and the client, so the
		// User-Agent applies to every request.
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	@Override
	protected HttpClient getHttpClient() {
		return httpClient;
	}
}
