/*
 * Start page: when the saved config says the guide should no longer show, it opens MainActivity
 * and finishes; otherwise it puts Guide3Fragment over the whole content area.
 */
package com.valberel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valberel.fragment.guide.Guide3Fragment;
import com.valberel.util.ConfigUtil;

/**
 * 
 * @Description: 启动页面, 配置要求时显示引导页, 否则直接进入首页
 * @File: GuideActivity.java
 * @Package com.valberel.activity
 */
public class GuideActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ConfigUtil.getConfig(this).isShowGuide()) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
			// Returning stops onCreate from also adding the guide to an activity that is already
			// finishing.
			return;
		}
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new Guide3Fragment()).commit();
	}
}
