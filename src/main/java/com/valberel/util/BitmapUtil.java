/*
 * Bitmap helpers: decode a stream and close it, scale a bitmap to a height keeping its aspect
 * ratio, and set a raw resource as a view's background.
 */
package com.valberel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.InputStream;

/**
 * 
 * @Description: 图片相关的工具类
 * @File: BitmapUtil.java
 * @Package com.valberel.util
 */
public class BitmapUtil {

	/**
	 * @Description: 从流生成图片, 然后关闭流
	 */
	public static Bitmap createBitmap(Context context, InputStream inputStream) throws Exception {
		try {
			return BitmapFactory.decodeStream(inputStream);
		} finally {
			inputStream.close();
		}
	}

	/**
	 * @Description: 按高度等比缩放图片
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int height) {
		// Integer math, multiplying first: a 400x200 bitmap scaled to height 100 gets width
		// 400*100/200 = 200; a zero-height bitmap throws ArithmeticException.
		int width = bitmap.getWidth() * height / bitmap.getHeight();
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * @Description: 用图片资源设置控件背景
	 */
	public void setBackground(Context context, int resId, View view) {
		try {
			Bitmap bitmap = createBitmap(context, context.getResources().openRawResource(resId));
			view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
		} catch (Exception e) {
			// Any failure to open or decode the resource is only printed, and the view keeps its
			// old background.
			e.printStackTrace();
		}
	}
}
