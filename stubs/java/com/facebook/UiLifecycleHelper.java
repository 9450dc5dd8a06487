/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper (a sign-in and share service that cannot be
 * had here). It only tracks the share call that FacebookDialog started and hands its result to
 * the callback; no Facebook session exists.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.PendingCall;

public class UiLifecycleHelper {

	private PendingCall pendingCall;

	/**
	 * The status callback is ignored and no session is kept here, whereas the Facebook SDK's
	 * helper passes session changes to it.
	 */
	public UiLifecycleHelper(Activity activity, Object statusCallback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void trackPendingDialogCall(PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}

	/**
	 * Hands the result of the tracked call to the callback: onComplete for RESULT_OK, onError
	 * otherwise. Results of other requests are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data,
			FacebookDialog.Callback callback) {
		if (pendingCall == null || requestCode != pendingCall.getRequestCode()) {
			return;
		}
		PendingCall call = pendingCall;
		pendingCall = null;
		Bundle extras = data == null ? new Bundle() : data.getExtras();
		if (resultCode == Activity.RESULT_OK) {
			callback.onComplete(call, extras);
		} else {
			callback.onError(call, new Exception("share not completed (" + resultCode + ")"), extras);
		}
	}
}
