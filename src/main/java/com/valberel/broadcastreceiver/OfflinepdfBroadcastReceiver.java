/*
 * Keeps the items of the offline pdf list in step with download broadcasts. A shared instance from
 * getInstance holds the PdfWrapper list given to setPdfWrappers. onReceive finds the first wrapper
 * whose index equals the intent's "pdfIndex" extra and updates its downloading flag. On a cancel
 * action it also stops that wrapper's download thread. It then redraws the wrapper's item view
 * through renderItemBtns, and wrappers stay in the list afterwards. renderItemBtns picks a layout
 * from three inputs: the flag, whether external storage is mounted, and whether the pdf file
 * exists in the valberel/pdfs folder.
 */
package com.valberel.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valberel.R;
import com.valberel.view.CustomLoading;
import com.valberel.wrapper.PdfWrapper;

import java.io.File;
import java.util.List;

public class OfflinepdfBroadcastReceiver extends BroadcastReceiver {

	private static OfflinepdfBroadcastReceiver instance;

	/**
	 * 当前跟踪的pdf下载wrapper列表
	 */
	private List<PdfWrapper> pdfWrappers;
	/**
	 * 取消
	 */
	public static final String NOTIFICATION_PDFDOWNLOAD_CANCEL = "com.valberel.notification.pdfdownload.cancel";
	/**
	 * 开始下载
	 */
	public static final String NOTIFICATION_PDFDOWNLOAD_STARTDOWNLOADING = "com.valberel.notification.pdfdownload.startdownload";
	/**
	 * 下载完成
	 */
	public static final String NOTIFICATION_PDFDOWNLOAD_FINISHED = "com.valberel.notification.pdfdownload.finished";

	/**
	 * Private, so instances come only from getInstance.
	 */
	private OfflinepdfBroadcastReceiver() {
	}

	public static OfflinepdfBroadcastReceiver getInstance() {
		if (instance != null) {
			return instance;
		}
		instance = new OfflinepdfBroadcastReceiver();
		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("offlined 进入接受者");
		try {
			// A missing extra reads as 0, so an intent without "pdfIndex" matches a wrapper with
			// index 0, if there is one.
			int index = intent.getIntExtra("pdfIndex", 0);
			// If no list has been set yet or the list is empty, the broadcast is ignored.
			if (pdfWrappers == null || pdfWrappers.size() == 0) {
				return;
			}
			PdfWrapper theWrapper = null;
			for (PdfWrapper wrapper : pdfWrappers) {
				if (wrapper.getIndex() == index) {
					theWrapper = wrapper;
					break;
				}
			}
			if (theWrapper == null) {
				return;
			}
			// Each branch sets the flag first and then redraws, because renderItemBtns reads the
			// flag to choose the layout. If the wrapper holds no view, the lookups in
			// renderItemBtns throw and the exception is caught there.
			if (intent.getAction().equals(NOTIFICATION_PDFDOWNLOAD_CANCEL)) {
				System.out.println("offlined 接收到CANCEL广播");
				if (theWrapper.getDownloadThread() != null) {
					theWrapper.getDownloadThread().cancelDownload();
				}
				theWrapper.setDownloading(false);
				View view = theWrapper.getView();
				renderItemBtns(theWrapper, view);
			} else if (intent.getAction().equals(NOTIFICATION_PDFDOWNLOAD_STARTDOWNLOADING)) {
				System.out.println("offlined 接收到STARTDOWNLOADING广播");
				theWrapper.setDownloading(true);
				View view = theWrapper.getView();
				renderItemBtns(theWrapper, view);
			} else if (intent.getAction().equals(NOTIFICATION_PDFDOWNLOAD_FINISHED)) {
				System.out.println("offlined 接收到FINISHED广播");
				theWrapper.setDownloading(false);
				View view = theWrapper.getView();
				renderItemBtns(theWrapper, view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * wrapper对于的item样式
	 */
	private void renderItemBtns(PdfWrapper wrapper, View itemRoot) {
		try {
			// Downloading state: the title, geo and button bar get the fixed color 0xFFFF8C53, the
			// loading indicator shows, and both the read and download buttons are hidden.
			if (wrapper.isDownloading()) {
				System.out.println("offlined 显示downloading按钮");
				TextView titleTv = (TextView) itemRoot.findViewById(R.id.offlinePdf_item_title);
				titleTv.setBackgroundColor(0xFFFF8C53);
				TextView geoTv = (TextView) itemRoot.findViewById(R.id.offlinePdf_item_geo);
				geoTv.setBackgroundColor(0xFFFF8C53);
				LinearLayout btnLayout = (LinearLayout) itemRoot.findViewById(R.id.offlinePdf_item_readBtnLayout);
				btnLayout.setBackgroundColor(0xFFFF8C53);
				Button readBtn = (Button) itemRoot.findViewById(R.id.offlinePdf_item_readBtn);
				readBtn.setVisibility(View.GONE);
				CustomLoading downloading = (CustomLoading) itemRoot.findViewById(R.id.offlinePdf_item_downloading);
				downloading.setVisibility(View.VISIBLE);
				Button downloadBtn = (Button) itemRoot.findViewById(R.id.offlinePdf_item_downloadBtn);
				downloadBtn.setVisibility(View.GONE);
			} else {
				// Not downloading: the storage state and whether the file exists decide between
				// the read and download layouts.
				String pdfName = wrapper.getFileName();
				// 没有sd卡，显示下载按钮
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// Backgrounds are not reset in this branch, so an item leaving the downloading
					// state while storage is unmounted keeps the 0xFFFF8C53 background.
					Button readBtn = (Button) itemRoot.findViewById(R.id.offlinePdf_item_readBtn);
					readBtn.setVisibility(View.GONE);
					CustomLoading downloading = (CustomLoading) itemRoot.findViewById(R.id.offlinePdf_item_downloading);
					downloading.setVisibility(View.GONE);
					Button downloadBtn = (Button) itemRoot.findViewById(R.id.offlinePdf_item_downloadBtn);
					downloadBtn.setVisibility(View.VISIBLE);
					return;
				}
				// Pdfs are stored under the external storage root in valberel/pdfs; the folder is
				// created here if it does not exist.
				String pdfFolder = Environment.getExternalStorageDirectory().toString() + "/valberel/pdfs";
				File dir = new File(pdfFolder);
				if (!dir.exists()) {
					// The result of mkdirs is ignored; if the folder cannot be made, the file
					// check below is false and the download layout is shown.
					dir.mkdirs();
				}
				// The file is looked up by the wrapper's file name alone; a null name makes the
				// File constructor throw, and the exception is caught at the end of the method.
				File file = new File(pdfFolder, pdfName);
				// pdf已经存在，显示查看
				if (file.exists()) {
					System.out.println("offlined 显示view按钮");
					TextView titleTv = (TextView) itemRoot.findViewById(R.id.offlinePdf_item_title);
					// The wrapper's own background color replaces any 0xFFFF8C53 highlight left
					// from the downloading state.
					titleTv.setBackgroundColor(wrapper.getBgColor());
					TextView geoTv = (TextView) itemRoot.findViewById(R.id.offlinePdf_item_geo);
					geoTv.setBackgroundColor(wrapper.getBgColor());
					LinearLayout btnLayout = (LinearLayout) itemRoot.findViewById(R.id.offlinePdf_item_readBtnLayout);
					btnLayout.setBackgroundColor(wrapper.getBgColor());
					Button readBtn = (Button) itemRoot.findViewById(R.id.offlinePdf_item_readBtn);
					readBtn.setVisibility(View.VISIBLE);
					CustomLoading downloading = (CustomLoading) itemRoot.findViewById(R.id.offlinePdf_item_downloading);
					downloading.setVisibility(View.GONE);
					Button downloadBtn = (Button) itemRoot.findViewById(R.id.offlinePdf_item_downloadBtn);
					downloadBtn.setVisibility(View.GONE);
					return;
				}// pdf不存在，显示下载
				// Reached only when the file is absent: normal backgrounds are restored and only
				// the download button is visible.
				System.out.println("offlined 显示download按钮");
				TextView titleTv = (TextView) itemRoot.findViewById(R.id.offlinePdf_item_title);
				titleTv.setBackgroundColor(wrapper.getBgColor());
				TextView geoTv = (TextView) itemRoot.findViewById(R.id.offlinePdf_item_geo);
				geoTv.setBackgroundColor(wrapper.getBgColor());
				LinearLayout btnLayout = (LinearLayout) itemRoot.findViewById(R.id.offlinePdf_item_readBtnLayout);
				btnLayout.setBackgroundColor(wrapper.getBgColor());
				Button readBtn = (Button) itemRoot.findViewById(R.id.offlinePdf_item_readBtn);
				readBtn.setVisibility(View.GONE);
				CustomLoading downloading = (CustomLoading) itemRoot.findViewById(R.id.offlinePdf_item_downloading);
				downloading.setVisibility(View.GONE);
				Button downloadBtn = (Button) itemRoot.findViewById(R.id.offlinePdf_item_downloadBtn);
				downloadBtn.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// A missing view or a failed cast stops rendering partway, so the steps already
			// applied stay on the item.
			e.printStackTrace();
		}
	}

	public List<PdfWrapper> getPdfWrappers() {
		return pdfWrappers;
	}

	public void setPdfWrappers(List<PdfWrapper> pdfWrappers) {
		// The list is kept by reference, so later changes the caller makes to it are seen by
		// onReceive.
		this.pdfWrappers = pdfWrappers;
	}

}
