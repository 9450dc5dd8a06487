/*
 * Shows web pages in a WebView beside a sliding side menu, picks the first page from intent
 * extras, and opens or closes the menu by animating its width while moving the web view's left
 * margin to match. A background thread checks every two seconds and, once the menu has been idle
 * for ten seconds and is still wider than 10 pixels, posts to a main-thread Handler that closes
 * it. Opening the menu, switching products and the menu's CallBack all reset that idle timer. The
 * menu key opens a grid popup for leaving, sharing to Twitter or Facebook, contact and favourites.
 * Facebook's UiLifecycleHelper needs every lifecycle call passed on to it.
 */
package com.valberel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.PendingCall;
import com.valberel.R;
import com.valberel.activity.handler.OneMenuHandler;
import com.valberel.broadcastreceiver.HtmlpdfBroadcastReceiver;
import com.valberel.jsinterface.ViewHtmlPdfInterface;
import com.valberel.util.FavoritiesUtil;
import com.valberel.util.Parameters;
import com.valberel.view.HomeGridWidget;
import com.valberel.view.slidingMenu.CallBack;
import com.valberel.view.slidingMenu.MySlidingMenu;
import com.valberel.view.slidingMenu.TouchListener;
import com.valberel.wrapper.FavoritiesWrapper;

import java.util.Date;

public class OneMenuActivity extends BaseActivity {
	private RelativeLayout rootLayout;
	
	private MySlidingMenu mySlidingMenu;
	private WebView webview;
	private View bulkhead;
	private UiLifecycleHelper uiHelper;
	/**
	 * openBtn is shown while the menu is closed. Only one of lenovoProsBtn and thinkProsBtn is
	 * visible at a time, and only while the menu is open.
	 */
	private ImageView openBtn,lenovoProsBtn,thinkProsBtn;
	
	/**
	 * Left margin of the web view, recorded when a close starts. The close animation shrinks the
	 * margin from this value and the open animation grows it back up to this value.
	 */
	int webViewMarginLeft = 0;
	
	private OneMenuHandler oneMenuHandler;
	private ListenerThread listenerThread;
	private FirstLoadedListener firstLoadedListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onemenu);
		
		rootLayout = (RelativeLayout)findViewById(R.id.onemenu_root);
		
		mySlidingMenu = (MySlidingMenu)findViewById(R.id.onemenu_mySlidingMenu);
		webview = (WebView)findViewById(R.id.onemenu_webview);
		bulkhead = findViewById(R.id.onemenu_bulkhead);
		
		openBtn = (ImageView)findViewById(R.id.onemenu_openbtn);
		lenovoProsBtn = (ImageView)findViewById(R.id.onemenu_lenovoProsbtn);
		thinkProsBtn = (ImageView)findViewById(R.id.onemenu_thinkProsbtn);
		// The handler gets the same menu, web view and product buttons, so menu building, back
		// navigation and product switching all act on these views.
		oneMenuHandler = new OneMenuHandler(this,mySlidingMenu,webview,lenovoProsBtn, thinkProsBtn);
		oneMenuHandler.createMenus();
		
		mySlidingMenu.setOnTouchListener(new TouchListener(mySlidingMenu));
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image01);
		// The bitmap is decoded only for its height, which becomes the menu's bottom padding.
		mySlidingMenu.setPaddingBottom(bitmap.getHeight());
        
        // The idle thread starts here, so the timer counts from creation, even before the page
        // loads.
        listenerThread = new ListenerThread();
        listenerThread.start();
		
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		String defaultOpenMenu = getIntent().getStringExtra("defaultOpen");
		// Start URL is resolved in order. The home page is the default. A non-empty "defaultOpen"
		// extra clears it and clicks that menu item instead. Then a "url" extra overrides both,
		// but only if its scheme is http or https.
		String defaultUrl = Parameters.domain+"/Home/";
		if (defaultOpenMenu!=null&&!defaultOpenMenu.equals("")) {
			defaultUrl="";
			mySlidingMenu.executeClick(defaultOpenMenu);
		}
		String url = getIntent().getStringExtra("url");
		if(url!=null&&!url.equals("")&&isWebUrl(url)){
			defaultUrl = url;
		}
		String autoClose = getIntent().getStringExtra("autoClose");
		// Only the exact value "yes" arms the one-shot listener that closes the menu when the
		// window first gains focus.
		if (autoClose!=null&&autoClose.equals("yes")) {
			this.addFirstLoadedListener();
		}
		WebSettings ws = webview.getSettings();
		
		ws.setJavaScriptEnabled(true);
		
		//下载pdf与关闭页面的接口
		webview.addJavascriptInterface(new ViewHtmlPdfInterface(this,mySlidingMenu), "pdfinterface");
		
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an external browser.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(defaultUrl);
		
		bindEvent();
		// The receiver is registered on the application context, so it is tied to the app's
		// lifetime rather than this activity's, and the same singleton is registered again on each
		// onCreate.
		registerReceiver(this);
	}
	
	private static boolean isWebUrl(String url){
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme)||"https".equalsIgnoreCase(scheme);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The listener is one-shot: onLoaded closes the menu and then clears the field, so later
		// focus changes do nothing.
		if (hasFocus&&this.firstLoadedListener!=null) {
			firstLoadedListener.onLoaded();
		}
	}

	/**
	 * 注册广播接收者，用于监听pdf下载相关动作
	 */
	static void registerReceiver(Context context){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(HtmlpdfBroadcastReceiver.HTML_PDFDOWNLOAD_CANCEL);
		intentFilter.addAction(HtmlpdfBroadcastReceiver.HTML_PDFDOWNLOAD_STARTDOWNLOADING);
		intentFilter.addAction(HtmlpdfBroadcastReceiver.HTML_PDFDOWNLOAD_FINISHED);
		HtmlpdfBroadcastReceiver receiver = HtmlpdfBroadcastReceiver.getInstance();
		context.getApplicationContext().registerReceiver(receiver,intentFilter);
	}
	/**
	 * 绑定事件
	 */
	private void bindEvent(){
		// The bulkhead is made visible only when an open animation ends, so tapping it means
		// "close the menu". Setting it GONE first makes repeat taps during the animation return
		// early.
		bulkhead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getVisibility()==View.GONE) {
					System.out.println("oneMenuActivity bulkhead 已经点击了，就别再点了");
					return;
				}
				v.setVisibility(View.GONE);
				closeSliding(v);
			}
		});
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is forwarded so that a Facebook share dialog started with
		// trackPendingDialogCall reports back through this callback, which shows a toast for error
		// or completion.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(PendingCall pendingCall, Exception error, Bundle data) {
				Log.e("Activity", String.format("Error: %s", error.toString()));
				showToast(String.format("Error: %s", error.toString()));
			}
			@Override
			public void onComplete(PendingCall pendingCall, Bundle data) {
				showToast("feed finished!");
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the volatile flag stops the loop, but only after the current two-second sleep
		// ends, because the thread is not interrupted.
		if (listenerThread!=null) {
			listenerThread.flag=false;
		}
		uiHelper.onDestroy();
	}
	
	/**
	 * Guards against overlapping open and close animations. It is set when one starts and cleared
	 * in onAnimationEnd, and both happen on the main thread.
	 */
	boolean slidingMenuInAnimation = false;
	/**
	 * The v argument is not used: the animation always runs on mySlidingMenu.
	 */
	public void closeSliding(View v){
		
		if (slidingMenuInAnimation==false) {
			slidingMenuInAnimation = true;
			
			System.out.println("oneMenuActivity closeSliding onAnimationEnd设成     false");
			
			// The web view's margin and the menu's width are captured before shrinking. The width
			// is kept in slidingMenuMaxWidth, which openSliding later grows back to. An open
			// before any animated close therefore targets width 0.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)webview.getLayoutParams();
			webViewMarginLeft= lp.leftMargin;
			slidingMenuMaxWidth = mySlidingMenu.getWidth();
			MyCloseAnimation animation = new MyCloseAnimation(mySlidingMenu);
			
			animation.setDuration(500);
			animation.setInterpolator(new LinearInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener(){
				
				@Override
				public void onAnimationStart(Animation animation) {
					// Product buttons hide as soon as the close starts. openBtn and the reset of
					// the guard flag wait until the menu has fully collapsed.
					lenovoProsBtn.setVisibility(View.GONE);
					thinkProsBtn.setVisibility(View.GONE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					openBtn.setVisibility(View.VISIBLE);
					bulkhead.setVisibility(View.GONE);
					
					slidingMenuInAnimation = false;
					System.out.println("oneMenuActivity closeSliding onAnimationEnd设成     false");
				}
			});
			mySlidingMenu.startAnimation(animation);
		}
	}
	/**
	 * Collapses the menu to width 0 at once. It does not move the web view's margin, record
	 * slidingMenuMaxWidth or touch the animation flag.
	 */
	public void closeSlidingNoAnimation(){
		openBtn.setVisibility(View.VISIBLE);
		bulkhead.setVisibility(View.GONE);
		lenovoProsBtn.setVisibility(View.GONE);
		thinkProsBtn.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mySlidingMenu.getLayoutParams();
		lp.width=0;
		mySlidingMenu.setLayoutParams(lp);
	}
	
	/**
	 * The animation is started on v but resizes mySlidingMenu, so its frames run only while v is
	 * being drawn.
	 */
	public void openSliding(View v){
		if (slidingMenuInAnimation==false) {
			slidingMenuInAnimation = true;
			
			System.out.println("oneMenuActivity openSliding设成     true");
			
			// Opening counts as activity, so the ten-second idle close starts again from now.
			listenerThread.starTime = System.currentTimeMillis();//打开menu以后要重新计时
			
			MyOpenAnimation animation = new MyOpenAnimation(mySlidingMenu,slidingMenuMaxWidth);
			animation.setDuration(300);
			animation.setInterpolator(new LinearInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener(){
				
				@Override
				public void onAnimationStart(Animation animation) {
					openBtn.setVisibility(View.INVISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					
					// Shows the switch button for the product that is not current: "lenovo" shows
					// thinkProsBtn, and anything else shows lenovoProsBtn.
					if (currentProducts.equals("lenovo")) {
						thinkProsBtn.setVisibility(View.VISIBLE);
					}else{
						lenovoProsBtn.setVisibility(View.VISIBLE);
					}
					
					bulkhead.setVisibility(View.VISIBLE);
					slidingMenuInAnimation = false;
					System.out.println("oneMenuActivity openSliding onAnimationEnd设成     false");
				}
			});
			v.startAnimation(animation);
		}
	}

	
	private void openFavoritiesPage(){
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The background at alpha 200 of 255 lets the page show through the full-screen popup.
		final LinearLayout addLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.addfavorities, null);
		addLayout.getBackground().setAlpha(200);//透明度
		final PopupWindow popupWindow = new PopupWindow(addLayout,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		popupWindow.setFocusable(true);
		// PopupWindow needs a non-null background drawable for outside-touch dismissal to work on
		// older platform versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
		final EditText nameEt = (EditText) addLayout.findViewById(R.id.addFavorities_name);
		final EditText hrefEt = (EditText) addLayout.findViewById(R.id.addFavorities_href);
		
		// The fields are filled with the current page's title and URL. The user may edit both
		// before saving.
		nameEt.setText(webview.getTitle());
		hrefEt.setText(webview.getUrl());
		
		Button saveBtn = (Button) addLayout.findViewById(R.id.addFavorities_saveBtn);
		Button cancelBtn = (Button) addLayout.findViewById(R.id.addFavorities_cancelBtn);
		
		saveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String nameValue = nameEt.getText().toString().trim();
				if ("".equals(nameValue)) {
					showToast("Please enter a valid name");
					return;
				}
				String hrefValue = hrefEt.getText().toString().trim();
				if ("".equals(hrefValue)) {
					showToast("Please fill in the web site");
					return;
				}
				// The entry id is the current time in milliseconds, so two saves in the same
				// millisecond would get the same id.
				long favoritiesId= new Date().getTime();
				FavoritiesWrapper favoritiesWrapper = new FavoritiesWrapper(favoritiesId, nameValue, hrefValue);
				boolean isSuccess = FavoritiesUtil.addFavorities(OneMenuActivity.this, favoritiesWrapper);
				// The popup stays open on failure so the user can retry without retyping.
				if (isSuccess) {
					showToast("Added successfully");
					popupWindow.dismiss();
				}else {
					showToast("Add failed");
				}
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});
		
		// Tapping anywhere on the dimmed background closes the popup. The tiles have their own
		// listeners.
		addLayout.setClickable(true);
		addLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is always consumed here and handed to the handler, so the activity is never
			// closed by the back key directly.
			oneMenuHandler.webviewGoBack();
			return true;
		}else if (keyCode == KeyEvent.KEYCODE_MENU) {
			
			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final LinearLayout shareLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.share, null);
			shareLayout.getBackground().setAlpha(200);//透明度
			final PopupWindow popupWindow = new PopupWindow(shareLayout,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOutsideTouchable(true);
			popupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
			// After building the popup, the menu key still falls through to super.onKeyDown and
			// returns its result.
			final int gridSpacing = (int) getResources().getDimension(R.dimen.main_gridSpacing);
			
			final LinearLayout outLayout = new LinearLayout(this);
			LinearLayout.LayoutParams outLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			outLayout.setLayoutParams(outLayoutLp);
			outLayout.setOrientation(LinearLayout.VERTICAL);
			shareLayout.addView(outLayout);
			
			//1
			final LinearLayout row01 = new LinearLayout(this);
			LinearLayout.LayoutParams row01Lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			row01.setLayoutParams(row01Lp);
			row01.setOrientation(LinearLayout.HORIZONTAL);
			outLayout.addView(row01);
			int windowWidth = rootLayout.getWidth();
			// The tile width is a third of what is left after one spacing. For example, width 1080
			// with spacing 30 gives (1080 - 30) / 3 = 350, and the wide first tile is 350 * 2 + 30
			// = 730.
			int gridWidth = (windowWidth - gridSpacing) / 3;
			final HomeGridWidget gridWidget = new HomeGridWidget(this);
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.desk_image);
			// The height is the bitmap height plus a fifth of it, in integer division, so an image
			// 100 high gives 120.
			gridWidget.setWidthAndHeight(gridWidth * 2 + gridSpacing, bitmap.getHeight()+bitmap.getHeight() / 5);
			gridWidget.setBgColor(R.color.color_C33829);
			gridWidget.setImage(R.drawable.desk_image);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(gridSpacing, gridSpacing, 0, 0);
			gridWidget.setLayoutParams(lp);
			gridWidget.setOnClickListener(new HomeGridWidget.MyOnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					// The wide tile leaves this screen by finishing the activity.
					finish();
				}
			});
			row01.addView(gridWidget);

			//2
			final LinearLayout row02 = new LinearLayout(this);
			LinearLayout.LayoutParams row02Lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			row02.setLayoutParams(row02Lp);
			row02.setOrientation(LinearLayout.HORIZONTAL);
			outLayout.addView(row02);
			
			final HomeGridWidget gridWidget1 = new HomeGridWidget(this);
			gridWidget1.setWidthAndHeight(gridWidth,gridWidth);
			gridWidget1.setBgColor(R.color.color_8E8E8E);
			gridWidget1.setImage(R.drawable.share_03);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp1.setMargins(gridSpacing, gridSpacing, 0, 0);
			gridWidget1.setLayoutParams(lp1);
			gridWidget1.setOnClickListener(new HomeGridWidget.MyOnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					String fengxiangUrl = webview.getUrl();
					String title = webview.getTitle();
					if (title==null) {
						title = "";
					}
			        // Title and page URL are URI-encoded before being put into the tweet intent's
			        // query. A missing title becomes an empty string first.
			        String tweetUrl = "https://twitter.com/intent/tweet?text=【valberel】"+Uri.encode(title)+"&url="+Uri.encode(fengxiangUrl);
			        Uri uri = Uri.parse(tweetUrl);
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			});
			row02.addView(gridWidget1);
			
			final HomeGridWidget gridWidget2 = new HomeGridWidget(this);
			gridWidget2.setWidthAndHeight(gridWidth,gridWidth);
			gridWidget2.setBgColor(R.color.color_E56961);
			gridWidget2.setImage(R.drawable.share_02);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp2.setMargins(gridSpacing, gridSpacing, 0, 0);
			gridWidget2.setLayoutParams(lp2);
			gridWidget2.setOnClickListener(new HomeGridWidget.MyOnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						popupWindow.dismiss();
						String fengxiangUrl = webview.getUrl();
						String title = webview.getTitle();
						if (title==null) {
							title = "";
						}
						
						FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(OneMenuActivity.this)
				        .setLink(fengxiangUrl)
				        .setName("【valberel】"+title)
				        .build();
						// present() returns a pending call. Tracking it lets onActivityResult send
						// the dialog's outcome to the callback. Any exception while building or
						// presenting shows a toast instead.
						uiHelper.trackPendingDialogCall(shareDialog.present());
					} catch (Exception e) {
						e.printStackTrace();
						showToast("open facebook Failure");
					}
				}
			});
			row02.addView(gridWidget2);
			
			//3
			final LinearLayout row03 = new LinearLayout(this);
			LinearLayout.LayoutParams row03Lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			row03.setLayoutParams(row03Lp);
			row03.setOrientation(LinearLayout.HORIZONTAL);
			outLayout.addView(row03);
			
			final HomeGridWidget gridWidget3 = new HomeGridWidget(this);
			gridWidget3.setWidthAndHeight(gridWidth,gridWidth);
			gridWidget3.setBgColor(R.color.color_C33829);
			gridWidget3.setImage(R.drawable.share_04);
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp3.setMargins(gridSpacing, gridSpacing, 0, 0);
			gridWidget3.setLayoutParams(lp3);
			gridWidget3.setOnClickListener(new HomeGridWidget.MyOnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					// Opens the feedback page in BrowserActivity, which receives the page title
					// and URL as extras.
					Intent intent = new Intent(OneMenuActivity.this,BrowserActivity.class);
					intent.putExtra("title", "Contact US");
					intent.putExtra("href", Parameters.domain+"/Feedback");
					startActivity(intent);
					overridePendingTransition(R.anim.maintoother_enter, R.anim.maintoother_exit);
				}
			});
			row03.addView(gridWidget3);
			
			final HomeGridWidget gridWidget4 = new HomeGridWidget(this);
			gridWidget4.setWidthAndHeight(gridWidth,gridWidth);
			gridWidget4.setBgColor(R.color.color_7F7F7F);
			gridWidget4.setImage(R.drawable.share_01);
			LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp4.setMargins(gridSpacing, gridSpacing, 0, 0);
			gridWidget4.setLayoutParams(lp4);
			gridWidget4.setOnClickListener(new HomeGridWidget.MyOnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					// The share popup is dismissed before the favourites popup opens, so only one
					// is shown at a time.
					openFavoritiesPage();
				}
			});
			row03.addView(gridWidget4);
			
			shareLayout.setClickable(true);
			shareLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Holds "think" or "lenovo". It decides which switch button appears when the menu finishes
	 * opening.
	 */
	private String currentProducts = "think";
	public void setCurrentProducts(String currentProducts) {
		this.currentProducts = currentProducts;
	}
	/**
	 * The clicked button hides and the other one shows. Its tag, which must not be null, names the
	 * product set passed to the handler.
	 */
	public void lenovoProsClick(View v){
		currentProducts = "lenovo";
		v.setVisibility(View.GONE);
		thinkProsBtn.setVisibility(View.VISIBLE);
		
		Object tag = v.getTag();
		oneMenuHandler.swidthProducts(tag.toString());
		listenerThread.starTime = System.currentTimeMillis();//点击后要重新计时
	}
	public void thinkProsClick(View v){
		currentProducts = "think";
		v.setVisibility(View.GONE);
		lenovoProsBtn.setVisibility(View.VISIBLE);
		
		Object tag = v.getTag();
		oneMenuHandler.swidthProducts(tag.toString());
		listenerThread.starTime = System.currentTimeMillis();//点击后要重新计时
	}
	
	
	
	/**
	 * Created while the activity is built on the main thread, so messages from the idle thread
	 * arrive on the main thread. Every message means "close the menu now".
	 */
	private Handler listenerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			closeSliding(thinkProsBtn);
		}
	};
	
	private class ListenerThread extends Thread{
		/**
		 * starTime is the last moment of menu activity. It is written by this thread, by the
		 * menu's CallBack and by the main thread on open or product switch.
		 */
		private volatile boolean flag = true;
		private long starTime;
		@Override
		public void run() {
			try {
				CallBack callBack = new CallBack() {
					@Override
					public void onCompute() {
						starTime = System.currentTimeMillis();
					}
				};
				// The menu calls onCompute on its own activity, which pushes back the idle close.
				mySlidingMenu.setCallBack(callBack);
				
				starTime = System.currentTimeMillis();
				while (flag) {
					try {
						// The poll interval means a close happens between 10 and 12 seconds after
						// the last activity.
						Thread.sleep(2000);
					} catch (Exception e) {
						e.printStackTrace();
					}

					long currentTime = System.currentTimeMillis();
					// A menu 10 pixels wide or less counts as closed. For example, with starTime
					// 0, the checks at 2, 4, 6 and 8 seconds pass, and the check at 10 seconds
					// posts a close and resets starTime so another close is not posted for at
					// least ten more seconds.
					if (currentTime - starTime >= 10000&&mySlidingMenu.getWidth()>10) {
						System.out.println("oneMenuActivity 到10秒了，立即关闭");
						listenerHandler.sendMessage(new Message());
						starTime = System.currentTimeMillis();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Menu width captured by the last animated close. It is the target width for the next open.
	 */
	private int slidingMenuMaxWidth;
	public class MyCloseAnimation extends Animation {
		private View view;
		private int maxWidth = 0;
		public MyCloseAnimation(View view){
			this.view = view;
			// The full width is read once at construction, before any frame changes it.
			maxWidth = view.getWidth();
		}
		@Override
		protected void applyTransformation(float interpolatedTime,Transformation t) {
			// Width goes linearly from maxWidth to 0. The web view's margin shrinks by the same
			// amount but stops at 0. For example, maxWidth 300 and margin 200: at t=0.5 the width
			// is 150 and the margin 50, and at t=0.75 the width is 75 and the margin is clamped
			// from -25 to 0.
			int width = (int) (maxWidth*(1.0f-interpolatedTime));
			LayoutParams lp = (LayoutParams) view.getLayoutParams();
			// The height is pinned to the current value, so each layout pass changes only the
			// width.
			lp.height = view.getHeight();
			lp.width = width;
			view.setLayoutParams(lp);
			
			int marginLeft = webViewMarginLeft - (maxWidth - width);
			if (marginLeft<0) {
				marginLeft = 0;
			}
			RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)webview.getLayoutParams();
			lp1.setMargins(marginLeft, lp1.topMargin, lp1.rightMargin, lp1.bottomMargin);
			webview.setLayoutParams(lp1);
		}
	}
	public class MyOpenAnimation extends Animation {
		private View view;
		private int maxWidth;
		public MyOpenAnimation(View view,int maxWidth){
			this.view = view;
			this.maxWidth = maxWidth;
		}
		@Override
		protected void applyTransformation(float interpolatedTime,Transformation t) {
			// The margin stays as it is until the menu is wider than maxWidth minus the recorded
			// margin, and then grows up to that margin. For example, with 300 and 200: at width
			// 100 nothing moves, at 250 the margin is 150, and at 300 it reaches 200.
			int width = (int) (maxWidth*interpolatedTime);
			LayoutParams lp = (LayoutParams) view.getLayoutParams();
			lp.height = view.getHeight();
			lp.width = width;
			view.setLayoutParams(lp);
			
			if (width>maxWidth-webViewMarginLeft) {
				int marginLeft = width -(maxWidth-webViewMarginLeft);
				if(marginLeft>webViewMarginLeft){
					marginLeft = webViewMarginLeft;
				}
				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)webview.getLayoutParams();
				lp1.setMargins(marginLeft, lp1.topMargin, lp1.rightMargin, lp1.bottomMargin);
				webview.setLayoutParams(lp1);
			}
		}
	}
	
	
	
	
	/**
	 * Creates the listener only once. It clears itself after firing, so a later call can arm it
	 * again.
	 */
	private void addFirstLoadedListener(){
		if (firstLoadedListener==null) {
			firstLoadedListener = new FirstLoadedListener() {
				@Override
				public void onLoaded() {
					closeSliding(thinkProsBtn);
					firstLoadedListener = null;
				}
			};
		}
	}
	/**
	 * Callback fired once, at the first window focus after arming, to close the menu
	 * automatically.
	 */
	public interface FirstLoadedListener{
		public void onLoaded();
	}
	
}
