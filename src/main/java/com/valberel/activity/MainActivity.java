/*
 * Builds the home screen as a grid of coloured tiles. The grid is sized from the visible window
 * frame the first time the window gets focus, and most tiles start another activity when tapped.
 * Two views built at runtime get fixed ids so later callbacks can find them: the news tile, which
 * onDestroy stops, and the fifth row, which holds the favorites. That row is rebuilt from
 * FavoritiesUtil whenever the activity restarts, and after the settings popup saves which
 * favorites are selected. The popup and the row share the favorites data only through
 * FavoritiesUtil reads and writes.
 */
package com.valberel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valberel.R;
import com.valberel.activity.handler.MainHandler;
import com.valberel.util.FavoritiesUtil;
import com.valberel.util.Parameters;
import com.valberel.view.FavoritiesHomeGridWidget;
import com.valberel.view.HomeGridWidget;
import com.valberel.view.HomeGridWidget.MyOnClickListener;
import com.valberel.view.NewsHomeGridWidget;
import com.valberel.wrapper.FavoritiesWrapper;

import java.util.List;

public class MainActivity extends BaseActivity
{

	// 动态创建的控件使用固定ID，便于之后通过findViewById查找
	private int newsGridWidgetId = 65536 * 3 + 1;
	/**
	 * This works out to 196608, and the news widget id is one higher at 196609, so the two runtime
	 * ids differ. onDestroy and reCreateFavoritiesView find these views by these ids rather than
	 * by holding references.
	 */
	private int row5LayoutId = 65536 * 3;

	/**
	 * The handler is built with this activity and is later handed the root layout in onCreate and
	 * the news widget once the grid is built.
	 */
	private MainHandler mainHandler = new MainHandler(MainActivity.this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only the layout is inflated here. The tiles are added in onWindowFocusChanged, where the
		// visible display frame is measured.
		setContentView(R.layout.main);
		LinearLayout root = (LinearLayout) findViewById(R.id.main_root);
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// These display sizes go only to the log line below. The grid uses the visible frame
		// measured later instead.
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		System.out.println("myshipei:width=" + width + "---height=" + height);
		// The handler receives the root layout before any tile rows have been added to it.
		mainHandler.versionUpdate(root);

	}

	/**
	 * This runs on every focus change, including returns from the popup and other activities. The
	 * child-count check below keeps the grid from being built more than once.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		try
		{
			LinearLayout root = (LinearLayout) findViewById(R.id.main_root);
			// The grid is built only while main_root has no children. Without this guard, each
			// focus change would append another full set of rows.
			if (root.getChildCount() <= 0)
			{
				Rect frame = new Rect();
				// The visible frame leaves out the system bars, so the heights below split only
				// the space the app can draw in.
				this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				int windowWidth = frame.right - frame.left;
				int windowHeight = frame.height();
				int gridSpacing = (int) getResources().getDimension(R.dimen.main_gridSpacing);
				int gridRadius = (int) getResources().getDimension(R.dimen.main_gridRadius);
				LinearLayout row01 = new LinearLayout(MainActivity.this);
				LinearLayout.LayoutParams row01Lp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				row01.setLayoutParams(row01Lp);
				row01.setOrientation(LinearLayout.HORIZONTAL);
				root.addView(row01);
				// Three square tiles share the width with four gaps, one left margin per tile plus
				// the space left at the right edge. For example, width 720 and spacing 10 give
				// (720 - 40) / 3 = 226, and integer division drops any remainder.
				int gridWidth = (windowWidth - gridSpacing * 4) / 3;
				HomeGridWidget gridWidget = new HomeGridWidget(MainActivity.this);
				gridWidget.setRadius(gridRadius);
				gridWidget.setWidthAndHeight(gridWidth, gridWidth);
				gridWidget.setBgColor(R.color.color_C33829);
				gridWidget.setImage(R.drawable.home_image01);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Each tile gets only left and top margins. The gap after the last tile in a row
				// is whatever width is left over.
				lp1.setMargins(gridSpacing, gridSpacing, 0, 0);
				gridWidget.setLayoutParams(lp1);
				row01.addView(gridWidget);
				// This tile opens OneMenuActivity with no extras, unlike the favorites-row tiles,
				// which pass defaultOpen and url.
				gridWidget.setOnClickListener(new MyOnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(MainActivity.this, OneMenuActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.maintoother_enter,
								R.anim.maintoother_exit);
					}

				});
				HomeGridWidget gridWidget1 = new HomeGridWidget(MainActivity.this);
				gridWidget1.setRadius(gridRadius);
				gridWidget1.setWidthAndHeight(gridWidth, gridWidth);
				gridWidget1.setBgColor(R.color.color_7F7F7F);
				gridWidget1.setImage(R.drawable.home_image02);
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp2.setMargins(gridSpacing, gridSpacing, 0, 0);
				gridWidget1.setLayoutParams(lp2);
				gridWidget1.setOnClickListener(new MyOnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(MainActivity.this, FavoritesActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.maintoother_enter,
								R.anim.maintoother_exit);
					}
				});
				row01.addView(gridWidget1);
				HomeGridWidget gridWidget2 = new HomeGridWidget(MainActivity.this);
				gridWidget2.setRadius(gridRadius);
				gridWidget2.setWidthAndHeight(gridWidth, gridWidth);
				gridWidget2.setBgColor(R.color.color_E56961);
				gridWidget2.setImage(R.drawable.home_image03);
				LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp3.setMargins(gridSpacing, gridSpacing, 0, 0);
				gridWidget2.setLayoutParams(lp3);
				gridWidget2.setOnClickListener(new MyOnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
						// The page address is Parameters.domain plus a fixed path, sent under
						// "href" along with a "title" extra.
						intent.putExtra("title", "Search");
						intent.putExtra("href", Parameters.domain + "/Search");
						startActivity(intent);
						overridePendingTransition(R.anim.maintoother_enter,
								R.anim.maintoother_exit);
					}

				});
				row01.addView(gridWidget2);
				LinearLayout row02 = new LinearLayout(MainActivity.this);
				LinearLayout.LayoutParams row02Lp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				row02.setLayoutParams(row02Lp);
				row02.setOrientation(LinearLayout.HORIZONTAL);
				root.addView(row02);
				// The remaining height after the square first row and six spacings is split among
				// four rows. For example, height 1200, spacing 10 and gridWidth 226 give (1200 -
				// 60 - 226) / 4 = 228.
				int gridHeight = (windowHeight - gridSpacing * 6 - gridWidth) / 4;
				HomeGridWidget gridWidget3 = new HomeGridWidget(MainActivity.this);
				gridWidget3.setRadius(gridRadius);
				// A wide tile spans two columns plus the gap between them: 2 * 226 + 10 = 462.
				// With its margin and the narrow tile, row two then spans 10 + 462 + 10 + 226 =
				// 708, the same as row one's three tiles of 236 each.
				gridWidget3.setWidthAndHeight(gridWidth * 2 + gridSpacing, gridHeight);
				gridWidget3.setBgColor(R.color.color_E56961);
				gridWidget3.setImage(R.drawable.home_image04);
				LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp4.setMargins(gridSpacing, gridSpacing, 0, 0);
				gridWidget3.setLayoutParams(lp4);
				gridWidget3.setOnClickListener(new MyOnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// This tile opens the settings popup over the current screen instead of
						// starting an activity.
						openSetPage();
					}
				});
				row02.addView(gridWidget3);
				HomeGridWidget gridWidget4 = new HomeGridWidget(MainActivity.this);
				gridWidget4.setRadius(gridRadius);
				gridWidget4.setWidthAndHeight(gridWidth, gridHeight);
				gridWidget4.setBgColor(R.color.color_7F7F7F);
				gridWidget4.setImage(R.drawable.home_image05);
				LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp5.setMargins(gridSpacing, gridSpacing, 0, 0);
				gridWidget4.setLayoutParams(lp5);
				gridWidget4.setOnClickListener(new MyOnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(MainActivity.this, BrowserActivity.class);
						intent.putExtra("title", "Feedback");
						intent.putExtra("href", Parameters.domain + "/Feedback");
						startActivity(intent);
						overridePendingTransition(R.anim.maintoother_enter,
								R.anim.maintoother_exit);
					}

				});
				row02.addView(gridWidget4);
				LinearLayout row03 = new LinearLayout(MainActivity.this);
				LinearLayout.LayoutParams row03Lp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				row03.setLayoutParams(row03Lp);
				row03.setOrientation(LinearLayout.HORIZONTAL);
				root.addView(row03);
				HomeGridWidget gridWidget5 = new HomeGridWidget(MainActivity.this);
				gridWidget5.setRadius(gridRadius);
				gridWidget5.setWidthAndHeight(gridWidth, gridHeight);
				gridWidget5.setBgColor(R.color.color_333333);
				gridWidget5.setImage(R.drawable.home_image06);
				LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp6.setMargins(gridSpacing, gridSpacing, 0, 0);
				gridWidget5.setLayoutParams(lp6);
				gridWidget5.setOnClickListener(new MyOnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(MainActivity.this, OfflinepdfActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.maintoother_enter,
								R.anim.maintoother_exit);
					}
				});
				row03.addView(gridWidget5);
				HomeGridWidget gridWidget6 = new HomeGridWidget(MainActivity.this);
				gridWidget6.setRadius(gridRadius);
				// Row three mirrors row two, with the narrow tile first and the wide tile second.
				gridWidget6.setWidthAndHeight(gridWidth * 2 + gridSpacing, gridHeight);
				gridWidget6.setBgColor(R.color.color_B91504);
				gridWidget6.setImage(R.drawable.home_image07);
				LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp7.setMargins(gridSpacing, gridSpacing, 0, 0);
				gridWidget6.setLayoutParams(lp7);
				gridWidget6.setOnClickListener(new MyOnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(MainActivity.this, AboutActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.maintoother_enter,
								R.anim.maintoother_exit);
					}

				});
				row03.addView(gridWidget6);
				// 这一部分为新闻版块
				LinearLayout row04 = new LinearLayout(MainActivity.this);
				LinearLayout.LayoutParams row04Lp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				row04.setLayoutParams(row04Lp);
				row04.setOrientation(LinearLayout.HORIZONTAL);
				root.addView(row04);
				NewsHomeGridWidget newsGridWidget = new NewsHomeGridWidget(MainActivity.this);
				// The fixed id lets onDestroy find this widget after the build.
				newsGridWidget.setId(newsGridWidgetId);
				newsGridWidget.setRadius(gridRadius);
				// The news tile spans the full width less its left margin and a matching right
				// gap: 720 - 20 = 700 in the example.
				newsGridWidget.setWidthAndHeight(windowWidth - gridSpacing * 2, gridHeight);
				newsGridWidget.setBgColor(R.color.color_EB3C33);
				newsGridWidget.setImage(R.drawable.home_image08);
				LinearLayout.LayoutParams lp8 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp8.setMargins(gridSpacing, gridSpacing, 0, 0);
				newsGridWidget.setLayoutParams(lp8);
				newsGridWidget.setActivity(MainActivity.this);
				row04.addView(newsGridWidget);
				// createNews is called only after the widget has its size, its activity and its
				// place in row four.
				mainHandler.createNews(newsGridWidget);
				LinearLayout row5Layout = new LinearLayout(MainActivity.this);
				// This id is how reCreateFavoritiesView finds the row later to refill it.
				row5Layout.setId(row5LayoutId);
				LinearLayout.LayoutParams row05Lp = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				row5Layout.setLayoutParams(row05Lp);
				row5Layout.setOrientation(LinearLayout.HORIZONTAL);
				root.addView(row5Layout);
				// The favorites row is filled by the same method used for rebuilds, so it uses the
				// same metrics computed above.
				createFavoritiesView(windowWidth, windowHeight, gridSpacing, gridRadius, gridWidth,
						gridHeight, row5Layout);
			}
		}
		catch (Exception e)
		{
			// If any step throws, the rows already added stay in place. Because root is no longer
			// empty, later focus changes skip the build.
			e.printStackTrace();
		}

	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Each return from a stopped state rebuilds row five from the stored favorites, so
		// selections changed elsewhere show up.
		reCreateFavoritiesView();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// This is null when the grid was never built, which is why the null check follows.
		NewsHomeGridWidget newsGridWidget = (NewsHomeGridWidget) this
				.findViewById(newsGridWidgetId);
		if (newsGridWidget != null)
		{
			newsGridWidget.closeRollingNews(); // 确保程序退出了，滚动图也就不在滚动了
		}
	}

	// 设置页面
	private void openSetPage()
	{
		LayoutInflater inflate = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout setLayout = (LinearLayout) inflate.inflate(R.layout.set, null);
		// An alpha of 200 out of 255 leaves the popup background partly see-through over the home
		// grid.
		setLayout.getBackground().setAlpha(200);
		LinearLayout root = (LinearLayout) findViewById(R.id.main_root);
		final PopupWindow popupWindow = new PopupWindow(setLayout, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		popupWindow.setFocusable(true);
		// PopupWindow needs a background drawable to respond to outside touches and the back key,
		// which setOutsideTouchable relies on.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
		setLayout.setClickable(true);
		// Tapping the dimmed area around the dialog closes the popup. The dialog itself consumes
		// its own clicks, so taps inside it do not reach this listener.
		setLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();
			}
		});
		final LinearLayout listLayout = (LinearLayout) setLayout.findViewById(R.id.set_listLayout);
		final LinearLayout nolistLayout = (LinearLayout) setLayout
				.findViewById(R.id.set_nolistLayout);
		LinearLayout dialogLayout = (LinearLayout) setLayout.findViewById(R.id.set_dialogLayout);
		dialogLayout.setClickable(true);
		// 拦截对话框区域的点击，避免关闭弹窗
		dialogLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		// The list is read once when the popup opens. Saving changes these same wrapper objects
		// and writes them back.
		final List<FavoritiesWrapper> favorities = FavoritiesUtil.getFavorities(this);
		if (favorities != null && favorities.size() > 0)
		{
			listLayout.setVisibility(View.VISIBLE);
			// One checkbox row is added per favorite, in list order. The save handler depends on
			// this order, because it matches child i to favorities.get(i).
			for (int i = 0; i < favorities.size(); i++)
			{
				FavoritiesWrapper wrapper = favorities.get(i);
				LinearLayout setItemLayout = (LinearLayout) inflate.inflate(R.layout.set_item, null);
				CheckBox ckb = (CheckBox) setItemLayout.findViewById(R.id.set_item_ckb);
				ckb.setText(wrapper.getName());
				// The checkbox is only ever set to checked here. An unselected favorite keeps the
				// checkbox's initial state from the set_item layout.
				if (wrapper.isSelcted())
				{
					ckb.setChecked(true);
				}
				listLayout.addView(setItemLayout);
			}
		}
		else
		{
			// With no stored favorites, the empty-list section is shown instead and the list
			// section is left as it was.
			nolistLayout.setVisibility(View.VISIBLE);
		}
		Button saveBtn = (Button) setLayout.findViewById(R.id.set_saveBtn);
		Button cancelBtn = (Button) setLayout.findViewById(R.id.set_cancelBtn);
		cancelBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();
			}
		});
		saveBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With nothing to save, the button just closes the popup.
				if (null == favorities || favorities.size() == 0)
				{
					popupWindow.dismiss();
				}
				else
				{
					int childNum = listLayout.getChildCount();
					for (int i = 0; i < childNum; i++)
					{
						LinearLayout childLayout = (LinearLayout) listLayout.getChildAt(i);
						// This expects the checkbox to be the first child of each set_item row,
						// and it expects listLayout to hold exactly one row per favorite.
						CheckBox ckb = (CheckBox) childLayout.getChildAt(0);
						FavoritiesWrapper f = favorities.get(i);
						f.setSelcted(ckb.isChecked());
					}
					// The whole list is written back. On success, row five is rebuilt and the
					// popup closes. On failure, the popup stays open with the user's checks kept.
					boolean isSuccess = FavoritiesUtil.updateFavorities(MainActivity.this, favorities);
					if (isSuccess)
					{
						showToast("Set successfully");
						reCreateFavoritiesView();
						popupWindow.dismiss();
					}
					else
					{
						showToast("Set failed");
					}
				}
			}
		});
	}

	/**
	 * Clears the given row and refills it based on the number of selected favorites. With none, it
	 * shows two default tiles. With one, it shows that favorite beside one default tile. With more
	 * than one, it shows one tile per favorite and shares the width among them.
	 */
	private void createFavoritiesView(int windowWidth, int windowHeight, int gridSpacing,
			int gridRadius, int gridWidth, int gridHeight, LinearLayout row)
	{
		try
		{
			// Clearing first makes repeated calls replace the row's tiles rather than append to
			// them.
			row.removeAllViews();
			// Two tiles share the width with three gaps. For example, (720 - 30) / 2 = 345.
			int rowWidgetWidth = (windowWidth - gridSpacing * 3) / 2;
			// Only favorites marked selected are used here, unlike the popup, which lists all of
			// them.
			List<FavoritiesWrapper> favorities = FavoritiesUtil.getSelectedFavorities(this);
			if (null == favorities || favorities.size() == 0)
			{
				HomeGridWidget gridWidget = new HomeGridWidget(MainActivity.this);
				gridWidget.setRadius(gridRadius);
				gridWidget.setWidthAndHeight(rowWidgetWidth, gridHeight);
				gridWidget.setBgColor(R.color.color_333333);
				gridWidget.setImage(R.drawable.home_image09);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp1.setMargins(gridSpacing, gridSpacing, 0, 0);
				gridWidget.setLayoutParams(lp1);
				// The two default tiles both open OneMenuActivity at Parameters.domain + "/Home/".
				// They differ only in their defaultOpen value, colour and image.
				gridWidget.setOnClickListener(new MyOnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(MainActivity.this, OneMenuActivity.class);
						intent.putExtra("defaultOpen", "ThinkPad");
						intent.putExtra("url", Parameters.domain + "/Home/");
						startActivity(intent);
						overridePendingTransition(R.anim.maintoother_enter,
								R.anim.maintoother_exit);
					}

				});
				row.addView(gridWidget);
				HomeGridWidget gridWidget1 = new HomeGridWidget(MainActivity.this);
				gridWidget1.setRadius(gridRadius);
				gridWidget1.setWidthAndHeight(rowWidgetWidth, gridHeight);
				gridWidget1.setBgColor(R.color.color_B91504);
				gridWidget1.setImage(R.drawable.home_image10);
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp2.setMargins(gridSpacing, gridSpacing, 0, 0);
				gridWidget1.setLayoutParams(lp2);
				gridWidget1.setOnClickListener(new MyOnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						Intent intent = new Intent(MainActivity.this, OneMenuActivity.class);
						intent.putExtra("defaultOpen", "ThinkCentre");
						intent.putExtra("url", Parameters.domain + "/Home/");
						startActivity(intent);
						overridePendingTransition(R.anim.maintoother_enter,
								R.anim.maintoother_exit);
					}
				});
				row.addView(gridWidget1);
			}
			else
			{
				// With exactly one favorite, it takes the dark left tile and a red default tile
				// fills the right half.
				if (favorities.size() == 1)
				{
					FavoritiesWrapper wrapper = favorities.get(0);
					FavoritiesHomeGridWidget favoritiesGridWidget = new FavoritiesHomeGridWidget(
							MainActivity.this);
					favoritiesGridWidget.setRadius(gridRadius);
					favoritiesGridWidget.setWidthAndHeight(rowWidgetWidth, gridHeight);
					favoritiesGridWidget.setBgColor(R.color.color_333333);
					favoritiesGridWidget.setImage(R.drawable.favorities_normal);
					favoritiesGridWidget.setFavoritiesName(wrapper.getName());
					LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp3.setMargins(gridSpacing, gridSpacing, 0, 0);
					favoritiesGridWidget.setLayoutParams(lp3);
					// The favorite's href is attached to this tile's click.
					setOnLinkClickListener(favoritiesGridWidget, wrapper.getHref());
					row.addView(favoritiesGridWidget);
					HomeGridWidget gridWidget1 = new HomeGridWidget(MainActivity.this);
					gridWidget1.setRadius(gridRadius);
					gridWidget1.setWidthAndHeight(rowWidgetWidth, gridHeight);
					gridWidget1.setBgColor(R.color.color_B91504);
					gridWidget1.setImage(R.drawable.home_image09);
					LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp2.setMargins(gridSpacing, gridSpacing, 0, 0);
					gridWidget1.setLayoutParams(lp2);
					gridWidget1.setOnClickListener(new MyOnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(MainActivity.this, OneMenuActivity.class);
							intent.putExtra("defaultOpen", "ThinkPad");
							intent.putExtra("url", Parameters.domain + "/Home/");
							startActivity(intent);
							overridePendingTransition(R.anim.maintoother_enter,
									R.anim.maintoother_exit);
						}
					});
					row.addView(gridWidget1);
				}
				else
				{
					// Every selected favorite gets a tile of the same width in this one horizontal
					// row, with no wrapping, so the width is shared out among them all. The first
					// tile is dark and the rest are red.
					for (int i = 0; i < favorities.size(); i++)
					{
						FavoritiesWrapper wrapper = favorities.get(i);
						FavoritiesHomeGridWidget favoritiesGridWidget = new FavoritiesHomeGridWidget(
								MainActivity.this);
						favoritiesGridWidget.setRadius(gridRadius);
						// The width is shared evenly, with one more gap than there are tiles. For
						// example, 4 favorites, width 720 and spacing 10 give (720 - 50) / 4 =
						// 167.
						favoritiesGridWidget.setWidthAndHeight((windowWidth - gridSpacing
								* (favorities.size() + 1)) / favorities.size(), gridHeight);
						if (i == 0)
						{
							favoritiesGridWidget.setBgColor(R.color.color_333333);
						}
						else
						{
							favoritiesGridWidget.setBgColor(R.color.color_B91504);
						}
						favoritiesGridWidget.setImage(R.drawable.favorities_normal);
						favoritiesGridWidget.setFavoritiesName(wrapper.getName());
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lp.setMargins(gridSpacing, gridSpacing, 0, 0);
						favoritiesGridWidget.setLayoutParams(lp);
						setOnLinkClickListener(favoritiesGridWidget, wrapper.getHref());
						row.addView(favoritiesGridWidget);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Recomputes the layout metrics and refills row five. The formulas repeat those in
	 * onWindowFocusChanged and must stay in step with them, or row five would stop lining up with
	 * the tiles above.
	 */
	private void reCreateFavoritiesView()
	{
		try
		{
			// This is null if the grid has not been built yet. In that case createFavoritiesView
			// throws on the null row, and its own catch prints the error.
			LinearLayout row5Layout = (LinearLayout) this.findViewById(row5LayoutId);
			Rect frame = new Rect();
			this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			int windowWidth = frame.right - frame.left;
			int windowHeight = frame.height();
			int gridSpacing = (int) getResources().getDimension(R.dimen.main_gridSpacing);
			int gridRadius = (int) getResources().getDimension(R.dimen.main_gridRadius);
			int gridWidth = (windowWidth - gridSpacing * 4) / 3;
			// Same example as the build: height 1200 gives (1200 - 60 - 226) / 4 = 228.
			int gridHeight = (windowHeight - gridSpacing * 6 - gridWidth) / 4;
			createFavoritiesView(windowWidth, windowHeight, gridSpacing, gridRadius, gridWidth,
					gridHeight, row5Layout);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Any HomeGridWidget can be passed here, including the favorites tiles. Each call captures its
	 * own href, so every tile opens its own link.
	 */
	private void setOnLinkClickListener(HomeGridWidget view, final String href)
	{
		view.setOnClickListener(new MyOnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MainActivity.this, OneMenuActivity.class);
				// An empty defaultOpen together with the favorite's href as url sets favorite
				// links apart from the default tiles, which pass a non-empty name and the "/Home/"
				// url.
				intent.putExtra("defaultOpen", "");
				intent.putExtra("url", href);
				startActivity(intent);
				overridePendingTransition(R.anim.maintoother_enter, R.anim.maintoother_exit);
			}

		});
	}
}
