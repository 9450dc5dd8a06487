/*
 * Turns touch events on a sliding menu into scroll and click calls. Raw touches go through a
 * GestureDetector: on down it snapshots the menus, while dragging it moves that snapshot by the
 * finger's offset from the down point, and it passes taps on as clicks. A fling starts a
 * background thread that computes a slowing displacement every 50 ms and posts it through a
 * Handler, so the scrolling runs on the handler's thread. Each new down stops running fling
 * threads and drops queued messages before taking a fresh snapshot.
 */
package com.valberel.view.slidingMenu;

import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 监听滑动，点击
 * 
 */
public class TouchListener implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private MySlidingMenu slidingMenu;
	private List<MenuWrapper> copyMenus;

	/**
	 * Fling threads started since the last down, so that a new touch can stop them all.
	 */
	private List<FlingThread> threadPool = new ArrayList<FlingThread>();

	/**
	 * Receives fling displacements from worker threads and applies them to copyMenus on the thread
	 * that created this listener.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int changeY = (Integer) msg.obj;
			slidingMenu.assistanceScroll(copyMenus, changeY);
		}
	};

	// 手势监听
	private GestureDetector mGestureDetector = new GestureDetector(this);

	public TouchListener(MySlidingMenu slidingMenu) {
		this.slidingMenu = slidingMenu;
	}

	// 触摸监听
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mGestureDetector.onTouchEvent(event);  //手势监听
		if (slidingMenu.getCallBack() != null) {  //监测预加载,预下载
			slidingMenu.getCallBack().onCompute();  
		}
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		stopAndClearThreadPool();
		// Drops displacements that a stopped fling already queued, so they cannot move the new
		// snapshot.
		handler.removeCallbacksAndMessages(null);
		//每次执行down操作,就clone
		copyMenus = slidingMenu.copyMenus();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		System.out.println("TouchListener onFling velocityY=" + velocityY);
		int changeY = (int) (e2.getY() - e1.getY()); // up对应的log+down对应的log
														// 是推动整个滑动菜单的值
		slidingMenu.assistanceScroll(copyMenus, changeY);
		// Inertia starts only after the final drag offset has been applied.
		FlingThread thread = new FlingThread((int) velocityY);
		threadPool.add(thread);
		thread.start();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		System.out.println("TouchListener onLongPress");
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		//记住distanceY和onFling中的velocityY是相反的
		int changeY = (int) (e2.getY() - e1.getY());   //up对应的log+down对应的log
		// The offset is the total distance from the down point, not the step distance, so it is
		// applied to the snapshot taken in onDown rather than added up.
		slidingMenu.assistanceScroll(copyMenus, changeY);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		System.out.println("TouchListener onShowPress");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();
		System.out.println("TouchListener onSingleTapUp x=" + x + "  y=" + y);
		slidingMenu.executeClick(x, y);

		return true;
	}

	/**
	 * 停止和所有滑动惯性的线程
	 */
	private void stopAndClearThreadPool() {
		// Each thread sees the cleared flag at its next loop check and exits, while the list
		// forgets them at once.
		for (int i = 0; i < threadPool.size(); i++) {
			threadPool.get(i).flag = false;
		}
		threadPool.clear();
	}

	private class FlingThread extends Thread {

		/**
		 * Volatile so that a false written from the touch thread is seen by the running loop.
		 */
		private volatile boolean flag = true;
		private int index = 0;
		private float acceleration = -250f; // 加速度
		private String fangxiang; // 滑动方向
		private int velocityY; // 初速度
		private double moveTime;// 移动时间
		private float timeTotal;//总时间

		public FlingThread(int velocityY) {
			if (velocityY > 0) {
				fangxiang = "down";
			} else {
				fangxiang = "up";
			}
			this.velocityY = Math.abs(velocityY);

			// Time until the speed reaches zero: a velocity of 1000 gives 1000 / 250 = 4 s.
			moveTime = this.velocityY * -1.0 / acceleration;
		}

		@Override
		public void run() {
			// Re-snapshots so that the fling displacement builds on where the drag ended.
			copyMenus = slidingMenu.copyMenus();
			while (flag) {
				try {
					System.out.println("TouchListener moveTime="+moveTime+" timeTotal="+timeTotal+" velocityY="+velocityY+" a="+acceleration);
					// Stops once the elapsed time passes the zero-speed point, so the distance
					// never shrinks back.
					if(timeTotal > moveTime){
						flag = false;
					}
					else{
						// Distance since the fling began, not per step: at t = 0.5 s and a
						// velocity of 1000, 500 - 31.25 gives 468.
						int weiyitemp = (int) (velocityY * timeTotal + (acceleration
								* timeTotal * timeTotal / 2f));
						// 这个地方赛车是减速是负数,正好此处上滑是负
						if (fangxiang.equals("up")) {
							weiyitemp = weiyitemp * -1;
						}
						Message msg = new Message();
						msg.obj = weiyitemp;
						handler.sendMessage(msg);
						
						Thread.sleep(50); // fps=20 50*20=1s
						timeTotal = (float) (timeTotal + 0.05);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}
}
