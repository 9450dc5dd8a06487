/*
 * Tests AsyncHttpClient against a local HttpServer. A GET routes a 200 answer to onSuccess and a
 * 404 to onFailure. A POST sends plain parameters as a URL-encoded form and switches to multipart
 * when byte or stream parts are present, and a refused connection is reported as failure 404. A
 * capture server records the request's Content-Type and body for comparison.
 */
package com.valberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valberel.util.StreamTool;
import com.valberel.util.http.AsyncHttpClient;
import com.valberel.util.http.RequestParams;
import com.valberel.util.http.ResponseHandler;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

public class HttpClientTest extends AppTestBase {

	private HttpServer capture;
	/**
	 * Written by the server thread and read by the test after the callback arrives.
	 */
	private String contentType;
	private String body;
	private final StringBuilder calls = new StringBuilder();

	private String captureServer() throws Exception {
		capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		capture.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				try {
					contentType = exchange.getRequestHeaders().getFirst("Content-Type");
					body = new String(new StreamTool().readInputStreamToBytes(exchange.getRequestBody()), "UTF-8");
					// Two is the length of the ok body.
					exchange.sendResponseHeaders(200, 2);
					exchange.getResponseBody().write("ok".getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Closing in every case, even after an error, ends the exchange so the client is
				// not left waiting.
				exchange.close();
			}
		});
		capture.start();
		return "http://127.0.0.1:" + capture.getAddress().getPort() + "/post";
	}

	@After
	public void stopCapture() {
		if (capture != null) {
			capture.stop(0);
		}
	}

	/**
	 * Each callback appends one line such as success 200 ok or failure 404 true, where the last
	 * word says whether a Throwable came with it.
	 */
	private ResponseHandler recorder() {
		return new ResponseHandler() {
			@Override
			public void onSuccess(int statusCode, byte[] responseBody) {
				calls.append("success ").append(statusCode).append(' ').append(new String(responseBody));
			}

			@Override
			public void onFailure(int statusCode, byte[] responseBody, Throwable error) {
				calls.append("failure ").append(statusCode).append(' ').append(error != null);
			}
		};
	}

	/**
	 * Waits through waitFor, which idles the main looper between checks so that a callback posted
	 * there runs.
	 */
	private void waitForCall() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return calls.length() > 0;
			}
		});
	}

	@Test
	public void getHandsOkAnswersToOnSuccessAndOthersToOnFailure() throws Exception {
		new AsyncHttpClient().get(base + "/Search/", recorder());
		waitForCall();
		assertTrue(calls.toString(), calls.toString().startsWith("success 200 <html>"));

		calls.setLength(0);
		new AsyncHttpClient().get(base + "/missing", recorder());
		waitForCall();
		assertEquals("failure 404 true", calls.toString());
	}

	@Test
	public void postSendsAnEncodedFormOrMultipartWithTheBoundary() throws Exception {
		String url = captureServer();
		RequestParams form = new RequestParams();
		form.put("name", "Think Pad & co");
		form.put("k=", "ü");
		new AsyncHttpClient().post(url, form, recorder());
		waitForCall();
		assertEquals("success 200 ok", calls.toString());
		assertEquals("application/x-www-form-urlencoded", contentType);
		// Parameter order is not fixed, so both orders pass; a space becomes +, & gives %26, =
		// gives %3D and ü its UTF-8 bytes %C3%BC.
		assertTrue(body, body.equals("name=Think+Pad+%26+co&k%3D=%C3%BC") || body.equals("k%3D=%C3%BC&name=Think+Pad+%26+co"));

		calls.setLength(0);
		RequestParams multi = new RequestParams();
		multi.put("bytes", "B".getBytes(), "b.bin");
		multi.put("text", "T");
		// With byte-array and stream parts present, the request goes out as multipart.
		multi.put("stream", new ByteArrayInputStream("S".getBytes()), "s.txt", "text/plain", true);
		new AsyncHttpClient().post(url, multi, recorder());
		waitForCall();
		assertEquals("multipart/form-data; boundary=----WebKitFormBoundaryKBAoWUddKynhXbcp", contentType);
		String line = "------WebKitFormBoundaryKBAoWUddKynhXbcp\r\n";
		// Parts come out text first, then streams, then byte arrays, whatever the put order. Each
		// part starts with -- and the boundary, and the body ends with the boundary followed by
		// --.
		assertEquals(line + "Content-Disposition: form-data; name=\"text\"\r\nContent-Type: text/plain\r\n\r\nT\r\n"
				+ line + "Content-Disposition: form-data; name=\"stream\"; filename=\"s.txt\"\r\nContent-Type: text/plain\r\n"
				+ "Content-Transfer-Encoding: binary\r\n\r\nS\r\n"
				+ line + "Content-Disposition: form-data; name=\"bytes\"; filename=\"b.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\nB\r\n"
				+ "------WebKitFormBoundaryKBAoWUddKynhXbcp--\r\n", body);
	}

	@Test
	public void aFailedConnectionReports404() throws Exception {
		RequestParams params = new RequestParams();
		params.put("a", "b");
		// Nothing answers on port 1, yet the failure carries 404 and an error.
		new AsyncHttpClient().post("http://127.0.0.1:1/post", params, recorder());
		waitForCall();
		assertEquals("failure 404 true", calls.toString());
	}
}
