/*
 * Draws a rounded-rectangle tile with an icon on the left and news titles to its right. Titles are
 * packed in groups of three, and each group is stacked one widget height below the previous one. A
 * background thread posts to two main-thread handlers: one redraws the view and the other starts a
 * rolling animation. The rolling animation scrolls every group up by one widget height, then moves
 * the group that left the view to the bottom of the stack. Touches shrink and regrow the tile and
 * then open the touched news link or the news list page. setActivity must be called before a tap,
 * because the page transition is applied through that activity.
 */
package com.valberel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.valberel.R;
import com.valberel.activity.OneMenuActivity;
import com.valberel.util.DisplayUtil;
import com.valberel.util.Parameters;

import java.util.ArrayList;
import java.util.List;

public class NewsHomeGridWidget extends HomeGridWidget implements View.OnTouchListener {
	private Activity activity;

	/**
	 * Used only for emptiness checks and as the store of added news; the same wrappers are also
	 * held in the groups, which are what get drawn and hit-tested.
	 */
	private List<NewsWrapper> newsList = new ArrayList<NewsWrapper>();/*新闻列表*/
	private List<GroupWrapper> groupWrapperList = new ArrayList<GroupWrapper>(); /*每组新闻的包装类列表*/ 
	/**
	 * addNews fills each group up to this many titles before it starts a new group, but
	 * drawNewsList centres a fixed block of three lines.
	 */
	private int groupNewsCount = 3;/*每组新闻的条数*/
	
	private int newsRollingAreaMarginLeft = (int) getResources().getDimension(R.dimen.news_newsRollingAreaMarginLeft);
	private int newsRollingAreaMarginRight = (int) getResources().getDimension(R.dimen.news_newsRollingAreaMarginRight);
	private int newsRollingAreaLineSpacing = (int) getResources().getDimension(R.dimen.news_newsRollingAreaLineSpacing);
	private int newsRollingAreaTextSize = (int) getResources().getDimension(R.dimen.news_newsRollingAreaTextSize);
	

	private Bitmap bitmap;
	private Paint paint;
	

	/**动画持续时间  1500*/
	private int rollingAnimDuring = 1500; 
	
	/**滚动延时 5000*/
	private int rollingAnimDelay = 5000; 
	
	/**正常文本颜色白色*/
	private int normalTextColor = Color.WHITE;
	
	/**点击了文本的颜色*/
	private int pressedTextColor = 0xff006699;

	private RollingNewsThread rollingNewsThread;
	/**
	 * Created with no Looper, so it binds to the thread that builds the view; the rolling thread
	 * sends here so the animation always starts on that thread.
	 */
	private Handler rollingHandler = new Handler(){
		public void handleMessage(Message msg) {
			startRollingAnim();
		}
	};
	/**
	 * Lets the rolling thread ask for a redraw, since invalidate() runs on this handler's thread.
	 */
	private Handler renderHandler = new Handler(){
		public void handleMessage(Message msg) {
			invalidate();
		}
	};
	
	private RectF newsTouchRectF; 	
	
	private NewsWrapper downWrapper;
	
	/**
	 * rollingIng stays true from startRollingAnim until RollingAnimation snaps the first group off
	 * screen; yunxuRolling is false while a finger is down; the thread needs both to allow a roll.
	 */
	private volatile boolean rollingIng = false;
	private volatile boolean yunxuRolling = true;
	
	/**
	 * Set each time a roll completes; the thread waits rollingAnimDelay after this before starting
	 * the next roll.
	 */
	private long timeStamp = System.currentTimeMillis();

	
	public NewsHomeGridWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.setOnTouchListener(this);
	}

	public NewsHomeGridWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setOnTouchListener(this);
	}

	public NewsHomeGridWidget(Context context) {
		super(context);

		this.setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		System.out.println("NewsHomeGridWidget onDraw");
		super.onDraw(canvas);
		
		drawBackgroud(canvas);
		
		drawNewsList(canvas);
	}
	
	@Override
	protected void drawBackgroud(Canvas canvas) {
		try {
			// The bitmap and paint are created lazily, here or in addNews, whichever runs first;
			// the paint also carries the text size used for measuring titles.
			if(bitmap == null)
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.home_image08);
			
			if(paint == null){
				paint = new Paint();
				paint.setAntiAlias(true);
				paint.setTextSize(newsRollingAreaTextSize);
			}
			
			paint.setColor(getResources().getColor(bg_color));
			//在控件中间画一个宽bgWidth，高bgHeight的圆角矩形
			int left = (selfWidth - bgWidth) / 2;
			int top = (selfHeight - bgHeight) / 2;
			int right = left + bgWidth;
			int bottom = top + bgHeight;
			
			RectF rectF = new RectF(left, top, right, bottom);
			canvas.drawRoundRect(rectF, radius, radius, paint);
			
			left = DisplayUtil.dip2px(getContext(), 6f);
			top = (selfHeight / 2) - (bitmap.getHeight()/ 2);
			canvas.drawBitmap(bitmap, left, top, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void drawNewsList(Canvas canvas){
		if(newsList == null || newsList.size() == 0)
			return;

		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // ascent is negative, so this is the full line height, e.g. ascent -20 and bottom 5 give
        // 25.
        int txtHeight = fontMetrics.bottom - fontMetrics.ascent;  
		
        //绘制每组新闻
		for(GroupWrapper group : groupWrapperList){
			//计算出要居中绘制时的offset
			int totalHeight = txtHeight * 3 + newsRollingAreaLineSpacing * 2;
			// With txtHeight 25 and spacing 8, totalHeight is 91; a selfHeight of 120 gives offset
			// 60 - 45 = 15, so three lines sit centred in each widget-height slot.
			int offset = selfHeight / 2 - totalHeight / 2;
			
			// group.top moves during rolling, so every group is drawn at its current scrolled
			// position, including those outside the visible area.
			int tempTop = group.top + offset;
			for(int i = 0 ; i < group.list.size() ; i++){
				NewsWrapper wrapper = group.list.get(i);
	            int textWidth = (int) paint.measureText(wrapper.title); 
	            
	            //自动调整颜色并显示文本
	            paint.setColor(wrapper.textColor);
	            // The baseline is placed at tempTop minus ascent, so the top of the glyphs lands
	            // on tempTop.
	            canvas.drawText(wrapper.title, group.left, tempTop - fontMetrics.ascent, paint);
	            
	            //记录每个新闻的区域用来响应用户点击
	            RectF rectF = new RectF(group.left, tempTop, group.right, tempTop + txtHeight);
	            wrapper.rectF = rectF;

	            tempTop = tempTop + txtHeight + newsRollingAreaLineSpacing;
			}

		}
	}
	
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			//首先停掉唯一的动画
			clearAnimation();
			
			final int upX = (int) event.getX();
			final int upY = (int) event.getY();
			
			// Rolling is blocked from press until the grow animation on release ends, or until
			// the touch is cancelled.
			this.yunxuRolling = false;
						
			//记录点击的新闻
			this.downWrapper = getTouchWrapper(upX, upY);
			if(downWrapper != null){
				downWrapper.textColor = pressedTextColor;
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.home_image08);
			}else{
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.home_image08_02);
			}
			
			SuoxiaoAnimation suo = new SuoxiaoAnimation();
			suo.setInterpolator(new LinearInterpolator());
			suo.setDuration(150);
			startAnimation(suo);
		}else if(event.getAction() == MotionEvent.ACTION_MOVE){

		}else if(event.getAction() == MotionEvent.ACTION_UP){	
			// This is the release position, which the listener below checks against the icon
			// width; hit-testing of titles used the press position.
			final int upX = (int) event.getX();
			final int upY = (int) event.getY();
			

			FangdaAnimation fangda = new FangdaAnimation();
			fangda.setInterpolator(new LinearInterpolator());
			fangda.setDuration(150);
			startAnimation(fangda);
			fangda.setAnimationListener(new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation arg0) {
					if(downWrapper != null){
						downWrapper.textColor = normalTextColor;
					}
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.home_image08);
				}
				
				public void onAnimationRepeat(Animation arg0) {
				}
				
				public void onAnimationEnd(Animation arg0) {
					// rollingIng is still true only when the press interrupted a roll; restarting
					// then finishes moving the half-scrolled groups, because RollingAnimation
					// stops as soon as the first group's bottom reaches 0.
					yunxuRolling = true;

					//如果本次滚动动画结束
					if(isFinishedOfRollingAnim())
						;
					else
						startRollingAnim();

					//弹出一个新闻（具体的某条新闻）
					if(downWrapper != null){
						// A blank or missing link opens nothing, and the else branch below is not
						// tried.
						if(downWrapper.href != null && !downWrapper.href.trim().equals("")){
							Intent intent = new Intent(getContext(), OneMenuActivity.class);
							intent.putExtra("defaultOpen", "");
							intent.putExtra("url", downWrapper.href);
							intent.putExtra("autoClose", "yes");
							getContext().startActivity(intent);
							// Throws if setActivity was never called.
							activity.overridePendingTransition(R.anim.maintoother_enter, R.anim.maintoother_exit);
						}

					}
					//弹出整个新闻列表页面
					else if(newsList.size() == 0 || upX <= bitmap.getWidth()){
						Intent intent = new Intent(getContext(), OneMenuActivity.class);
						intent.putExtra("defaultOpen", "");
						intent.putExtra("url", Parameters.domain + "/News");
						intent.putExtra("autoClose", "yes");
						getContext().startActivity(intent);
						activity.overridePendingTransition(R.anim.maintoother_enter, R.anim.maintoother_exit);
					}
				}
			});
		}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
			// A cancelled touch restores the colours, icon and size and re-allows rolling, but
			// opens nothing and does not resume a frozen roll.
			if(downWrapper != null){
				downWrapper.textColor = normalTextColor;
			}
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.home_image08);
			yunxuRolling = true;
			FangdaAnimation fangda = new FangdaAnimation();
			fangda.setInterpolator(new LinearInterpolator());
			fangda.setDuration(150);
			startAnimation(fangda);
		}
		// Consuming every event keeps the later MOVE, UP and CANCEL events coming to this
		// listener.
		return true;
	}
	
	/**
	 * Returns the first wrapper whose last drawn rectangle contains the point, with edges
	 * inclusive. Any exception is printed and gives null.
	 */
	private NewsWrapper getTouchWrapper(int x, int y){
		try {
			if(newsList == null || newsList.size() == 0)
				return null;
			NewsWrapper wrapper = null;
			for(GroupWrapper group : groupWrapperList){
				for(int i = 0 ; i < group.list.size() ; i++){
					wrapper = group.list.get(i);
					RectF rectF = wrapper.rectF;
					if(x >= rectF.left && x <= rectF.right){
						if(y >= rectF.top && y <= rectF.bottom){
							return wrapper;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
		
	/**
	 * 添加一条新闻，其中title会被自动截断
	 * @param title
	 * @param href
	 */
	public void addNews(String title, String href){
		if(bitmap == null)
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.home_image08);
		
		if(paint == null){
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(newsRollingAreaTextSize);
		}
		// Worked example: selfWidth 300, icon 60 wide and margins 10 and 10 give 220 px for the
		// title text.
		int maxWidth = selfWidth - bitmap.getWidth() - newsRollingAreaMarginLeft - newsRollingAreaMarginRight;
		title = getNewsText(maxWidth, paint, title);

		NewsWrapper wrapper = new NewsWrapper(title, href, normalTextColor);
		newsList.add(wrapper);
		
		// Wrappers fill the last group until it holds groupNewsCount titles. For example, seven
		// news items end up in groups of 3, 3 and 1.
		if(groupWrapperList.size() == 0){
			GroupWrapper group = new GroupWrapper();
			group.list.add(wrapper);
			addGroup(group);
		}else{
			GroupWrapper group = groupWrapperList.get(groupWrapperList.size() - 1);
			if(group.list.size() < groupNewsCount)
				group.list.add(wrapper);
			else{
				group = new GroupWrapper();
				group.list.add(wrapper);
				addGroup(group);
			}
		}
	}
	
	/**
	 * Stacks groups one widget height apart. With selfHeight 120, groups sit at tops 0, 120 and
	 * 240, and their left edge starts past the icon and its margin. The same call moves a
	 * rolled-off group to the end of the stack.
	 */
	private void addGroup(GroupWrapper group){
		int widgetHeight = selfHeight;
		int widgetWidth = selfWidth;

		if(groupWrapperList.size() == 0){
			group.left = bitmap.getWidth() + newsRollingAreaMarginLeft;
			group.top = 0;
			group.right = widgetWidth;
			group.bottom = widgetHeight;
			groupWrapperList.add(group);
		}else{
			//获取最后一个group
			GroupWrapper lastGroup = groupWrapperList.get(groupWrapperList.size() - 1);
			
			group.left = bitmap.getWidth() + newsRollingAreaMarginLeft;
			group.top = lastGroup.top + widgetHeight;
			group.right = widgetWidth;
			group.bottom = group.top + widgetHeight;
			
			groupWrapperList.add(group);
		}
	}
	
	private void startRollingAnim(){
		//如果至少有两组才开启动画
		if(groupWrapperList.size() > 1){
			rollingIng = true;
			RollingAnimation animation = new RollingAnimation();
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setDuration(rollingAnimDuring);
			startAnimation(animation);
		}
	}

	/**返回true说明动画执行完毕*/
	private boolean isFinishedOfRollingAnim(){
		return !rollingIng;
	}
		
	/** 滚动新闻--线程启动 */
	public void openRollingNews() {
		// Only one thread is started. If it finds one group or fewer, it ends at once, but this
		// field stays set, so calling open again does nothing until closeRollingNews runs.
		if (rollingNewsThread == null) {
			rollingNewsThread = new RollingNewsThread();
			rollingNewsThread.start();
		}
	}
	/** 滚动新闻--线程关闭 */
	public void closeRollingNews() {
		if (rollingNewsThread != null) {
			// The thread sees the cleared flag only after its current sleep ends, so it can run
			// for up to 500 ms more.
			rollingNewsThread.threadFlag = false;
			rollingNewsThread = null;
		}
	}
	//用来滚动新闻--线程
	private class RollingNewsThread extends Thread{
		public volatile boolean threadFlag = true;
		public void run() {
			// Requests one redraw as soon as the thread starts.
			renderHandler.sendMessage(new Message());
			if(groupWrapperList.size() <= 1){
				threadFlag = false;
			}else{
				
				// The group count is read only once, so news added after the thread starts does
				// not change whether it loops.
				doSleep(rollingAnimDelay);
				while(threadFlag){
					System.out.println("NewsHomeGridWidget: thread runing");
					// The check runs every 500 ms, so a roll starts between 5.0 and about 5.5 s
					// after the previous one ended.
					if(yunxuRolling && !rollingIng && System.currentTimeMillis() - timeStamp >= rollingAnimDelay){
						rollingHandler.sendMessage(new Message());
					}else{
						System.out.println("NewsHomeGridWidget: thread 正在等待动画 (rollingIng="+rollingIng+")");
					}
					doSleep(500);
				}
			}

		}
	}
	
	private void doSleep(long time){
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private class SuoxiaoAnimation extends Animation{
		/**
		 * These values are copied when the animation is built. Frames shrink the background from
		 * full size by up to changedSize, e.g. 200 - 10 × 0.5 = 195 at the midpoint.
		 */
		private int changedSize = NewsHomeGridWidget.this.changedSize;
		private int tempWidth = NewsHomeGridWidget.this.selfWidth;
		private int tempHeight = NewsHomeGridWidget.this.selfHeight;
		
		
		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			if(interpolatedTime <= 1){
				bgWidth = (int) (tempWidth - changedSize * interpolatedTime);
				bgHeight = (int) (tempHeight - changedSize * interpolatedTime);
				invalidate();
			}
		}
	}
	
	private class FangdaAnimation extends Animation{
		/**
		 * This mirrors the shrink and always starts from the fully shrunk size, e.g. 190 at t=0
		 * and 200 at t=1 with changedSize 10.
		 */
		private int changedSize = NewsHomeGridWidget.this.changedSize;
		private int tempWidth = NewsHomeGridWidget.this.selfWidth;
		private int tempHeight = NewsHomeGridWidget.this.selfHeight;

		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			if(interpolatedTime <= 1){
				bgWidth = (int) (tempWidth - (1-interpolatedTime) * changedSize);
				bgHeight = (int) (tempHeight - (1-interpolatedTime) * changedSize);
				invalidate();
			}
		}
	}
	
	private class RollingAnimation extends Animation{
		//用来记录移动的高度
		int tempHeight = 0;
		
		protected void applyTransformation(float interpolatedTime,Transformation t) {

			if(interpolatedTime <= 1){
				if(groupWrapperList.size() == 0)
					return;
				
				//计算这段时间需要移动的距离-用来滚动正在显示的所有内容
				int moveHeight = (int) (selfHeight * interpolatedTime)-tempHeight;
				tempHeight = (int) (selfHeight * interpolatedTime);
				
				//取第一组新闻来处理
				GroupWrapper firstGroup = groupWrapperList.get(0);
				
				//本次绘制后 第一组新闻的bottom的值
				int firstBottom = firstGroup.bottom - moveHeight;

				System.out.println("NewsHomeGridWidget bottom =" + firstGroup.bottom);
				
				// When the first group's bottom reaches 0, everything shifts by its remaining
				// bottom so the group sits exactly above the view. It is then re-added after the
				// last group. For example, tops -120, 0 and 120 become 0, 120 and 240.
				if(firstBottom <= 0){
					System.out.println("NewsHomeGridWidget bottom <=0");
					
					clearAnimation();
					moveHeight = firstGroup.bottom;
					
					//滚动所有的新闻
					for(GroupWrapper group : groupWrapperList){
						group.top -= moveHeight;
						group.bottom -= moveHeight;
					}
					
					invalidate();
					
					//取走第一组新闻
					GroupWrapper tempGroup = groupWrapperList.remove(0);
					addGroup(tempGroup);

					// This marks the roll as complete and starts the next delay period.
					rollingIng = false;
					timeStamp = System.currentTimeMillis();
				}else{//如果第一组新闻在控件上可见
					//滚动所有的新闻
					for(GroupWrapper group : groupWrapperList){
						group.top -= moveHeight;
						group.bottom -= moveHeight;
					}
					
					invalidate();
				}
			}
		}
	}
	
	private class NewsWrapper{
		/**
		 * Null until the first draw, so getTouchWrapper gives null if it is called before then.
		 */
		RectF rectF; /*每条新闻的区域*/
		String title; /*标题*/
		String href; /*地址*/
		int textColor; /*文本的颜色*/
		
		NewsWrapper(String title, String href, int textColor){
			this.title = title;
			this.href = href;
			this.textColor = textColor;
		}
	}
	
	private class GroupWrapper{
		/**
		 * The coordinates are view coordinates of the group's one-widget-height slot; drawNewsList
		 * adds a centring offset to top.
		 */
		int left;
		int top;
		int right;
		int bottom;
		List<NewsWrapper> list = new ArrayList<NewsWrapper>(); 
	}
	
	/**
	 * Returns null or empty text as "". Text narrower than maxWidth comes back unchanged.
	 * Otherwise it returns the longest prefix that, with "..." added, stays narrower than maxWidth,
	 * and adds the "...".
	 */
	private String getNewsText(int maxWidth, Paint paint, String text){
		if(text == null || text.equals(""))
			return "";
		
		String returnStr = text;
		int txtWidth;
		paint.getFontMetricsInt();
		
		String tempText;
		int length = text.length();
		// Finds the first prefix whose width reaches maxWidth. With 12 px characters and maxWidth
		// 100, that is the 9-character prefix at 108 px.
		for(int i = 0 ; i < length ; i++){
			tempText = text.substring(0, i+1);
			txtWidth = (int) paint.measureText(tempText);
			if(txtWidth >= maxWidth){
				returnStr = tempText;
				break;
			}
		}

		//如果截断了就在后面加个省略号...
		if(!returnStr.equals(text)){
			// The prefix is cut back until it fits together with the ellipsis.
			while(returnStr.length() > 0 && paint.measureText(returnStr + "...") >= maxWidth)
				returnStr = returnStr.substring(0, returnStr.length() - 1);
			returnStr += "...";
		}
		
		return returnStr;
	}

	/**
	 * Must be called before any tap opens a page, because the transition is applied through this
	 * activity.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
