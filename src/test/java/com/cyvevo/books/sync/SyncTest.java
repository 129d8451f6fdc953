/*
 * Drives the app's Dropbox sync end to end under Robolectric, with the remote store pointed at a
 * temporary folder. setUp writes one text book to external storage and starts the app process. It
 * resets the sync's static state, fakes a Wi-Fi connection, enables and authenticates Dropbox, and
 * waits until the book database service counts that one book. Each test starts a TimeServer with
 * some offset, changes a tag through booksRequest and triggers a sync. It then calls step() until
 * a SYNC_RESULT state broadcast is recorded in states, and reads the JSON files the sync wrote
 * under remote/sync/default. step() plays the host: it routes start and check broadcasts to the
 * light process, records state broadcasts, delivers started services and advances the main looper,
 * which booksRequest also relies on while its call runs on a worker thread.
 */
package com.cyvevo.books.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.books.R;
import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.BooksRequestClient;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.LibraryHost;
import com.cyvevo.bookstall.simpleandroid.BookInfoActivity;
import com.cyvevo.bookstall.simpleandroid.PageFragment;
import com.cyvevo.host.AppProcess;
import com.cyvevo.host.AppServices;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.stubs.ntp.TimeServer;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AuthActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The reading data synced with Dropbox (the remote folder of the Dropbox replacement), started as
 * the app starts it, with the network time check in front.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * Gives each test its own empty remote folder, so files from one test never show up in
	 * another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private AppServices services;
	private TimeServer timeServer;
	private File remote;
	private File book;
	/**
	 * Every ACTION_SYNC_STATE broadcast step() has picked up, oldest first; tests clear it before
	 * another sync so that syncResult() finds that sync's result and not an earlier one.
	 */
	private final List<Intent> states = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		remote = tmp.newFolder("dropbox");
		// The system property named by DropboxAPI.REMOTE_FOLDER_PROPERTY sends the remote side of
		// the sync to the temporary folder, which remoteFile() and json() then read directly.
		System.setProperty(DropboxAPI.REMOTE_FOLDER_PROPERTY, remote.getPath());
		// the app ran before: its first start migrated; the book came after, for the next start's
		// first scan
		AppProcess.firstRun();
		// The book goes under external storage before the app is started below, so that start's
		// scan can find it.
		File dir = new File(new File(Environment.getExternalStorageDirectory(), "Decitre"), "shelf");
		dir.mkdirs();
		book = new File(dir, "notes.txt");
		Files.write(book.toPath(), "Some notes.".getBytes(StandardCharsets.UTF_8));
		app = AppProcess.start("fr.tea.ebookreader.decitre");
		// the sync's process state starts afresh (AppProcess can't load these classes before the
		// main looper exists)
		TimeService.reset();
		SyncService.isSyncingNow = false;
		SyncService.lastSyncTime = SyncService.nextAutoSyncTime = 0;
		SyncService.nextSyncReason = 0;
		SyncManager.getInstance().updateCurrentManager(false);
		// on Wi-Fi
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow connectivity manager reports a connected Wi-Fi network as the active one.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// the sync settings turned on and Dropbox linked, as the sync settings screen does
		AppSettings.Dropbox.putSyncEnabled(true);
		SyncManager.getInstance().updateCurrentManager(true);
		SyncManager.getInstance().startAuthentication(app);
		// Builds the AuthActivity from the intent startAuthentication just started, so that
		// authenticationSuccessful can report a completed link.
		Robolectric.buildActivity(AuthActivity.class, shadowOf(app).getNextStartedActivity()).create();
		assertTrue(SyncManager.getInstance().authenticationSuccessful(app));

		services = new AppServices();
		services.serve();
		// Waits up to 20 seconds until the database service counts exactly one book, the scanned
		// notes.txt; theBook() relies on it being the first and only book.
		runUntil(() -> booksRequest(br -> br.getCountBooks(new SortFilterState(), true, new RpcErrorState())) == 1, 20000);
	}

	@After
	public void tearDown() {
		// Null when a test failed before starting its time server.
		if (timeServer != null)
			timeServer.stop();
	}

	/**
	 * Like Callable, but takes the BooksRequest the client provides and may throw checked
	 * exceptions.
	 */
	private interface Call<T> {
		T call(BooksRequest br) throws Exception;
	}

	/** A call on the book database service, from a worker thread as the app's clients make it. */
	private <T> T booksRequest(Call<T> call) throws Exception {
		BooksRequestClient client = new BooksRequestClient(app);
		// The worker thread prepares the client, makes the call and releases the client in
		// finally, so the client is released even when the call throws.
		FutureTask<T> task = new FutureTask<T>(() -> {
			client.prepare();
			try {
				return call.call(client.getBooksRequest());
			} finally {
				client.release(app);
			}
		});
		new Thread(task).start();
		// The main looper only advances when step() idles it, so waiting here without stepping
		// would stall any work the call needs from the main thread or from started services.
		while (!task.isDone())
			step();
		// get() rethrows a failure of the call wrapped in an ExecutionException.
		return task.get();
	}

	private BookT theBook() throws Exception {
		return booksRequest(br -> {
			RpcErrorState err = new RpcErrorState();
			// getBooks with offset 0 and count 1 gives the first book's id, which getRealBooks
			// turns into a BookT; [0] fails if no book is found, which setUp rules out.
			return br.getRealBooks(br.getBooks(0, 1, new SortFilterState(), true, err), true, err)[0];
		});
	}

	/**
	 * One step of the host: the sync broadcasts delivered to the ":light" process, the started
	 * services given their intents, the main looper run for a second.
	 */
	private void step() throws InterruptedException {
		// The list is copied before clearing, so each broadcast is handled once; broadcasts sent
		// while AppProcess.light handles one land in the cleared list and are handled on the next
		// step.
		List<Intent> sent = new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
		shadowOf(app).clearBroadcastIntents();
		for (Intent i : sent) {
			String action = i.getAction();
			// Start and check requests go to the light process and sync states are recorded; any
			// other broadcast is dropped.
			if (SyncManager.ACTION_START_SYNC.equals(action) || SyncManager.ACTION_CHECK_SYNC.equals(action))
				AppProcess.light(i);
			else if (SyncManager.ACTION_SYNC_STATE.equals(action))
				states.add(i);
		}
		services.deliverStarted();
		// idleFor advances the looper clock by one second and runs the messages due by then; the
		// short real sleep lets worker threads move on between steps.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Thread.sleep(20);
	}

	private void runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		// The timeout is in real time, while each step advances the looper clock by a simulated
		// second.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			step();
		}
	}

	private Intent syncResult() {
		// Returns the first recorded SYNC_RESULT state, or null while there is none.
		for (Intent i : states)
			if (i.getIntExtra(SyncManager.EXTRA_SYNC_INFO, 0) == SyncManager.SYNC_RESULT)
				return i;
		return null;
	}

	/** The book's one file in the remote sync folder, whose name is that of its content. */
	private File remoteFile(String hash) throws Exception {
		File found = null;
		// The folder must exist when this is called: listFiles gives null for a missing folder and
		// the loop would throw a NullPointerException.
		for (File f : new File(remote, "sync/default").listFiles())
			if (hash.equals(json(f).getString("hash"))) {
				// Fails on the second file whose hash matches, so a found file is the book's only
				// one.
				assertNull("two files of one book", found);
				found = f;
			}
		return found;
	}

	private static JSONObject json(File f) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void syncFromTheLibraryMenuUploadsTheReadingData() throws Exception {
		// Offset 0: the network time agrees with the device clock, so the sync may run.
		timeServer = TimeServer.start(0);
		BookT b = theBook();
		booksRequest(br -> {
			br.setTag(b.getId(), BookTags.TAG_TIME_OPENED.getNativeOrdinal(), "1000", true, new RpcErrorState());
			return null;
		});
		// Drops pending broadcasts, including any sync start the tag change sent, so the sync
		// checked below is the one the menu item starts.
		shadowOf(app).clearBroadcastIntents();
		Intent start = new Intent(Intent.ACTION_MAIN);
		// The library is built with the launching intent passed on as the reader_start_intent
		// extra.
		LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class,
				new Intent(start).setClass(app, LibraryActivity.class).putExtra("reader_start_intent", start)).setup().get();
		step();
		// the sync item's state (enabled: not syncing) as each sync state reaches the library
		List<Boolean> shown = new ArrayList<Boolean>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Idle states are skipped; for every other state the item's enabled flag is read
				// at the moment it is delivered.
				if (intent.getIntExtra(SyncManager.EXTRA_SYNC_INFO, 0) != SyncManager.SYNC_IS_IDLE)
					shown.add(syncItem(library).isEnabled());
			}
		}, new IntentFilter(SyncManager.ACTION_SYNC_STATE), Context.RECEIVER_NOT_EXPORTED);
		assertTrue(library.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_sync, 0));
		runUntil(() -> syncResult() != null, 30000);
		// One more step delivers what the result set off: the receiver's last entry and the
		// reloaded list checked below.
		step();

		assertNotNull(remoteFile(b.getHash()));
		// off while the sync runs, back on after its result
		assertFalse(shown.get(0));
		assertTrue(shown.get(shown.size() - 1));
		// the list reloaded after the sync still shows the book
		assertTrue(LibraryHost.texts(library.getWindow().getDecorView()).contains(b.getTitle()));

		// the book info screen's sync item syncs too
		states.clear();
		// The book info screen gets the book as its "book" extra; states was cleared above so
		// syncResult() waits for this new sync.
		BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class,
				new Intent(app, BookInfoActivity.class).putExtra("book", b)).setup().get();
		assertTrue(shadowOf(info).clickMenuItem(R.id.menu_sync));
		runUntil(() -> syncResult() != null, 30000);
	}

	private static MenuItem syncItem(LibraryActivity library) {
		try {
			// PageFragment keeps its sync item in a private field, read here by reflection.
			Field f = PageFragment.class.getDeclaredField("mSyncItem");
			f.setAccessible(true);
			// Only the page whose menu is visible counts; returns null when none is.
			for (Fragment page : library.getSupportFragmentManager().getFragments())
				if (page instanceof PageFragment && page.isMenuVisible())
					return (MenuItem) f.get(page);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return null;
	}

	@Test
	public void tagChangeStartsTheAutomaticSyncWhichUploadsTheReadingData() throws Exception {
		timeServer = TimeServer.start(0);
		BookT b = theBook();
		booksRequest(br -> {
			// No sync is started by hand here: the favorite tag change alone has to start the
			// automatic sync.
			br.setTag(b.getId(), BookTags.TAG_IS_FAVORITE.getNativeOrdinal(), "true", true, new RpcErrorState());
			return null;
		});
		runUntil(() -> syncResult() != null, 30000);

		// The first state seen is SYNC_IS_RUNNING, before the result.
		assertEquals(SyncManager.SYNC_IS_RUNNING, states.get(0).getIntExtra(SyncManager.EXTRA_SYNC_INFO, 0));
		assertFalse(syncResult().hasExtra(SyncManager.EXTRA_SYNC_ERROR));
		File uploaded = remoteFile(b.getHash());
		assertTrue(json(uploaded).getBoolean("favorite"));
		// The uploaded file lists the book's local path first in its "paths" array.
		assertEquals(book.getAbsolutePath(), json(uploaded).getJSONArray("paths").getString(0));

		// a later change here replaces that file on the server
		states.clear();
		booksRequest(br -> {
			br.setTag(b.getId(), BookTags.TAG_TIME_OPENED.getNativeOrdinal(), "5000", true, new RpcErrorState());
			return null;
		});
		SyncManager.startManualSync(app);
		runUntil(() -> syncResult() != null, 30000);
		// The earlier file is gone: the change replaced it rather than adding a second file, and
		// remoteFile() checks there is just one.
		assertFalse(uploaded.exists());
		assertEquals(5000L, json(remoteFile(b.getHash())).getLong("time_opened"));
	}

	@Test
	public void changeMadeOnAnotherDeviceComesDownIntoTheBookDatabase() throws Exception {
		timeServer = TimeServer.start(0);
		BookT b = theBook();
		// synced once: the book's file is on the server
		booksRequest(br -> {
			br.setTag(b.getId(), BookTags.TAG_TIME_OPENED.getNativeOrdinal(), "1000", true, new RpcErrorState());
			return null;
		});
		runUntil(() -> syncResult() != null, 30000);
		// another device rewrites it under a new name
		File synced = remoteFile(b.getHash());
		// A copy of the synced record with changed title, favorite and time_opened, and "modified"
		// set to now so it is newer than the local data.
		JSONObject other = json(synced).put("title", "Notes From Elsewhere").put("favorite", true)
				.put("time_opened", 1234567L).put("modified", System.currentTimeMillis());
		assertTrue(synced.delete());
		// Written under a different file name, so the sync has to find the book by the record's
		// hash and not by the old name.
		Files.write(new File(synced.getParentFile(), "0123456789abcdef0123456789abcdef").toPath(),
				other.toString().getBytes(StandardCharsets.UTF_8));

		states.clear();
		SyncManager.startManualSync(app);
		runUntil(() -> syncResult() != null, 30000);

		// The result lists exactly the one book id whose data came down.
		assertArrayEquals(new long[]{b.getId()}, syncResult().getLongArrayExtra(SyncManager.EXTRA_BOOK_IDS));
		BookT changed = theBook();
		assertEquals("Notes From Elsewhere", changed.getTitle());
		assertTrue(changed.isFavorite());
		assertEquals(1234567L, changed.getTimeOpened());
	}

	@Test
	public void syncRefusesWhileTheNetworkTimeDiffers() throws Exception {
		// The time server runs 3 * 60 * 60 * 1000 = 10,800,000 ms (three hours) ahead of the
		// device.
		timeServer = TimeServer.start(3 * 60 * 60 * 1000L);
		BookT b = theBook();
		booksRequest(br -> {
			br.setTag(b.getId(), BookTags.TAG_IS_FAVORITE.getNativeOrdinal(), "true", true, new RpcErrorState());
			return null;
		});
		SyncManager.startManualSync(app);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The refusal shows up first as a notification, so the wait is for that rather than for a
		// sync result.
		runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 30000);

		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.sync_notify_msg_network_time_diffs),
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Asks for the current state, whose first broadcast carries SYNC_ERR_NETWORK_TIME_DIFF as
		// its error.
		SyncManager.checkSyncState(app);
		runUntil(() -> !states.isEmpty(), 10000);
		assertEquals(SyncManager.SYNC_ERR_NETWORK_TIME_DIFF, states.get(0).getStringExtra(SyncManager.EXTRA_SYNC_ERROR));
		// No sync folder was created remotely, so nothing was uploaded.
		assertFalse(new File(remote, "sync").exists());
	}
}
