/*
 * Checks the sliding product menu in four areas: whether a served menu counts as an update, how
 * colours and icons are read from the stored menu file, how clicks reach items by position or by
 * label, and how scrolling is clamped. The update and colour tests start the full product browser
 * and read its live item list through reflection. The click, drawing and scroll tests build a menu
 * on its own with fixed pixel sizes, so every coordinate can be worked out by hand. Item listeners
 * record their labels in the shared clicks list, which each test compares as a string.
 */
package com.valberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;

import com.valberel.activity.OneMenuActivity;
import com.valberel.view.slidingMenu.MenuWrapper;
import com.valberel.view.slidingMenu.MySlidingMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The rules that the product menu rests on: update detection, colours, icons, clicks, scrolling. */
public class MenuRulesTest extends AppTestBase {

	/**
	 * Reads the private runtimeMenus list by reflection, so renaming that field breaks this helper
	 * and ProductBrowserTest, which also calls it. The reference returned is the field's own list,
	 * so it shows what the menu holds at the moment of the call.
	 */
	@SuppressWarnings("unchecked")
	static List<MenuWrapper> items(MySlidingMenu menu) throws Exception {
		Field field = MySlidingMenu.class.getDeclaredField("runtimeMenus");
		field.setAccessible(true);
		return (List<MenuWrapper>) field.get(menu);
	}

	private static MySlidingMenu menuOf(OneMenuActivity activity) {
		return (MySlidingMenu) activity.findViewById(R.id.onemenu_mySlidingMenu);
	}

	/**
	 * Reads the bundled menu from the source assets by a path relative to the working directory,
	 * so the tests must run from the module root.
	 */
	private static String bundledMenu() throws Exception {
		return new String(Files.readAllBytes(new File("src/main/assets/menus/config.txt").toPath()), "UTF-8");
	}

	/** Starts the product browser against a service that answers with the given menu. */
	private boolean menuUpdatedBy(String servedMenu) throws Exception {
		serviceAnswering("GetVALBERELMenuJSONString", servedMenu);
		Robolectric.buildActivity(OneMenuActivity.class).setup();
		// The check runs off the main thread, and the one-second sleep gives it time to end before
		// the toast is read. A slower check would make this read false, and only the exact text
		// "menu updated" counts as an update.
		Thread.sleep(1000);
		idle();
		return "menu updated".equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyAChangedOrNewItemOfTheServerCountsAsAnUpdate() throws Exception {
		String bundled = bundledMenu();
		// Removes one item object together with the comma before it, leaving the bundled menu
		// minus that item. The assert below guards that the pattern still matches the bundled
		// file.
		String dropped = bundled.replaceAll(",\\s*\\{\"name\": \"ThinkVision\"[^}]*\\}", "");
		assertTrue(!dropped.contains("ThinkVision"));
		// An answer that is no menu must neither count as an update nor overwrite the stored menu,
		// which still equals the bundled text.
		assertEquals(false, menuUpdatedBy("<html>busy</html>"));
		assertEquals("an answer that is no menu keeps the file", bundled,
				new String(Files.readAllBytes(new File(app.getFilesDir(), "menus/config.txt").toPath()), "UTF-8"));
		assertEquals("a menu that only drops items is no update", false, menuUpdatedBy(dropped));
		// Changes only the colour of the last child of the last list, so an existing item differs
		// and this counts as an update. The replaced text includes a newline and two tabs, so it
		// depends on the exact layout of the bundled file.
		assertEquals(true, menuUpdatedBy(bundled.replace("ffC33829\"}\n\t\t]", "ff000000\"}\n\t\t]")));
	}

	@Test
	public void coloursAndIconsOfTheMenu() throws Exception {
		// With the service off, the activity reads the menu file written below in the app's files
		// directory.
		serviceOff();
		File menus = new File(app.getFilesDir(), "menus");
		new File(menus, "images").mkdirs();
		// Four children of the first product line cover the colour and icon rules. a has an opaque
		// colour and a slash path, b a half-alpha colour and a backslash path, c no colour and
		// mixed separators, and d an icon name that finds nothing. The second product line has no
		// childs key.
		String config = "[{\"name\": \"ThinkProducts\", \"childs\": ["
				+ "{\"name\": \"a\", \"img_url\": \"x/y/thinkpad.png\", \"bgColor\": \"ffDA291E\", \"childs\": []},"
				+ "{\"name\": \"b\", \"img_url\": \"x\\\\thinkpad.png\", \"bgColor\": \"80102030\", \"childs\": []},"
				+ "{\"name\": \"c\", \"img_url\": \"x/y\\\\thinkpad.png\", \"childs\": []},"
				+ "{\"name\": \"d\", \"img_url\": \"missing.png\", \"childs\": []}]}, {\"name\": \"LenovoProducts\"}]";
		FileOutputStream out = new FileOutputStream(new File(menus, "config.txt"));
		out.write(config.getBytes("UTF-8"));
		out.close();
		OneMenuActivity browser = Robolectric.buildActivity(OneMenuActivity.class).setup().get();
		List<MenuWrapper> items = items(menuOf(browser));
		// bgColor is read as eight hex digits with alpha first, so "80102030" gives 0x80102030 and
		// keeps its low alpha instead of being made opaque.
		assertEquals(0xFFDA291E, items.get(0).bgColor);
		assertEquals(0x80102030, items.get(1).bgColor);
		assertEquals("no colour gives the default red", 0xFFDA291E, items.get(2).bgColor);
		for (int i = 0; i < 3; i++) {
			// Only the part after the last / or \ is used, so all three paths lead to the same
			// icon, which loads 30 pixels high. d's name finds no icon, so its image stays null.
			assertNotNull("icon " + i + " is found after the last / or \\", items.get(i).image);
			assertEquals(30, items.get(i).image.getHeight());
		}
		assertNull(items.get(3).image);

		// Switches to the second product line, whose entry lacks childs. The list is read again
		// through items() after the switch, and it must be empty.
		browser.lenovoProsClick(browser.findViewById(R.id.onemenu_lenovoProsbtn));
		assertEquals("a product line without childs shows an empty menu", 0, items(menuOf(browser)).size());
	}

	/**
	 * Labels of clicked items in click order. JUnit makes a new instance for each test, so every
	 * test starts with an empty list.
	 */
	private final List<String> clicks = new ArrayList<String>();

	/**
	 * Builds an item whose listener appends its label to clicks, so an assert can see which item a
	 * click reached.
	 */
	private MenuWrapper item(final String text, List<MenuWrapper> childs) {
		MenuWrapper menu = new MenuWrapper();
		menu.text = text;
		menu.onClickListener = new MySlidingMenu.MyOnClickListener() {
			@Override
			public void onClick(View view) {
				clicks.add(text);
			}
		};
		return menu;
	}

	/** A 300 x 400 menu with first-level items 60 high and 20 short of the right edge. */
	private MySlidingMenu standaloneMenu(int firstLevelItems) {
		// Pixel units keep the sizes the same at any density. First-level items are 60 high and
		// end 20 before the right edge; second-level items are 40 high and end 30 before it.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.firstLevelMenuHeight, "60px")
				.addAttribute(R.attr.firstLevelMenuMarginRight, "20px")
				.addAttribute(R.attr.secondLevelMenuHeight, "40px")
				.addAttribute(R.attr.secondLevelMenuMarginRight, "30px").build();
		MySlidingMenu menu = new MySlidingMenu(app, attrs);
		menu.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		List<MenuWrapper> childs = new ArrayList<MenuWrapper>();
		childs.add(item("group.1", null));
		childs.add(item("group.2", null));
		// The first first-level item is a group with two children, and the rest are plain items
		// item1, item2 and so on, so standaloneMenu(3) gives group, item1, item2.
		menu.addMenu(item("group", null), childs);
		for (int i = 1; i < firstLevelItems; i++) {
			menu.addMenu(item("item" + i, null), null);
		}
		// The menu is measured again after the items are added, so their rectangles are worked out
		// for 300 by 400 with all of them present.
		menu.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		return menu;
	}

	@Test
	public void clicksByPositionAndByName() {
		MySlidingMenu menu = standaloneMenu(3);
		// With items 60 high, y 100 falls in 60..120, the second item, which is item1. In the next
		// click, x 290 lies past 300 - 20 = 280, in the margin, so it reaches nothing.
		menu.executeClick(10, 100);
		assertEquals("[item1]", clicks.toString());
		menu.executeClick(290, 100);
		assertEquals("the right margin is outside the item", "[item1]", clicks.toString());

		// y 30 hits the group, which opens its children without recording a click. The first
		// child's top is 63, three below the group's bottom, and it ends at 300 - 30 = 270.
		menu.executeClick(10, 30);
		assertEquals("group|group.1|group.2|item1|item2|", ProductBrowserTest.texts(menu));
		List<MenuWrapper> copy = menu.copyMenus();
		assertEquals(63, copy.get(1).top);
		assertEquals(270, copy.get(1).right);
		// A click 5 pixels below the second child's top selects it, and only the selected child
		// stretches to the full width of 300.
		menu.executeClick(10, copy.get(2).top + 5);
		assertEquals("[item1, group.2]", clicks.toString());
		assertEquals("a selected child reaches the right edge", 300, menu.copyMenus().get(2).right);
		assertEquals(270, menu.copyMenus().get(1).right);

		// A click by label records the click and moves the selection just as a tap does, so
		// group.2 goes back to 270. Clicking the group's label then closes its children without a
		// click being recorded.
		menu.executeClick("group.1");
		assertEquals("[item1, group.2, group.1]", clicks.toString());
		assertEquals(270, menu.copyMenus().get(2).right);
		menu.executeClick("group");
		assertEquals("group|item1|item2|", ProductBrowserTest.texts(menu));
		assertEquals("[item1, group.2, group.1]", clicks.toString());
	}

	@Test
	public void aLabelTooWideOnlyByItsSpacesStillDraws() {
		MySlidingMenu menu = standaloneMenu(1);
		// 400 spaces push the label far past the 300-pixel width. The test passes as long as
		// measuring, layout and drawing do not throw.
		menu.addMenu(item("wide" + new String(new char[400]).replace('\0', ' '), null), null);
		menu.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		menu.layout(0, 0, 300, 400);
		menu.draw(new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void scrollingStopsAtBothEnds() {
		// Ten items 60 high need 600 pixels, but with a bottom padding of 50 only 400 - 50 = 350
		// are usable, so the list can move up by at most 250.
		MySlidingMenu menu = standaloneMenu(10);
		menu.setPaddingBottom(50);
		List<MenuWrapper> start = menu.copyMenus();
		// assistanceScroll shifts the items by the delta from the given snapshot. A positive delta
		// moves them down, which is clamped so the first top stays 0.
		menu.assistanceScroll(start, 100);
		assertEquals("the first item cannot leave the top", 0, menu.copyMenus().get(0).top);

		menu.assistanceScroll(start, -1000);
		assertEquals("the last item stops at the usable bottom", 350, menu.copyMenus().get(9).bottom);
		// Scrolling further up from the end, starting from the current positions, keeps the last
		// bottom at 350.
		menu.assistanceScroll(menu.copyMenus(), -10);
		assertEquals(350, menu.copyMenus().get(9).bottom);

		menu.assistanceScroll(menu.copyMenus(), 1000);
		assertEquals(0, menu.copyMenus().get(0).top);

		// Two items need 120 pixels, less than 350, so a delta does not move them.
		MySlidingMenu small = standaloneMenu(2);
		small.assistanceScroll(small.copyMenus(), -30);
		assertEquals("a menu that fits does not scroll", 0, small.copyMenus().get(0).top);
	}
}
