/*
 * Checks how PDFs are opened. Any PDF view intent goes through OpenPdfActivity, which finishes at
 * once and hands the file path to the viewer. Web pages call the pdfinterface object to fetch a
 * linked PDF into external storage and then open it. Those downloads are kept as wrappers in the
 * HtmlpdfBroadcastReceiver instance, and the tests read that list to see downloads start, replace
 * each other and end. Intents are also fed to the receiver directly to check how indexes are
 * matched.
 */
package com.valberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valberel.activity.BrowserActivity;
import com.valberel.activity.OneMenuActivity;
import com.valberel.activity.OpenPdfActivity;
import com.valberel.activity.YourPdfViewerActivity;
import com.valberel.broadcastreceiver.HtmlpdfBroadcastReceiver;
import com.valberel.jsinterface.ViewHtmlPdfInterface;
import com.valberel.wrapper.HtmlPdfWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PdfViewTest extends AppTestBase {

	/**
	 * Starts the viewer with the given intent and reads its single content child, a text view
	 * holding either the file name and page count or an error.
	 */
	private String viewerText(Intent toViewer) {
		Activity viewer = Robolectric.buildActivity(YourPdfViewerActivity.class, toViewer).setup().get();
		return ((TextView) ((FrameLayout) viewer.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	/**
	 * OpenPdfActivity must finish during setup, and its only output is the activity it started,
	 * which is null when nothing was opened.
	 */
	private Intent throughOpenPdf(Intent intent) {
		Activity open = Robolectric.buildActivity(OpenPdfActivity.class, intent).setup().get();
		assertTrue(open.isFinishing());
		return shadowOf(open).getNextStartedActivity();
	}

	@Test
	public void anyPdfFileOpensThroughOpenPdfActivityInTheViewer() throws Exception {
		File pdf = new File("stubs/site/pdfs/thinkpad-brochure.pdf").getAbsoluteFile();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
		// The package manager resolves a PDF view intent to OpenPdfActivity.
		assertEquals(OpenPdfActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

		Intent toViewer = throughOpenPdf(view);
		assertEquals(YourPdfViewerActivity.class.getName(), toViewer.getComponent().getClassName());
		assertEquals(pdf.getPath(), toViewer.getStringExtra("net.sf.andpdf.extra.PDFFILENAME"));
		// The viewer shows the file name and page count, with "page" singular for one.
		assertEquals("thinkpad-brochure.pdf: 2 pages", viewerText(toViewer));

		// A folder and a file name given as extras work as well as a data URI.
		Intent byName = throughOpenPdf(new Intent().putExtra("fileFolder", pdf.getParent()).putExtra("fileName", "thinkcentre-guide.pdf"));
		assertEquals("thinkcentre-guide.pdf: 1 page", viewerText(byName));
		assertNull("a missing file opens nothing",
				throughOpenPdf(new Intent().putExtra("fileFolder", pdf.getParent()).putExtra("fileName", "none.pdf")));

		// A missing path and a file that is no PDF both give error text instead of a page count.
		assertTrue(viewerText(new Intent().putExtra("net.sf.andpdf.extra.PDFFILENAME", "/nowhere/x.pdf")).startsWith("Error"));
		assertEquals("Error: index.html is no PDF file", viewerText(new Intent()
				.putExtra("net.sf.andpdf.extra.PDFFILENAME", new File("stubs/site/Home/index.html").getAbsolutePath())));
	}

	private Activity page;

	/**
	 * Starts the product browser with the service off and takes the object its web view exposes to
	 * scripts as pdfinterface.
	 */
	private ViewHtmlPdfInterface pageInterface() {
		serviceOff();
		page = Robolectric.buildActivity(OneMenuActivity.class).setup().get();
		WebView web = (WebView) page.findViewById(R.id.onemenu_webview);
		return (ViewHtmlPdfInterface) shadowOf(web).getJavascriptInterface("pdfinterface");
	}

	/** The Search page's interface, with no product browser started before. */
	private ViewHtmlPdfInterface searchPageInterface() {
		// Opens the Search page in BrowserActivity directly, so the interface is used without the
		// product browser having run.
		page = Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("href", base + "/Search/")).setup().get();
		return (ViewHtmlPdfInterface) shadowOf((WebView) page.findViewById(R.id.browser_webview)).getJavascriptInterface("pdfinterface");
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Polls the current page for its next started activity and returns the first one found.
	 */
	private Intent waitForOpened() throws Exception {
		final List<Intent> opened = new ArrayList<Intent>();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent intent = shadowOf(page).getNextStartedActivity();
				if (intent != null) {
					opened.add(intent);
				}
				return intent != null;
			}
		});
		return opened.get(0);
	}

	@Test
	public void webPagePdfDownloadsThenOpensAndALocalCopyOpensAtOnce() throws Exception {
		ViewHtmlPdfInterface pdfinterface = pageInterface();
		// The interface reports 240 as the menu width.
		assertEquals(240, pdfinterface.getSlidingMenuWidth());
		// viewPdf takes the link, the file name to store under htmlpdfs, and the title shown in
		// the notification.
		pdfinterface.viewPdf(base + "/pdfs/thinkcentre-guide.pdf", "guide.pdf", "Guide");
		Intent opened = waitForOpened();
		File file = external("valberel/htmlpdfs/guide.pdf");
		assertEquals(file.getPath(), opened.getData().getPath());
		assertEquals("application/pdf", opened.getType());
		assertEquals(new File("stubs/site/pdfs/thinkcentre-guide.pdf").length(), file.length());
		assertEquals(1, notifications().size());
		assertTrue(shown(notifications().get(0)).startsWith("downloaded, Click to view(Guide)|"));
		// The wrapper leaves the receiver's list once its download has ended.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return HtmlpdfBroadcastReceiver.getInstance().getPdfWrappers().isEmpty();
			}
		});

		// With the file present, a second call opens it at once. Its modified time stays 0, so the
		// file was not written again.
		file.setLastModified(0);
		pdfinterface.viewPdf(base + "/pdfs/thinkcentre-guide.pdf", "guide.pdf", "Guide");
		assertEquals(file.getPath(), waitForOpened().getData().getPath());
		assertEquals("no second download", 0, file.lastModified());

		// A file name that climbs out of the folder opens nothing and writes nothing outside it,
		// and one wrapper stays listed.
		pdfinterface.viewPdf(base + "/pdfs/thinkcentre-guide.pdf", "../escape.pdf", "Escape");
		Thread.sleep(500);
		idle();
		assertNull(shadowOf(page).getNextStartedActivity());
		assertFalse(external("valberel/escape.pdf").exists());
		assertEquals(1, HtmlpdfBroadcastReceiver.getInstance().getPdfWrappers().size());
	}

	@Test
	public void theSameLinkAgainCancelsTheOlderDownload() throws Exception {
		ViewHtmlPdfInterface pdfinterface = searchPageInterface();
		String link = slowServer(0) + "/slow.pdf";
		pdfinterface.viewPdf(link, "slow.pdf", "Slow");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return notifications().size() == 1;
			}
		});
		List<HtmlPdfWrapper> wrappers = HtmlpdfBroadcastReceiver.getInstance().getPdfWrappers();
		HtmlPdfWrapper older = wrappers.get(0);
		Thread.sleep(20);
		// A second call with the same link replaces the older wrapper in the list rather than
		// adding one.
		pdfinterface.viewPdf(link, "slow.pdf", "Slow");
		idle();
		assertEquals(1, wrappers.size());
		assertFalse(wrappers.contains(older));
		slowRelease.countDown();
		// Once the slow server is released, the older download thread is joined so it has ended
		// before the file is checked. The newer download writes the full 40000 bytes and opens the
		// file.
		older.getDownloadThread().join(5000);
		assertEquals(external("valberel/htmlpdfs/slow.pdf").getPath(), waitForOpened().getData().getPath());
		assertEquals(40000, external("valberel/htmlpdfs/slow.pdf").length());
		// The older download's notification is gone. The remaining one still ends in tap-to-open
		// although the server sent no length.
		assertEquals("the older notification goes", 1, notifications().size());
		assertTrue("no length still ends tap-to-open", shown(notifications().get(0)).startsWith("downloaded, Click to view(Slow)|"));
	}

	@Test
	public void dayOldWrappersAreDroppedAndTheReceiverDropsEndedDownloads() throws Exception {
		ViewHtmlPdfInterface pdfinterface = pageInterface();
		HtmlpdfBroadcastReceiver receiver = HtmlpdfBroadcastReceiver.getInstance();
		List<HtmlPdfWrapper> wrappers = new ArrayList<HtmlPdfWrapper>();
		for (int i = 0; i < 3; i++) {
			HtmlPdfWrapper wrapper = new HtmlPdfWrapper();
			wrapper.setIndex(i);
			wrapper.setLink("http://h/" + i + ".pdf");
			// Wrapper 1 was created 25 hours ago and the others 1 hour ago, so only wrapper 1 is
			// more than a day old.
			wrapper.setCreateDate(new Date(System.currentTimeMillis() - (i == 1 ? 25 : 1) * 3600 * 1000L));
			wrappers.add(wrapper);
		}
		// The receiver is handed this very list, so its changes below can be seen through
		// wrappers.
		receiver.setPdfWrappers(wrappers);
		// Starting a view drops wrappers older than a day and appends the new one, leaving indexes
		// 0 and 2 followed by the new download.
		pdfinterface.viewPdf(base + "/pdfs/missing.pdf", "missing.pdf", "Missing");
		assertEquals("the day-old wrapper is gone and the new one added", 3, wrappers.size());
		assertEquals(0, wrappers.get(0).getIndex());
		assertEquals(2, wrappers.get(1).getIndex());

		// Finished for index 7 matches nothing, and finished for 2 removes that wrapper. A cancel
		// without an index is read as 0 and removes the first, leaving only the new download.
		receiver.onReceive(app, new Intent(HtmlpdfBroadcastReceiver.HTML_PDFDOWNLOAD_STARTDOWNLOADING).putExtra("pdfIndex", 2));
		receiver.onReceive(app, new Intent(HtmlpdfBroadcastReceiver.HTML_PDFDOWNLOAD_FINISHED).putExtra("pdfIndex", 7));
		assertEquals(3, wrappers.size());
		receiver.onReceive(app, new Intent(HtmlpdfBroadcastReceiver.HTML_PDFDOWNLOAD_FINISHED).putExtra("pdfIndex", 2));
		assertEquals(2, wrappers.size());
		receiver.onReceive(app, new Intent(HtmlpdfBroadcastReceiver.HTML_PDFDOWNLOAD_CANCEL));
		assertEquals("a missing index reads as 0", 1, wrappers.size());
		assertEquals("Missing", wrappers.get(0).getTitle());
	}
}
