/*
 * One entry of the offline pdf list: title, link, geo value, file name, index and background
 * colour. Its download state and the View that shows it are kept with it, so the entry, its
 * running download and its view travel together.
 */
package com.valberel.wrapper;

import android.view.View;

import com.valberel.activity.handler.OfflinepdfThread;

/**
 * 离线pdf列表中的一项, 以及它的下载状态
 */
public class PdfWrapper {

	private String title;
	private String link;
	private String geo;
	private String fileName;
	private int index;
	/**
	 * A colour int, 0 until set.
	 */
	private int bgColor;
	/**
	 * False until a download is marked as started.
	 */
	private boolean downloading = false;
	/**
	 * Null until a download thread is attached.
	 */
	private OfflinepdfThread downloadThread;
	/**
	 * Null until a view is attached; while set, the wrapper keeps that view reachable.
	 */
	private View view;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getGeo() {
		return geo;
	}

	public void setGeo(String geo) {
		this.geo = geo;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public OfflinepdfThread getDownloadThread() {
		return downloadThread;
	}

	public void setDownloadThread(OfflinepdfThread downloadThread) {
		this.downloadThread = downloadThread;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}
}
