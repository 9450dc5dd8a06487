/*
 * Performs one HTTP request on a worker thread with HttpURLConnection, stores the status code,
 * body bytes and any exception on the ResponseHandler, then sends the handler an empty message.
 * The setters must run before sendMessage, because handleMessage reads the stored values when the
 * message arrives on the handler's thread.
 */
package com.valberel.util.http;

import android.os.Message;

import com.valberel.util.StreamTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class AsyncRequestThread extends Thread {

	private String url;
	private RequestParams params;
	private ResponseHandler handler;
	private Map<String, String> headers;
	private String method;
	private int timeout;

	public AsyncRequestThread(String url, RequestParams params,
			Map<String, String> headers, ResponseHandler responseHandler,
			String method, int timeout) {
		this.handler = responseHandler;
		this.url = url;
		this.params = params;
		this.headers = headers;
		this.timeout = timeout;
		this.method = method;
	}

	@Override
	public void run() {
		// With no handler, no request is made, since nothing could receive the result. Only the
		// exact string "post" selects POST; any other method, including null, goes to GET.
		if (handler != null) {
			if ("post".equals(method)) {
				sendRequestByPost();
			} else {
				sendRequestByGet();
			}
		}
	}

	private void sendRequestByGet() {

		InputStream is;
		try {
			URL url = new URL(this.url);
			HttpURLConnection conn;
			int code;
			byte[] result;
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("GET");

			// The status is stored before the body is read because HttpURLConnection throws on
			// getInputStream for error statuses such as 404, so the handler still gets the real
			// code along with the exception.
			code = conn.getResponseCode();
			handler.setStatusCode(code);
			is = conn.getInputStream();

			StreamTool tool = new StreamTool();
			result = tool.readInputStreamToBytes(is);
			handler.setResponseBody(result);
		} catch (Exception e) {
			e.printStackTrace();
			handler.setError(e);
		}

		// Sent on both success and failure; if the URL or connection failed before the status was
		// read, a fresh handler still holds status 0 and reports failure.
		Message msg = new Message();
		msg.obj = "";
		handler.sendMessage(msg);
	}

	private void sendRequestByPost() {

		int code = 0;
		HttpURLConnection conn = null;
		byte[] data = null;
		try {
			URL url = new URL(this.url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");

			String contentType = params.getContentType();
			// Form bodies need only the type, but multipart bodies must name the boundary that
			// RequestParams writes between parts.
			if (contentType.equals(RequestParams.genic_form)) {
				conn.setRequestProperty("Content-Type", contentType);
			} else {
				conn.setRequestProperty("Content-Type", contentType
						+ "; boundary=" + params.getBoundary());
			}
			data = params.getParams();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			// Content-Length comes from the fully built body, and setDoOutput must be true before
			// getOutputStream can send it.
			conn.setRequestProperty("Content-Length", data.length + "");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();

			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.flush();

		} catch (Exception e) {

			e.printStackTrace();
			// Any failure while sending is reported as 404 and the method returns early, so only
			// one message reaches the handler.
			code = HttpURLConnection.HTTP_NOT_FOUND;
			handler.setError(e);
			handler.setStatusCode(code);
			Message msg = new Message();
			msg.what = 0;
			msg.obj = "";
			handler.sendMessage(msg);
			return;
		}

		try {
			code = conn.getResponseCode();

			InputStream is = conn.getInputStream();

			StreamTool tool = new StreamTool();

			byte[] result = tool.readInputStreamToBytes(is);

			handler.setResponseBody(result);

		} catch (IOException e) {
			e.printStackTrace();
			handler.setError(e);
		}
		// If getResponseCode throws, code is still 0.
		handler.setStatusCode(code);

		Message msg = new Message();
		msg.what = 0;
		msg.obj = "";
		handler.sendMessage(msg);
	}
}
