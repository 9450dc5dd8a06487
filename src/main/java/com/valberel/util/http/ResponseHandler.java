/*
 * Holds the result fields the request thread sets, then on receiving its message calls onSuccess
 * for status 200 and onFailure otherwise; both callbacks are empty, so subclasses override them.
 */
package com.valberel.util.http;

import android.os.Handler;
import android.os.Message;

public class ResponseHandler extends Handler {

	private int statusCode;
	private byte[] responseBody;
	private Throwable error;

	@Override
	public void handleMessage(Message msg) {
		// Only exactly 200 counts as success, so 201 or 204 go to onFailure, as does 0 from a
		// failed connection.
		if (this.statusCode == 200) {
			this.onSuccess(this.statusCode, this.responseBody);
		} else {
			this.onFailure(this.statusCode, this.responseBody, this.error);
		}
	}

	public void onSuccess(int statusCode, byte[] responseBody) {

	}

	public void onFailure(int statusCode, byte[] responseBody, Throwable error) {
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setResponseBody(byte[] responseBody) {
		this.responseBody = responseBody;
	}

	public void setError(Throwable error) {
		this.error = error;
	}
}
