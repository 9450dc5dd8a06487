/*
 * Extends the grid tile so that its image sits above a text label, with the image and label
 * centred together inside the rounded background. The background rectangle uses the bgWidth and
 * bgHeight that the parent's press animations change. The image and label are placed from
 * selfWidth and selfHeight, so they stay put while the background shrinks and grows.
 */
package com.valberel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.valberel.util.DisplayUtil;

public class FavoritiesHomeGridWidget extends HomeGridWidget{
	protected String favoritiesName;
	protected int favoritiesTextColor = Color.WHITE ;
	protected int favoritiesTextSize = DisplayUtil.dip2px(getContext(), 16);

	public FavoritiesHomeGridWidget(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	public FavoritiesHomeGridWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FavoritiesHomeGridWidget(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackgroud(canvas);
	}
	
	@Override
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
		//先绘制圆角矩形
		RectF rectF = new RectF(left, top, right, bottom);
		canvas.drawRoundRect(rectF, radius, radius, paint);
		
		//设置字体的参数
		paint.setTextSize(favoritiesTextSize);
		paint.setColor(favoritiesTextColor);
		try {
			//绘制图片
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), image);
			Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
			//文字的高度是
			int txtHeight = fontMetrics.bottom - fontMetrics.ascent;
			//文字和图片的总高度
			int totalHeight = bitmap.getHeight() + txtHeight;
			//如果文字和图片的总高度大于原来整体的高度,也就是可以显示的最大范围,
			if(totalHeight > selfHeight){
				totalHeight = selfHeight;
			}
			//先让图片和文字整体居中显示
			//整体的top值就是
			top = selfHeight/2 - totalHeight/2;
			//在先让图片在整体中居中显示
			canvas.drawBitmap(bitmap, selfWidth/2 - bitmap.getWidth()/2, top, null);
			//再让文字在整体中居中显示
			//文字的默认左上角
			top += bitmap.getHeight();
			//文字的默认宽度
			int txtWidth = (int)paint.measureText(favoritiesName);
			//默认左边
			left = selfWidth/2 - txtWidth/2;
			//再改写文字部分
			canvas.drawText(favoritiesName, left, top-fontMetrics.ascent, paint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置显示的文字的名字
	 * @param favoritiesName
	 */
	public void setFavoritiesName(String favoritiesName){
		//为了方便测量,这里针对空指针的处理转换成了空字符串
		if(favoritiesName == null){
			this.favoritiesName = "";
		}else{
			this.favoritiesName = favoritiesName;
		}
	}

	
}
