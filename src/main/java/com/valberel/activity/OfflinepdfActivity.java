/*
 * Shows a list of downloadable PDFs fetched from a web service and lets each row be read or
 * downloaded. A background thread fetches and parses the JSON, then posts the list to a
 * main-thread handler, which builds the ListView and adapter. Before display, each new entry takes
 * over any download still in progress from the shared receiver's previous list, and the new list
 * is then handed to that receiver. Rows are drawn from the external-storage PDF folder and the
 * download flag, and both row buttons route through readPdf to the download handler.
 */
package com.valberel.activity;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valberel.R;
import com.valberel.activity.handler.OfflinepdfHandler;
import com.valberel.broadcastreceiver.OfflinepdfBroadcastReceiver;
import com.valberel.util.JSONObjectUtil;
import com.valberel.util.NetworkUtil;
import com.valberel.util.WebserviceUtil;
import com.valberel.wrapper.PdfWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflinepdfActivity extends BaseActivity
{
	
	private FrameLayout layout;
	private LayoutInflater inflate;
	private RelativeLayout loadingLayout;
	
	/**
	 * Opens local files and starts downloads for readPdf; it is built with this activity.
	 */
	OfflinepdfHandler downloadHandler = new OfflinepdfHandler(this);
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offlinepdf);
		
		loadingLayout = (RelativeLayout) this.findViewById(R.id.offlinepdf_loadingLayout);
		layout = (FrameLayout) this.findViewById(R.id.offlinepdf_layout);
		
		loadPdf();
		
		// Registered after loadPdf has started, so the receiver can pick up the list once the
		// fetch handler delivers it.
		this.registerReceiver();
	}
	
	private void registerReceiver()
	{
		// Registers the process-wide receiver singleton for start, cancel and finish download
		// actions on the application context rather than on the activity.
		IntentFilter intentFilter = new IntentFilter();  
		intentFilter.addAction(OfflinepdfBroadcastReceiver.NOTIFICATION_PDFDOWNLOAD_STARTDOWNLOADING);
		intentFilter.addAction(OfflinepdfBroadcastReceiver.NOTIFICATION_PDFDOWNLOAD_CANCEL);
		intentFilter.addAction(OfflinepdfBroadcastReceiver.NOTIFICATION_PDFDOWNLOAD_FINISHED);
		OfflinepdfBroadcastReceiver receiver = OfflinepdfBroadcastReceiver.getInstance();
		getApplicationContext().registerReceiver(receiver, intentFilter);
	}
	
	private void loadPdf()
	{
		// With no network the list is never fetched: the spinner is hidden and the frame stays
		// empty.
		boolean isNetConnected = NetworkUtil.isNetConnected(this);
		if(!isNetConnected)//如果网络没有连接，则不用再加载pdf列表了
		{
			loadingLayout.setVisibility(View.GONE);
			showToast("Network connection failure");
		}
		else
		{
			// Both handlers are created here on the main thread, so their handleMessage bodies run
			// on it and may touch views posted from the worker thread.
			final Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					ListView listView = new ListView(OfflinepdfActivity.this);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
					listView.setLayoutParams(lp);
					
					layout.addView(listView);
					List<PdfWrapper> wrappers = (List<PdfWrapper>)msg.obj;
					// Must run before setPdfWrappers below, while the receiver still holds the old
					// list whose download state is copied over.
					combinePdfWrapper(wrappers);
					loadingLayout.setVisibility(View.GONE);
					adapter = new MyAdapter();
					adapter.pdfList = wrappers;
					listView.setAdapter(adapter);
					listView.setDivider(null);//设置listView的条目之间的间隔线为empty
					
					OfflinepdfBroadcastReceiver receiver = OfflinepdfBroadcastReceiver.getInstance();
					receiver.setPdfWrappers(wrappers);
				}
			};
			
			// Used when the service returns null or an empty string: hides the spinner and reports
			// the failure.
			final Handler closeLoadingHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					loadingLayout.setVisibility(View.GONE);
					showToast("To get the data error");
				}
			};
			new Thread(){
				@Override
				public void run() {
					try
					{
						String json = WebserviceUtil.getPdfs(OfflinepdfActivity.this);
						if(json == null || json.equals(""))
						{
							closeLoadingHandler.sendMessage(new Message());
						}
						else
						{
							List<PdfWrapper> pdfList = parseJson(json);
							Message msg = new Message();
							msg.obj = pdfList;
							handler.sendMessage(msg);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	/**
	 * Matches each new wrapper to the receiver's current wrapper by link; where the old one is
	 * still downloading, copies its index, background colour, download flag and thread onto the
	 * new one. Does nothing if the receiver has no list yet.
	 */
	private void combinePdfWrapper(List<PdfWrapper> newWrappers)
	{
		try
		{
			OfflinepdfBroadcastReceiver receiver = OfflinepdfBroadcastReceiver.getInstance();
			List<PdfWrapper> wrappersOfReceiver = receiver.getPdfWrappers();
			if(wrappersOfReceiver == null || wrappersOfReceiver.size() == 0)
				return;
			
			for(PdfWrapper wrapper : wrappersOfReceiver)
				System.out.println("offlined 111title="+wrapper.getTitle()+"--"+wrapper.isDownloading());
			
			for(PdfWrapper wrapper : newWrappers)
			{
				PdfWrapper wrapperOfReceiver = this.getWrapperByLink(wrappersOfReceiver,wrapper.getLink());
				if(wrapperOfReceiver == null)//如果没有，则跳过
					continue;
				
				if(wrapperOfReceiver.isDownloading())//如果旧的正在下载，则沿用其下载状态；否则用新的
				{
					wrapper.setIndex(wrapperOfReceiver.getIndex());
					wrapper.setBgColor(wrapperOfReceiver.getBgColor());
					wrapper.setDownloading(true);
					wrapper.setDownloadThread(wrapperOfReceiver.getDownloadThread());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first wrapper whose link equals the given one after turning every backslash into
	 * a slash, so "a\\b.pdf" matches "a/b.pdf"; null links never match, and no match gives null.
	 */
	private PdfWrapper getWrapperByLink(List<PdfWrapper> wrappers,String link)
	{
		for(PdfWrapper w : wrappers)
		{
			if(w.getLink()==null || link==null)
				continue;
			if(w.getLink().replace("\\", "/").equals(link.replace("\\", "/")))
				return w;
		}
		return null;
	}
	
	private List<PdfWrapper> parseJson(String json)
	{
		// A malformed array or element stops parsing; the wrappers built so far are still
		// returned.
		List<PdfWrapper> list = new ArrayList<PdfWrapper>();
		try
		{
			JSONArray arr  = new JSONArray(json);
			
			String currentTime = System.currentTimeMillis()+"";
			// Seeds indexes from the last five digits of the clock, so a time ending in 12345
			// gives items 12345, 12346 and so on, a value between 0 and 99999 plus the item
			// position.
			int startIndex = Integer.parseInt(currentTime.substring(currentTime.length()-5));
			
			for(int i=0 ; i< arr.length() ; i++)
			{
				JSONObject obj = (JSONObject)arr.get(i);
				String title = JSONObjectUtil.get(obj, "Title");
				String link = JSONObjectUtil.get(obj, "Link");
				String geo =  JSONObjectUtil.get(obj, "GEO");
				PdfWrapper wrapper = new PdfWrapper();
				wrapper.setTitle(title);
				wrapper.setLink(link);
				wrapper.setGeo(geo);
				wrapper.setIndex(startIndex+i);
				
				// Derived from the link and used as the name of the local copy in the pdfs folder.
				wrapper.setFileName(getFileName(link));
				list.add(wrapper);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}
	
	private String getFileName(String link)
	{
		String fileName = "";
		if(link == null || link.equals(""))
			return fileName;
		
		fileName = link;
		
		int index1 = fileName.lastIndexOf("/");
		int index2 = fileName.lastIndexOf("\\");
		if(index1<index2 || index1==-1)
		{
			if(index2!=-1)
				fileName=fileName.substring(index2+1);
		}
		else
			fileName=fileName.substring(index1+1);
		
		return fileName;
	}
	
	/**
	 * Needs mounted external storage; creates the pdfs folder if absent.
	 */
	private void readPdf(PdfWrapper wrapper)
	{
		String fileName = wrapper.getFileName();
		
		// 判断系统中是否存在外部存储设备
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			showToast("sd card error!");
			return;
		}
		
		//当前目录
		String fileFolder = Environment.getExternalStorageDirectory().toString()+"/valberel/pdfs";
		File folder = new File(fileFolder);
		//文件夹不存在时
		if(!folder.exists())
		{
			//创建文件夹
			folder.mkdirs();
		}
		
		//pdf文件
		File file =new File(fileFolder, fileName);

		//网络是否已连接
		boolean isNetConnected = NetworkUtil.isNetConnected(this);
		// Offline with a local copy opens it directly; offline without one only warns; whenever
		// the network is up the download handler gets the wrapper, folder and name, even if a copy
		// already exists.
		if(file.exists() && !isNetConnected)//如果文件存在但没有网络，则直接显示文件
		{
			downloadHandler.openLocalPdf(file);
		}
		else if(!file.exists() && !isNetConnected)
		{
			showToast("Network connection failure");
		}
		else
		{
			downloadHandler.openPdf(wrapper, folder, fileName);
		}
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back finishes with a custom transition and consumes the key; other keys go to the
		// superclass.
		boolean isExcuted = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{  
			finish();
			overridePendingTransition(R.anim.othertomain_enter, R.anim.othertomain_exit);
			isExcuted = true;
		}
		else
		{
			isExcuted = super.onKeyDown(keyCode, event);
		}
		return isExcuted;
	}
	
	/**
	 * Sets one row's colours and which of read, download or progress is visible: a download in
	 * progress shows only progress on the download background; otherwise read shows if the local
	 * file exists and download if it does not.
	 */
	private void renderItemBtns(PdfWrapper wrapper,View itemRoot)
	{
		if(wrapper.isDownloading())
		{
			itemRoot.findViewById(R.id.offlinePdf_item_title).setBackgroundColor(0xFFFF8C53);
			itemRoot.findViewById(R.id.offlinePdf_item_geo).setBackgroundColor(0xFFFF8C53);
			itemRoot.findViewById(R.id.offlinePdf_item_readBtnLayout).setBackgroundColor(0xFFFF8C53);
			
			itemRoot.findViewById(R.id.offlinePdf_item_readBtn).setVisibility(View.GONE);
			//下载进度
			itemRoot.findViewById(R.id.offlinePdf_item_downloading).setVisibility(View.VISIBLE);
			itemRoot.findViewById(R.id.offlinePdf_item_downloadBtn).setVisibility(View.GONE);
		}
		else
		{
			String fileName = wrapper.getFileName();
			
			// 判断系统中是否存在外部存储设备
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
			{
				// Without mounted storage only the download button shows, and the row colours are
				// left unchanged.
				itemRoot.findViewById(R.id.offlinePdf_item_readBtn).setVisibility(View.GONE);
				//下载进度
				itemRoot.findViewById(R.id.offlinePdf_item_downloading).setVisibility(View.GONE);
				itemRoot.findViewById(R.id.offlinePdf_item_downloadBtn).setVisibility(View.VISIBLE);
				return;
			}
			
			//当前目录
			String fileFolder = Environment.getExternalStorageDirectory().toString()+"/valberel/pdfs";
			File folder = new File(fileFolder);
			//文件夹不存在时
			if(!folder.exists())
			{
				//创建文件夹
				folder.mkdirs();
			}
			
			//pdf文件
			final File file =new File(fileFolder, fileName);
			
			if(file.exists())//如果文件存在时显示阅读按钮
			{
				TextView titleTv = (TextView)itemRoot.findViewById(R.id.offlinePdf_item_title);
				// The colour comes from getView, which sets it on the wrapper just before this
				// call.
				titleTv.setBackgroundColor(wrapper.getBgColor());
				TextView geoTv = ((TextView)itemRoot.findViewById(R.id.offlinePdf_item_geo));
				geoTv.setBackgroundColor(wrapper.getBgColor());
				LinearLayout btnLayout = ((LinearLayout)itemRoot.findViewById(R.id.offlinePdf_item_readBtnLayout));
				btnLayout.setBackgroundColor(wrapper.getBgColor());
				Button readerBtn = (Button)itemRoot.findViewById(R.id.offlinePdf_item_readBtn);
				readerBtn.setVisibility(View.VISIBLE);
				//下载进度
				itemRoot.findViewById(R.id.offlinePdf_item_downloading).setVisibility(View.GONE);
				itemRoot.findViewById(R.id.offlinePdf_item_downloadBtn).setVisibility(View.GONE);
			}
			else
			{
				TextView titleTv = (TextView)itemRoot.findViewById(R.id.offlinePdf_item_title);
				titleTv.setBackgroundColor(wrapper.getBgColor());
				TextView geoTv = ((TextView)itemRoot.findViewById(R.id.offlinePdf_item_geo));
				geoTv.setBackgroundColor(wrapper.getBgColor());
				LinearLayout btnLayout = ((LinearLayout)itemRoot.findViewById(R.id.offlinePdf_item_readBtnLayout));
				btnLayout.setBackgroundColor(wrapper.getBgColor());
				itemRoot.findViewById(R.id.offlinePdf_item_readBtn).setVisibility(View.GONE);
				//下载进度
				itemRoot.findViewById(R.id.offlinePdf_item_downloading).setVisibility(View.GONE);
				itemRoot.findViewById(R.id.offlinePdf_item_downloadBtn).setVisibility(View.VISIBLE);
			}
		}
	}
	
	private MyAdapter adapter;
	private class MyAdapter extends BaseAdapter
	{
		/**
		 * Set by the fetch handler to the same list given to the receiver, so the rows and the
		 * receiver share wrapper objects.
		 */
		private List<PdfWrapper> pdfList;

		@Override
		public int getCount() {
			return pdfList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, convertView is not reused.
			if(inflate == null)
				inflate = (LayoutInflater) OfflinepdfActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			final PdfWrapper wrapper = pdfList.get(position);
			
			LinearLayout root = null;
			
			// Even positions use the first item layout and grey, odd ones the second layout and
			// white; the colour is stored on the wrapper for renderItemBtns.
			if(position%2 == 0)
			{
				root = (LinearLayout)inflate.inflate(R.layout.offlinepdf_item01, null);
				wrapper.setBgColor(0xFFE5E5E5);
			}
			else
			{
				root = (LinearLayout)inflate.inflate(R.layout.offlinepdf_item02, null);
				wrapper.setBgColor(0xFFFFFFFF);
			}
			// Stores the row view on the wrapper, replacing any earlier one for the same entry.
			wrapper.setView(root);
			
			TextView titleTv = (TextView)root.findViewById(R.id.offlinePdf_item_title);
			titleTv.setText(wrapper.getTitle());
			TextView geoTv = ((TextView)root.findViewById(R.id.offlinePdf_item_geo));
			geoTv.setText(wrapper.getGeo());
			
			OfflinepdfActivity.this.renderItemBtns(wrapper, root);
			
			Button btn = (Button)root.findViewById(R.id.offlinePdf_item_readBtn);
			btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					OfflinepdfActivity.this.readPdf(wrapper);
				}});
			
			// The download button does the same as the read button; readPdf decides between
			// opening and downloading.
			Button btn1 = (Button)root.findViewById(R.id.offlinePdf_item_downloadBtn);
			btn1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					OfflinepdfActivity.this.readPdf(wrapper);
				}});
			
			return root;
		}
		
	}
}
