/*
 * Custom view that draws a vertical stack of first-level menu items, opens one item at a time to
 * show its second-level children, and scrolls the stack with a linear animation. addMenu puts
 * first-level entries into two lists: originalMenus, the fixed list of top items, and
 * runtimeMenus, the list currently laid out, drawn and hit-tested. Children join runtimeMenus only
 * while their parent is open. A point or a label passed to executeClick either toggles a parent
 * open or closed, or selects a child and fires its listener. Opening and closing rebuild
 * runtimeMenus, then start a MoveAnimation that snapshots the new layout and calls
 * assistanceScroll each frame to shift it vertically, kept between the top edge and the bottom
 * padding.
 */
package com.valberel.view.slidingMenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.valberel.R;
import com.valberel.util.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义一级菜单
 * 
 */
public class MySlidingMenu extends View {

	private int firstLevelMenuHeight;	//一级菜单高度
	private int firstLevelMenuMarginRight;	//一级菜单marginRight
	private int firstLevelMenuImageHeight;	//一级菜单图片高度
	private int secondLevelMenuHeight;	//二级菜单高度
	private int secondLevelMenuMarginRight;	//二级菜单MarginRight
	private int secondLevelMenuTextSize; //二级菜单字号
	private int triangleWidth; //选中的菜单三角区域宽度
	private int selfWidth; //控件宽
	private int selfHeight;	//控件高
	/**
	 * First nonzero width seen by onMeasure; later measures keep it, so items keep this width and
	 * shift left by selfMaxWidth - selfWidth when the view narrows.
	 */
	private int selfMaxWidth;
	private int paddingBottom;
	/**
	 * Items in top-to-bottom order as currently laid out: every first-level menu plus the children
	 * of the one open parent, if any. Drawing, hit tests and scrolling all use this list, and it
	 * is replaced rather than edited when a parent opens or closes.
	 */
	private List<MenuWrapper> runtimeMenus = new ArrayList<MenuWrapper>();
	/**
	 * First-level menus only, in the order added; hideChildMenus rebuilds runtimeMenus from this
	 * list.
	 */
	private List<MenuWrapper> originalMenus = new ArrayList<MenuWrapper>();
	private int menuSpacing = 3;	//菜单间间距
	/**
	 * Reused for every triangle; onDraw resets it before each one.
	 */
	private Path path = new Path();
	private CallBack callBack;
	
	/**
	 * Reads sizes from the mySlidingMenu styled attributes as pixels. Absent sizes default to 0,
	 * except the second-level text size (18) and the triangle width (20).
	 */
	public MySlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.mySlidingMenu);
		firstLevelMenuMarginRight = (int) ta.getDimension(R.styleable.mySlidingMenu_firstLevelMenuMarginRight, 0);
		firstLevelMenuHeight = (int) ta.getDimension(R.styleable.mySlidingMenu_firstLevelMenuHeight, 0);
		firstLevelMenuImageHeight = (int) ta.getDimension(R.styleable.mySlidingMenu_firstLevelMenuImageHeight, 0);
		secondLevelMenuMarginRight = (int) ta.getDimension(R.styleable.mySlidingMenu_secondLevelMenuMarginRight, 0);
		secondLevelMenuHeight = (int) ta.getDimension(R.styleable.mySlidingMenu_secondLevelMenuHeight, 0);
		secondLevelMenuTextSize = (int) ta.getDimension(R.styleable.mySlidingMenu_secondLevelMenuTextSize, 18);
		triangleWidth = (int) ta.getDimension(R.styleable.mySlidingMenu_triangleWidth, 20);
		ta.recycle();
	}

	/**
	 * Same attribute reading as the three-argument constructor.
	 */
	public MySlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.mySlidingMenu);
		firstLevelMenuMarginRight = (int) ta.getDimension(R.styleable.mySlidingMenu_firstLevelMenuMarginRight, 0);
		firstLevelMenuHeight = (int) ta.getDimension(R.styleable.mySlidingMenu_firstLevelMenuHeight, 0);
		firstLevelMenuImageHeight = (int) ta.getDimension(R.styleable.mySlidingMenu_firstLevelMenuImageHeight, 0);
		secondLevelMenuMarginRight = (int) ta.getDimension(R.styleable.mySlidingMenu_secondLevelMenuMarginRight, 0);
		secondLevelMenuHeight = (int) ta.getDimension(R.styleable.mySlidingMenu_secondLevelMenuHeight, 0);
		secondLevelMenuTextSize = (int) ta.getDimension(R.styleable.mySlidingMenu_secondLevelMenuTextSize, 18);
		triangleWidth = (int) ta.getDimension(R.styleable.mySlidingMenu_triangleWidth, 20);
		ta.recycle();
	}

	/**
	 * Without attributes every size field stays 0, so added menus get zero height and margin.
	 */
	public MySlidingMenu(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthConfig = MeasureSpec.getSize(widthMeasureSpec);
		// Only the first nonzero width is kept as selfMaxWidth; a zero width leaves it open for
		// the next measure.
		if(selfMaxWidth == 0){
			selfMaxWidth = widthConfig;
		}
		selfWidth = widthConfig;
		selfHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Re-runs horizontal layout for the new width; vertical positions are left as they are.
		rePosition();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true); //去除锯齿
        // Fills the menu column white, leaving the firstLevelMenuMarginRight strip on the right
        // unpainted; items are then drawn over it in list order.
        RectF rectF = new RectF(0, 0, selfWidth - firstLevelMenuMarginRight, selfHeight);
        paint.setColor(0xffffffff);
        canvas.drawRect(rectF, paint);
        for(int i = 0; i < runtimeMenus.size(); i++){
        	MenuWrapper m = runtimeMenus.get(i);
        	// A second-level item is drawn as a rectangle plus a right-pointing triangle in the
        	// same colour. A selected one reaches selfWidth through rePosition, so its tip touches
        	// the view's right edge.
        	if(m.level == MenuWrapper.SECONDLEVEL){
        		//矩形区域
        		RectF rectFTemp = new RectF(m.left, m.top, m.right - triangleWidth, m.bottom);
                paint.setColor(m.bgColor);
                canvas.drawRect(rectFTemp, paint);
                
                //三角形区域
                // The triangle's base spans the whole item height, with its tip at the vertical
                // centre of the right edge; the rectangle stops triangleWidth short of it.
                int triangleWidth2 = m.height;
                path.reset();
                // For top 100 and height 40, the triangle runs from (right - triangleWidth, 100)
                // to (right, 120) to (right - triangleWidth, 140).
                path.moveTo(m.right - triangleWidth, m.top + m.height / 2 - triangleWidth2 / 2);
                path.lineTo(m.right, m.top + m.height / 2);
                path.lineTo(m.right - triangleWidth, m.top + m.height / 2 + triangleWidth2 / 2);
                path.close();
                canvas.drawPath(path, paint);
        		drawContent(canvas, m);
        		continue;
        	}
    		RectF rectFTemp = new RectF(m.left, m.top, m.right, m.bottom);
            paint.setColor(m.bgColor);
            canvas.drawRect(rectFTemp, paint);
        	drawContent(canvas, m);
        }
        // Paints the space below the last item in a fixed colour, starting menuSpacing under it,
        // when that point is above selfHeight. With no menus the whole column from y 0 is painted.
        int lastMenuBottomSum = 0;
        if(runtimeMenus.size() != 0){
        	MenuWrapper mTemp = runtimeMenus.get(runtimeMenus.size() - 1);
        	lastMenuBottomSum = mTemp.bottom + menuSpacing;
        }
        if(lastMenuBottomSum < selfHeight){
	        RectF rectF2 = new RectF(0, lastMenuBottomSum, selfWidth - firstLevelMenuMarginRight, selfHeight);
	        paint.setColor(0xffda291e);
	        canvas.drawRect(rectF2, paint);
        }
	}

	/**
	 * Draws an item's image centred in its rectangle, or failing that its white label. The label
	 * goes on one line when it fits with one 'a' width to spare, otherwise on two centred lines. A
	 * null or empty label draws nothing.
	 */
	private void drawContent(Canvas canvas, MenuWrapper m){
        if(m.image != null){
        	//画图片
        	try{
	        	Bitmap newImg = m.image;
	        	int imgHeightRed = firstLevelMenuImageHeight;
	        	// A bitmap taller than firstLevelMenuImageHeight is passed to
	        	// BitmapUtil.resizeBitmap with that height, and the result is stored back on the
	        	// item so later draws start from it. With the default limit of 0, any bitmap of
	        	// positive height goes through.
	        	if(newImg.getHeight() > imgHeightRed){
	        		newImg = BitmapUtil.resizeBitmap(newImg, imgHeightRed);
	        		m.image = newImg;
	        	}
	        	// Centres the bitmap horizontally: for left 0, right 300 and a bitmap width of
	        	// 100, left becomes 0 + 150 - 50 = 100.
	        	int left = m.left + ((m.right - m.left) / 2 - newImg.getWidth() / 2);
	        	int top = m.top + (m.height / 2 - newImg.getHeight() / 2);
				canvas.drawBitmap(newImg, left, top, null);
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }else if(m.text != null && !m.text.equals("")){
        	//画文字
        	Paint paint = new Paint();
        	paint.setAntiAlias(true);
            paint.setTextSize(secondLevelMenuTextSize);
            paint.setColor(Color.WHITE);
            FontMetricsInt fm = paint.getFontMetricsInt();
            int fontWidth = (int) paint.measureText(m.text);
            int menuWidth = m.right - m.left;
            // Second-level labels centre within the rectangle part only, excluding the triangle.
            if(m.level == MenuWrapper.SECONDLEVEL){
            	menuWidth -= triangleWidth;
            }
            // One 'a' width is held back as padding, both for the fits test and for the wrap width
            // given to splitText.
            int aWidth = (int) paint.measureText("a");
            if(fontWidth <= menuWidth - aWidth){
            	//单行居中处理
	            int left = m.left + (menuWidth / 2 - fontWidth / 2);
	            // Places the baseline so the ascent-to-descent box is centred. For height 40,
	            // ascent -14 and descent 4: m.top + (40 - 4 - 14) / 2 + 14 = m.top + 25.
	            int top = m.top + (m.height - fm.descent + fm.ascent) / 2 - fm.ascent;
	            canvas.drawText(m.text, left, top, paint);
            }else{
            	//多行居中处理
            	String[] str = splitText(menuWidth - aWidth, paint, m.text);
            	// Line pitch is bottom minus ascent, and the block is always sized for two lines.
            	// Only str[0] and str[1] are drawn, so text needing three or more lines shows its
            	// first two.
            	int height = (fm.bottom - fm.ascent);
            	int totalHeight = height * 2;
                fontWidth = (int) paint.measureText(str[0]);
                int left = m.left + (menuWidth / 2 - fontWidth / 2);
            	int top = m.top + ((m.height / 2) - totalHeight / 2);
            	canvas.drawText(str[0], left, top - fm.ascent, paint);//top要减去ascent，坐标转换
                // Spaces that the split drops can leave a single line.
                fontWidth = (int) paint.measureText(str.length > 1 ? str[1] : "");
                left = m.left + (menuWidth / 2 - fontWidth / 2);
            	top += height;
            	canvas.drawText(str.length > 1 ? str[1] : "", left, top - fm.ascent, paint);//top要减去ascent，坐标转换
            }
        }
	}
	
	/**
	 * Breaks text greedily into lines narrower than maxWidth as measured with paint. Characters
	 * are appended while the line stays under the limit. At the first overflow the line is cut at
	 * its last space; if it has no space, it is kept whole and the overflowing character starts
	 * the next line, or is dropped if it is a space.
	 */
	private String[] splitText(int maxWidth, Paint paint, String text) {
        List<String> tempList = new ArrayList<String>();
        paint.getFontMetricsInt();
        // Trims both ends and shortens runs of spaces before measuring.
        text = text.trim().replaceAll("  ", " ").replaceAll("   ", " ").replaceAll("    ", " ");
        int len = text.length(); 
        StringBuffer tempStr = new StringBuffer();
        
        for (int i = 0; i < len; i++) {
            String s = text.substring(i, i+1);
            int width = (int)paint.measureText(tempStr.toString() + s);
            if (width < maxWidth) {
                tempStr.append(s);
            }else{
            	String tempTrim = tempStr.toString().trim();
            	int lastIndexOf = tempTrim.lastIndexOf(" ");
            	if(lastIndexOf == -1){
            		tempList.add(tempTrim);
            		tempStr = new StringBuffer();
            		if(s.equals(" ")){
            			continue;
            		}else{
            			tempStr.append(s);
            			continue;
            		}
            	}
            	// Example: if 'hello wor' fits but 'hello worl' does not, 'hello' is emitted and
            	// 'worl' carries on as the new line.
            	String tempString = tempStr.toString();
            	String addString = tempString.substring(0, lastIndexOf);//0到（空index-1）是在原来行中显示
            	String defaultString = tempString.substring(lastIndexOf + 1);//（空字符）后的字符还是在新行中显示
            	tempList.add(addString);
            	tempStr = new StringBuffer();
            	tempStr.append(defaultString + s);
            	continue;
            }    
        }    
        // Whatever remains becomes the last line; empty text after trimming gives an empty array.
        if (tempStr.length() > 0) {
            tempList.add(tempStr.toString());
        }    
        String[] retStrArray = new String[tempList.size()];
        for (int i = 0; i < tempList.size(); i++){    
            retStrArray[i] = tempList.get(i);
        }
        return retStrArray;
    }

	/**
	 * null selects the MyOnClickListener overload, since the int overloads cannot take null.
	 */
	public void addMenu(String menuName){
		addMenu(menuName, null);
	}

	/**
	 * These convenience overloads wrap their arguments in a MenuWrapper and add it with no
	 * children.
	 */
	public void addMenu(String menuName, int bgColor){
		MenuWrapper menu = new MenuWrapper();
		menu.text = menuName;
		menu.bgColor = bgColor;
		addMenu(menu, null);
	}

	public void addMenu(String menuName, int bgColor, Bitmap image){
		MenuWrapper menu = new MenuWrapper();
		menu.text = menuName;
		menu.bgColor = bgColor;
		menu.image = image;
		addMenu(menu, null);
	}

	public void addMenu(String menuName, MyOnClickListener l){
		MenuWrapper menu = new MenuWrapper();
		menu.text = menuName;
		menu.onClickListener = l;
		addMenu(menu, null);
	}
	
	/**
	 * Appends a first-level item. Only text, listener, colour and image are copied from menu into
	 * a new wrapper sized by the first-level attributes, and that wrapper joins both lists. It is
	 * stacked menuSpacing below the last entry of runtimeMenus: with height 60 and spacing 3, the
	 * first item spans 0 to 60 and the second 63 to 123. The childs list is kept as given and its
	 * items are restyled as second level, but they are laid out only when the parent opens.
	 */
	public void addMenu(MenuWrapper menu, List<MenuWrapper> childs){
		MenuWrapper mw = new MenuWrapper(firstLevelMenuHeight, firstLevelMenuMarginRight,
				menu.text);
		int top = 0;
		if(runtimeMenus.size() > 0){
			top = runtimeMenus.get(runtimeMenus.size() - 1).bottom;
			top += menuSpacing;
		}
		int left = 0;
		// selfMaxWidth is 0 before the first measure; rePosition in onMeasure then replaces left
		// and right.
		int right = left + (selfMaxWidth - mw.marginRight);
		int bottom = top + mw.height;
		mw.setPosition(left, top, right, bottom);
		mw.onClickListener = menu.onClickListener;
		mw.bgColor = menu.bgColor;
		mw.image = menu.image;
		mw.level = MenuWrapper.FIRSTLEVEL;
		mw.childs = childs;
		runtimeMenus.add(mw);
		originalMenus.add(mw);
		if(childs == null || childs.size() == 0){
			return;
		}
		for(MenuWrapper mw2: mw.childs){
			mw2.marginRight = secondLevelMenuMarginRight;
			mw2.height = secondLevelMenuHeight;
			mw2.level = MenuWrapper.SECONDLEVEL;
		}
	}
	
	/**
	 * Recomputes left and right of every laid-out item for the current width, keeping top and
	 * bottom. Items keep the width they had at selfMaxWidth and shift left when the view is
	 * narrower: with selfMaxWidth 400, selfWidth 300 and marginRight 20, left is -100 and right is
	 * 280. The selected second-level item extends to selfWidth, dropping its margin.
	 */
	public void rePosition(){
		for(int i = 0; i < runtimeMenus.size(); i++){
			MenuWrapper m = runtimeMenus.get(i);
			int top = m.top;
			int left = selfWidth - selfMaxWidth;
			int right;
			if(m.isSelectd && m.level == MenuWrapper.SECONDLEVEL){
				right = selfWidth;
			}else{
				right = selfWidth - m.marginRight;
			}
			int bottom = m.bottom;
			m.setPosition(left, top, right, bottom);
		}
	}
	
	/**
	 * Moves every item to its position in copyMenus plus changedY. The move is clamped so the list
	 * never scrolls up once its last item ends inside the usable height, and never scrolls down
	 * once its first item's top is at or below 0. copyMenus is the snapshot a MoveAnimation took
	 * at its start, and changedY is the total offset from that snapshot, not a step.
	 */
	public void assistanceScroll(List<MenuWrapper> copyMenus, int changedY){
		if(runtimeMenus.size() == 0){
			return;
		}
		// The last item's bottom is not scrolled up past useableHeight, which leaves paddingBottom
		// free below it.
		int useableHeight = selfHeight - paddingBottom;
		int changedFirstMenuTop = copyMenus.get(0).top + changedY;
		int currentFirstMenuTop = runtimeMenus.get(0).top;
		if(changedFirstMenuTop == currentFirstMenuTop){
			return;
		}
		if(changedFirstMenuTop - currentFirstMenuTop < 0){
			System.out.println("menudebug:向上移动");
			//向上移动改变后最底端小于控件底端不让动
			int currentEndMenuBottom = runtimeMenus.get(runtimeMenus.size() - 1).bottom;
			if(currentEndMenuBottom <= useableHeight){
				System.out.println("menudebug:底端已经超过了");
				//底端已经超过了
				return;
			}
			int changedEndMenuBottom = copyMenus.get(copyMenus.size() - 1).bottom + changedY;
			// Clamps an upward move so the last bottom lands on useableHeight: with useableHeight
			// 500, a snapshot bottom of 700 and changedY -250, changedY becomes 500 - 700 = -200.
			if(changedEndMenuBottom < useableHeight){
				changedY = useableHeight - copyMenus.get(copyMenus.size() - 1).bottom;
				//changedY = (changedY可能负值也可能正值)
			}
		}else{
			System.out.println("menudebug:向下移动");
			//向下移动改变后最顶端大于控件顶端不让动
			if(currentFirstMenuTop >= 0){
				System.out.println("menudebug:顶端已经超过了");
				//上端已经超过了
				return;
			}
			// Clamps a downward move so the first item's top lands exactly on 0.
			if(changedFirstMenuTop > 0){
				changedY = 0 - copyMenus.get(0).top;
			}
		}
		moveMenus(copyMenus, changedY);
	}

	/**
	 * 移动菜单顶部(注意判断顶/底部已经被超过的时候：runtimeMenus控件底/顶部在useableHeight以下或0以上changeY = 0)
	 * @param changedY 上移为负值,下移为正值
	 */
	private void moveMenus(List<MenuWrapper> copyMenus, int changedY){
		// Item i takes the vertical span of copyMenus item i shifted by changedY, so both lists
		// must hold the same items in the same order. Left and right stay as rePosition set them.
		for(int i = 0; i < runtimeMenus.size(); i++){
			MenuWrapper m = runtimeMenus.get(i);
			int top = copyMenus.get(i).top + changedY;
			int right = m.right;
			int left = m.left;
			int bottom = copyMenus.get(i).bottom + changedY;
			m.setPosition(left, top, right, bottom);
		}
		invalidate();
	}
	
	/**
	 * 执行Touch触发的事件（执行点击）
	 * @param x
	 * @param y
	 */
	public void executeClick(int x, int y){
		// Handles only the first item, in list order, whose rectangle contains the point, edges
		// included; a point in the spacing between items hits nothing.
		if(runtimeMenus.size() == 0){
			return;
		}
		MenuWrapper clickedMenu;
		for(int i = 0; i < runtimeMenus.size(); i++){
			clickedMenu = runtimeMenus.get(i);
			if(!(x >= clickedMenu.left && x <= clickedMenu.right)){
				continue;
			}
			if(!(y >= clickedMenu.top && y <= clickedMenu.bottom)){
				continue;
			}
			// A parent with children toggles open or closed; an item without children only fires
			// its listener.
			if(clickedMenu.level == MenuWrapper.FIRSTLEVEL){
				if(clickedMenu.childs == null || clickedMenu.childs.size() <= 0){
					//回调点击效果
					callClickListener(clickedMenu);
					return;
				}
				if(clickedMenu.childsVisibility == MenuWrapper.GONE){
					//显示子菜单
					openChildMenus(clickedMenu);
				}else{
					//隐藏子菜单
					hideChildMenus(clickedMenu);
				}
				return;
			}else if(clickedMenu.level == MenuWrapper.SECONDLEVEL){
				// Selecting a child clears every other selection, re-runs horizontal layout so the
				// child spans to selfWidth, and redraws before the listener runs.
				clearSelectedFlag();
				clickedMenu.isSelectd = true;
				rePosition();
				invalidate();
				//回调点击效果
				callClickListener(clickedMenu);
			}
			return;
		}
	}

	/**
	 * 执行指定菜单的点击事件
	 * @param menuName
	 */
	public void executeClick(String menuName){
		// Same handling as the point version, but it matches the first item whose text equals
		// menuName, which must not be null. Children are found only while their parent is open,
		// since only then are they in runtimeMenus.
		if(runtimeMenus.size() == 0){
			return;
		}
		MenuWrapper clickedMenu;
		for(int i = 0; i < runtimeMenus.size(); i++){
			clickedMenu = runtimeMenus.get(i);
			if(!menuName.equals(clickedMenu.text)){
				continue;
			}
			if(clickedMenu.level == MenuWrapper.FIRSTLEVEL){
				if(clickedMenu.childs == null || clickedMenu.childs.size() <= 0){
					//回调点击效果
					callClickListener(clickedMenu);
					return;
				}
				if(clickedMenu.childsVisibility == MenuWrapper.GONE){
					//显示子菜单
					openChildMenus(clickedMenu);
				}else{
					//隐藏子菜单
					hideChildMenus(clickedMenu);
				}
				return;
			}else if(clickedMenu.level == MenuWrapper.SECONDLEVEL){
				clearSelectedFlag();
				clickedMenu.isSelectd = true;
				rePosition();
				invalidate();
				//回调点击效果
				callClickListener(clickedMenu);
			}
			return;
		}
	}
	
	private void callClickListener(MenuWrapper clickedMenu){
		if(clickedMenu.onClickListener != null){
			clickedMenu.onClickListener.onClick(this);
		}
	}
	
	/**
	 * 打开子菜单
	 */
	private void openChildMenus(MenuWrapper clickedMenu){
		// Collapses any open parent first, then inserts the clicked parent's children directly
		// beneath it and pushes later first-level items below them.
		if(originalMenus.size() == 0){
			return;
		}
		clearSelectedFlag();
		clearChildsVisibilityFlag();
		// clearSecondMenus also restacks first-level items from the first item's current top,
		// closing the previous children's gap.
		clearSecondMenus();
		clickedMenu.childsVisibility = MenuWrapper.VISIBLE;
		int top = 0;
		List<MenuWrapper> menusTemp = new ArrayList<MenuWrapper>();
		for(int i = 0; i < runtimeMenus.size(); i++){
			MenuWrapper mw = runtimeMenus.get(i);
			if(mw == clickedMenu){
				menusTemp.add(mw);
				top = mw.bottom + menuSpacing;
				for(MenuWrapper mw2 : clickedMenu.childs){
					int right = selfWidth - mw2.marginRight;
					int left = selfWidth - selfMaxWidth;
					int bottom = top + mw2.height;
					mw2.setPosition(left, top, right, bottom);
					menusTemp.add(mw2);
					top = mw2.bottom;
					top += menuSpacing;
				}
				// The inner loop runs i to the end, so the outer loop ends after this branch.
				i++;
				// Following first-level items keep their horizontal span and are restacked after
				// the last child.
				for(; i < runtimeMenus.size(); i++){
					mw = runtimeMenus.get(i);
					int right = mw.right;
					int left = mw.left;
					int bottom = top + mw.height;
					mw.setPosition(left, top, right, bottom);
					menusTemp.add(mw);
					top = mw.bottom;
					top += menuSpacing;
				}
			}else{
				menusTemp.add(mw);
			}
		}
		runtimeMenus = menusTemp;
		int useableHeight = selfHeight - paddingBottom;
		int lastMenuBottom = runtimeMenus.get(runtimeMenus.size() - 1).bottom;
		int changeY;
		// If the list now reaches the usable bottom, the animation aims to scroll the clicked
		// parent to the top; otherwise it shifts the list down to meet the usable bottom.
		// assistanceScroll clamps both: with first top -50 and last bottom 420 in a usable height
		// of 500, changeY is 80, but the move stops at 50 when the first top reaches 0.
		if(lastMenuBottom >= useableHeight){
			//打开动画到顶的情况
			changeY = 0 - clickedMenu.top;
		}else{
			//打开动画到底的情况
			changeY = useableHeight - lastMenuBottom;
		}
		MoveAnimation animation = new MoveAnimation(changeY);
		animation.setDuration(1000);
		animation.setInterpolator(new LinearInterpolator());
		startAnimation(animation);
	}

	/**
	 * 放下子菜单
	 */
	private void hideChildMenus(MenuWrapper clickedMenu){
		// Rebuilds runtimeMenus from the first-level items alone and restacks them. If the result
		// no longer reaches the usable bottom, it animates the list down by the gap over 500 ms.
		if(originalMenus.size() == 0){
			return;
		}
		for(MenuWrapper mw : originalMenus){
			mw.childsVisibility = MenuWrapper.GONE;
		}
		List<MenuWrapper> menusTemp = new ArrayList<MenuWrapper>();
		for(int i = 0; i < originalMenus.size(); i++){
			MenuWrapper mwTemp = originalMenus.get(i);
			menusTemp.add(mwTemp);
		}
		int top = 0;
		int i = 0;//必须在下面用
		// Copies runtime positions onto the first-level list up to the first index where both
		// lists hold the same item; top then starts just below that item.
		for(; i < menusTemp.size(); i++){
			MenuWrapper mwRuntime = runtimeMenus.get(i);
			MenuWrapper mwTemp = menusTemp.get(i);
			mwTemp.top = mwRuntime.top;
			mwTemp.left = mwRuntime.left;
			mwTemp.right = mwRuntime.right;
			mwTemp.bottom = mwRuntime.bottom;
			top = mwRuntime.bottom;
			top += menuSpacing;
			if(mwRuntime == mwTemp){
				break;
			}
		}
		// Every later first-level item is restacked menuSpacing under the previous one, which
		// removes the children's space.
		i++;
		for(; i < menusTemp.size(); i++){
			MenuWrapper mw = menusTemp.get(i);
			int right = mw.right;
			int left = mw.left;
			int bottom = top + mw.height;
			mw.setPosition(left, top, right, bottom);
			top = mw.bottom;
			top += menuSpacing;
		}
		runtimeMenus = menusTemp;
		int useableHeight = selfHeight - paddingBottom;
		int lastMenuBottom = menusTemp.get(menusTemp.size() - 1).bottom;
		// When the list still reaches the usable bottom, no scroll is needed, only a redraw.
		if(lastMenuBottom >= useableHeight){
			invalidate();
			return;
		}
		int changeY = useableHeight - lastMenuBottom;
		MoveAnimation animation = new MoveAnimation(changeY);
		animation.setDuration(500);
		animation.setInterpolator(new LinearInterpolator());
		startAnimation(animation);
	}

	/**
	 * Drives the view's own item layout rather than a transform: it ignores t and on each frame
	 * moves the items by changeY scaled by interpolatedTime.
	 */
	public class MoveAnimation extends Animation{

		/**
		 * Initialised when the animation is constructed, so it snapshots the layout just rebuilt
		 * by openChildMenus or hideChildMenus. Every frame offsets from this snapshot, so offsets
		 * do not accumulate.
		 */
		private List<MenuWrapper> copyMenus = copyMenus();
		private int changeY;
		
		public MoveAnimation(int changeY){
			this.changeY = changeY;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Truncated offset so far: changeY -200 at interpolatedTime 0.5 gives -100.
			int currentChangeY = (int) (changeY * interpolatedTime);
			assistanceScroll(copyMenus, currentChangeY);
		}
	}
	
	/**
	 * 复制一个runtimeMenus
	 * @return
	 */
	public List<MenuWrapper> copyMenus(){
		// Copies only size, text and rectangle into new wrappers, which is all assistanceScroll
		// and moveMenus read. Later layout changes to runtimeMenus do not touch the copies.
		List<MenuWrapper> copyMenus = new ArrayList<MenuWrapper>();
		for(int i = 0; i < runtimeMenus.size(); i++){
			MenuWrapper mw = new MenuWrapper(); 
			mw.marginRight = runtimeMenus.get(i).marginRight;
			mw.height = runtimeMenus.get(i).height;
			mw.text = runtimeMenus.get(i).text;
			mw.left = runtimeMenus.get(i).left;
			mw.top = runtimeMenus.get(i).top;
			mw.right = runtimeMenus.get(i).right;
			mw.bottom = runtimeMenus.get(i).bottom;
			copyMenus.add(mw);
		}
		return copyMenus;
	}
	
	/**
	 * 清除所有菜单选中标志
	 */
	private void clearSelectedFlag(){
		// Walks originalMenus and each one's childs list, so children are cleared even when they
		// are not laid out.
		if(originalMenus.size() == 0){
			return;
		}
		for(MenuWrapper mw : originalMenus){
			mw.isSelectd = false;
			if(mw.childs == null || mw.childs.size() == 0){
				continue;
			}
			for(MenuWrapper mw2 : mw.childs){
				mw2.isSelectd = false;
			}
		}
	}

	/**
	 * 清除一级菜单子菜单展开标志
	 */
	private void clearChildsVisibilityFlag(){
		if(originalMenus.size() == 0){
			return;
		}
		for(MenuWrapper mw : originalMenus){
			mw.childsVisibility = MenuWrapper.GONE;
		}
	}

	/**
	 * 清除二级菜单
	 */
	private void clearSecondMenus(){
		// Keeps only first-level items and restacks them from the first item's current top: with
		// that top at -50, height 60 and spacing 3, they span -50 to 10, then 13 to 73.
		if(runtimeMenus.size() == 0){
			return;
		}
		List<MenuWrapper> menusTemp = new ArrayList<MenuWrapper>();
		int top = runtimeMenus.get(0).top;
		for(MenuWrapper mw : runtimeMenus){
			if(mw.level == MenuWrapper.FIRSTLEVEL){
				mw.top = top;
				mw.bottom = mw.height + top;
				menusTemp.add(mw);
				top = mw.bottom;
				top += menuSpacing;
			}
		}
		runtimeMenus = menusTemp;
	}
	
	/**
	 * Empties both lists; measured widths, attribute sizes and paddingBottom are kept.
	 */
	public void reset(){
		runtimeMenus.clear();
		originalMenus.clear();
	}
	
	/**
	 * Only the scroll limits and animation targets use paddingBottom; onDraw still paints down to
	 * selfHeight.
	 */
	public void setPaddingBottom(int paddingBottom){
		this.paddingBottom = paddingBottom;
	}
	
	/**
	 * Click callback for menu items; onClick receives this MySlidingMenu, not the clicked item.
	 */
	public interface MyOnClickListener{
		void onClick(View view);
	}
	
    public CallBack getCallBack() { 
        return callBack; 
    } 

    public void setCallBack(CallBack callBack) { 
        this.callBack = callBack; 
    } 

	public int getFirstLevelMenuMarginRight() {
		return firstLevelMenuMarginRight;
	}

}
