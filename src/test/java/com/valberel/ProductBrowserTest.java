/*
 * Checks the product browser: its starting menu and URL extras, menu groups and buttons, automatic
 * closing of the menu, back navigation, menu updates from the service, the share popup and adding
 * favourites. start() builds the activity and keeps its menu and web view in fields that the
 * helpers and asserts read. The service is turned off before each test, so the bundled menu is
 * used unless a test points Parameters.webservice at the test server. Menu contents are compared
 * as item labels joined with '|'.
 */
package com.valberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valberel.activity.BrowserActivity;
import com.valberel.activity.FavoritesActivity;
import com.valberel.activity.OneMenuActivity;
import com.valberel.util.FavoritiesUtil;
import com.valberel.util.Parameters;
import com.valberel.view.slidingMenu.MenuWrapper;
import com.valberel.view.slidingMenu.MySlidingMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubs.StandinServer;

public class ProductBrowserTest extends AppTestBase {

	private OneMenuActivity browser;
	private MySlidingMenu menu;
	private WebView web;

	/** The menu tests use the bundled menu; the update tests turn the service back on. */
	@Before
	public void bundledMenu() {
		serviceOff();
	}

	/**
	 * Builds and starts the activity and refreshes the fields. Each call replaces them, so asserts
	 * after it concern the newest activity. The controller is returned for tests that drive
	 * lifecycle events.
	 */
	private ActivityController<OneMenuActivity> start(Intent intent) {
		ActivityController<OneMenuActivity> controller = Robolectric.buildActivity(OneMenuActivity.class, intent).setup();
		browser = controller.get();
		menu = (MySlidingMenu) browser.findViewById(R.id.onemenu_mySlidingMenu);
		web = (WebView) browser.findViewById(R.id.onemenu_webview);
		return controller;
	}

	private OneMenuActivity start() {
		start(new Intent());
		return browser;
	}

	/**
	 * Joins the labels of the items now shown, each followed by '|', so three items give "a|b|c|".
	 * MenuRulesTest uses it too.
	 */
	static String texts(MySlidingMenu menu) {
		StringBuilder sb = new StringBuilder();
		for (MenuWrapper m : menu.copyMenus()) {
			sb.append(m.text).append('|');
		}
		return sb.toString();
	}

	private String loaded() {
		return shadowOf(web).getLastLoadedUrl();
	}

	private Callable<Boolean> toastShown(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/**
	 * Open means the menu has a non-zero width and the bulkhead view is visible; both must hold.
	 */
	private boolean menuOpen() {
		return menu.getLayoutParams().width != 0 && browser.findViewById(R.id.onemenu_bulkhead).getVisibility() == View.VISIBLE;
	}

	@Test
	public void startsOnThinkProductsAndHonoursItsExtras() throws Exception {
		// The first product line is shown, the home page loads, and the bundled menu file is
		// copied into the files directory.
		start();
		assertEquals("ThinkPad|ThinkCentre|ThinkVision|", texts(menu));
		assertEquals(Parameters.domain + "/Home/", loaded());
		assertTrue(new File(browser.getFilesDir(), "menus/config.txt").exists());

		// defaultOpen names a group that is opened at start, so its children follow it in the
		// list.
		Intent shortcut = new Intent().putExtra("defaultOpen", "ThinkPad").putExtra("url", Parameters.domain + "/Home/");
		start(shortcut);
		assertTrue(texts(menu).startsWith("ThinkPad|ThinkPad X1 Carbon|"));
		assertEquals(Parameters.domain + "/Home/", loaded());

		// A url extra is used only when it is http or https; any other url leaves the home page
		// loaded.
		start(new Intent().putExtra("url", "javascript:alert(1)"));
		assertEquals("a url that is not http(s) is ignored", Parameters.domain + "/Home/", loaded());
		start(new Intent().putExtra("url", "https://news.example/1"));
		assertEquals("https://news.example/1", loaded());
	}

	@Test
	public void menuItemsGroupsProductLinesAndTheMenuButtons() {
		start();
		// y 150 lands on the third first-level item, which has no children, so its page is loaded.
		tapAt(menu, 50, 150);
		assertEquals("a tap on ThinkVision loads its page", "http://app.example:8080/Products/ThinkVision", loaded());

		// Clicking a group by label opens its children, and clicking it again closes them.
		menu.executeClick("ThinkCentre");
		assertEquals("ThinkPad|ThinkCentre|ThinkCentre M Series|ThinkCentre Tiny|ThinkVision|", texts(menu));
		menu.executeClick("ThinkCentre");
		assertEquals("ThinkPad|ThinkCentre|ThinkVision|", texts(menu));

		menu.executeClick("ThinkPad");
		menu.executeClick("ThinkPad T Series");
		assertEquals("http://app.example:8080/Products/ThinkPad/T", loaded());
		// idleFor lets the closing run before the menu state is read. The open button shows while
		// the menu is closed.
		idleFor(600);
		assertFalse("a child item closes the menu", menuOpen());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.onemenu_openbtn).getVisibility());

		browser.findViewById(R.id.onemenu_openbtn).performClick();
		idleFor(400);
		assertTrue(menuOpen());
		View lenovo = browser.findViewById(R.id.onemenu_lenovoProsbtn);
		assertEquals(View.VISIBLE, lenovo.getVisibility());
		// Each product line button swaps the list to that line's items.
		lenovo.performClick();
		assertEquals("IdeaPad|Yoga|", texts(menu));
		View think = browser.findViewById(R.id.onemenu_thinkProsbtn);
		assertEquals(View.VISIBLE, think.getVisibility());
		think.performClick();
		assertEquals("ThinkPad|ThinkCentre|ThinkVision|", texts(menu));

		// Tapping the bulkhead closes the menu.
		browser.findViewById(R.id.onemenu_bulkhead).performClick();
		idleFor(600);
		assertFalse("the bulkhead closes the menu", menuOpen());
	}

	@Test
	public void menuClosesItselfAfterTenIdleSeconds() throws Exception {
		start();
		// The ten-second idle time is waited out in real time with half a second to spare. The
		// poll then runs idleFor(600) on each round until the menu reads closed.
		Thread.sleep(10500);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				idleFor(600);
				return !menuOpen();
			}
		});
	}

	@Test
	public void autoCloseClosesTheMenuOnFirstFocus() {
		// With autoClose set to "yes", the menu starts open and the first window focus closes it.
		ActivityController<OneMenuActivity> controller = start(new Intent().putExtra("autoClose", "yes"));
		assertTrue(menuOpen());
		controller.windowFocusChanged(true);
		idleFor(600);
		assertFalse(menuOpen());
	}

	@Test
	public void backWalksThePageHistoryThenCloses() {
		start();
		// Two history entries let back go back once. With no history left, the next back finishes
		// the activity.
		shadowOf(web).pushEntryToHistory("http://a.example/");
		shadowOf(web).pushEntryToHistory("http://b.example/");
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(browser.isFinishing());
		assertFalse(web.canGoBack());
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(browser.isFinishing());
	}

	@Test
	public void serviceMenuReplacesTheLocalOneOnceAndItsIconsAreUsed() throws Exception {
		// Points the service at the test server so that the served menu replaces the bundled one.
		Parameters.webservice = base + StandinServer.SERVICE_PATH;
		start();
		waitFor(toastShown("menu updated"));
		File config = new File(browser.getFilesDir(), "menus/config.txt");
		String served = new String(Files.readAllBytes(new File("stubs/data/GetVALBERELMenuJSONString.json").toPath()), "UTF-8");
		// The stored file equals the served JSON with {base} replaced by the server's address, and
		// the icons it names are fetched into menus/images.
		assertEquals(served.replace("{base}", base), new String(Files.readAllBytes(config.toPath()), "UTF-8"));
		assertTrue(new File(browser.getFilesDir(), "menus/images/thinkpad.png").exists());
		assertTrue(new File(browser.getFilesDir(), "menus/images/yoga.png").exists());
		menu.executeClick("ThinkPad");
		assertTrue("the menu is redrawn from the new file", texts(menu).contains("ThinkPad X1 Yoga"));
		// The fetched icon is 20 high, against 30 for the bundled one in MenuRulesTest, so the
		// fetched file is the one used.
		assertEquals("the downloaded icon is preferred", 20, MenuRulesTest.items(menu).get(0).image.getHeight());
		menu.executeClick("ThinkVision");
		assertEquals("an item without childs loads its page", base + "/Products/ThinkVision", loaded());

		// Restarting against the same served menu shows no toast, since the stored file already
		// equals it.
		ShadowToast.reset();
		start();
		Thread.sleep(1000);
		idle();
		assertNull("an unchanged menu changes nothing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noServiceKeepsTheBundledMenu() throws Exception {
		// With the service off, no toast appears and the stored menu has none of the served items.
		start();
		Thread.sleep(1000);
		idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(new String(Files.readAllBytes(new File(browser.getFilesDir(), "menus/config.txt").toPath()), "UTF-8")
				.contains("X1 Yoga"));
	}

	/**
	 * The menu key opens the popup. The first child of its content view holds the tiles as rows of
	 * LinearLayouts, which shareTile reads by row and column.
	 */
	private LinearLayout sharePopup() {
		browser.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		return (LinearLayout) ((LinearLayout) popup().getContentView()).getChildAt(0);
	}

	private static View shareTile(LinearLayout tiles, int row, int column) {
		return ((LinearLayout) tiles.getChildAt(row)).getChildAt(column);
	}

	@Test
	public void sharePopupTiles() {
		// Tile (1, 0) starts a view intent whose URL carries the tagged page title and the page
		// url. %3A and %2F are decoded before the comparison.
		start(new Intent().putExtra("url", "http://shop.example/x1"));
		tap(shareTile(sharePopup(), 1, 0));
		Intent tweet = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertEquals("https://twitter.com/intent/tweet?text=【valberel】" + web.getTitle() + "&url=http://shop.example/x1",
				tweet.getData().toString().replace("%3A", ":").replace("%2F", "/"));

		// Tile (1, 1) starts a send intent for a result. RESULT_OK gives the finished toast, and a
		// cancel gives a toast starting with "Error: ".
		tap(shareTile(sharePopup(), 1, 1));
		IntentForResult share = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_SEND, share.intent.getAction());
		assertEquals("http://shop.example/x1", share.intent.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(browser).receiveResult(share.intent, Activity.RESULT_OK, new Intent());
		assertEquals("feed finished!", ShadowToast.getTextOfLatestToast());
		tap(shareTile(sharePopup(), 1, 1));
		share = shadowOf(browser).getNextStartedActivityForResult();
		shadowOf(browser).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));

		// Tile (2, 0) opens the contact page in BrowserActivity with a title and href, and tile
		// (0, 0) finishes the browser.
		tap(shareTile(sharePopup(), 2, 0));
		Intent contact = shadowOf(browser).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), contact.getComponent().getClassName());
		assertEquals("Contact US", contact.getStringExtra("title"));
		assertEquals(Parameters.domain + "/Feedback", contact.getStringExtra("href"));

		tap(shareTile(sharePopup(), 0, 0));
		assertTrue(browser.isFinishing());
	}

	@Test
	public void addFavouriteChecksItsFieldsAndStoresIt() {
		start(new Intent().putExtra("url", "http://shop.example/x1"));
		// Tile (2, 1) opens the add-favourite popup, filled with the page url and title.
		tap(shareTile(sharePopup(), 2, 1));
		View add = popup().getContentView();
		EditText name = (EditText) add.findViewById(R.id.addFavorities_name);
		EditText href = (EditText) add.findViewById(R.id.addFavorities_href);
		assertEquals("http://shop.example/x1", href.getText().toString());
		assertEquals(String.valueOf(web.getTitle()), name.getText().toString());

		// An empty name is refused first. A href of only a space counts as empty, so it is refused
		// too.
		name.setText("");
		add.findViewById(R.id.addFavorities_saveBtn).performClick();
		assertEquals("Please enter a valid name", ShadowToast.getTextOfLatestToast());
		name.setText("X1 offer");
		href.setText(" ");
		add.findViewById(R.id.addFavorities_saveBtn).performClick();
		assertEquals("Please fill in the web site", ShadowToast.getTextOfLatestToast());
		href.setText("http://shop.example/x1");
		// A valid save hides the popup and stores the entry, which the favourites list then shows.
		add.findViewById(R.id.addFavorities_saveBtn).performClick();
		assertEquals("Added successfully", ShadowToast.getTextOfLatestToast());
		assertFalse(popup().isShowing());
		assertEquals("X1 offer", FavoritiesUtil.getFavorities(browser).get(0).getName());

		FavoritesActivity list = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		TextView item = (TextView) list.findViewById(R.id.favorites_item_name);
		assertNotNull(item);
		assertEquals("X1 offer", item.getText().toString());
	}
}
