/*
 * Drives BrowserActivity through a page load, a failed load and a load without network. It checks
 * which of the loading, error and web layouts shows, and that back walks the WebView history
 * before finishing.
 */
package com.valberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valberel.activity.BrowserActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BrowserTest extends AppTestBase {

	private BrowserActivity browser;
	private WebView web;

	private void open(String title, String href) {
		browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent().putExtra("title", title).putExtra("href", href)).setup().get();
		web = (WebView) browser.findViewById(R.id.browser_webview);
	}

	private boolean shows(int id) {
		return browser.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Callable<Boolean> showing(final int id) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shows(id);
			}
		};
	}

	@Test
	public void pageLoadsAfterTheFetchAndBackWalksTheHistory() throws Exception {
		// Two slashes, as the home tiles build it from Parameters.domain, which already ends with
		// one.
		String href = base + "//Search";
		open("Search", href);
		assertEquals("Search", ((TextView) browser.findViewById(R.id.browser_title)).getText().toString());
		assertTrue(shows(R.id.browser_loadingLayout));
		// The page reaches the WebView only after a background fetch, so the test waits until a
		// URL is recorded.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(web).getLastLoadedUrl() != null;
			}
		});
		assertEquals(href, shadowOf(web).getLastLoadedUrl());
		// Robolectric does not run WebViewClient callbacks here, so the test reports the finished
		// page itself.
		shadowOf(web).getWebViewClient().onPageFinished(web, href);
		assertTrue(shows(R.id.browser_webview));
		assertFalse(shows(R.id.browser_loadingLayout));

		// With two history entries, the first back stays in the activity and the second finishes
		// it.
		shadowOf(web).pushEntryToHistory("http://a.example/");
		shadowOf(web).pushEntryToHistory("http://b.example/");
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(browser.isFinishing());
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(browser.isFinishing());
	}

	@Test
	public void aMissingPageOrNoServerShowsTheErrorLayoutAndReloadFetchesAgain() throws Exception {
		// A 404 from the server also leads to the error layout.
		open("Feedback", base + "/nothing");
		waitFor(showing(R.id.browser_errorLayout));
		assertFalse(shows(R.id.browser_webview));

		open("Feedback", "http://127.0.0.1:1/Feedback");
		waitFor(showing(R.id.browser_errorLayout));
		// Reload shows the loading layout at once, and the same refused address then brings the
		// error back.
		browser.findViewById(R.id.error_reloadBtn).performClick();
		assertTrue(shows(R.id.browser_loadingLayout));
		waitFor(showing(R.id.browser_errorLayout));
	}

	@Test
	public void withoutNetworkTheErrorLayoutShowsAtOnceAndReloadShowsLoadingFirst() {
		noNetwork(app);
		open("Search", base + "//Search");
		assertTrue(shows(R.id.browser_errorLayout));
		browser.findViewById(R.id.error_reloadBtn).performClick();
		assertTrue(shows(R.id.browser_loadingLayout));
		// Without network no fetch runs: the error returns within 150 ms and nothing is ever
		// loaded into the WebView.
		idleFor(150);
		assertTrue(shows(R.id.browser_errorLayout));
		assertEquals(null, shadowOf(web).getLastLoadedUrl());
	}
}
