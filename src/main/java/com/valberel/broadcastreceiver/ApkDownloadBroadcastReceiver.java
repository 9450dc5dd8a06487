/*
 * Whenever a broadcast arrives, it asks the current ApkDownloadThread instance to cancel its
 * download. If no instance is set, nothing happens, and any exception is printed and swallowed.
 */
package com.valberel.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valberel.activity.handler.ApkDownloadThread;

/**
 * apk专用的广播接收者
 * 
 * 收到广播后，直接让apk下载线程取消下载
 */
public class ApkDownloadBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (ApkDownloadThread.instance != null) {
				ApkDownloadThread.instance.cancelDownload();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
