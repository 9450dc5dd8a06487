/*
 * Runs two background jobs for the home screen. createNews reads a JSON object of title-to-link
 * pairs from a web service, URL-decodes each value, strips paired HTML tags and adds the non-empty
 * titles to the news grid widget. versionUpdate compares the server's version code with the
 * installed one and, if the server's is newer and not marked as ignored, sends the JSON to a
 * Handler that shows a full-screen popup. That Handler binds to the calling thread's Looper, so
 * versionUpdate must be called from a Looper thread. Accepting the popup starts an
 * ApkDownloadThread; declining with the checkbox ticked saves that version as not to prompt.
 */
package com.valberel.activity.handler;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valberel.R;
import com.valberel.util.ConfigUtil;
import com.valberel.util.VersionUtil;
import com.valberel.util.WebserviceUtil;
import com.valberel.view.NewsHomeGridWidget;
import com.valberel.wrapper.ConfigWrapper;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

public class MainHandler {

	/**
	 * Matches an opening tag, the shortest content after it and a closing tag. For example,
	 * "<b>New</b> release" becomes " release", which trim turns into "release". A tag with no
	 * closing partner is left in place.
	 */
	private static final String regxpForHtml = "<[^>]+>[\\s\\S]*?<\\/[^>]+>";
	private Context context;

	public MainHandler(Context context) {
		this.context = context;
	}

	public void createNews(final NewsHomeGridWidget newsGridWidget) {

		new Thread() {

			@Override
			public void run() {
				try {
					// Each JSON key is a news title and its value is the link.
					String json = WebserviceUtil.getNewss(context);
					JSONObject jsonObject = new JSONObject(json);
					@SuppressWarnings("unchecked")
					Iterator<String> it = jsonObject.keys();
					while (it.hasNext()) {
						String title = it.next();
						String link = jsonObject.getString(title);
						title = urlDecode(title);
						link = urlDecode(link);
						// Titles that decode to empty, including ones whose decoding failed, are
						// skipped.
						if (title != null && !title.equals(""))
							newsGridWidget.addNews(title, link);
					}
					// Called on this worker thread, once all news items have been added.
					newsGridWidget.openRollingNews();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	private String urlDecode(String url) {
		String s = "";
		try {
			// Decodes %XX sequences and turns '+' into a space; a malformed escape throws and the
			// method returns "".
			s = URLDecoder.decode(url);
			s = htmlReplace(s).trim();
		} catch (Exception e) {
			e.printStackTrace();
			s = "";
		}

		return s;
	}

	private String htmlReplace(String url) {
		String s = "";
		try {
			Pattern p_html = Pattern.compile(regxpForHtml, Pattern.CASE_INSENSITIVE);
			// The pattern is compiled on every call and returns "" if compiling fails.
			s = p_html.matcher(url).replaceAll("");
		} catch (PatternSyntaxException e) {
			e.printStackTrace();
		}
		return s;
	}

	public void versionUpdate(final LinearLayout rootLayout) {

		// Created on the thread that calls versionUpdate, so handleMessage and the popup run on
		// that thread.
		final Handler okHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					String json = (String) msg.obj;
					JSONObject jsonObject = new JSONObject(json);
					// Final so the cancel listener can store this version when the checkbox is
					// ticked.
					final int latestVersion = jsonObject.getInt("version");
					final String url = jsonObject.getString("url");
					String reason = jsonObject.getString("reason");

					LayoutInflater inflate = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout dialogLayout = (LinearLayout) inflate.inflate(R.layout.custom_dialog, null);
					dialogLayout.getBackground().setAlpha(200);
					LinearLayout contentLayout = (LinearLayout) dialogLayout.findViewById(R.id.custom_dialog_contentLayout);
					final PopupWindow popupWindow = new PopupWindow(dialogLayout,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
					popupWindow.setFocusable(true);
					popupWindow.setBackgroundDrawable(new BitmapDrawable());
					popupWindow.setOutsideTouchable(true);
					popupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
					
					TextView titleTv = (TextView) dialogLayout.findViewById(R.id.custom_dialog_title);
					titleTv.setText("Message");
					TextView contentTv = (TextView) dialogLayout.findViewById(R.id.custom_dialog_content);
					contentTv.setText(reason);
					final CheckBox ckb = (CheckBox) dialogLayout.findViewById(R.id.custom_dialog_ckb);
					ckb.setVisibility(View.VISIBLE);
					ckb.setText("Ignore this version");
					
					Button okBtn=(Button)dialogLayout.findViewById(R.id.custom_dialog_ok);
					Button cancelBtn=(Button)dialogLayout.findViewById(R.id.custom_dialog_cancel);
					
					okBtn.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View arg0) {
							// The thread is stored in the static field before it starts, so it can
							// be reached once it is running.
							ApkDownloadThread.instance = new ApkDownloadThread(context,url);
							ApkDownloadThread.instance.start();
							popupWindow.dismiss();
						}

					});
					cancelBtn.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View arg0) {
							ConfigWrapper configWrapper = ConfigUtil.getConfig(context);
							// The version is saved only when the box is ticked; a plain cancel
							// prompts again at the next check.
							if (ckb.isChecked()) {
								configWrapper.setNotpromptVersion(latestVersion);
								ConfigUtil.saveConfig(context, configWrapper);
							}
							popupWindow.dismiss();
						}	
					});
					
					// 点吃内容无反应
					contentLayout.setClickable(true);
					// An empty listener takes clicks on the content, so they don't reach
					// dialogLayout's dismiss listener.
					contentLayout.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
						}
					});

					// 点击外部关闭弹窗
					dialogLayout.setClickable(true);
					// A click on the dimmed area around the content closes the popup.
					dialogLayout.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							popupWindow.dismiss();
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		new Thread() {
			public void run() {
				try {
					String json = WebserviceUtil.GetAppVersions(context);
					JSONObject jsonObject = new JSONObject(json);
					int latestVersion = jsonObject.getInt("version");
					int currVersionCode = VersionUtil.getVersionCode(context);
					// The popup is considered only when the server's version code is higher than
					// the installed versionCode.
					if (latestVersion > currVersionCode) {
						ConfigWrapper configWrapper = ConfigUtil
								.getConfig(context);
						// Only one ignored version is stored, so any later release prompts again.
						if (configWrapper.getNotpromptVersion() != latestVersion) {
							Message msg = new Message();
							// The raw JSON is passed along and parsed again in handleMessage.
							msg.obj = json;
							okHandler.sendMessage(msg);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

}
