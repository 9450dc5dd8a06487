/*
 * Draws a tile as a rounded background with a centred image and animates presses. Touching down
 * shrinks the background by changedSize, lifting grows it back and then reports a click to
 * MyOnClickListener, and a cancel grows it back without a click. The size does not come from
 * layout: setWidthAndHeight must be called before measuring, because onMeasure reports selfWidth
 * and selfHeight and resets the background to that full size. The two inner animations leave the
 * Transformation untouched; each frame they rewrite the shared bgWidth and bgHeight and invalidate
 * so drawBackgroud repaints.
 */
package com.valberel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.valberel.util.DisplayUtil;

public class HomeGridWidget extends View {
	protected int bg_color = android.R.color.white;
	protected int image;
	/**
	 * Number of pixels taken off both the background's width and its height at the deepest point
	 * of a press.
	 */
	protected int changedSize = DisplayUtil.dip2px(getContext(), 6);
	protected int selfWidth;
	protected int selfHeight;
	protected int bgWidth;
	protected int bgHeight;
	protected int radius = DisplayUtil.dip2px(getContext(), 3);
	protected MyOnClickListener onClickListener;

	public HomeGridWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HomeGridWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeGridWidget(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; if setWidthAndHeight was never called, the view measures
		// 0 by 0.
		bgWidth = selfWidth;
		bgHeight = selfHeight;
		setMeasuredDimension(selfWidth, selfHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackgroud(canvas);
	}

	/**
	 * 绘制背景
	 * 
	 * @param canvas
	 */
	protected void drawBackgroud(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(bg_color));
		// 绘制带有圆角的矩形原理如下

		// 绘制左上角
		int left = (selfWidth - bgWidth) / 2;
		int top = (selfHeight - bgHeight) / 2;
		// 绘制右下角
		int right = left + bgWidth;
		int bottom = top + bgHeight;
		RectF rectF = new RectF(left, top, right, bottom);
		canvas.drawRoundRect(rectF, radius, radius, paint);

		try {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), image);
			// The image is centred on the whole view, not on the shrunken background, so it stays
			// still during a press.
			left = selfWidth / 2 - bitmap.getWidth() / 2;
			top = selfHeight / 2 - bitmap.getHeight() / 2;
			canvas.drawBitmap(bitmap, left, top, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean flag = false;
		// Returning true on down is what makes the later move, up and cancel events reach this
		// view.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			SuoxiaoAnimation animation = new SuoxiaoAnimation();
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(150);
			this.startAnimation(animation);
			flag = true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			flag = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			System.out.println("zuo234:ACTION_UP");
			FangdaAnimation animation = new FangdaAnimation();
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(150);
			this.startAnimation(animation);
			flag = true;

			// The click is delivered only when the grow animation ends, 150 ms after release, so
			// the callback runs once the tile is back at full size.
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (HomeGridWidget.this.onClickListener != null) {
						HomeGridWidget.this.onClickListener
								.onClick(HomeGridWidget.this);
					}
				}
			});

		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			System.out.println("zuo234:ACTION_CANCEL");
			// A cancelled gesture restores the full size but sends no click.
			FangdaAnimation animation = new FangdaAnimation();
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(150);
			this.startAnimation(animation);
			flag = true;
		}
		return flag;
	}

	public void setWidthAndHeight(int w, int h) {
		selfWidth = w;
		selfHeight = h;
	}

	public void setBgColor(int bg_color) {
		this.bg_color = bg_color;
	}

	public void setChangedSize(int changedSize) {
		this.changedSize = changedSize;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public void setOnClickListener(MyOnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setImage(int image) {
		this.image = image;
	}

	private class FangdaAnimation extends Animation {

		/**
		 * These values are copied when the animation is built, so setter calls made during a
		 * running animation do not affect it.
		 */
		private int changedSize;
		private int tempWidth;
		private int tempHeight;

		public FangdaAnimation() {
			changedSize = HomeGridWidget.this.changedSize;
			tempWidth = HomeGridWidget.this.selfWidth;
			tempHeight = HomeGridWidget.this.selfHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			if (interpolatedTime <= 1) {
				// Grows from full size minus changedSize at t=0 to full size at t=1, e.g. 100 and
				// 12 give 88 at the start, 94 halfway and 100 at the end.
				bgWidth = (int) (tempWidth - (1 - interpolatedTime)
						* changedSize);
				bgHeight = (int) (tempHeight - (1 - interpolatedTime)
						* changedSize);
				HomeGridWidget.this.invalidate();
			}
		}
	}

	private class SuoxiaoAnimation extends Animation {

		private int changedSize;
		private int tempWidth;
		private int tempHeight;

		public SuoxiaoAnimation() {
			changedSize = HomeGridWidget.this.changedSize;
			tempWidth = HomeGridWidget.this.selfWidth;
			tempHeight = HomeGridWidget.this.selfHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			if (interpolatedTime <= 1) {
				// Runs the other way, from 100 at t=0 down to 88 at t=1. The fields keep the
				// shrunken size after the animation ends, until the up or cancel animation or a
				// new measure resets them.
				bgWidth = (int) (tempWidth - changedSize * interpolatedTime);
				bgHeight = (int) (tempHeight - changedSize * interpolatedTime);
				HomeGridWidget.this.invalidate();
			}

		}

	}

	/**
	 * Separate from View.OnClickListener, so setOnClickListener with this type is an overload and
	 * leaves the View method in place.
	 */
	public interface MyOnClickListener {
		public void onClick(View v);
	}

}
