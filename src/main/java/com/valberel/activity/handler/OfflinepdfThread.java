/*
 * Decides on a background thread whether a PDF must be downloaded or an existing copy can be
 * opened. A missing file starts an OfflinepdfDownloadThread at once. An existing file is compared
 * by size against the server's Content-Length, and on a mismatch the user is asked through a
 * dialog. All UI work goes through the Handlers passed in, with what 10 showing the loading popup
 * and 11 closing it.
 */
package com.valberel.activity.handler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.valberel.R;
import com.valberel.wrapper.PdfWrapper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OfflinepdfThread extends Thread {
	private PdfWrapper wrapper;
	private File fileFolder;
	private String fileName;
	private Context context;
	private Handler openLocalPdfHandler;
	private Handler openDialogHandler;
	private Handler openLoadingHandler;
	private OfflinepdfDownloadThread downloadThread;

	public OfflinepdfThread(Context context, Handler openLocalPdfHandler, Handler openDialogHandler, Handler openLoadingHandler, PdfWrapper wrapper, File fileFolder, String fileName) {
		this.wrapper = wrapper;
		this.fileFolder = fileFolder;
		this.fileName = fileName;
		this.context = context;
		this.openLocalPdfHandler = openLocalPdfHandler;
		this.openDialogHandler = openDialogHandler;
		this.openLoadingHandler = openLoadingHandler;
	}

	public void run() {
		dispatch(wrapper.getLink());
	}

	private void dispatch(String link) {
		try {
			File file = new File(fileFolder, fileName);
			// With no local copy there is nothing to compare, so the download starts without
			// asking the user.
			if (!file.exists()) {
				downloadThread = new OfflinepdfDownloadThread(context
						, openLocalPdfHandler, wrapper, fileFolder, fileName);
				downloadThread.start();
			} else {
				// Shows the loading popup while the server is asked for the current size. Every
				// path below sends 11 to close it again.
				openLoadingHandler.sendEmptyMessage(10);
				long updateTotalSize = 0;
				HttpURLConnection httpConnection = (HttpURLConnection) new URL(
						link).openConnection();
				httpConnection.setRequestProperty("User-Agent",
						"PacificHttpClient");
				httpConnection.setConnectTimeout(10000);
				httpConnection.setReadTimeout(20000);
				httpConnection.connect();
				if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
					openLoadingHandler.sendEmptyMessage(11);
					InputStream is = httpConnection.getInputStream();
					updateTotalSize = httpConnection.getContentLength();
					is.close();

					long localTotalSize = file.length();
					// A difference of up to 5 bytes still counts as the same file. For example,
					// remote 204800 and local 204797 differ by 3, so the local copy is opened.
					if (Math.abs(updateTotalSize - localTotalSize) <= 5) {
						Message msg = new Message();
						msg.obj = file;
						openLocalPdfHandler.sendMessage(msg);
						is.close();
					} else {
						// The builder is only configured here; the dialog itself is created and
						// shown on openDialogHandler's thread.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setTitle("Message");
						builder.setIcon(R.drawable.ic_launcher);
						builder.setMessage("The latest version available for downloading?");
						builder.setPositiveButton("Download",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										// Choosing Download replaces downloadThread, so
										// cancelDownload reaches the new download.
										downloadThread = new OfflinepdfDownloadThread(context
												, openLocalPdfHandler, wrapper, fileFolder, fileName);
										downloadThread.start();
									}
								});

						builder.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										// Cancel keeps the outdated local copy and opens it if it
										// still exists.
										if (file.exists()) {
											Message msg = new Message();
											msg.obj = file;
											openLocalPdfHandler.sendMessage(msg);
										}
									}

								});
						
						Message msg = new Message();
						msg.obj = builder;
						openDialogHandler.sendMessage(msg);
						
					}
				} else {
					// On a 404 the loading popup is closed and nothing is opened or downloaded.
					openLoadingHandler.sendEmptyMessage(11);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			openLoadingHandler.sendEmptyMessage(11);
		}
	}
	
	/**
	 * Does nothing until a download thread has been started, for example while the size check is
	 * still running.
	 */
	public void cancelDownload() {
		if (downloadThread != null)
			downloadThread.cancelDownload();
	}
}
