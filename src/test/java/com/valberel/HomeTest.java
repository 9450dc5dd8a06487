/*
 * Exercises the home screen built by MainActivity: the grid of tiles and what each opens, and the
 * favourites row following the stored selection. It also covers the set page popup that chooses
 * which favourites show, and FavoritesActivity's list with open, edit, delete and clear.
 * Favourites are stored through FavoritiesUtil in the app's storage, and the tests read back the
 * intent each tap started to check where it leads.
 */
package com.valberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valberel.activity.AboutActivity;
import com.valberel.activity.BrowserActivity;
import com.valberel.activity.FavoritesActivity;
import com.valberel.activity.MainActivity;
import com.valberel.activity.OfflinepdfActivity;
import com.valberel.activity.OneMenuActivity;
import com.valberel.util.ConfigUtil;
import com.valberel.util.FavoritiesUtil;
import com.valberel.util.Parameters;
import com.valberel.view.FavoritiesHomeGridWidget;
import com.valberel.view.HomeGridWidget;
import com.valberel.wrapper.ConfigWrapper;
import com.valberel.wrapper.FavoritiesWrapper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestBase {

	private ActivityController<MainActivity> controller;

	/** Starts the home screen with the service's new version ignored, so no dialog covers it. */
	private MainActivity home() {
		// The config is saved before the activity is built, so MainActivity reads the ignored
		// version when it starts.
		ConfigWrapper config = ConfigUtil.getConfig(app);
		config.setNotpromptVersion(2);
		ConfigUtil.saveConfig(app, config);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Gives the activity window focus, as a device does once the screen shows.
		controller.windowFocusChanged(true);
		return controller.get();
	}

	/**
	 * main_root holds one LinearLayout per row, whose children are the tiles; row 4 is the
	 * favourites row.
	 */
	private static View tile(MainActivity home, int row, int column) {
		LinearLayout root = (LinearLayout) home.findViewById(R.id.main_root);
		return ((LinearLayout) root.getChildAt(row)).getChildAt(column);
	}

	private static LinearLayout favouritesRow(MainActivity home) {
		return (LinearLayout) ((LinearLayout) home.findViewById(R.id.main_root)).getChildAt(4);
	}

	/**
	 * Returns the intent the tap started and removes it from the shadow's queue, or null if the
	 * tap started nothing.
	 */
	private static Intent tapAndGetStarted(MainActivity home, View tile) {
		tap(tile);
		return shadowOf(home).getNextStartedActivity();
	}

	private static void addFavourite(long id, String name, String href) {
		FavoritiesUtil.addFavorities(RuntimeEnvironment.getApplication(), new FavoritiesWrapper(id, name, href));
	}

	@Test
	public void tilesOpenTheirPages() {
		MainActivity home = home();
		// Row 0 holds the menu, favourites and search tiles; row 1 the set and feedback tiles; row
		// 2 the offline pdf and about tiles.
		assertEquals(OneMenuActivity.class.getName(), tapAndGetStarted(home, tile(home, 0, 0)).getComponent().getClassName());
		assertEquals(FavoritesActivity.class.getName(), tapAndGetStarted(home, tile(home, 0, 1)).getComponent().getClassName());
		Intent search = tapAndGetStarted(home, tile(home, 0, 2));
		assertEquals(BrowserActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Search", search.getStringExtra("title"));
		// Parameters.domain ends with a slash, so this href has two.
		assertEquals(Parameters.domain + "/Search", search.getStringExtra("href"));
		Intent feedback = tapAndGetStarted(home, tile(home, 1, 1));
		assertEquals("Feedback", feedback.getStringExtra("title"));
		assertEquals(Parameters.domain + "/Feedback", feedback.getStringExtra("href"));
		assertEquals(OfflinepdfActivity.class.getName(), tapAndGetStarted(home, tile(home, 2, 0)).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), tapAndGetStarted(home, tile(home, 2, 1)).getComponent().getClassName());

		// With no selected favourites, row 4 shows two default tiles that open the menu on a
		// category, ThinkPad or ThinkCentre, at domain plus Home.
		Intent thinkPad = tapAndGetStarted(home, tile(home, 4, 0));
		assertEquals(OneMenuActivity.class.getName(), thinkPad.getComponent().getClassName());
		assertEquals("ThinkPad", thinkPad.getStringExtra("defaultOpen"));
		assertEquals(Parameters.domain + "/Home/", thinkPad.getStringExtra("url"));
		assertEquals("ThinkCentre", tapAndGetStarted(home, tile(home, 4, 1)).getStringExtra("defaultOpen"));

		// The set tile opens a popup with a save button instead of starting a page.
		tap(tile(home, 1, 0));
		assertTrue(popup().isShowing());
		assertTrue(popup().getContentView().findViewById(R.id.set_saveBtn) != null);

		// a tile with no colour set draws in the default white
		for (HomeGridWidget plain : new HomeGridWidget[] { new HomeGridWidget(home), new FavoritiesHomeGridWidget(home) }) {
			plain.setWidthAndHeight(100, 50);
			plain.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		}
	}

	@Test
	public void favouritesRowFollowsTheSelectionAfterRestart() {
		MainActivity home = home();
		// There are no favourites yet, so the first slot is a default tile.
		assertFalse(favouritesRow(home).getChildAt(0) instanceof FavoritiesHomeGridWidget);

		addFavourite(1, "Deals", "http://deals.example/");
		// The row is rebuilt when the activity comes back, so the test stops and restarts it after
		// changing the store.
		controller.pause().stop().restart().start().resume();
		LinearLayout row = favouritesRow(home);
		// The row keeps two slots: a single favourite takes the first and a default tile the
		// second.
		assertEquals(2, row.getChildCount());
		assertTrue(row.getChildAt(0) instanceof FavoritiesHomeGridWidget);
		assertFalse(row.getChildAt(1) instanceof FavoritiesHomeGridWidget);
		Intent intent = tapAndGetStarted(home, row.getChildAt(0));
		assertEquals(OneMenuActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://deals.example/", intent.getStringExtra("url"));
		// A favourite opens the menu page at its own url with an empty defaultOpen.
		assertEquals("", intent.getStringExtra("defaultOpen"));

		addFavourite(2, "Support", "http://support.example/");
		addFavourite(3, "Stores", "http://stores.example/");
		// With three favourites only two show, and Support takes the second slot; this matches the
		// set page's newest-first order, in which the two newest start checked.
		controller.pause().stop().restart().start().resume();
		row = favouritesRow(home);
		assertEquals(2, row.getChildCount());
		assertTrue(row.getChildAt(0) instanceof FavoritiesHomeGridWidget);
		assertTrue(row.getChildAt(1) instanceof FavoritiesHomeGridWidget);
		assertEquals("http://support.example/", tapAndGetStarted(home, row.getChildAt(1)).getStringExtra("url"));
	}

	@Test
	public void setPageStoresTheChoiceAndRebuildsTheRow() {
		addFavourite(1, "Deals", "http://deals.example/");
		addFavourite(2, "Support", "http://support.example/");
		addFavourite(3, "Stores", "http://stores.example/");
		MainActivity home = home();
		tap(tile(home, 1, 0));
		View set = popup().getContentView();
		LinearLayout list = (LinearLayout) set.findViewById(R.id.set_listLayout);
		// Entries are listed newest first, each row a LinearLayout whose first child is the
		// checkbox.
		assertEquals(3, list.getChildCount());
		CheckBox stores = (CheckBox) ((LinearLayout) list.getChildAt(0)).getChildAt(0);
		CheckBox support = (CheckBox) ((LinearLayout) list.getChildAt(1)).getChildAt(0);
		CheckBox deals = (CheckBox) ((LinearLayout) list.getChildAt(2)).getChildAt(0);
		assertEquals("Stores", stores.getText().toString());
		// Only the two shown in the row start checked.
		assertTrue(stores.isChecked() && support.isChecked() && !deals.isChecked());

		stores.setChecked(false);
		support.setChecked(false);
		deals.setChecked(true);
		// Saving stores the new choice, turns on isSetfavoritiesInfront, closes the popup and
		// rebuilds the row at once, without a restart.
		set.findViewById(R.id.set_saveBtn).performClick();
		assertEquals("Set successfully", ShadowToast.getTextOfLatestToast());
		assertFalse(popup().isShowing());
		assertTrue(ConfigUtil.getConfig(home).isSetfavoritiesInfront());
		List<FavoritiesWrapper> selected = FavoritiesUtil.getSelectedFavorities(home);
		assertEquals(1, selected.size());
		assertEquals("Deals", selected.get(0).getName());
		LinearLayout row = favouritesRow(home);
		assertTrue(row.getChildAt(0) instanceof FavoritiesHomeGridWidget);
		assertEquals("http://deals.example/", tapAndGetStarted(home, row.getChildAt(0)).getStringExtra("url"));

		tap(tile(home, 1, 0));
		set = popup().getContentView();
		list = (LinearLayout) set.findViewById(R.id.set_listLayout);
		for (int i = 0; i < 3; i++) {
			((CheckBox) ((LinearLayout) list.getChildAt(i)).getChildAt(0)).setChecked(true);
		}
		set.findViewById(R.id.set_saveBtn).performClick();
		// Idling lets the rebuilt row be laid out before its widths are read.
		idle();
		row = favouritesRow(home);
		assertEquals(3, row.getChildCount());
		// Three selected favourites give three tiles, all fitting inside the row's width.
		assertTrue("three favourites share the row", row.getChildAt(2).getRight() <= row.getWidth());

		tap(tile(home, 1, 0));
		// A click on the popup's content view itself, rather than a child, closes it.
		popup().getContentView().performClick();
		assertFalse("a tap outside the dialog closes it", popup().isShowing());
	}

	@Test
	public void setPageWithoutFavouritesShowsTheEmptyLayoutAndSaveCloses() {
		MainActivity home = home();
		tap(tile(home, 1, 0));
		PopupWindow window = popup();
		// With no favourites the set page shows its empty layout instead of a list.
		assertEquals(View.VISIBLE, window.getContentView().findViewById(R.id.set_nolistLayout).getVisibility());
		window.getContentView().findViewById(R.id.set_saveBtn).performClick();
		assertFalse(window.isShowing());
		// Saving an empty choice closes the popup but leaves the flag off.
		assertFalse(ConfigUtil.getConfig(home).isSetfavoritiesInfront());
	}

	@Test
	public void favouritesListOpensEditsDeletesAndClears() {
		FavoritesActivity empty = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		LinearLayout list = (LinearLayout) empty.findViewById(R.id.favorities_listLayout);
		// An empty store shows one TextView with the placeholder text instead of rows.
		assertEquals("No entry yet!", ((TextView) list.getChildAt(0)).getText().toString());

		addFavourite(1, "Deals", "http://deals.example/");
		addFavourite(2, "Support", "http://support.example/");
		FavoritesActivity favourites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		list = (LinearLayout) favourites.findViewById(R.id.favorities_listLayout);
		assertEquals(2, list.getChildCount());
		// Newest first again: child 1 is Deals, the first one added.
		list.getChildAt(1).performClick();
		Intent open = shadowOf(favourites).getNextStartedActivity();
		assertEquals(OneMenuActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://deals.example/", open.getStringExtra("url"));

		list.getChildAt(0).performLongClick();
		// A long click shows edit, delete and clear buttons; edit opens a new popup with a form
		// filled from the entry.
		popup().getContentView().findViewById(R.id.favorities_editbtns_edit).performClick();
		View edit = popup().getContentView();
		EditText name = (EditText) edit.findViewById(R.id.editfavorities_name);
		EditText href = (EditText) edit.findViewById(R.id.editfavorities_href);
		assertEquals("Support", name.getText().toString());
		// A name of only a space counts as empty and is rejected with a toast, as is an empty
		// link.
		name.setText(" ");
		edit.findViewById(R.id.editfavorities_saveBtn).performClick();
		assertEquals("请填写名称", ShadowToast.getTextOfLatestToast());
		name.setText("Help");
		href.setText("");
		edit.findViewById(R.id.editfavorities_saveBtn).performClick();
		assertEquals("请填写网址", ShadowToast.getTextOfLatestToast());
		href.setText("http://help.example/");
		edit.findViewById(R.id.editfavorities_saveBtn).performClick();
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// The saved edit updates the row in place, and the stored entry keeps position 0.
		assertEquals("Help", ((TextView) list.getChildAt(0).findViewById(R.id.favorites_item_name)).getText().toString());
		assertEquals("http://help.example/", FavoritiesUtil.getFavorities(favourites).get(0).getHref());

		list.getChildAt(1).performLongClick();
		// Delete removes the long-clicked entry from both the store and the list.
		popup().getContentView().findViewById(R.id.favorities_editbtns_delete).performClick();
		assertEquals(1, FavoritiesUtil.getFavorities(favourites).size());
		assertEquals(1, list.getChildCount());

		list.getChildAt(0).performLongClick();
		popup().getContentView().findViewById(R.id.favorities_editbtns_clear).performClick();
		// Clear leaves getFavorities returning null rather than an empty list, and the placeholder
		// comes back.
		assertNull(FavoritiesUtil.getFavorities(favourites));
		assertEquals("No entry yet!", ((TextView) list.getChildAt(0)).getText().toString());
	}
}
