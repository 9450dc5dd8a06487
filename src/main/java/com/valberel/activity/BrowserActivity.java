/*
 * Shows the page named by the "href" intent extra in a WebView, with the "title" extra as its
 * heading. Three panes share the screen (web view, loading layout and error layout), and each
 * open*Page method sets all three so exactly one is visible whatever came before. When offline it
 * shows the error pane at once; otherwise it probes the address with AsyncHttpClient and lets the
 * WebView load href only if that request succeeds. Each page start also arms a 15-second check
 * that shows the error pane if loading has not reached full progress.
 */
package com.valberel.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valberel.R;
import com.valberel.jsinterface.ViewHtmlPdfInterface;
import com.valberel.util.NetworkUtil;
import com.valberel.util.http.AsyncHttpClient;
import com.valberel.util.http.ResponseHandler;

public class BrowserActivity extends Activity {
	private TextView titleTv;
	private RelativeLayout loadingLayout;
	private LinearLayout errorLayout;
	private Button reloadBtn;
	private WebView webView;
	private LayoutInflater inflate;
	
	private String title, href;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		
		try {
			titleTv=(TextView)findViewById(R.id.browser_title);
			loadingLayout=(RelativeLayout)findViewById(R.id.browser_loadingLayout);
			
			webView=(WebView)findViewById(R.id.browser_webview);	
			
			WebSettings webSettings = webView.getSettings();
			webView.getSettings().setJavaScriptEnabled(true);		 
			// Page scripts can reach ViewHtmlPdfInterface under the name "pdfinterface", which
			// needs JavaScript enabled on the same settings.
			webView.addJavascriptInterface(new ViewHtmlPdfInterface(BrowserActivity.this, null), "pdfinterface");
			OneMenuActivity.registerReceiver(this);
			webSettings.setJavaScriptEnabled(true);
			webView.setWebViewClient(new MyWebViewClient());
			
			errorLayout=(LinearLayout)findViewById(R.id.browser_errorLayout);
			reloadBtn=(Button)findViewById(R.id.error_reloadBtn);
			
			// Runs after reloadBtn is looked up, since bindEvent dereferences it immediately.
			bindEvent();
			
			title=getIntent().getStringExtra("title");
			href=getIntent().getStringExtra("href");
			
			titleTv.setText(title);
			
			boolean isNetConnected=NetworkUtil.isNetConnected(BrowserActivity.this);
			// With no connection, no request is made at all.
			if(!isNetConnected){
				openErrorPage();
			}else{
				requestUrl(href);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void bindEvent(){
		reloadBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					boolean isNetConnected=NetworkUtil.isNetConnected(BrowserActivity.this);
					if(!isNetConnected){
						// While still offline, the loading pane flashes for 100 ms before the
						// error pane returns, so a tap on reload has a visible effect.
						openLoadingPage();
						
						Handler handler=new Handler(){
							@Override
							public void handleMessage(Message msg) {
								openErrorPage();
							}
						};
						handler.sendEmptyMessageDelayed(0, 100);
						
						return;
					}
					requestUrl(href);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The response body is ignored; success or failure only decides between loading href in the
	 * WebView and showing the error pane.
	 */
	private void requestUrl(String url){
		try {
			openLoadingPage();
			AsyncHttpClient client=new AsyncHttpClient();
			client.get(url, new ResponseHandler() {
				@Override
				public void onSuccess(int statusCode, byte[] body) {
					try {
						System.out.println("MyWebViewClient onSuccess");
						// A null or empty href goes to the error pane even when the probe
						// succeeded.
						if(href!=null&&!href.equals("")){
							webView.loadUrl(href);
						}else{
							openErrorPage();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(int statusCode, byte[] body, Throwable error) {
					openErrorPage();
					System.out.println("MyWebViewClient onFailure");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created during field initialisation on the UI thread, so its messages run on the main looper
	 * where the WebView may be touched.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Progress runs 0 to 100; anything below 100 when the delayed message arrives counts
			// as an unfinished load.
			if(webView.getProgress()<100){
				System.out.println("MyWebViewClient 超时了");
				openErrorPage();
			}
		}
	};
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			// A new sleeping thread is started for every page start, so redirects or link clicks
			// arm several independent checks.
			new Thread(){
				public void run() {
					try {
						sleep(15000);
						// The web view answers only on the UI thread, so the handler reads its progress.
						mHandler.sendMessage(new Message());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				System.out.println("MyWebViewClient onPageFinished");
				
				// Only the loading pane is hidden here; the error pane's visibility is left as it
				// was.
				loadingLayout.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each of these pane methods sets all three views, so callers need not know which pane was
	 * showing before.
	 */
	private void openErrorPage(){
		try {
			webView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void openLoadingPage(){
		try {
			webView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void openWebViewPage(){
		try {
			webView.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			errorLayout.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// Back walks the WebView history first and leaves the activity only from its first
				// page.
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					finish();
					overridePendingTransition(R.anim.othertomain_enter, R.anim.othertomain_exit);
				}
				// The key is consumed on both branches; only an exception falls through to the
				// default handling.
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
