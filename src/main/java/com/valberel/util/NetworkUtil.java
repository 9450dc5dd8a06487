/*
 * Reports whether the device has a connected active network, asking ConnectivityManager.
 */
package com.valberel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 
 * @Description: 网络相关的工具类
 * @File: NetworkUtil.java
 * @Package com.valberel.util
 */
public class NetworkUtil {

	/**
	 * @Description: 网络是否已连接
	 */
	public static boolean isNetConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}
}
