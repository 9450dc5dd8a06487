/*
 * Converts density-independent sizes to pixels for the current screen.
 */
package com.valberel.util;

import android.content.Context;

/**
 * 
 * @Description: 屏幕尺寸相关的工具类
 * @File: DisplayUtil.java
 * @Package com.valberel.util
 */
public class DisplayUtil {

	/**
	 * @Description: dip转px
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds: 3 dip at density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dipValue * scale + 0.5f);
	}
}
