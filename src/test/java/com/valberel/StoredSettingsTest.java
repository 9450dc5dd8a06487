/*
 * Robolectric gives these tests the application context, so FavoritiesUtil and ConfigUtil read and
 * write the app's own private files rather than mocks. Each test begins with nothing stored, which
 * the null check and the default config values rely on. The favourites checks go through names, so
 * one string assertion covers both order and selection, while the config test writes config.txt by
 * hand to force a parse failure.
 */
package com.valberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valberel.util.ConfigUtil;
import com.valberel.util.FavoritiesUtil;
import com.valberel.wrapper.ConfigWrapper;
import com.valberel.wrapper.FavoritiesWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of FavoritiesUtil and ConfigUtil, on their real files. */
@RunWith(RobolectricTestRunner.class)
public class StoredSettingsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private void add(long id, String name) {
		FavoritiesUtil.addFavorities(ctx, new FavoritiesWrapper(id, name, "http://" + name + ".example/"));
	}

	/**
	 * Renders each entry as its name plus "+" when selected or "-" when not, space separated, e.g.
	 * "c+ b+ a-", with trim dropping the final space.
	 */
	private String names(List<FavoritiesWrapper> list) {
		StringBuilder sb = new StringBuilder();
		for (FavoritiesWrapper w : list) {
			sb.append(w.getName()).append(w.isSelcted() ? "+" : "-").append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void newFavouritesGoFirstAndTheLastTwoAreSelectedUntilTheSetPageIsUsed() {
		assertNull("no file reads as no favourites", FavoritiesUtil.getFavorities(ctx));
		add(1, "a");
		add(2, "b\"\\");
		add(3, "c");
		// Newest first: after three adds the two latest are selected and the first one is not.
		assertEquals("a quote or backslash keeps the earlier favourites", "c+ b\"\\+ a-", names(FavoritiesUtil.getFavorities(ctx)));

		List<FavoritiesWrapper> list = FavoritiesUtil.getFavorities(ctx);
		// Index 0 is c and index 2 is a, so after this save the stored selection rules and the
		// next add, d, comes in unselected.
		list.get(0).setSelcted(false);
		list.get(2).setSelcted(true);
		assertTrue(FavoritiesUtil.updateFavorities(ctx, list));
		add(4, "d");
		assertEquals("d- c- b\"\\+ a+", names(FavoritiesUtil.getFavorities(ctx)));
		// Selected entries keep the list's order, and unselected ones are dropped.
		assertEquals("b\"\\+ a+", names(FavoritiesUtil.getSelectedFavorities(ctx)));
	}

	@Test
	public void deleteGoesByNameAndUpdateById() {
		add(1, "a");
		add(2, "b");
		// Same id as "a" but a new name and href; the update keeps a's place at index 1, and the
		// entry comes back unselected.
		FavoritiesWrapper changed = new FavoritiesWrapper(1, "Shop \"North\"", "http://new.example/");
		FavoritiesUtil.updateFavorities(ctx, changed);
		assertEquals("b+ Shop \"North\"-", names(FavoritiesUtil.getFavorities(ctx)));
		assertEquals("http://new.example/", FavoritiesUtil.getFavorities(ctx).get(1).getHref());

		// Id 99 matches nothing, yet "b" goes, because delete matches on the name.
		FavoritiesUtil.deleteFavorities(ctx, new FavoritiesWrapper(99, "b", ""));
		assertEquals("Shop \"North\"-", names(FavoritiesUtil.getFavorities(ctx)));
	}

	@Test
	public void configRoundTripsAndFallsBackToDefaults() throws Exception {
		ConfigWrapper defaults = ConfigUtil.getConfig(ctx);
		assertTrue(defaults.isShowGuide());
		assertFalse(defaults.isSetfavoritiesInfront());
		assertEquals(-1, defaults.getNotpromptVersion());

		ConfigWrapper config = new ConfigWrapper();
		config.setShowGuide(false);
		config.setSetfavoritiesInfront(true);
		config.setNotpromptVersion(7);
		assertTrue(ConfigUtil.saveConfig(ctx, config));
		ConfigWrapper read = ConfigUtil.getConfig(ctx);
		assertFalse(read.isShowGuide());
		assertTrue(read.isSetfavoritiesInfront());
		assertEquals(7, read.getNotpromptVersion());

		// Unparseable text in config.txt makes getConfig return the defaults again rather than
		// fail.
		FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "config.txt"));
		out.write("{broken".getBytes());
		out.close();
		assertTrue(ConfigUtil.getConfig(ctx).isShowGuide());
		assertEquals(-1, ConfigUtil.getConfig(ctx).getNotpromptVersion());
	}
}
