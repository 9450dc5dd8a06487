/*
 * Reads the app's own versionCode from the package manager; a missing package surfaces as
 * NameNotFoundException, thrown on as Exception.
 */
package com.valberel.util;

import android.content.Context;

/**
 * 
 * @Description: 版本相关的工具类
 * @File: VersionUtil.java
 * @Package com.valberel.util
 */
public class VersionUtil {

	/**
	 * @Description: 获取manifest中的versionCode
	 */
	public static int getVersionCode(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}
}
