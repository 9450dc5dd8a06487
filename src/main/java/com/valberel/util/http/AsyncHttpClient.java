/*
 * Starts one AsyncRequestThread per GET or POST call so the request runs off the caller's thread,
 * passing the current timeout; results reach the caller only through the given ResponseHandler.
 */
package com.valberel.util.http;

import java.util.Map;

public class AsyncHttpClient {

	private Map<String, String> headers;
	/**
	 * Milliseconds, used for both the connect and read timeouts: 10*1000 is 10 seconds.
	 */
	private int DEFAULT_SOCKET_TIMEOUT = 10*1000;

	public void get(String url, ResponseHandler responseHandler) {
		this.sendRequest(url, null, headers, responseHandler, "get",
				DEFAULT_SOCKET_TIMEOUT);
	}

	public void post(String url, RequestParams params,
			ResponseHandler responseHandler) {
		this.sendRequest(url, params, headers, responseHandler, "post",
				DEFAULT_SOCKET_TIMEOUT);
	}

	public void sendRequest(String url, RequestParams params,
			Map<String, String> headers, ResponseHandler responseHandler,
			String method, int timeout) {
		(new AsyncRequestThread(url, params, headers, responseHandler, method,
				timeout)).start();
	}

	public void setTimeout(int timeout) {
		this.DEFAULT_SOCKET_TIMEOUT = timeout;
	}

}
