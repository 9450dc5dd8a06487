/*
 * Tracks a list of HtmlPdfWrapper download entries and updates them from broadcasts that carry an
 * action and a "pdfIndex" extra. onReceive picks the first wrapper whose index matches the extra.
 * A start action marks that wrapper as downloading. A cancel or finish action clears the flag and
 * drops the wrapper from the list, and a cancel also stops its download thread. getInstance hands
 * out a single shared instance, so the list set through setPdfWrappers is shared by everyone who
 * uses it.
 */
package com.valberel.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valberel.wrapper.HtmlPdfWrapper;

import java.util.List;

public class HtmlpdfBroadcastReceiver extends BroadcastReceiver {
	private static HtmlpdfBroadcastReceiver instance;
	/**
	 * 当前跟踪的pdf下载wrapper列表
	 */
	private List<HtmlPdfWrapper> pdfWrappers;
	/**
	 * 取消
	 */
	public static final String HTML_PDFDOWNLOAD_CANCEL = "com.valberel.html.pdfdownload.cancel";
	/**
	 * 开始下载
	 */
	public static final String HTML_PDFDOWNLOAD_STARTDOWNLOADING = "com.valberel.html.pdfdownload.startdownload";
	/**
	 * 下载完成
	 */
	public static final String HTML_PDFDOWNLOAD_FINISHED = "com.valberel.html.pdfdownload.finished";

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static HtmlpdfBroadcastReceiver getInstance() {
		if (instance != null) {
			return instance;
		}
		instance = new HtmlpdfBroadcastReceiver();
		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A missing extra reads as 0, so an intent without "pdfIndex" targets a wrapper with
			// index 0, if one is tracked.
			int index = intent.getIntExtra("pdfIndex", 0);
			if (pdfWrappers == null || pdfWrappers.size() == 0) {
				return;
			}
			HtmlPdfWrapper theWrapper = null;
			for (HtmlPdfWrapper wrapper : pdfWrappers) {
				if (wrapper.getIndex() == index) {
					theWrapper = wrapper;
					break;
				}
			}
			if (theWrapper == null) {
				return;
			}
			// Actions other than the three constants leave the wrapper unchanged; a null action
			// throws here, and the exception is caught and printed below.
			if (intent.getAction().equals(HTML_PDFDOWNLOAD_CANCEL)) {
				// 清除不下载的pdf
				System.out.println("offlined 接收到CANCEL广播");
				if (theWrapper.getDownloadThread() != null) {
					theWrapper.getDownloadThread().cancelDownload();
				}
				// The flag is cleared before removal, so a caller still holding this wrapper sees
				// it as not downloading after it leaves the list.
				theWrapper.setDownloading(false);
				removeWrapper(index);
				
				
			} else if (intent.getAction().equals(HTML_PDFDOWNLOAD_STARTDOWNLOADING)) {
				System.out.println("offlined 接收到STARTDOWNLOADING广播");
				theWrapper.setDownloading(true);
				
				
			} else if (intent.getAction().equals(HTML_PDFDOWNLOAD_FINISHED)) {
				System.out.println("offlined 接收到FINISHED广播");
				theWrapper.setDownloading(false);
				removeWrapper(index);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 移除wrapper
	 */
	private void removeWrapper(int index) {
		// Removes by position only the first entry with a matching index and then stops; any other
		// entries with the same index stay tracked.
		if (pdfWrappers == null || pdfWrappers.size() == 0) {
			return;
		}
		for (int i = 0; i < pdfWrappers.size(); i++) {
			if (pdfWrappers.get(i).getIndex() == index) {
				pdfWrappers.remove(i);
				break;
			}
		}
	}

	public List<HtmlPdfWrapper> getPdfWrappers() {
		return pdfWrappers;
	}

	public void setPdfWrappers(List<HtmlPdfWrapper> pdfWrappers) {
		// The list is stored by reference, so removals made in onReceive change the caller's own
		// list.
		this.pdfWrappers = pdfWrappers;
	}

	private HtmlpdfBroadcastReceiver() {
	}

}
