/*
 * Before each test a StandinServer is started from the stubs folder on a free port, and its
 * address is written into the static Parameters. After each test that server is stopped, along
 * with any extra one a helper started. Helpers add a second service with one canned answer, a
 * server that stalls mid-body until slowRelease opens, or an unreachable address. waitFor, idle
 * and tap drive the paused main looper, so work posted by background threads only runs when a test
 * idles it.
 */
package com.valberel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valberel.broadcastreceiver.HtmlpdfBroadcastReceiver;
import com.valberel.broadcastreceiver.OfflinepdfBroadcastReceiver;
import com.valberel.util.Parameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StandinServer;

/**
 * Starts the stand-in server for each test, points the app's settings at it and mounts external
 * storage; helpers wait for the app's background threads and tap its views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StandinServer server;
	/**
	 * Set only by serviceAnswering, and stopped after the test when present.
	 */
	private StandinServer otherServer;
	protected String base;
	protected Context app;
	private HttpServer slowServer;
	/** Released by the test to let the slow server send the rest of its body. */
	protected final CountDownLatch slowRelease = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception {
		server = new StandinServer(new File("stubs"));
		base = server.start();
		// domain gets a trailing slash, so paths the app appends with a leading slash come out
		// with two.
		Parameters.domain = base + "/";
		Parameters.webservice = base + StandinServer.SERVICE_PATH;
		// Marks external storage mounted so that external() paths are usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// the app keeps its downloads in static singletons, which outlive a test
		HtmlpdfBroadcastReceiver.getInstance().setPdfWrappers(null);
		OfflinepdfBroadcastReceiver.getInstance().setPdfWrappers(null);
	}

	@After
	public void stopServer() {
		// Opening the latch first lets a handler blocked in the slow server finish instead of
		// waiting out its ten seconds.
		slowRelease.countDown();
		server.stop();
		if (otherServer != null) {
			otherServer.stop();
		}
		if (slowServer != null) {
			slowServer.stop(0);
		}
	}

	/** Points the app at a stand-in service that answers only the given method, with the given JSON. */
	protected void serviceAnswering(String method, String json) throws Exception {
		File folder = Files.createTempDirectory("service").toFile();
		new File(folder, "data").mkdir();
		// The answer goes to data/<method>.json inside a fresh temp folder, the folder this second
		// StandinServer serves.
		FileOutputStream out = new FileOutputStream(new File(folder, "data/" + method + ".json"));
		out.write(json.getBytes("UTF-8"));
		out.close();
		otherServer = new StandinServer(folder);
		// Only the service URL moves; Parameters.domain still points at the main server.
		Parameters.webservice = otherServer.start() + StandinServer.SERVICE_PATH;
	}

	/** A server whose files send their first 4 kB at once and the rest once slowRelease opens. */
	protected String slowServer() throws Exception {
		return slowServer(40000);
	}

	/** The same with the given Content-Length; 0 sends none. */
	protected String slowServer(final long length) throws Exception {
		// Port 0 lets the system pick a free port, which is read back at the return.
		slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slowServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				try {
					// The body is 40000 zero bytes, whatever length is announced.
					byte[] body = new byte[40000];
					// HttpServer treats 0 as chunked transfer, hence no Content-Length header.
					exchange.sendResponseHeaders(200, length);
					OutputStream out = exchange.getResponseBody();
					out.write(body, 0, 4096);
					out.flush();
					// Waits at most ten seconds, then sends the rest even if the latch never
					// opened.
					slowRelease.await(10, TimeUnit.SECONDS);
					out.write(body, 4096, body.length - 4096);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Each request gets a pool thread, so a handler blocked on the latch does not hold up
		// other requests.
		slowServer.setExecutor(Executors.newCachedThreadPool());
		slowServer.start();
		return "http://127.0.0.1:" + slowServer.getAddress().getPort();
	}

	/** Points the app at a port where no service answers. */
	protected static void serviceOff() {
		// Nothing normally listens on port 1, so every call is refused.
		Parameters.webservice = "http://127.0.0.1:1" + StandinServer.SERVICE_PATH;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds with a 20 ms sleep give about ten seconds; idling before each check lets
		// results the app posted to the main thread run first.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** Touches a view down and up, then lets its animations end. */
	protected static void tap(View view) {
		tapAt(view, 5, 5);
	}

	protected static void tapAt(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Both events share the down time, and the up comes 10 ms later at the same point, so the
		// view sees a short tap; the 400 ms of idling then lets delayed click handling and
		// animations run.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		idleFor(400);
	}

	protected PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	protected static void noNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, NetworkUtil.isNetConnected returns false.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/**
	 * The texts that a notification's view shows, each followed by "|"; none while its download
	 * thread swaps the view, since the manager here keeps the very object that the thread changes.
	 */
	protected String shown(Notification notification) {
		RemoteViews view = notification.contentView;
		// apply inflates the remote views into real views under a throwaway parent so that their
		// texts can be read.
		return view == null ? "" : texts(view.apply(app, new FrameLayout(app)));
	}

	private static String texts(View view) {
		// Hidden subtrees add nothing, so only what is on screen counts.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		// The instanceof test in the loop condition makes any other view yield an empty string.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	protected static File external(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}
}
