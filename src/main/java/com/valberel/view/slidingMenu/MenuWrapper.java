/*
 * Holds one menu entry's state for MySlidingMenu: its label, optional image, background colour,
 * click listener, level, child list, and expand and selection flags. It also holds its pixel
 * rectangle in view coordinates, which MySlidingMenu rewrites through setPosition or direct field
 * writes as it lays out, scrolls and animates the list.
 */
package com.valberel.view.slidingMenu;

import android.graphics.Bitmap;

import java.util.List;

public class MenuWrapper {

	public static final int VISIBLE = 0;
	public static final int GONE = 1;
	public static final int FIRSTLEVEL = 3;
	public static final int SECONDLEVEL = 4;
	public int bgColor = 0xff000000;
	/**
	 * New items start collapsed, and MySlidingMenu sets VISIBLE on the open parent only.
	 */
	public int childsVisibility = GONE;
	public boolean isSelectd = false;
	
	public int height;
	public int marginRight;
	public String text;
	public int left;
	public int top;
	public int right;
	public int bottom;
	public MySlidingMenu.MyOnClickListener onClickListener;
	public Bitmap image;
	public int level;
	public List<MenuWrapper> childs;
	
	public MenuWrapper(){}
	
	public MenuWrapper(int height, int marginRight, String text){
		this.height = height;
		this.marginRight = marginRight;
		this.text = text;
	}
	
	public MenuWrapper(int height, int marginRight, String text, MySlidingMenu.MyOnClickListener onClickListener){
		this.height = height;
		this.marginRight = marginRight;
		this.text = text;
		this.onClickListener = onClickListener;
	}
	
	public void setPosition(int left, int top, int right, int bottom){
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
