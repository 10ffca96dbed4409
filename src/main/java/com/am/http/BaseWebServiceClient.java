/*
 * Sends GET, form POST and multipart POST requests through the HttpClient a subclass supplies, and
 * turns each reply into a String or an in-memory byte stream before returning. Every public method
 * builds a request and passes it with a response handler to execute. execute attaches the cookie
 * store, if one is set, in a fresh per-call context. It also maps failures to WebServiceException:
 * a non-2xx status keeps that status, and an I/O failure keeps its cause with status -1.
 */
package com.am.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The requests every web service client sends; a subclass only chooses the HttpClient. Each reply
 * is read whole before the call returns, so its connection is free again at once.
 */
public abstract class BaseWebServiceClient {

	/** The body as text (UTF-8 unless the reply names a charset); a non-2xx reply throws. */
	private static final ResponseHandler<String> TEXT = new ResponseHandler<String>() {
		@Override
		public String handleResponse(HttpResponse response) throws IOException {
			StatusLine status = response.getStatusLine();
			// The status is checked before the body is read, so an error page never becomes a
			// result; execute turns the thrown HttpResponseException into a WebServiceException
			// with that status.
			if (!isSuccess(response))
				throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
			HttpEntity entity = response.getEntity();
			// A reply with no entity, such as a 204, gives an empty string rather than null.
			return entity == null ? "" : EntityUtils.toString(entity, HTTP.UTF_8);
		}
	};

	/** The body as a stream over its bytes; null for a non-2xx reply. */
	private static final ResponseHandler<InputStream> BINARY = new ResponseHandler<InputStream>() {
		@Override
		public InputStream handleResponse(HttpResponse response) throws IOException {
			// Unlike TEXT, a failed status is not an exception here, so callers of getBinary must
			// check for null.
			if (!isSuccess(response))
				return null;
			HttpEntity entity = response.getEntity();
			// The bytes are copied into memory so the connection can be released before the caller
			// reads the stream; a large download is held whole.
			return new ByteArrayInputStream(entity == null ? new byte[0] : EntityUtils.toByteArray(entity));
		}
	};

	/**
	 * Volatile because setCookieStore may run on a different thread from the requests; null means
	 * the call's context carries no store of its own.
	 */
	private volatile CookieStore cookieStore;

	protected abstract HttpClient getHttpClient();

	/** Cookies set by replies go into this store and are sent back from it. */
	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	public String get(String url) throws WebServiceException {
		return execute(new HttpGet(url), TEXT);
	}

	public InputStream getBinary(String url) throws WebServiceException {
		return execute(new HttpGet(url), BINARY);
	}

	public String post(String url, List<NameValuePair> form) throws WebServiceException {
		return post(url, form, null);
	}

	/**
	 * Sends the form URL-encoded as UTF-8 (a null form as an empty one) and each header pair as a
	 * request header.
	 */
	public String post(String url, List<NameValuePair> form, List<NameValuePair> headers)
			throws WebServiceException {
		HttpPost post = new HttpPost(url);
		try {
			post.setEntity(new UrlEncodedFormEntity(
					form != null ? form : Collections.<NameValuePair>emptyList(), HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the Java platform, so this catch only satisfies the
			// checked signature.
			throw new IllegalStateException(e);
		}
		if (headers != null) {
			for (NameValuePair header : headers)
				post.addHeader(header.getName(), header.getValue());
		}
		return execute(post, TEXT);
	}

	/** Sends the files as multipart/form-data, one "file" part per path. */
	public String postMultipartAttachment(String url, List<String> filePaths)
			throws WebServiceException {
		MultipartEntity entity = new MultipartEntity();
		for (String path : filePaths)
			entity.addPart("file", new FileBody(new File(path)));
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return execute(post, TEXT);
	}

	private <T> T execute(HttpUriRequest request, ResponseHandler<T> handler)
			throws WebServiceException {
		HttpContext context = new BasicHttpContext();
		// Reads the volatile field once, so the null check and the use see the same store even if
		// setCookieStore runs meanwhile.
		CookieStore cookies = cookieStore;
		if (cookies != null)
			context.setAttribute(ClientContext.COOKIE_STORE, cookies);
		try {
			return getHttpClient().execute(request, handler, context);
		} catch (HttpResponseException e) {
			// Not kept as the cause: it is an IOException, and the network did answer.
			throw new WebServiceException(request.getRequestLine() + ": " + e.getStatusCode()
					+ " " + e.getMessage(), e.getStatusCode());
		} catch (IOException e) {
			throw new WebServiceException(request.getRequestLine() + ": " + e, e);
		}
	}

	private static boolean isSuccess(HttpResponse response) {
		// Integer division keeps the hundreds digit: 204 / 100 == 2 passes, while 302 / 100 == 3
		// counts as a failure.
		return response.getStatusLine().getStatusCode() / 100 == 2;
	}
}
