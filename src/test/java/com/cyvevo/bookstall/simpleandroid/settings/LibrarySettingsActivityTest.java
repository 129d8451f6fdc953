/*
 * Drives the library settings screen through its preference lists and dialog fragments, then
 * checks effects outside the screen: settings values, the feed table, files on external storage,
 * and the titles and favourite tags the book data service reports. setUp starts the app's process,
 * waits for its first scan, writes two books and opens the settings from a sliding-menu intent.
 * Service calls run on a worker thread while runUntil delivers started services and idles the main
 * looper, so both the client and the service progress. The click helpers idle the looper after
 * each action.
 */
package com.cyvevo.bookstall.simpleandroid.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.BooksRequestClient;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;
import com.cyvevo.bookstall.R;
import com.cyvevo.host.AppProcess;
import com.cyvevo.opds.db.data.DataTables.Feed;
import com.cyvevo.host.AppServices;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.slidingmenu.SlidingMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The library's settings from the settings screen, opened as the library's sliding menu opens it,
 * on the book data service as the app binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrarySettingsActivityTest {

	/**
	 * Replaced on each startApp call; scan and the book client helpers use whichever process is
	 * current.
	 */
	private Application app;
	/**
	 * runUntil asks it to deliver the services started since the last pass, so startApp must have
	 * set it before any wait.
	 */
	private AppServices services;
	/**
	 * Collects the actions of scan-complete broadcasts; waitForScan empties it after each wait so
	 * a later wait is not met by an older broadcast.
	 */
	private final List<String> actions = new ArrayList<String>();
	private LibrarySettingsActivity activity;
	private File storage;

	@Before
	public void setUp() throws Exception {
		// the app ran before: its first start migrated, as StartActivity does, and the next start
		// ran the first scan, before the books came
		AppProcess.firstRun();
		// The first scan finishes before any book is written, so each later scan finds only what
		// the test adds.
		startApp();
		waitForScan();
		storage = Environment.getExternalStorageDirectory();
		// Apple is in the default scan and Zebra is not: scanFindsTheFoldersChosen finds Apple
		// alone until Comics is added as a scan folder.
		write(new File(storage, "Decitre/shelf/apple.fb2"), "Apple");
		write(new File(storage, "Comics/zebra.fb2"), "Zebra");
		// A plain Activity gives the context from which the sliding menu's settings intent is
		// built.
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		activity = Robolectric.buildActivity(LibrarySettingsActivity.class,
				SlidingMenuItem.getIntent(library, SlidingMenuItem.SETTINGS)).setup().get();
	}

	@Test
	public void settingsScreensShareWhatTheAppReads() throws Exception {
		// list walks the content view depth-first and returns the first ListView, here the top
		// preference list.
		ListView start = list(activity.findViewById(android.R.id.content));
		assertTrue(texts(start).containsAll(Arrays.asList("Scan folders", "Backup and restore", "Dropbox sync", "Network libraries")));
		// a release build leaves the debug screen out
		assertFalse(texts(start).contains("Debug"));
		String downloads = new File(storage, "Books").getAbsolutePath();
		click(start, "Download folder");
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(android.R.id.edit)).setText(downloads);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the positive click be handled and the preference summary update before the
		// checks.
		ShadowLooper.idleMainLooper();
		// the store downloads there, and the screen shows it
		assertEquals(downloads, AppSettings.BookStore.getDownloadDirecory());
		assertEquals(downloads, summary(start, "Download folder"));

		click(start, "Dropbox sync");
		assertEquals(Arrays.asList("Sync with Dropbox", "Sync automatically", "Sync over Wi-Fi only", "Log out of Dropbox"),
				texts(list(activity.findViewById(android.R.id.content))));
		// Back leaves the Dropbox sub-screen; the top list shows again only after the looper
		// idles.
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(texts(list(activity.findViewById(android.R.id.content))).contains("Scan folders"));

		// with no scan folders chosen, the scan at the next start looks in the new download folder
		// instead of the old one
		write(new File(downloads, "kiwi.fb2"), "Kiwi");
		startApp();
		scan();
		// titles lists books sorted by title, so a one-element array also proves Apple is no
		// longer found.
		assertArrayEquals(new String[] { "Kiwi" }, titles());
	}

	@Test
	public void catalogueAddedInTheOpdsSettingsIsListedAndKept() throws Exception {
		click(list(activity.findViewById(android.R.id.content)), "Network libraries");
		ListView opds = list(activity.findViewById(android.R.id.content));
		click(opds, "Add a catalogue");
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(android.R.id.edit)).setText("http://127.0.0.1:8080/opds/root.xml");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the new catalogue reach the list before its items are read.
		ShadowLooper.idleMainLooper();
		// listed under the catalogues, titled with its host
		assertEquals(Arrays.asList("Catalogues", "127.0.0.1"), texts(opds).subList(0, 2));
		// One feed row holding the typed URL shows the catalogue was stored, not only listed.
		Cursor c = activity.getContentResolver().query(Feed.CONTENT_URI, new String[] { Feed.URL }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("http://127.0.0.1:8080/opds/root.xml", c.getString(0));
		assertEquals(1, c.getCount());
		c.close();

		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		// Reopening Network libraries rebuilds its list, so the catalogue still being second shows
		// it is kept.
		click(list(activity.findViewById(android.R.id.content)), "Network libraries");
		assertEquals("127.0.0.1", texts(list(activity.findViewById(android.R.id.content))).get(1));
	}

	@Test
	public void catalogueEntryOpensTheOpdsSettings() throws Exception {
		click(list(activity.findViewById(android.R.id.content)), "Network library catalogues");
		// This item starts its own activity instead of opening a sub-screen in place.
		assertEquals(OpdsSettingsActivity.class.getName(),
				Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void scanFindsTheFoldersChosen() throws Exception {
		scan();
		assertArrayEquals(new String[] { "Apple" }, titles());

		click(list(activity.findViewById(android.R.id.content)), "Scan folders");
		// dialog idles the looper first, so the fragment's dialog exists before its decor view is
		// searched.
		click(dialog("dlg.scan_directory"), R.id.scan_dlg_add);
		ListView folders = list(dialog("dlg.folder_select"));
		click(folders, "Comics");
		dialog("dlg.folder_select").findViewById(android.R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		// the scan folder dialog comes back with the folder on the list scanned
		assertTrue(texts(list(dialog("dlg.scan_directory"))).contains(new File(storage, "Comics").getCanonicalPath()));
		click(dialog("dlg.scan_directory"), R.id.scan_dlg_ok);
		// the scanner's process ends to take the new folders; the next one scans them
		startApp();
		scan();
		assertArrayEquals(new String[] { "Apple", "Zebra" }, titles());
	}

	@Test
	public void exportWritesAFileThatImportAndRestoreReadBack() throws Exception {
		scan();
		// After the scan Apple is the only book, so firstBook, and with it the favourite tag,
		// lands on Apple.
		setFavorite(true);
		File folder = new File(storage, "Decitre/backup");
		AppSettings.ExportImport.putFolder(folder.getAbsolutePath());
		click(list(activity.findViewById(android.R.id.content)), "Backup and restore");

		click(list(activity.findViewById(android.R.id.content)), "Export reading data");
		((EditText) dialog("dlg.export").findViewById(R.id.export_data_filename)).setText("mine");
		click(dialog("dlg.export"), android.R.id.button1);
		// Export runs off the main thread; runUntil keeps delivering and idling until the toast
		// text shows or ten seconds pass.
		runUntil(() -> "Reading data exported".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(new File(folder, "mine.json").isFile());

		// Clearing the tag first makes the favourite check after import depend on the imported
		// data alone.
		setFavorite(false);
		click(list(activity.findViewById(android.R.id.content)), "Import reading data");
		// The import dialog lists backup files by name without the .json extension.
		assertEquals(Arrays.asList("mine"), texts(list(dialog("dlg.import"))));
		click(dialog("dlg.import"), android.R.id.button1);
		runUntil(() -> "Reading data imported".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(isFavorite());

		// Cleared again, so the check after restore depends on the restore alone.
		setFavorite(false);
		click(list(activity.findViewById(android.R.id.content)), "Restore reading data");
		click(dialog("dlg.import"), android.R.id.button1);
		// the confirmation's buttons are Cancel, then OK
		click(dialog("dlg.restore.confirm"), android.R.id.button2);
		runUntil(() -> "Reading data restored".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(isFavorite());
	}

	@Test
	public void exportKeepsAnExistingFileAndImportRelistsAFileGone() throws Exception {
		File folder = new File(storage, "Decitre/backup");
		folder.mkdirs();
		File old = new File(folder, "old.json");
		// Two bytes are written, so the length check below shows the export left the file
		// untouched.
		FileOutputStream out = new FileOutputStream(old);
		out.write("{}".getBytes(StandardCharsets.UTF_8));
		out.close();
		AppSettings.ExportImport.putFolder(folder.getAbsolutePath());
		click(list(activity.findViewById(android.R.id.content)), "Backup and restore");

		click(list(activity.findViewById(android.R.id.content)), "Export reading data");
		((EditText) dialog("dlg.export").findViewById(R.id.export_data_filename)).setText("old");
		click(dialog("dlg.export"), android.R.id.button1);
		assertEquals("A file of this name exists already; choose another name", ShadowToast.getTextOfLatestToast());
		// The export dialog stays open, so the user can pick another name.
		assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dlg.export")).getDialog().isShowing());
		assertEquals(2, old.length());
		// button2 closes the export dialog without writing.
		click(dialog("dlg.export"), android.R.id.button2);

		click(list(activity.findViewById(android.R.id.content)), "Import reading data");
		assertEquals(Arrays.asList("old"), texts(list(dialog("dlg.import"))));
		// The file is removed after the dialog has listed it, so the import is chosen for a file
		// that is gone.
		assertTrue(old.delete());
		click(dialog("dlg.import"), android.R.id.button1);
		// the dialog comes back on the folder as it is now, and nothing was imported
		assertNull(list(dialog("dlg.import")));
		assertEquals("A file of this name exists already; choose another name", ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * The host's part: the app's process started, and the declared services served as the code
	 * binds and starts them.
	 */
	private void startApp() throws Exception {
		// Each call starts a new Application; the receiver and services below belong to that
		// process.
		app = AppProcess.start("fr.tea.ebookreader.decitre");
		// Registered before the services are served, so a scan the start triggers cannot finish
		// unheard.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		}, new IntentFilter(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
		services = new AppServices();
		services.serve();
	}

	/**
	 * Each pass delivers started services, advances the main looper one simulated second, then
	 * tests the condition. The deadline is wall-clock time, so a condition that never holds fails
	 * with "timed out" after about timeoutMs. The 20 ms sleep gives worker threads real time to
	 * run between passes.
	 */
	private void runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			services.deliverStarted();
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * A client call on a worker thread, as the app makes them, while the main looper runs.
	 */
	private <T> T onWorker(Callable<T> call) throws Exception {
		// The call runs on its own thread so the main looper stays free for runUntil to idle,
		// which the client's binding needs. task.get rethrows a failure of the call wrapped in
		// ExecutionException.
		final FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		runUntil(() -> task.isDone(), 10000);
		return task.get();
	}

	/**
	 * Writes a minimal FictionBook whose book-title is title, creating missing parent folders.
	 */
	private static void write(File f, String title) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(("<FictionBook><description><title-info><book-title>" + title
				+ "</book-title></title-info></description><body><p>Text.</p></body></FictionBook>").getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	private void scan() throws Exception {
		// The forced launch starts a scan even though one already ran in this process.
		GlobalUtils.launchBookscannerServiceForce(app);
		waitForScan();
	}

	private void waitForScan() throws Exception {
		// Twenty seconds are allowed, since a scan takes longer than the ten-second waits
		// elsewhere.
		runUntil(() -> actions.contains(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_COMPLETE), 20000);
		actions.clear();
	}

	/**
	 * Asks for book ids sorted by title ascending, then loads those books and reads their titles
	 * in id order. The client is released in finally even when a request throws.
	 */
	private String[] titles() throws Exception {
		final BooksRequestClient client = new BooksRequestClient(app);
		return onWorker(() -> {
			client.prepare();
			try {
				BooksRequest br = client.getBooksRequest();
				RpcErrorState err = new RpcErrorState();
				long[] ids = br.getBooks(0, 10, new SortFilterState().add(new SortingSetting(SortType.TITLE, SortDirection.ASC)), true, err);
				BookT[] books = br.getRealBooks(ids, true, err);
				String[] titles = new String[books.length];
				for (int i = 0; i < books.length; i++)
					titles[i] = books[i].getTitle();
				return titles;
			} finally {
				client.release(app);
			}
		});
	}

	/**
	 * Takes the first id under an empty sort-filter state; with no books the index 0 access
	 * throws.
	 */
	private long firstBook(BooksRequest br) throws Exception {
		return br.getBooks(0, 1, new SortFilterState(), true, new RpcErrorState())[0];
	}

	/**
	 * Stores the favourite tag on the first book as the string "true" or "false".
	 */
	private void setFavorite(boolean favorite) throws Exception {
		final BooksRequestClient client = new BooksRequestClient(app);
		onWorker(() -> {
			client.prepare();
			try {
				BooksRequest br = client.getBooksRequest();
				br.setTag(firstBook(br), BookTags.TAG_IS_FAVORITE.getNativeOrdinal(), String.valueOf(favorite), true, new RpcErrorState());
				return null;
			} finally {
				client.release(app);
			}
		});
	}

	/**
	 * Reads the favourite flag back from the first book, loaded through the same client path as
	 * titles.
	 */
	private boolean isFavorite() throws Exception {
		final BooksRequestClient client = new BooksRequestClient(app);
		return onWorker(() -> {
			client.prepare();
			try {
				BooksRequest br = client.getBooksRequest();
				return br.getRealBooks(new long[] { firstBook(br) }, true, new RpcErrorState())[0].isFavorite();
			} finally {
				client.release(app);
			}
		});
	}

	/**
	 * A tag with no fragment gives a NullPointerException, so callers name only dialogs already
	 * shown.
	 */
	private View dialog(String tag) {
		ShadowLooper.idleMainLooper();
		Dialog dlg = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		return dlg.getWindow().getDecorView();
	}

	/**
	 * Depth-first over children in order; returns null when the tree has no ListView.
	 */
	private static ListView list(View root) {
		if (root instanceof ListView)
			return (ListView) root;
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				ListView l = list(((android.view.ViewGroup) root).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/**
	 * Preference items give their title; other items give String.valueOf, such as the folder paths
	 * and file names the dialogs list.
	 */
	private static List<String> texts(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			texts.add(String.valueOf(item instanceof Preference ? ((Preference) item).getTitle() : item));
		}
		return texts;
	}

	private static String summary(ListView list, String title) {
		// A title not in the list gives index -1, and the adapter lookup fails.
		return String.valueOf(((Preference) list.getAdapter().getItem(texts(list).indexOf(title))).getSummary());
	}

	/**
	 * performItemClick needs an item view, so the adapter builds a fresh one; the position also
	 * serves as the id. A text not in the list gives position -1.
	 */
	private static void click(ListView list, String text) {
		int pos = texts(list).indexOf(text);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		ShadowLooper.idleMainLooper();
	}

	private static void click(View root, int id) {
		// Idling after the click lets dialogs and fragments it opens appear before the next
		// lookup.
		root.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}
}
