/*
 * Opens PDFs from the app's folder in an external viewer and starts the thread that checks or
 * downloads them. Three Handlers, bound to the thread that builds this object, let
 * OfflinepdfThread open a file, show an AlertDialog, or toggle a full-screen loading popup from
 * its background thread. openPdf stores the started thread on the wrapper so that a download can
 * be cancelled later. The loading popup requires the context to be an Activity.
 */
package com.valberel.activity.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valberel.R;
import com.valberel.util.NetworkUtil;
import com.valberel.wrapper.PdfWrapper;

import java.io.File;
import java.util.List;

public class OfflinepdfHandler {
	private Context context;
	private PopupWindow popupWindow;
	
	/**
	 * Receives the File to open as msg.obj from the worker thread.
	 */
	private Handler openLocalPdfHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			File file = (File) msg.obj;
			openLocalPdf(file);
		}
	};

	/**
	 * Receives a ready AlertDialog.Builder as msg.obj and creates and shows the dialog on this
	 * Handler's thread.
	 */
	private Handler openDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder = (AlertDialog.Builder) msg.obj;
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};

	/**
	 * what 10 shows the loading popup and what 11 closes it; any other value is ignored.
	 */
	private Handler openLoadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 10)
				openLoading();
			else if (what == 11)
				closeLoading();
		}
	};
	
	private NotificationManager manager;
	private Notification notification;
	
	public OfflinepdfHandler(Context context) {
		this.context = context;
	}
	
	public void openPdf(PdfWrapper wrapper, File fileFolder, String fileName) {
		OfflinepdfThread thread = new OfflinepdfThread(context, openLocalPdfHandler, openDialogHandler, openLoadingHandler, wrapper, fileFolder, fileName);
		// The wrapper keeps the thread so later code can call cancelDownload on it.
		wrapper.setDownloadThread(thread);
		thread.start();
	}
	
	public void openLocalPdf(File file) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);  
		    // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity. A missing
		    // viewer throws, which is only logged.
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		    Uri uri = Uri.fromFile(file);
	        intent.setDataAndType(uri,"application/pdf");  
	        context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the copy in /valberel/pdfs only when external storage is mounted, the network is
	 * connected, and the file exists. Otherwise nothing happens apart from creating the folder.
	 */
	public void openLocalPdf(PdfWrapper wrapper) {
		try {
			String fileName = wrapper.getFileName();
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String fileFolder = Environment.getExternalStorageDirectory().toString() + "/valberel/pdfs";
				File folder = new File(fileFolder);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				File file = new File(fileFolder, fileName);
				
				boolean isNetConnected = NetworkUtil.isNetConnected(context);
				if (isNetConnected && file.exists()) {
					openLocalPdf(file);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when at least one installed activity resolves a view intent for this file as
	 * application/pdf.
	 */
	private boolean havePdfApp(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);  
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri,"application/pdf");  
        List<ResolveInfo> acts = context.getPackageManager()  
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY); 
        return acts.size() > 0; 
	}
	
	
	/**
	 * Casts context to Activity to anchor the popup on its window, so a non-Activity context fails
	 * here and is only logged.
	 */
	private void openLoading() {
		try {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout rootLayout = (LinearLayout) layoutInflater.inflate(
					R.layout.loading, null);
			rootLayout.getBackground().setAlpha(0);
			popupWindow = new PopupWindow(rootLayout, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOutsideTouchable(true);
			popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);

			LinearLayout loadingLayout = (LinearLayout) rootLayout
					.findViewById(R.id.loading_layout);
			// The empty listener consumes taps on the loading area, so they do not reach the root
			// listener that dismisses the popup.
			loadingLayout.setClickable(true);
			loadingLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
				}
			});

			// A tap anywhere outside the inner loading area dismisses the popup.
			rootLayout.setClickable(true);
			rootLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					popupWindow.dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void closeLoading() {
		try {
			if (popupWindow != null)
				popupWindow.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
