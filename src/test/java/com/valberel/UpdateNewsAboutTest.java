package com.valberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valberel.activity.AboutActivity;
import com.valberel.activity.MainActivity;
import com.valberel.activity.OneMenuActivity;
import com.valberel.activity.handler.ApkDownloadThread;
import com.valberel.activity.handler.HtmlpdfDownloadThread;
import com.valberel.activity.handler.OfflinepdfDownloadThread;
import com.valberel.util.ConfigUtil;
import com.valberel.util.Parameters;
import com.valberel.util.WebserviceUtil;
import com.valberel.view.NewsHomeGridWidget;
import com.valberel.wrapper.ConfigWrapper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UpdateNewsAboutTest extends AppTestBase {

	/**
	 * The id the home screen gives its news tile; findViewById finds the widget by this value.
	 */
	private static final int NEWS_ID = 65536 * 3 + 1;

	/**
	 * The APK download posts under id 1000; null means no such notification is showing.
	 */
	private Notification apkNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(1000);
	}

	private String apkTitle() {
		Notification n = apkNotification();
		// String.valueOf turns a missing title into the text "null", so a notification without a
		// title never equals an expected one.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private Callable<Boolean> apkTitleIs(final String title) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The title extra and the text that shown renders must agree, the latter starting
				// with the title followed by a bar.
				return title.equals(apkTitle()) && shown(apkNotification()).startsWith(title + "|");
			}
		};
	}

	/**
	 * Waits until the popup exists and is showing, since the dialog appears only after the version
	 * check answers, then hands back its content view.
	 */
	private View versionDialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return popup() != null && popup().isShowing();
			}
		});
		return popup().getContentView();
	}

	@Test
	public void newerVersionOffersTheApkWhichDownloadsWithANotification() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		View dialog = versionDialog();
		assertEquals("Message", ((TextView) dialog.findViewById(R.id.custom_dialog_title)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.custom_dialog_content)).getText().toString().startsWith("Version 2 brings"));
		CheckBox ignore = (CheckBox) dialog.findViewById(R.id.custom_dialog_ckb);
		assertEquals(View.VISIBLE, ignore.getVisibility());
		assertEquals("Ignore this version", ignore.getText().toString());

		dialog.findViewById(R.id.custom_dialog_ok).performClick();
		assertFalse(popup().isShowing());
		waitFor(apkTitleIs("The download is complete, click Install"));
		File apk = external("valberel/apks/valberel.apk");
		// The saved file must have the full length of the site's APK, so a partial write fails
		// here.
		assertEquals(new File("stubs/site/apk/valberel.apk").length(), apk.length());
	}

	@Test
	public void ignoredVersionIsNotOfferedAgain() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		View dialog = versionDialog();
		dialog.findViewById(R.id.custom_dialog_cancel).performClick();
		assertEquals("Cancel alone stores nothing", -1, ConfigUtil.getConfig(app).getNotpromptVersion());

		Robolectric.buildActivity(MainActivity.class).setup();
		dialog = versionDialog();
		((CheckBox) dialog.findViewById(R.id.custom_dialog_ckb)).setChecked(true);
		dialog.findViewById(R.id.custom_dialog_cancel).performClick();
		assertEquals(2, ConfigUtil.getConfig(app).getNotpromptVersion());

		Robolectric.buildActivity(MainActivity.class).setup();
		// No popup can be waited for here, so the test gives the version check real time and then
		// drains the main looper before checking that none was shown.
		Thread.sleep(1000);
		idle();
		assertFalse(popup().isShowing());
	}

	@Test
	public void cancelButtonOfTheNotificationStopsTheDownload() throws Exception {
		// The slow server's latch is released only after the cancel click, so the thread is
		// cancelled mid-download; join then gives it up to five seconds to end.
		ApkDownloadThread.instance = new ApkDownloadThread(app, slowServer() + "/apk/valberel.apk");
		ApkDownloadThread.instance.start();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return apkNotification() != null;
			}
		});
		// The notification's RemoteViews are inflated into real views so that its cancel button
		// can be clicked as a user would.
		View content = apkNotification().contentView.apply(app, new FrameLayout(app));
		content.findViewById(R.id.download_cancelBtn).performClick();
		idle();
		slowRelease.countDown();
		ApkDownloadThread.instance.join(5000);
		assertNull("the notification goes", apkNotification());
	}

	@Test
	public void apkWithoutALengthStillOffersTheInstall() throws Exception {
		// Released before start, so the answer comes at once; slowServer(0) serves it without a
		// length, and the thread must still finish and offer the install.
		slowRelease.countDown();
		ApkDownloadThread.instance = new ApkDownloadThread(app, slowServer(0) + "/apk/valberel.apk");
		ApkDownloadThread.instance.start();
		waitFor(apkTitleIs("The download is complete, click Install"));
	}

	@Test
	public void missingApkEndsInDownloadFailed() throws Exception {
		ApkDownloadThread.instance = new ApkDownloadThread(app, base + "/apk/missing.apk");
		ApkDownloadThread.instance.start();
		waitFor(apkTitleIs("download failed"));
	}

	@Test
	public void fileSizesShowInBytesKiloAndMega() {
		for (String s : new String[] { "apk", "offline", "html" }) {
			String b, k, m;
			if (s.equals("apk")) {
				ApkDownloadThread t = new ApkDownloadThread(app, "");
				b = t.getFileSizeStr(500); k = t.getFileSizeStr(1536); m = t.getFileSizeStr(3 * 1048576 + 104858);
			} else if (s.equals("offline")) {
				OfflinepdfDownloadThread t = new OfflinepdfDownloadThread(app, null, null, null, null);
				b = t.getFileSizeStr(500); k = t.getFileSizeStr(1536); m = t.getFileSizeStr(3 * 1048576 + 104858);
			} else {
				HtmlpdfDownloadThread t = new HtmlpdfDownloadThread(app, null, null);
				b = t.getFileSizeStr(500); k = t.getFileSizeStr(1536); m = t.getFileSizeStr(3 * 1048576 + 104858);
			}
			assertEquals(s, "500B", b);
			assertEquals(s, "1.5k", k);
			assertEquals(s, "3.1M", m);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}

	/**
	 * Renders each group of the widget's private lists as "[title;title;]", one block per group in
	 * order.
	 */
	private static String titles(NewsHomeGridWidget news) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object group : (List<?>) field(news, "groupWrapperList")) {
			sb.append('[');
			for (Object item : (List<?>) field(group, "list")) {
				sb.append(field(item, "title").toString()).append(';');
			}
			sb.append(']');
		}
		return sb.toString();
	}

	/** Draws the tile as a frame on the screen would; the news items take their touch areas from it. */
	private static void draw(View view) {
		// The bitmap takes its size from the laid-out view; a zero width or height would make
		// createBitmap throw.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void newsRollsInGroupsAndOpensTheTappedTitle() throws Exception {
		ConfigWrapper config = ConfigUtil.getConfig(app);
		// Storing 2 as the ignored version keeps the update dialog from covering the home screen,
		// as ignoredVersionIsNotOfferedAgain shows.
		config.setNotpromptVersion(2);
		ConfigUtil.saveConfig(app, config);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		MainActivity home = controller.get();
		final NewsHomeGridWidget news = (NewsHomeGridWidget) home.findViewById(NEWS_ID);
		// News arrive off the main thread, so the groups are read only once rollingNewsThread has
		// been set.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return field(news, "rollingNewsThread") != null;
			}
		});
		// Four titles in groups of at most three: the fourth starts a second group.
		assertEquals("[ThinkPad X1 Carbon gets a lighter body;Tech World opens in Beijing;ThinkCentre Tiny wins a design award;]"
				+ "[Yoga tablets ship with a kickstand;]", titles(news));

		draw(news);
		// Half the height minus 25 falls on the first title line, and x = 80 lies within the
		// titles; x = 10 at half height, used later, hits the tile's own link to the news list.
		float firstLine = news.getHeight() / 2 - 25;
		tapAt(news, 80, firstLine);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(OneMenuActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(base + "/News/1", open.getStringExtra("url"));
		assertEquals("", open.getStringExtra("defaultOpen"));
		assertEquals("yes", open.getStringExtra("autoClose"));

		long t = SystemClock.uptimeMillis();
		news.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 80, firstLine, 0));
		news.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 80, firstLine, 0));
		// More than five seconds of real time, followed by two seconds of main-looper time, let
		// the tile move on to the next group; the second draw gives the new titles their touch
		// areas.
		Thread.sleep(5500);
		idleFor(2000);
		draw(news);
		tapAt(news, 80, firstLine);
		assertEquals("the second group rolled in", base + "/News/4", shadowOf(home).getNextStartedActivity().getStringExtra("url"));

		tapAt(news, 10, news.getHeight() / 2);
		assertEquals(Parameters.domain + "/News", shadowOf(home).getNextStartedActivity().getStringExtra("url"));

		controller.pause().stop().destroy();
		assertNull("leaving home stops the rolling thread", field(news, "rollingNewsThread"));
	}

	@Test
	public void longTitlesAreCutToTheTile() throws Exception {
		NewsHomeGridWidget news = new NewsHomeGridWidget(app);
		// A 100 by 100 tile is too narrow for the long title, so it is cut to end in "..."; the
		// checks hold wherever the cut falls.
		news.setWidthAndHeight(100, 100);
		news.addNews("Short", "a");
		String longTitle = "A very long news title that cannot fit into the tile at all, however it is measured";
		news.addNews(longTitle, "b");
		news.addNews("c", "c");
		news.addNews("d", "d");
		String titles = titles(news);
		assertTrue(titles, titles.startsWith("[Short;A very long"));
		assertTrue(titles, titles.endsWith("...;c;][d;]"));
		assertTrue(titles, titles.length() < longTitle.length());
	}

	@Test
	public void withoutTheServiceThereIsNoDialogAndNoNews() throws Exception {
		serviceOff();
		assertNull(WebserviceUtil.getNewss(app));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		// The sleep plus idle gives the failing service calls time to finish before the test
		// checks that nothing was shown.
		Thread.sleep(1000);
		idle();
		assertNull(popup());
		assertEquals("", titles((NewsHomeGridWidget) controller.get().findViewById(NEWS_ID)));

		serviceAnswering("GetBooksJSONString", "[]");
		assertEquals("a SOAP fault gives an empty answer", "", WebserviceUtil.getNewss(app));
	}

	@Test
	public void aboutPageClosesOnBack() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The About layout's root is the content frame's first child, and its first view shows the
		// app name with the version.
		ViewGroup page = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("valberel 1.0", ((TextView) page.getChildAt(0)).getText().toString());
		// Only the key press is sent; Activity's own back handling acts on the release, so
		// isFinishing shows that AboutActivity finishes on the press itself.
		about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(about.isFinishing());
	}
}
