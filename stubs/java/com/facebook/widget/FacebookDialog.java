/*
 * Stand-in for the Facebook SDK's FacebookDialog (a sign-in and share service that cannot be had
 * here). present() hands the link to any app that takes ACTION_SEND, for a result that
 * UiLifecycleHelper passes to the Callback.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookDialog {

	public static final int REQUEST_CODE = 0xface;

	private Activity activity;
	private String name;
	private String link;

	private FacebookDialog(Activity activity, String name, String link) {
		this.activity = activity;
		this.name = name;
		this.link = link;
	}

	public PendingCall present() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, name);
		intent.putExtra(Intent.EXTRA_TEXT, link);
		// Any app that takes ACTION_SEND may answer this request, unlike the Facebook SDK's
		// dialog, which opens the Facebook app's own share screen.
		activity.startActivityForResult(intent, REQUEST_CODE);
		return new PendingCall(REQUEST_CODE);
	}

	public static class ShareDialogBuilder {
		private Activity activity;
		private String name;
		private String link;

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, name, link);
		}
	}

	public static class PendingCall {
		private int requestCode;

		public PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}
}
