/*
 * Base activity for the app's pages; subclasses call showToast to show a short message over the
 * current page.
 */
package com.valberel.activity;

import android.app.Activity;
import android.widget.Toast;

/**
 * 
 * @Description: 所有页面的基类
 * @File: BaseActivity.java
 * @Package com.valberel.activity
 */
public class BaseActivity extends Activity {

	/**
	 * @Description: 显示提示
	 */
	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
