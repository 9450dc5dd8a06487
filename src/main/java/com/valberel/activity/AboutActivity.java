/*
 * Shows the about layout and fetches menus through WebserviceUtil on a new background thread,
 * keeping the network call off the UI thread.
 */
package com.valberel.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.valberel.R;
import com.valberel.util.WebserviceUtil;

public class AboutActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		Thread th = new Thread(){
			public void run(){
				String data = WebserviceUtil.getMenus(AboutActivity.this);
				String.valueOf(data);
			}
		};
		th.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen with the return animation and consumes the key; other keys get
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.othertomain_enter, R.anim.othertomain_exit);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
