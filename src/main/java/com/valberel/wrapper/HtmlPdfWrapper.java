/*
 * Holds one pdf that a web page asked to view, with its link, saved file name, title, creation
 * date and list index. The download thread fetching it and a downloading flag are kept alongside.
 * It is plain mutable data, and callers set each field.
 */
package com.valberel.wrapper;

import com.valberel.activity.handler.HtmlpdfDownloadThread;

import java.util.Date;

/**
 * 网页中请求查看的pdf, 以及它的下载状态
 */
public class HtmlPdfWrapper {

	private String link;
	private String fileName;
	private String title;
	private Date createDate;
	private int index;
	/**
	 * False until a download is marked as started.
	 */
	private boolean downloading = false;
	/**
	 * Null until a download thread is attached.
	 */
	private HtmlpdfDownloadThread downloadThread;

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public HtmlpdfDownloadThread getDownloadThread() {
		return downloadThread;
	}

	public void setDownloadThread(HtmlpdfDownloadThread downloadThread) {
		this.downloadThread = downloadThread;
	}
}
