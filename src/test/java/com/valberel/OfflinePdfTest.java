/*
 * Checks the offline book list: which rows offer read or download, what a failed answer or lost
 * network shows, how downloads land, raise notifications and can be cancelled, and how read
 * compares the local copy with the server. Each test opens the list activity, waits for its
 * ListView to appear, and then works on rows by position. Download state lives in the
 * OfflinepdfBroadcastReceiver instance that the rows follow, so a reopened list shows the same
 * state. Downloads and the size check run off the main thread, so most checks poll through
 * waitFor.
 */
package com.valberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valberel.activity.OfflinepdfActivity;
import com.valberel.broadcastreceiver.OfflinepdfBroadcastReceiver;
import com.valberel.wrapper.PdfWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OfflinePdfTest extends AppTestBase {

	/**
	 * Both are set by every open(), so a second open() points them at the new activity and its
	 * list.
	 */
	private OfflinepdfActivity list;
	private ListView listView;

	/**
	 * The list view is added to the frame layout only after the book list arrives, so open() polls
	 * for it. populateItems turns the adapter's rows into real children, so getChildAt(position)
	 * returns them.
	 */
	private void open() throws Exception {
		list = Robolectric.buildActivity(OfflinepdfActivity.class).setup().get();
		final FrameLayout layout = (FrameLayout) list.findViewById(R.id.offlinepdf_layout);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return layout.getChildCount() > 0;
			}
		});
		listView = (ListView) layout.getChildAt(0);
		shadowOf(listView).populateItems();
	}

	private View item(int position) {
		return listView.getChildAt(position);
	}

	/**
	 * Throws if the row lacks a view with that id, so it suits only the read, download and
	 * downloading views of a row.
	 */
	private static boolean shows(View item, int id) {
		return item.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Callable<Boolean> showsRead(final int position) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shows(item(position), R.id.offlinePdf_item_readBtn);
			}
		};
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Copies a site file to the given place in external storage, creating its folders first.
	 * Files.copy fails if the target already exists, so each target can be copied only once per
	 * test.
	 */
	private static File copyOfSite(String name, String to) throws Exception {
		File file = external(to);
		file.getParentFile().mkdirs();
		Files.copy(new File("stubs/site/" + name).toPath(), file.toPath());
		return file;
	}

	@Test
	public void listShowsTheBooksWithReadOrDownload() throws Exception {
		// Only the first book's file is present, so row 0 offers read and row 1 offers download.
		copyOfSite("pdfs/thinkpad-brochure.pdf", "valberel/pdfs/thinkpad-brochure.pdf");
		open();
		// The served list has three books, and their titles and region come from it. Row
		// backgrounds alternate, 0xFFE5E5E5 for row 0 and white for row 1.
		assertEquals(3, listView.getChildCount());
		assertEquals("ThinkPad Brochure", ((TextView) item(0).findViewById(R.id.offlinePdf_item_title)).getText().toString());
		assertEquals("AP", ((TextView) item(1).findViewById(R.id.offlinePdf_item_geo)).getText().toString());
		assertEquals(0xFFE5E5E5, ((ColorDrawable) item(0).findViewById(R.id.offlinePdf_item_title).getBackground()).getColor());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) item(1).findViewById(R.id.offlinePdf_item_title).getBackground()).getColor());
		assertTrue(shows(item(0), R.id.offlinePdf_item_readBtn));
		assertFalse(shows(item(0), R.id.offlinePdf_item_downloadBtn));
		assertTrue(shows(item(1), R.id.offlinePdf_item_downloadBtn));
		assertFalse(shows(item(1), R.id.offlinePdf_item_readBtn));
	}

	@Test
	public void noAnswerOrNoNetworkShowsAMessage() throws Exception {
		// With no answer from the service, a toast reports the failure and no list is added.
		// Without network the toast is already shown by the end of setup, so no wait is needed.
		serviceOff();
		final OfflinepdfActivity offline = Robolectric.buildActivity(OfflinepdfActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "To get the data error".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(0, ((FrameLayout) offline.findViewById(R.id.offlinepdf_layout)).getChildCount());

		noNetwork(app);
		Robolectric.buildActivity(OfflinepdfActivity.class).setup();
		assertEquals("Network connection failure", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadMovesTheFileInAndTurnsTheItemToRead() throws Exception {
		open();
		// The download of row 1 ends when the row switches to read. The file then has the full
		// size of the site copy, and nothing is left in the temppdfs folder.
		item(1).findViewById(R.id.offlinePdf_item_downloadBtn).performClick();
		waitFor(showsRead(1));
		File pdf = external("valberel/pdfs/thinkcentre-guide.pdf");
		assertEquals(new File("stubs/site/pdfs/thinkcentre-guide.pdf").length(), pdf.length());
		assertFalse(external("valberel/temppdfs/thinkcentre-guide.pdf").exists());
		assertEquals(1, notifications().size());
		assertTrue(shown(notifications().get(0)).startsWith("downloaded, Click to view(ThinkCentre Guide)|"));

		// Row 2's link fails. The wait scans all notifications for a failure whose title and shown
		// text carry the book title, and the row then returns to download.
		item(2).findViewById(R.id.offlinePdf_item_downloadBtn).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (Notification n : notifications()) {
					if ("download failed(Yoga Catalogue)".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
							&& shown(n).startsWith("download failed(Yoga Catalogue)|")) {
						return true;
					}
				}
				return false;
			}
		});
		idle();
		assertTrue(shows(item(2), R.id.offlinePdf_item_downloadBtn));
	}

	@Test
	public void cancelFromTheNotificationStopsTheDownloadAndAReopenedListKeepsItsState() throws Exception {
		// The single book links to the slow server, so its download keeps running until
		// slowRelease is counted down further on.
		serviceAnswering("GetBooksJSONString", "[{\"Title\": \"Slow\", \"Link\": \"" + slowServer() + "/slow.pdf\", \"GEO\": \"X\"}]");
		open();
		item(0).findViewById(R.id.offlinePdf_item_downloadBtn).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shows(item(0), R.id.offlinePdf_item_downloading);
			}
		});
		assertFalse(shows(item(0), R.id.offlinePdf_item_downloadBtn));

		// Reopening builds a new activity and list. The row still shows downloading because the
		// state is kept outside the activity.
		open();
		assertTrue("the reopened list keeps the download", shows(item(0), R.id.offlinePdf_item_downloading));
		// Inflates the notification's remote layout to reach its cancel button, the same view a
		// user would tap.
		View content = notifications().get(0).contentView.apply(app, new FrameLayout(app));
		content.findViewById(R.id.download_cancelBtn).performClick();
		idle();
		assertTrue(shows(item(0), R.id.offlinePdf_item_downloadBtn));
		// Releasing the slow server lets the worker run to its end. The cancelled download then
		// leaves no notification and no file.
		slowRelease.countDown();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return notifications().isEmpty();
			}
		});
		assertFalse(external("valberel/pdfs/slow.pdf").exists());
	}

	@Test
	public void readWithTheServerUnreachableEndsTheLoading() throws Exception {
		// Port 1 on the loopback address is expected to refuse the connection, so the size check
		// cannot finish. The test only requires the loading popup to be created and then hidden.
		serviceAnswering("GetBooksJSONString", "[{\"Title\": \"Gone\", \"Link\": \"http://127.0.0.1:1/gone.pdf\"}]");
		copyOfSite("pdfs/thinkpad-brochure.pdf", "valberel/pdfs/gone.pdf");
		open();
		item(0).findViewById(R.id.offlinePdf_item_readBtn).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return popup() != null && !popup().isShowing();
			}
		});
	}

	/**
	 * Each call takes the next started activity off the queue, so a later call sees only later
	 * starts.
	 */
	private Intent nextStarted() {
		return shadowOf(list).getNextStartedActivity();
	}

	/**
	 * Keeps any intent the poll sees in the given list, because taking it off the queue would
	 * otherwise lose it for the checks after the wait.
	 */
	private Callable<Boolean> started(final List<Intent> into) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent intent = nextStarted();
				if (intent != null) {
					into.add(intent);
				}
				return intent != null;
			}
		};
	}

	@Test
	public void readComparesTheSizeWithTheServer() throws Exception {
		File local = copyOfSite("pdfs/thinkpad-brochure.pdf", "valberel/pdfs/thinkpad-brochure.pdf");
		open();
		// When the local size matches the server's, read opens the local file with an ACTION_VIEW
		// intent of type application/pdf.
		item(0).findViewById(R.id.offlinePdf_item_readBtn).performClick();
		List<Intent> opened = new ArrayList<Intent>();
		waitFor(started(opened));
		assertEquals(Intent.ACTION_VIEW, opened.get(0).getAction());
		assertEquals("application/pdf", opened.get(0).getType());
		assertEquals(local.getPath(), opened.get(0).getData().getPath());

		// Appending 100 bytes makes the sizes differ, so read asks whether to fetch the latest
		// version. The negative button still opens the local copy.
		FileOutputStream out = new FileOutputStream(local, true);
		out.write(new byte[100]);
		out.close();
		item(0).findViewById(R.id.offlinePdf_item_readBtn).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The latest version available for downloading?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(started(opened));
		assertEquals(local.getPath(), opened.get(1).getData().getPath());
	}

	@Test
	public void withoutNetworkAPresentFileOpensAndAMissingOneDoesNot() throws Exception {
		File local = copyOfSite("pdfs/thinkpad-brochure.pdf", "valberel/pdfs/thinkpad-brochure.pdf");
		open();
		// The network is cut only after the list has loaded. Read then opens the present file,
		// while download shows the failure toast and starts nothing.
		noNetwork(app);
		item(0).findViewById(R.id.offlinePdf_item_readBtn).performClick();
		idle();
		assertEquals(local.getPath(), nextStarted().getData().getPath());
		item(1).findViewById(R.id.offlinePdf_item_downloadBtn).performClick();
		assertEquals("Network connection failure", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}

	@Test
	public void fileNamesComeFromTheLinks() throws Exception {
		// The links use /, \, both, or no separator. The file name is the text after the last
		// separator, or the whole link when there is none. Each \\\\ in the Java source becomes a
		// single backslash in the parsed link.
		serviceAnswering("GetBooksJSONString", "[{\"Title\": \"a\", \"Link\": \"http://h/x/a.pdf\"}, {\"Title\": \"b\", \"Link\": \"http://h\\\\x\\\\b.pdf\"},"
				+ " {\"Title\": \"c\", \"Link\": \"http://h/x\\\\c.pdf\"}, {\"Title\": \"d\", \"Link\": \"d.pdf\"}]");
		open();
		List<PdfWrapper> wrappers = OfflinepdfBroadcastReceiver.getInstance().getPdfWrappers();
		assertEquals("a.pdf", wrappers.get(0).getFileName());
		assertEquals("b.pdf", wrappers.get(1).getFileName());
		assertEquals("c.pdf", wrappers.get(2).getFileName());
		assertEquals("d.pdf", wrappers.get(3).getFileName());
		// Indexes are given in list order and rise by one per book.
		assertEquals(wrappers.get(0).getIndex() + 1, wrappers.get(1).getIndex());
	}

	@Test
	public void receiverMatchesTheIndexAndRedrawsTheItem() throws Exception {
		// Intents go straight to onReceive and find a book by its pdfIndex extra, and each change
		// redraws that book's row.
		open();
		OfflinepdfBroadcastReceiver receiver = OfflinepdfBroadcastReceiver.getInstance();
		PdfWrapper second = receiver.getPdfWrappers().get(1);
		receiver.onReceive(app, new Intent(OfflinepdfBroadcastReceiver.NOTIFICATION_PDFDOWNLOAD_STARTDOWNLOADING)
				.putExtra("pdfIndex", second.getIndex()));
		assertTrue(second.isDownloading());
		assertTrue(shows(item(1), R.id.offlinePdf_item_downloading));
		assertFalse(receiver.getPdfWrappers().get(0).isDownloading());

		// An unknown index changes nothing. An intent without the extra is read as index 0, which
		// is not the second book's index here, so that book stays downloading.
		receiver.onReceive(app, new Intent(OfflinepdfBroadcastReceiver.NOTIFICATION_PDFDOWNLOAD_FINISHED)
				.putExtra("pdfIndex", second.getIndex() + 100));
		assertTrue("another index changes nothing", second.isDownloading());
		receiver.onReceive(app, new Intent(OfflinepdfBroadcastReceiver.NOTIFICATION_PDFDOWNLOAD_FINISHED));
		assertTrue("a missing index reads as 0", second.isDownloading());

		// Finishing with the file present turns the row to read. Cancelling after the file is
		// deleted turns it back to download, and the book stays in the list.
		copyOfSite("pdfs/thinkcentre-guide.pdf", "valberel/pdfs/thinkcentre-guide.pdf");
		receiver.onReceive(app, new Intent(OfflinepdfBroadcastReceiver.NOTIFICATION_PDFDOWNLOAD_FINISHED)
				.putExtra("pdfIndex", second.getIndex()));
		assertFalse(second.isDownloading());
		assertTrue(shows(item(1), R.id.offlinePdf_item_readBtn));

		receiver.onReceive(app, new Intent(OfflinepdfBroadcastReceiver.NOTIFICATION_PDFDOWNLOAD_STARTDOWNLOADING)
				.putExtra("pdfIndex", second.getIndex()));
		external("valberel/pdfs/thinkcentre-guide.pdf").delete();
		receiver.onReceive(app, new Intent(OfflinepdfBroadcastReceiver.NOTIFICATION_PDFDOWNLOAD_CANCEL)
				.putExtra("pdfIndex", second.getIndex()));
		assertFalse(second.isDownloading());
		assertTrue(shows(item(1), R.id.offlinePdf_item_downloadBtn));
		assertNotNull(receiver.getPdfWrappers().get(1));
	}
}
