/*
 * Downloads one PDF on a background thread and reports on it through a status-bar notification and
 * broadcasts. run builds the notification, connects, and streams the body into a temporary folder
 * on external storage while raising the progress bar. It then moves the file into its target
 * folder and broadcasts a finished action; any failure, including a 404 response, ends in a failed
 * notification and a cancel broadcast. cancelDownload, called from another thread, clears a shared
 * volatile flag that the copy loop checks between chunks. Every notification is posted under the
 * wrapper's index, so each update replaces the same entry.
 */
package com.valberel.activity.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.RemoteViews;

import com.valberel.R;
import com.valberel.broadcastreceiver.OfflinepdfBroadcastReceiver;
import com.valberel.util.FileUtil;
import com.valberel.wrapper.PdfWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class OfflinepdfDownloadThread extends Thread {
	private PdfWrapper wrapper;
	private File fileFolder;
	private String fileName;
	private Context context;
	private Handler openLocalPdfHandler;
	private NotificationManager manager;
	private Notification notification;
	/**
	 * Written by cancelDownload on another thread and read by run; volatile so the copy loop sees
	 * the change on its next read.
	 */
	private volatile boolean looperFlag = true;
	
	public OfflinepdfDownloadThread(Context context, Handler openLocalPdfHandler, PdfWrapper wrapper, File fileFolder, String fileName) {
		this.wrapper = wrapper;
		this.fileFolder = fileFolder;
		this.fileName = fileName;
		this.context = context;
		this.openLocalPdfHandler = openLocalPdfHandler;
	}
	
	@Override
	public void run() {
		int currentProgress = 0;
		String updateTotalSizeStr = null;
			
		InputStream is = null;
		HttpURLConnection httpConnection = null;
		FileOutputStream fos = null;
		try {
			// The notification must exist before any sendNotification call, because those methods
			// read the notification and manager fields.
			createNotification();
			sendNotification(0, "");
			
			String link = wrapper.getLink();
			URL url = new URL(link);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent",
					"PacificHttpClient");
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			httpConnection.connect();
			// Only a 404 counts as failure here; any other status code goes on to read the stream.
			if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
				is = httpConnection.getInputStream();
				long updateTotalSize = httpConnection.getContentLength();
				
				sendBroadcast(OfflinepdfBroadcastReceiver.NOTIFICATION_PDFDOWNLOAD_STARTDOWNLOADING, wrapper);
				updateTotalSizeStr = getFileSizeStr(updateTotalSize);

				
				// Data is written to a temp file first, so only a fully copied file is moved to
				// the target path.
				String tempFileFolder = Environment.getExternalStorageDirectory().toString() + "/valberel/temppdfs";
				File tempFolder = new File(tempFileFolder);
				if (!tempFolder.exists())
					tempFolder.mkdirs();
				
				File tempFile = new File(tempFolder, fileName);
				fos = new FileOutputStream(tempFile);
				int readsize = 0;
				byte[] buffer = new byte[1024 * 4];
				int readedSize = 0;
				// Copies 4 KB at a time and checks the cancel flag after each read, so a cancel
				// stops the copy within one chunk.
				while ((readsize = is.read(buffer)) != -1) {
					if (!looperFlag)
						break;
					
					fos.write(buffer, 0, readsize);
					readedSize += readsize;
					
					// For example, with a total of 409600 bytes, after 25 chunks of 4096 bytes
					// readedSize is 102400, which gives 25.
					int progress = (int) (((float) readedSize / updateTotalSize) * 100);
					// Posts only when the whole percent has risen by at least one, so a large file
					// gives about a hundred updates instead of one per chunk.
					if (progress - currentProgress >= 1) {
						sendNotification(progress, updateTotalSizeStr);
						currentProgress = progress;
					}
				}
				is.close();
				fos.close();
				
				// On cancel the temp file is left in place, the notification is removed, and no
				// broadcast is sent.
				if (!looperFlag) {
					manager.cancel(wrapper.getIndex());
					System.out.println("offlined 关闭Notification");
					return;
				}
				
				
				FileUtil.moveFile(tempFile, new File(fileFolder, fileName));
				// Without a content length the progress never reaches 100 in the loop.
				if (currentProgress < 100)
					sendNotification(100, updateTotalSizeStr);
				
		        sendBroadcast(OfflinepdfBroadcastReceiver.NOTIFICATION_PDFDOWNLOAD_FINISHED, wrapper);
		        System.out.println("offlined 发送FINISHED广播");
			} else {
				throw new Exception("fail!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendFailedNotification(currentProgress, updateTotalSizeStr);
			
			sendBroadcast(OfflinepdfBroadcastReceiver.NOTIFICATION_PDFDOWNLOAD_CANCEL, wrapper);
		} 
	}
	
	/**
	 * Picks the unit by size: 500 gives "500B", 1536 gives 1536/1024 = "1.5k", and 1048576 gives
	 * "1.0M". A content length of -1 falls in the first branch as "-1B".
	 */
	public String getFileSizeStr(long fileSize) {
        String sizeStr;
        if (fileSize < 1024) {
        	sizeStr = String.valueOf(fileSize) + "B";
        } else if (fileSize < 1048576) {
            double convertsize = (fileSize + 0.0) / 1024;
            DecimalFormat df = new DecimalFormat("0.0");
            sizeStr = df.format(convertsize) + "k";
        } else {
            double convertsize = (fileSize + 0.0) / 1048576;
            DecimalFormat df = new DecimalFormat("0.0");
            sizeStr = df.format(convertsize) + "M";
        }
        return sizeStr;
    }
	

	/**
	 * Sends an intent with the given action and the wrapper's index as "pdfIndex", so the receiver
	 * can tell which PDF it refers to. Errors are only logged.
	 */
	private void sendBroadcast(String action, PdfWrapper wrapper) {
        try {
        	Intent intent = new Intent();
        	intent.putExtra("pdfIndex", wrapper.getIndex());
        	intent.setAction(action);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void createNotification() {
		try {
			manager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification(R.drawable.ic_launcher,
					wrapper.getTitle(), System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			RemoteViews contentView = new RemoteViews(
					context.getPackageName(), R.layout.download_notification);
			Intent buttonIntent = new Intent(OfflinepdfBroadcastReceiver.NOTIFICATION_PDFDOWNLOAD_CANCEL);
			buttonIntent.putExtra("pdfIndex", wrapper.getIndex());
			// The index is used as the request code because PendingIntents whose intents differ
			// only in extras would otherwise be merged, and every download's cancel button would
			// carry the same index.
			PendingIntent pendButtonIntent = PendingIntent.getBroadcast(context, wrapper.getIndex(), buttonIntent, 0); 
			contentView.setOnClickPendingIntent(R.id.download_cancelBtn, pendButtonIntent);

			notification.contentView = contentView;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void sendNotification(int progress, String updateTotalSizeStr) {
		try {
			// Below 100 the custom view is updated in place. At 100 or more the notification
			// switches to the standard layout, and a click opens the final file in a PDF viewer.
			if (progress < 100) {
				RemoteViews contentview = notification.contentView;
				contentview.setTextViewText(R.id.download_downloadedsize, String.valueOf(progress) + "%"); 
				contentview.setProgressBar(R.id.download_progressbar, 100, progress, false); 
				contentview.setTextViewText(R.id.download_total, updateTotalSizeStr); 
				contentview.setTextViewText(R.id.download_title, wrapper.getTitle());
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri = Uri.fromFile(new File(fileFolder, fileName));
				intent.setDataAndType(uri, "application/pdf");
				PendingIntent pendingIntent = PendingIntent.getActivity(context,
						0, intent, 0);
				notification.contentView = null;
				notification.setLatestEventInfo(context, "downloaded, Click to view("+ wrapper.getTitle() + ")",  String.valueOf(progress) + "%", pendingIntent);
			}
			// Posting under the same id replaces the earlier state of this download's notification
			// instead of adding a new one.
			manager.notify(wrapper.getIndex(), notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the failure with the last reached percent in the standard notification layout, with no
	 * click action.
	 */
	private void sendFailedNotification(int progress, String updateTotalSizeStr) {
		try {
			RemoteViews contentview = notification.contentView;
			contentview.setProgressBar(R.id.download_progressbar, 100, progress, false); 
			contentview.setTextViewText(R.id.download_total, updateTotalSizeStr); 
			notification.contentView = null;
			notification.setLatestEventInfo(context, "download failed(" + wrapper.getTitle() + ")",  String.valueOf(progress) + "%", null);
			contentview.setTextViewText(R.id.download_title, wrapper.getTitle());
			manager.notify(wrapper.getIndex(), notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only sets the flag; run notices it at its next loop pass and then removes the notification
	 * itself.
	 */
	public void cancelDownload() {
		looperFlag = false;
		System.out.println("offlined 执行cancelDownload()");
	}
	
}
