/*
 * Gets the PDF described by an HtmlPdfWrapper on a background thread. It either reuses a cached
 * copy or downloads a new one, then passes the wrapper to openPdfHandler so the handler's thread
 * opens the file. A cached file is reused when the device is offline, or when its length equals
 * the server's Content-Length. Otherwise the body streams into a temp folder under a progress
 * notification keyed by wrapper.getIndex(), and is then moved into the htmlpdfs folder. Broadcasts
 * carrying pdfIndex announce start, finish and failure, and cancelDownload clears the volatile
 * flag that is checked between reads.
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
import android.os.Message;
import android.widget.RemoteViews;

import com.valberel.R;
import com.valberel.broadcastreceiver.HtmlpdfBroadcastReceiver;
import com.valberel.util.FileUtil;
import com.valberel.util.NetworkUtil;
import com.valberel.wrapper.HtmlPdfWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

/**
 * 执行下载PDF文件操作的线程
 *
 */

public class HtmlpdfDownloadThread extends Thread {

	private Context context;
	private HtmlPdfWrapper wrapper;
	private Notification notification;
	private NotificationManager manager;
	/**
	 * Volatile so that cancelDownload, called from another thread, is seen by the read loop.
	 */
	private volatile boolean looperFlag = true;
	/**
	 * Receives a Message whose obj is the wrapper; openLocalPdf is the sender in this class.
	 */
	private Handler openPdfHandler;

	public HtmlpdfDownloadThread(Context context,Handler openPdfHandler, HtmlPdfWrapper wrapper) {
		this.context = context;
		this.wrapper = wrapper;
		this.openPdfHandler = openPdfHandler;
	}

	@Override
	public void run() {
		int currentProgress = 0;
		String updateTotalSizeStr = null;
		try {
			// Final folder for finished PDFs. sendNotification builds the same path for its
			// tap-to-open intent, so the two strings must match.
			File realFolder = new File(Environment.getExternalStorageDirectory()
					.toString() + "/valberel/htmlpdfs");
			if(!realFolder.exists()){
				realFolder.mkdirs();
			}
			
			// The cache is looked up by the wrapper's file name alone.
			File localFile=new File(realFolder,wrapper.getFileName());
			
			// Offline with a cached file: open it. Offline with no cached file falls through to
			// the connection attempt, whose exception goes to the catch block.
			if(!NetworkUtil.isNetConnected(context)&&localFile.exists()){
				openLocalPdf();
			}else{
				String link = wrapper.getLink();
				//存在url内有空格的链接，需要进行编码
				link = link.replaceAll(" ", "%20");
				URL url = new URL(link);
				HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestProperty("User-Agent",
						"PacificHttpClient");
				httpConnection.setConnectTimeout(10 * 1000);
				httpConnection.setReadTimeout(20 * 1000);
				httpConnection.connect();
				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					// A 404 returns with no notification and no broadcast.
					return;
				}

				InputStream is = httpConnection.getInputStream();
				long updateTotalSize = httpConnection.getContentLength();
				if(localFile.exists()){
					long localTotalSize = localFile.length();
					// Equal length is taken to mean the same file; the content is not compared.
					// For example, a local file and a header that both give 204800 bytes lead to
					// opening the cached copy.
					if(updateTotalSize == localTotalSize){
						//直接打开本地文件
						openLocalPdf();
						is.close();
						return;
					}
				}
				//创建通知
				createNotification();
				// The notification is created only at this point, so the cached-file paths above
				// never show one.
				sendNotification(0,"");
				sendBroadcast(HtmlpdfBroadcastReceiver.HTML_PDFDOWNLOAD_STARTDOWNLOADING,wrapper);
				
				updateTotalSizeStr = getFileSizeStr(updateTotalSize);

				// Writing to a separate temp folder keeps a partial or cancelled download out of
				// the cache folder checked above.
				String tempFileFolder = Environment.getExternalStorageDirectory().toString() + "/valberel/htmltemppdfs";

				File tempFolder = new File(tempFileFolder);
				if (!tempFolder.exists()) {
					tempFolder.mkdirs();
				}
				File tempFile = new File(tempFolder,wrapper.getFileName());
				FileOutputStream fos = new FileOutputStream(tempFile);
				byte[] buffer = new byte[4096];
				int readedSize = 0;
				while (true) {
					int readsize = is.read(buffer);
					//判断是否完成下载或取消了下载
					if (readsize == -1 || !looperFlag) {
						break;
					}
					fos.write(buffer, 0, readsize);
					readedSize += readsize;

					// For example, 1048576 of 4194304 bytes gives 25; float division stops the
					// result from truncating to 0.
					int progress = (int) (((float) readedSize / updateTotalSize) * 100);

					if ((progress - currentProgress) >= 1) {
						sendNotification(progress,updateTotalSizeStr);	
						currentProgress = progress;
					}
				}

				is.close();
				fos.close();
				// A cancel removes this PDF's notification and sends no broadcast.
				if(!looperFlag){
					manager.cancel(wrapper.getIndex());
					System.out.println("offlined 关闭Notification");
				}else{
					// Called before the 100% notification, whose tap intent points into
					// realFolder.
					FileUtil.moveFile(tempFile, new File(realFolder,wrapper.getFileName()));
					// Skipped when the loop already posted 100, so the completed notification is
					// not built twice.
					if(currentProgress<100){
						sendNotification(100,updateTotalSizeStr);
					}
					sendBroadcast(HtmlpdfBroadcastReceiver.HTML_PDFDOWNLOAD_FINISHED,wrapper);
					openLocalPdf();
					System.out.println("offlined 发送FINISHED广播");
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Failure sends both the failure notification and the CANCEL broadcast, so listeners
			// handle a failure the same way as a cancel.
			sendFailedNotification(currentProgress,updateTotalSizeStr);
			sendBroadcast(HtmlpdfBroadcastReceiver.HTML_PDFDOWNLOAD_CANCEL,wrapper);
		}
	}

	/**
	 * 获得文件大小显示的字符串
	 * @param fileSize
	 * @return
	 */
	public String getFileSizeStr(long fileSize){
		// Uses 1024-based units with one decimal place. For example, 900 gives "900B", 2048 gives
		// "2.0k" and 1572864 gives "1.5M".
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
	 * 发送广播的方法，Action为参数，传递参数为pdfIndex
	 * @param action
	 * @param wrapper
	 */
	private void sendBroadcast(String action,HtmlPdfWrapper wrapper){
		// The intent has no target component, so it reaches any receiver registered for the
		// action; pdfIndex tells them which PDF it concerns.
		Intent intent = new Intent();
		intent.putExtra("pdfIndex",wrapper.getIndex());
		intent.setAction(action);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 用于创建通知的方法
	 */
	private void createNotification() {
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.ic_launcher,
				wrapper.getTitle(), System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.download_notification);
		Intent buttonIntent = new Intent(
				HtmlpdfBroadcastReceiver.HTML_PDFDOWNLOAD_CANCEL);
		// The cancel broadcast carries the index, so a receiver can tell which download to stop.
		buttonIntent.putExtra("pdfIndex",wrapper.getIndex());
		// With flags 0, an existing PendingIntent with the same action and request code is reused
		// with its old extras. Using the index as the request code gives each PDF its own intent.
		PendingIntent pendButtonIntent = PendingIntent.getBroadcast(context,
				wrapper.getIndex(), buttonIntent, 0);
		contentView.setOnClickPendingIntent(R.id.download_cancelBtn,
				pendButtonIntent);
		notification.contentView = contentView;
	}

	/**
	 * 更新下载状态通知栏的输出信息
	 * @param progress
	 * @param updateTotalSizeStr
	 */
	private void sendNotification(int progress, String updateTotalSizeStr) {
		// Below 100 it updates the progress views. At 100 it switches to the standard layout, and
		// tapping that opens the PDF.
		if (progress < 100) {
			RemoteViews contentview = notification.contentView;
			contentview.setTextViewText(R.id.download_downloadedsize, progress
					+ "%");
			contentview.setProgressBar(R.id.download_progressbar, 100,
					progress, false);
			contentview.setTextViewText(R.id.download_total, updateTotalSizeStr);
			contentview.setTextViewText(R.id.download_title, wrapper.getTitle());
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			File fileFolder = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ "/valberel/htmlpdfs");
			Uri uri = Uri.fromFile(new File(fileFolder, wrapper.getFileName()));
			intent.setDataAndType(uri, "application/pdf");
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, 0);
			notification.contentView = null;
			notification.setLatestEventInfo(context, "downloaded, Click to view("+wrapper.getTitle()+")",
					progress + "%", pendingIntent);
		}
		// Keying by index gives each PDF its own notification, and repeated calls replace that
		// one.
		manager.notify(wrapper.getIndex(), notification);
	}

	/**
	 * 发送下载失败的提示
	 * @param progress
	 * @param updateTotalSizeStr
	 */
	private void sendFailedNotification(int progress, String updateTotalSizeStr) {
			// 通知尚未创建（下载开始前失败）时无需提示
			if (notification == null) {
				return;
			}
			// Only reached after createNotification has run, because of the null check above.
			RemoteViews contentview = notification.contentView;
			contentview.setProgressBar(R.id.download_progressbar, 100, progress,
					false);
			contentview.setTextViewText(R.id.download_total, updateTotalSizeStr);
			notification.contentView = null;
			notification.setLatestEventInfo(context, "download failed("+wrapper.getTitle()+")",
					progress + "%", null);
			contentview.setTextViewText(R.id.download_title, wrapper.getTitle());

			manager.notify(wrapper.getIndex(), notification);
	}

	/**
	 * 调用主线程对PDF文件进行打开的Handler
	 */
	private void openLocalPdf() {
		// Posting to the handler runs the open step on the handler's looper thread instead of this
		// worker thread.
		Message msg = new Message();
		msg.obj = wrapper;
		openPdfHandler.sendMessage(msg);
	}
	
	/**
	 * 取消下载
	 */
	public void cancelDownload() {
		// Only sets the flag; run stops at its next check between reads.
		looperFlag = false;
		System.out.println("offlined 执行cancelDownload()");
	}
}
