/*
 * Downloads an APK over HTTP on a background thread into a fixed file under external storage, and
 * reports progress through one notification with id 1000. run creates the notification, opens the
 * connection and streams the body in 4096-byte chunks. It posts a notification update each time
 * the whole percent rises by at least one. Another thread stops the loop by calling
 * cancelDownload, which clears the volatile looperFlag that the loop checks after every read.
 * MainHandler stores each new download in the static instance field before starting it, so other
 * code can reach the running thread.
 */
package com.valberel.activity.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.RemoteViews;

import com.valberel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class ApkDownloadThread extends Thread {

	private Context context;
	private String downLoadUrl;
	private Notification notification;
	private NotificationManager manager;
	/**
	 * Volatile so that a write made by cancelDownload on another thread is seen by the read loop
	 * without locking.
	 */
	private volatile boolean looperFlag=true;
	public static ApkDownloadThread instance;

	public ApkDownloadThread(Context context,String downLoadUrl) {
		this.context = context;
		this.downLoadUrl = downLoadUrl;
	}

	@Override
	public void run() {
		// Last percent pushed to the notification; the catch block also passes it to the failure
		// notification.
		int currentProgress = 0;
		String updateTotalSizeStr = null;
		try {
			
			// Must come before any sendNotification call, because that method reads the
			// notification and manager fields set here.
			createNotification();
			sendNotification(0,"",null);

			URL url = new URL(downLoadUrl);
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent",
					"PacificHttpClient");
			httpConnection.setConnectTimeout(10 * 1000);
			httpConnection.setReadTimeout(20 * 1000);
			httpConnection.connect();
			// Only a 404 counts as failure here; the thrown exception goes to the catch below,
			// which shows the failure notification.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail!");
			}

			InputStream is = httpConnection.getInputStream();
			// The Content-Length value becomes the divisor for the percent and the source of the
			// size text.
			long updateTotalSize = httpConnection.getContentLength();
			updateTotalSizeStr = getFileSizeStr(updateTotalSize);

			String tempFileFolder = Environment.getExternalStorageDirectory().toString() + "/valberel/apks";

			File tempFolder = new File(tempFileFolder);
			if (!tempFolder.exists()) {
				tempFolder.mkdirs();
			}
			// The name is fixed, so every download writes over the previous APK.
			String fileName = "valberel.apk";
			File tempFile = new File(tempFolder, fileName);
			FileOutputStream fos = new FileOutputStream(tempFile);
			byte[] buffer = new byte[4096];
			int readedSize = 0;
			while (true) {
				int readsize = is.read(buffer);
				// The flag is checked only between reads, so a cancel takes effect once the
				// current read returns.
				if (readsize == -1 || !looperFlag) {
					break;
				}
				fos.write(buffer, 0, readsize);
				readedSize += readsize;

				// Float division keeps the fraction. For example, 512000 of 2048000 bytes gives
				// 0.25 * 100 = 25, while integer division would give 0.
				int progress = (int) (((float) readedSize / updateTotalSize) * 100);

				// Limits updates to whole-percent steps: going from 25 to 25 is skipped, and going
				// from 25 to 26 posts an update.
				if ((progress - currentProgress) >= 1) {
					sendNotification(progress,updateTotalSizeStr,tempFile);	
					currentProgress = progress;
				}
			}

			is.close();
			fos.close();
			
			// On cancel the notification is removed and the partial file stays on disk.
			if(!looperFlag){
				manager.cancel(1000);
			}else if(currentProgress<100){
				sendNotification(100,updateTotalSizeStr,tempFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendFailedNotification(currentProgress,updateTotalSizeStr);
		}
	}
	
	private void createNotification(){
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.ic_launcher, "Version Update", System.currentTimeMillis());
		// FLAG_AUTO_CANCEL dismisses the notification when the user taps it.
		notification.flags=Notification.FLAG_AUTO_CANCEL;
		RemoteViews contentView=new RemoteViews(context.getPackageName(), R.layout.download_notification);
		notification.contentView=contentView;
		
		// Tapping the layout's cancel button fires a broadcast with this action string.
		Intent buttonIntent=new Intent("com.valberel.broadcastreceiver.ApkDownloadBroadcastReceiver.cancel");
		PendingIntent pendButtonIntent=PendingIntent.getBroadcast(context, 0, buttonIntent, 0);
		contentView.setOnClickPendingIntent(R.id.download_cancelBtn, pendButtonIntent);
	}
	
	/**
	 * Below 100 it updates the custom progress layout. At 100 it swaps to the standard layout, and
	 * tapping that opens savefilepath as a package archive. savefilepath is read only in that
	 * branch.
	 */
	private void sendNotification(int progress,String updateTotalSizeStr,File savefilepath){
		if(progress<100){
			RemoteViews contentview=notification.contentView;
			contentview.setTextViewText(R.id.download_downloadedsize, progress + "%");
			contentview.setProgressBar(R.id.download_progressbar,100,progress,false);
			contentview.setTextViewText(R.id.download_total, updateTotalSizeStr);
			contentview.setTextViewText(R.id.download_title, "Version Update");
		}else{
			Intent intent=new Intent(Intent.ACTION_VIEW);    
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri=Uri.fromFile(savefilepath);
			intent.setDataAndType(uri,"application/vnd.android.package-archive");    
			PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, intent, 0);
			// Drops the progress layout; setLatestEventInfo then fills in the standard title and
			// text layout.
			notification.contentView=null;
			notification.setLatestEventInfo(context,"The download is complete, click Install", progress + "%",pendingIntent);
		}
		// The id is always 1000, so each call replaces the same notification.
		manager.notify(1000, notification);
	}
	
	private void sendFailedNotification(int progress,String updateTotalSizeStr) {
		// Any exception here, including one raised when createNotification never ran, is printed
		// and does not escape run's catch block.
		try {
			RemoteViews contentview=notification.contentView;
			contentview.setProgressBar(R.id.download_progressbar,100,progress,false);
			contentview.setTextViewText(R.id.download_total, updateTotalSizeStr);
			notification.contentView=null;
			notification.setLatestEventInfo(context,"download failed", progress + "%",null);
			contentview.setTextViewText(R.id.download_title, "Version Update");
			
			manager.notify(1000, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses 1024-based units with one decimal place. For example, 500 gives "500B", 1536 gives
	 * "1.5k" and 3145728 gives "3.0M".
	 */
	public String getFileSizeStr(long fileSize){
		String filesizestr=null;
		if(fileSize<1024){
			filesizestr=String.valueOf(fileSize)+"B";
		}else if(fileSize<1048576){
			double convertsize=(double)fileSize/1024;
			DecimalFormat df=new DecimalFormat("0.0");  
			String convertsizestr=df.format(convertsize);
			filesizestr=convertsizestr+"k";
		}else{
			double convertsize=(double)fileSize/1048576;
			DecimalFormat df=new DecimalFormat("0.0");  
			String convertsizestr=df.format(convertsize);
			filesizestr=convertsizestr+"M";
		}
		return filesizestr;
	}
	
	/**
	 * Only sets the flag; the thread leaves its loop at the next check.
	 */
	public void cancelDownload(){
		looperFlag=false;
	}
	
	
}
