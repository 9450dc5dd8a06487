/*
 * Bridges a WebView page to native PDF downloads and the sliding menu. viewPdf builds an
 * HtmlPdfWrapper with a numeric index, registers it in the list held by the
 * HtmlpdfBroadcastReceiver singleton and starts an HtmlpdfDownloadThread. That thread is given
 * openPdfHandler, which opens the wrapper's file in an external PDF viewer. A link already in the
 * list gets a cancel broadcast carrying the old wrapper's index. resolvePdfFile confines file
 * names to the htmlpdfs folder on external storage, both before download and before viewing.
 */
package com.valberel.jsinterface;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.valberel.activity.handler.HtmlpdfDownloadThread;
import com.valberel.broadcastreceiver.HtmlpdfBroadcastReceiver;
import com.valberel.view.slidingMenu.MySlidingMenu;
import com.valberel.wrapper.HtmlPdfWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * @Description: 这个是在网页的一个内部js的接口
 * @File: ViewHtmlPdfInterface.java
 * @Package com.valberel.jsinterface
 */
public class ViewHtmlPdfInterface {
	private Context context;
	private MySlidingMenu mySlidingMenu;

	public ViewHtmlPdfInterface(Context context, MySlidingMenu mySlidingMenu) {
		this.context = context;
		this.mySlidingMenu = mySlidingMenu;
	}

	/**
	 * 
	 * @Description: 查看pdf，当显示pdf下载框的时候被webview调用
	 */
	@JavascriptInterface
	public void viewPdf(String link, String fileName, String title) {
		try {
			// A null name skips the folder check; a name that escapes the folder throws here, so
			// nothing is registered or started.
			if (fileName != null) {
				resolvePdfFile(fileName);
			}
			HtmlPdfWrapper wrapper = new HtmlPdfWrapper();
			wrapper.setLink(link);
			wrapper.setFileName(fileName);
			wrapper.setTitle(title);
			wrapper.setCreateDate(new Date());
			// 把当前系统的时间做为下载对象的索引号，接受广播的时候，广播中要把此索引号返回来，才开始下载
			String time = System.currentTimeMillis() + "";
			// Keeps the last five digits of the millisecond clock, so the index lies in
			// 500..100499; e.g. a clock ending in 98765 gives 99265. Calls in the same
			// millisecond, or an exact multiple of 100 seconds apart, get the same index.
			time = time.substring(time.length() - 5);
			int pdfIndex = Integer.parseInt(time) + 500;
			wrapper.setIndex(pdfIndex);
			HtmlpdfDownloadThread pdfDownloadThread = new HtmlpdfDownloadThread(context, openPdfHandler, wrapper);
			// The wrapper is linked to its thread and registered in the receiver's list before the
			// thread starts.
			wrapper.setDownloadThread(pdfDownloadThread);
			addWrapper(wrapper);
			pdfDownloadThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created without a Looper, so it is bound to the thread that constructs this interface; it
	 * expects msg.obj to be the HtmlPdfWrapper the download thread was given.
	 */
	Handler openPdfHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				HtmlPdfWrapper wrapper = (HtmlPdfWrapper) msg.obj;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Needed because context may not be an Activity, and starting an activity from a
				// non-Activity context requires a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// The name is checked again here; a rejected name throws, is caught, and no viewer
				// is launched.
				File file = resolvePdfFile(wrapper.getFileName());
				Uri pdfUri = Uri.fromFile(file);
				intent.setDataAndType(pdfUri, "application/pdf");

				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};


	private static File resolvePdfFile(String fileName) throws IOException {
		File fileFolder = new File(Environment.getExternalStorageDirectory().toString() + "/valberel/htmlpdfs");
		File file = new File(fileFolder, fileName);
		// The trailing separator makes a sibling folder such as htmlpdfs2 fail the prefix test,
		// and '../x.pdf' canonicalizes outside the folder and is rejected.
		String base = fileFolder.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return file;
	}

	/**
	 * 
	 * @Description: 获取当前菜单的宽度
	 */
	@JavascriptInterface
	public int getSlidingMenuWidth() {
		int width = 0;
		// Polls up to 10 times, 200 ms apart, because the menu may not be measured yet; the caller
		// can block about 2 seconds, and the last computed value is returned even if it is zero or
		// negative.
		for (int i = 0; i < 10; i++) {
			System.out.println("nishishui=" + i);
			try {
				width = mySlidingMenu.getWidth() - mySlidingMenu.getFirstLevelMenuMarginRight();
				if (width > 0) {
					break;
				}
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				// Any failure reading the menu ends polling and returns the width computed so far,
				// which is 0 if the first attempt failed.
				e.printStackTrace();
				break;
			}
		}
		return width;
	}


	/**
	 * 
	 * @Description: 向广播添加对象
	 */
	private void addWrapper(HtmlPdfWrapper wrapper) {
		try {
			HtmlpdfBroadcastReceiver broadcastReceiver = HtmlpdfBroadcastReceiver.getInstance();
			List<HtmlPdfWrapper> pdfWrappers = broadcastReceiver.getPdfWrappers();
			clearWrapper(pdfWrappers);
			if (pdfWrappers == null) {
				pdfWrappers = new ArrayList<HtmlPdfWrapper>();
				pdfWrappers.add(wrapper);
				broadcastReceiver.setPdfWrappers(pdfWrappers);
			} else {
				if (pdfWrappers.size() == 0) {
					pdfWrappers.add(wrapper);
					broadcastReceiver.setPdfWrappers(pdfWrappers);
				} else {
					// 判断连接是否已经存在，如果存在则停止老连接的下载
					HtmlPdfWrapper oldWrapper = getWrapperByLink(pdfWrappers, wrapper.getLink());
					// The old entry is only sent a cancel and stays in the list; the new wrapper
					// is appended after it.
					if (oldWrapper != null) {
						sendBroadcast(HtmlpdfBroadcastReceiver.HTML_PDFDOWNLOAD_CANCEL, oldWrapper);
					}
					pdfWrappers.add(wrapper);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 清除广播中无效的对象，清除规格：创建时间超过一天（此条件可以根据实际情况再作修改）
	 * 
	 * @param wrappers
	 *            广播中保存的对象队列
	 */
	private void clearWrapper(List<HtmlPdfWrapper> wrappers) {
		try {
			// 如果为空或为0，直接返回
			if (wrappers == null || wrappers.size() == 0) {
				return;
			}
			Date now = new Date();
			// Stops after the first expired entry, so with ages of 2 and 3 days only the first is
			// removed per call; 86,400,000 ms is one day.
			for (int i = 0; i < wrappers.size(); i++) {
				HtmlPdfWrapper wrapper = wrappers.get(i);
				// 如果当前时间-对象创建对象超过一天，则从队列中删除该对象，并终止方法运行
				if ((now.getTime() - wrapper.getCreateDate().getTime()) > (1000 * 60 * 60 * 24)) {
					wrappers.remove(i);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @Description: 根据连接wrappers里面找到对应的wrapper
	 * @Return : HtmlPdfWrapper
	 */
	private HtmlPdfWrapper getWrapperByLink(List<HtmlPdfWrapper> wrappers, String link) {
		try {
			for (HtmlPdfWrapper wrapper : wrappers) {
				if (wrapper.getLink() == null || link == null) {
					continue;
				}
				// Backslashes become slashes so 'a\b' matches 'a/b'; the first match is returned,
				// and a null link matches nothing.
				String link_a = wrapper.getLink().replace("\\", "/");
				String link_b = link.replace("\\", "/");
				if (link_a.equals(link_b)) {
					return wrapper;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * @Description: 发送广播
	 * @Return : void
	 */
	private void sendBroadcast(String broadcastName, HtmlPdfWrapper wrapper) {
		try {
			Intent intent = new Intent();
			// Only the index travels with the broadcast, under the key pdfIndex.
			intent.putExtra("pdfIndex", wrapper.getIndex());
			intent.setAction(broadcastName);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param context
	 *            the context to set
	 */
	public void setContext(Context context) {
		this.context = context;
	}

}
