/*
 * Runs ThreadSafeWebServiceClient against an HttpServer on a free loopback port, which is started
 * before each test and stopped after it. answer is the one handler for every path and puts request
 * headers and body into its reply text, so assertions can see exactly what the client sent. The
 * tests cover how failures are classed as network-down or not, cookie persistence through
 * PersistentCookieStore across a rebuilt store, and multipart file upload.
 */
package com.am.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.am.api.ApiException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.synero.report2gov.AppTestBase;
import com.synero.report2gov.utils.PersistentCookieStore;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The client against a local server: /login sets the session cookie, /echo answers with what it got, all else is 403. */
public class ThreadSafeWebServiceClientTest extends AppTestBase {

	private HttpServer server;
	private String base;
	private final ThreadSafeWebServiceClient client = new ThreadSafeWebServiceClient("test-agent");

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, read back into base, so concurrent runs do not
		// collide. Backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context matches every path, so all routing happens in answer.
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String reply;
		if (path.equals("/login")) {
			// Sent with every login reply. The client must store it and return it in the Cookie
			// header, which /echo reflects.
			exchange.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=s1; path=/");
			// The reply is brand header|form body, so the login test checks both the extra header
			// and the form's URL encoding ("a b" becomes "a+b").
			reply = exchange.getRequestHeaders().getFirst("brand") + "|" + request;
		} else if (path.equals("/echo")) {
			// The reply is Cookie|Content-Type|body; a missing header appears as the text null.
			reply = exchange.getRequestHeaders().getFirst("Cookie") + "|"
					+ exchange.getRequestHeaders().getFirst("Content-Type") + "|" + request;
		} else {
			status = 403;
			reply = "denied";
		}
		byte[] out = reply.getBytes(UTF_8);
		// The fixed length tells the client where the body ends. close then ends the exchange.
		exchange.sendResponseHeaders(status, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	@Test
	public void onlyTransportFailuresAreNetworkDown() throws Exception {
		try {
			client.get(base + "/denied");
			fail();
		} catch (WebServiceException e) {
			assertEquals(403, e.getStatusCode());
			// An answer from the server, even a 403, is not a network failure.
			assertFalse(new ApiException("status", e).isNetworkDown());
		}
		try {
			client.postMultipartAttachment(base + "/denied", Collections.<String>emptyList());
			fail();
		} catch (WebServiceException e) {
			assertEquals(403, e.getStatusCode());
		}
		// For an error status, getBinary returns null instead of throwing.
		assertNull(client.getBinary(base + "/denied"));

		// Binding and then closing a socket yields a port that is very likely unused, so
		// connecting is refused. That is a transport failure, which isNetworkDown must report.
		ServerSocket closed = new ServerSocket(0, 1, null);
		closed.close();
		try {
			client.get("http://127.0.0.1:" + closed.getLocalPort() + "/");
			fail();
		} catch (WebServiceException e) {
			assertTrue(new ApiException("no connection", e).isNetworkDown());
		}
		// A parse failure and an ApiException with no cause must not count as network-down either.
		assertFalse(new ApiException("parse", new JSONException("bad")).isNetworkDown());
		assertFalse(new ApiException("message only").isNetworkDown());
	}

	@Test
	public void sessionCookieGoesBackAndSurvivesANewStore() throws Exception {
		// The client only sends back cookies kept in this shared store.
		client.setCookieStore(PersistentCookieStore.getInstance(app));
		assertEquals("7|email=a+b", client.post(base + "/login",
				Arrays.<NameValuePair>asList(new BasicNameValuePair("email", "a b")),
				Arrays.<NameValuePair>asList(new BasicNameValuePair("brand", "7"))));
		assertTrue(client.get(base + "/echo").startsWith("ASP.NET_SessionId=s1|"));

		// Dropping the singleton makes getInstance rebuild it from SharedPreferences, as after a
		// restart. A new client ensures nothing carries over in memory.
		resetSingletons();
		ThreadSafeWebServiceClient restarted = new ThreadSafeWebServiceClient("test-agent");
		restarted.setCookieStore(PersistentCookieStore.getInstance(app));
		// A post with a null form still carries the stored cookie.
		assertTrue(restarted.post(base + "/echo", null).startsWith("ASP.NET_SessionId=s1|"));

		// clear must also rewrite the stored array; otherwise the rebuilt store below would load
		// the cookie again.
		PersistentCookieStore.getInstance(app).clear();
		resetSingletons();
		assertTrue(PersistentCookieStore.getInstance(app).getCookies().isEmpty());
	}

	@Test
	public void multipartFileReachesServer() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		Files.write(photo.toPath(), "photo-bytes".getBytes(UTF_8));
		String reply = client.postMultipartAttachment(base + "/echo", Arrays.asList(photo.getPath()));
		// The reply's second field is the Content-Type, so this checks the multipart header and
		// its boundary. The next two check the part's filename and raw bytes in the body.
		assertTrue(reply, reply.contains("|multipart/form-data; boundary="));
		assertTrue(reply, reply.contains("filename=\"" + photo.getName() + "\""));
		assertTrue(reply, reply.contains("photo-bytes"));
		photo.delete();
	}
}
