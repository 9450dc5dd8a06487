/*
 * Draws a row of rounded blocks in which one block at a time takes the focus colour. About every
 * during milliseconds the focus moves one block to the right, and after the last block it goes
 * back to the first. onMeasure sizes the blocks from the width the view is given. onDraw paints
 * the blocks, advances the focus index and then invalidates, so drawing repeats without any
 * outside timer.
 */
package com.valberel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valberel.util.DisplayUtil;

/*** 自定义loading视图 ***/
public class CustomLoading extends View {

	/**
	 * One Paint is reused for every frame and every block; onDraw sets its colour again before
	 * each block.
	 */
	private Paint paint = new Paint();
	// 每个格子的宽度
	private int blockWidth = DisplayUtil.dip2px(getContext(), 20);
	// 每个格子的高度
	private int blockHeight = DisplayUtil.dip2px(getContext(), 6);
	// 总共有多少个格子
	private int blockCount = 4;
	// 每个格子的间距宽度
	private int marginWidth = DisplayUtil.dip2px(getContext(), 4);
	// 这个的取值应该是0--(blockCount-1)之间
	private int currentIndex = 0;
	// 每隔200ms,变化一个渐变块的颜色
	private int during = 200;
	/**
	 * Time of the last focus change; onDraw compares the clock against it.
	 */
	private long startTime = System.currentTimeMillis();
	// 普通状态的颜色
	private int normalColor = Color.WHITE;
	// 焦点状态的颜色
	private int focusColor = 0xff3781f1;

	public CustomLoading(Context context) {
		super(context);
	}

	public CustomLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomLoading(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 如果不希望在xml文件中指定全局的宽度和高度,就需要重写onMeasure方法重新测绘
		// 首先取得定义的宽度和高度的值
		int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		// 初始化必要的参数
		initParams(specWidthSize, specHeightSize);
	}

	/**
	 * Example: a width of 200 gives 200/4 = 50 per slot, a margin of 50/5 = 10 and a block of 40,
	 * so four blocks and three gaps span 190 with a trailing 10. Integer division drops any
	 * remainder. Height is not recomputed, so blockHeight keeps its dip default.
	 */
	private void initParams(int widgetWidth, int widgetHeight) {
		// 根据控件的长宽来确定blockWidth、marginWidth的值
		// 此时默认每个blockWidth:marginWidth=5:1
		blockWidth = widgetWidth / blockCount;
		marginWidth = blockWidth / 5;
		// 图形的可绘制间距一共减少了blockCount * marginWidth个,
		// 因此每个块的可适应的总宽度就变成了widgetWidth - blockCount *
		// marginWidth
		// 单个块的宽度就变成了下面的宽度
		blockWidth = blockWidth - marginWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		int left = 0, top = 0;
		for (int i = 0; i < blockCount; i++) {
			int right = left + blockWidth;
			int bottom = top + blockHeight;
			if (currentIndex != i) {// 画普通的颜色图形
				paint.setColor(normalColor);
			} else {// 画焦点颜色的图形
				paint.setColor(focusColor);
			}

			RectF rectF = new RectF(left, top, right, bottom);
			canvas.drawRoundRect(rectF, 2, 2, paint);

			// 更改左上角的值
			left += blockWidth;
			left += marginWidth;
		}
		// 控制渐变动画
		long currentTime = System.currentTimeMillis();
		// This is checked once per frame, so the focus moves at most one block per frame however
		// long the frame took.
		if (currentTime - startTime > during) {
			// The modulo wraps the focus, e.g. index 3 becomes (3+1)%4 = 0.
			currentIndex = (currentIndex + 1) % blockCount;
			startTime = currentTime;
		}
		// 持续重绘以驱动动画
		invalidate();
	}
}
