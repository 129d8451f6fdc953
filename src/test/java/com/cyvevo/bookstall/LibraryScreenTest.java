/*
 * Exercises the library screen on three EPUB books, Alpha by Jones, Beta by Smith and Gamma by
 * Adams, that LibraryHost writes to the store's download folder. open() starts the app through the
 * launcher intent and keeps the library's controller in lib, which closeLibrary() tears down. Each
 * start runs in a new app process, so choices seen after reopening come from what the app stored.
 * Helpers read the shown page through its adapter (titles()) and wait through host.runUntil, so
 * services and the main looper keep advancing. They drive taps, long presses, action-mode actions
 * and dialogs; the tests then check the lists, the files on the card and the intents started.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.widget.SearchView;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.adapters.BaseLibraryAdapter;
import com.cyvevo.bookstall.simpleandroid.BookInfoActivity;
import com.cyvevo.bookstall.simpleandroid.PageFragment;
import com.cyvevo.bookstall.widget.refresh.RefreshLayout;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.host.AppProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The library screen as the start opens it, on books written to the card and scanned.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreenTest {
	private LibraryHost host;
	/**
	 * Kept so tests can check that a deleted book's file is gone or that an intent carries the
	 * file's URI.
	 */
	private File alpha, beta, gamma;
	/**
	 * Null until open(); tests that reopen or use the shortcut picker replace it.
	 */
	private ActivityController<? extends LibraryActivity> lib;

	@Before
	public void writeBooks() throws Exception {
		host = new LibraryHost();
		// Written out of title order, so the Alpha, Beta, Gamma order seen below comes from the
		// app's sort and not from the order of writing.
		beta = host.writeBook("beta.epub", "Beta", "Smith");
		alpha = host.writeBook("alpha.epub", "Alpha", "Jones");
		gamma = host.writeBook("gamma.epub", "Gamma", "Adams");
	}

	@After
	public void closeLibrary() {
		if (lib != null) {
			// Also called in the middle of tests to end the library before reopening it; open()
			// then replaces lib.
			lib.pause().stop().destroy();
		}
	}

	private LibraryActivity open() throws Exception {
		lib = host.startLibrary(host.launcher());
		return lib.get();
	}

	/** The list of the page shown. */
	private AbsListView list() {
		LibraryActivity a = lib.get();
		// FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
		// so the current position finds the shown page.
		int page = ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).getCurrentItem();
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
		// Null until the page fragment exists and has created its view.
		if (f == null || f.getView() == null) {
			return null;
		}
		ViewGroup content = (ViewGroup) f.getView().findViewById(android.R.id.content);
		// The list is the content container's first child; null when the container holds none,
		// which titles() reads as no rows.
		return content.getChildCount() > 0 ? (AbsListView) content.getChildAt(0) : null;
	}

	/** The titles of the books of the page shown, in order; null for a row not loaded yet. */
	private List<String> titles() {
		List<String> out = new ArrayList<>();
		AbsListView list = list();
		// A missing or hidden list yields an empty list, which a waitTitles() call with no titles
		// matches, as on an empty FAVORITES page.
		if (list != null && list.isShown()) {
			BaseLibraryAdapter adapter = (BaseLibraryAdapter) list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				BookT b = adapter.getItem(i);
				// An unloaded row gives null, so an equality check against wanted titles fails
				// until every row has loaded.
				out.add(b != null ? b.getTitle() : null);
			}
		}
		return out;
	}

	private void waitTitles(String... expected) throws Exception {
		final List<String> want = Arrays.asList(expected);
		try {
			host.runUntil(() -> titles().equals(want), 20000);
		} catch (AssertionError e) {
			// Replaces the bare timeout with what the page showed against what was wanted.
			throw new AssertionError("shows " + titles() + ", not " + want);
		}
	}

	/** The scan the app starts first is over and its panel closed. */
	private void waitFirstScanOver() throws Exception {
		RefreshLayout refresher = (RefreshLayout) lib.get().findViewById(R.id.sa_refresher);
		host.runUntil(() -> !refresher.isRefreshing(), 10000);
	}

	/** For pages sorted by time: the books in any order. */
	private void waitSorted(String... expected) throws Exception {
		final List<String> want = Arrays.asList(expected);
		host.runUntil(() -> {
			List<String> got = titles();
			// Sorts with nulls first; while any row is unloaded the sorted list still holds a null
			// and never equals the wanted titles.
			java.util.Collections.sort(got, java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
			return got.equals(want);
		}, 20000);
	}

	private View row(String title) throws Exception {
		AbsListView list = list();
		// The child lookup below assumes every adapter row has been laid out, so this waits up to
		// 5 seconds until there are as many children as rows.
		host.runUntil(() -> list().getChildCount() == list().getAdapter().getCount(), 5000);
		int pos = titles().indexOf(title);
		// Children are indexed from the first visible row, so the child index is the adapter
		// position minus getFirstVisiblePosition().
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private void tap(String title) throws Exception {
		AbsListView list = list();
		int pos = titles().indexOf(title);
		list.performItemClick(row(title), pos, list.getAdapter().getItemId(pos));
		// The condition holds on the first check, so this is a single pass: started services
		// delivered and the main looper idled for 100 ms.
		host.runUntil(() -> true, 0);
	}

	private void longPress(String title) throws Exception {
		AbsListView list = list();
		int pos = titles().indexOf(title);
		View row = row(title);
		// Calls the list's long-click listener directly, as a long press would, which opens the
		// selection's action mode.
		list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getAdapter().getItemId(pos));
	}

	/** Clicks the shown view with that text. */
	private void click(String text) {
		View v = find(lib.get().getWindow().getDecorView(), text);
		assertNotNull("no " + text, v);
		// performClick returns true only when a click listener handled the click.
		assertTrue(v.performClick());
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// contentEquals compares the characters of any CharSequence, so styled texts match too.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View findSearch(View v) {
		if (v instanceof SearchView && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findSearch(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private PageFragment page() {
		LibraryActivity a = lib.get();
		int page = ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).getCurrentItem();
		return (PageFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
	}

	/** Picks an action of the selection's action mode. */
	private void action(int id) throws Exception {
		Field f = PageFragment.class.getDeclaredField("mActionMode");
		f.setAccessible(true);
		// Null when no selection is active, which the next assertion reports as "no action mode".
		ActionMode mode = (ActionMode) f.get(page());
		assertNotNull("no action mode", mode);
		assertTrue(mode.getMenu().performIdentifierAction(id, 0));
	}

	private Intent nextStarted() throws Exception {
		final Intent[] next = new Intent[1];
		// Polls the library's next started activity for up to 10 seconds while services and the
		// looper advance.
		host.runUntil(() -> (next[0] = shadowOf(lib.get()).getNextStartedActivity()) != null, 10000);
		return next[0];
	}

	/** Another screen covers the library, and Back comes back to it. */
	private void backToLibrary() {
		// The lifecycle of a covered screen coming back: pause and stop, then restart, start and
		// resume.
		lib.pause().stop().restart().start().resume();
	}

	@Test
	public void tabsShowTheirBooksInTheChosenOrderAndViewAndTheChoicesAreKept() throws Exception {
		open();
		waitTitles("Alpha", "Beta", "Gamma");
		assertTrue(list() instanceof ListView);
		// Sorting by author orders the books Adams (Gamma), Jones (Alpha), Smith (Beta).
		click("Author");
		waitTitles("Gamma", "Alpha", "Beta");
		click("Grid");
		host.runUntil(() -> list() instanceof GridView, 5000);
		click("FAVORITES");
		waitTitles();
		assertTrue(LibraryHost.texts(lib.get().getWindow().getDecorView()).contains("No favorite books yet"));

		// The reopened library shows the FAVORITES tab again (no titles), and ALL BOOKS keeps the
		// author order and the grid.
		closeLibrary();
		open();
		waitTitles();
		click("ALL BOOKS");
		waitTitles("Gamma", "Alpha", "Beta");
		assertTrue(list() instanceof GridView);
	}

	/** The width of the cover the first row shows. */
	private int firstCoverWidth() {
		View row = list().getChildAt(0);
		// 0 while no row is laid out, so waits on this keep going; otherwise the width of the
		// bitmap in the first row's icon view.
		return row == null ? 0 : ((BitmapDrawable) ((ImageView) row.findViewById(android.R.id.icon)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void listAndGridShowTheBooksOwnCover() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 60 by 90 PNG cover, narrower than the 100-wide placeholder, so width 60 proves the
		// book's own cover is shown.
		ImageIO.write(new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB), "png", png);
		host.writeBook("aardvark.epub", "Aardvark", "Brown", png.toByteArray());
		open();
		// Aardvark sorts first, so its cover is the first row's.
		waitTitles("Aardvark", "Alpha", "Beta", "Gamma");
		// the placeholder is 100 wide
		host.runUntil(() -> firstCoverWidth() == 60, 20000);
		// Switching to the grid builds new rows, whose cover is checked again.
		click("Grid");
		host.runUntil(() -> list() instanceof GridView && firstCoverWidth() == 60, 20000);
	}

	@Test
	public void starOnARowMakesTheBookAFavorite() throws Exception {
		open();
		waitTitles("Alpha", "Beta", "Gamma");
		row("Beta").findViewById(R.id.favorite_toggle).performClick();
		click("FAVORITES");
		waitTitles("Beta");
		// Toggling the star again on the FAVORITES page removes Beta, leaving the page empty.
		row("Beta").findViewById(R.id.favorite_toggle).performClick();
		waitTitles();
	}

	@Test
	public void searchNarrowsTheBooks() throws Exception {
		open();
		waitTitles("Alpha", "Beta", "Gamma");
		waitFirstScanOver();
		click("Search");
		SearchView search = (SearchView) findSearch(lib.get().getWindow().getDecorView());
		assertNotNull("no search field", search);
		// Not submitted: the list narrows from the typed text alone, and "gam" matches Gamma
		// regardless of case.
		search.setQuery("gam", false);
		waitTitles("Gamma");
		assertTrue(LibraryHost.texts(lib.get().getWindow().getDecorView()).contains("1 book found"));
		// Clearing the query brings all three books back.
		search.setQuery("", false);
		waitTitles("Alpha", "Beta", "Gamma");
	}

	@Test
	public void actionModeActionsChangeTheDatabase() throws Exception {
		open();
		waitTitles("Alpha", "Beta", "Gamma");
		longPress("Alpha");
		// The long press selects Alpha and opens the action mode; a tap while it is open adds Beta
		// to the selection.
		tap("Beta");
		action(R.id.menu_favorite);
		click("FAVORITES");
		// The favorites page is not sorted by title, so only the set of titles is compared.
		waitSorted("Alpha", "Beta");

		click("ALL BOOKS");
		waitTitles("Alpha", "Beta", "Gamma");
		longPress("Gamma");
		// Hiding takes Gamma out of the list, which then shows only Alpha and Beta.
		action(R.id.menu_hide_books);
		waitTitles("Alpha", "Beta");

		longPress("Alpha");
		action(R.id.menu_delete);
		host.runUntil(() -> true, 0);
		android.app.AlertDialog dlg = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The test presses the dialog's BUTTON_NEGATIVE; afterwards Alpha leaves the list and its
		// file is gone from the card.
		dlg.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		waitTitles("Beta");
		assertFalse(alpha.exists());
	}

	@Test
	public void bookInfoEditsAreKept() throws Exception {
		open();
		waitTitles("Alpha", "Beta", "Gamma");
		longPress("Alpha");
		action(R.id.menu_bookinfo);
		Intent info = nextStarted();
		assertEquals(BookInfoActivity.class.getName(), info.getComponent().getClassName());
		ActivityController<BookInfoActivity> c = Robolectric.buildActivity(BookInfoActivity.class, info).setup();
		View title = find(c.get().getWindow().getDecorView(), "Alpha");
		// The title text's grandparent is the row that takes both long and short clicks.
		View titleRow = (View) title.getParent().getParent();
		assertTrue(titleRow.performLongClick());
		// The long press shows the row's EditText, id et, for editing.
		EditText edit = (EditText) titleRow.findViewById(R.id.et);
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.setText("Alpha Revised");
		// the write runs on AsyncTask's serial executor: it is over once a task queued after it runs
		java.util.concurrent.CountDownLatch written = new java.util.concurrent.CountDownLatch(1);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(written::countDown);
		// Waits until the latch task queued behind the write has run.
		host.runUntil(() -> written.getCount() == 0, 20000);
		// a tap on the row copies the text it shows now
		assertTrue(titleRow.performClick());
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) c.get()
				.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("Alpha Revised", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		c.pause().stop().destroy();

		closeLibrary();
		// Reopened in a new process, the list shows the edited title, so the edit reached the
		// database and not just the screen.
		open();
		waitTitles("Alpha Revised", "Beta", "Gamma");
	}

	@Test
	public void deletingFromBookInfoRemovesTheFilesAndTheBook() throws Exception {
		open();
		waitTitles("Alpha", "Beta", "Gamma");
		longPress("Gamma");
		action(R.id.menu_bookinfo);
		ActivityController<BookInfoActivity> c = Robolectric.buildActivity(BookInfoActivity.class, nextStarted()).setup();
		// One pass lets the info screen settle before its menu is used.
		host.runUntil(() -> true, 0);
		shadowOf(c.get()).clickMenuItem(R.id.menu_delete_files);
		host.runUntil(() -> true, 0);
		android.app.AlertDialog dlg = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The positive button confirms deleting the files.
		dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// The info screen finishes itself once the files are deleted.
		host.runUntil(() -> c.get().isFinishing(), 10000);
		assertFalse(gamma.exists());
		c.pause().stop().destroy();

		backToLibrary();
		// Back on the library, the list has dropped Gamma.
		waitTitles("Alpha", "Beta");
	}

	@Test
	public void tapOpensTheReaderAndABookThatFailedAsksFirst() throws Exception {
		open();
		waitTitles("Alpha", "Beta", "Gamma");
		tap("Beta");
		Intent reader = nextStarted();
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", reader.getComponent().getClassName());
		// The reader gets the book's file URI as its data and the BookT as its "book" extra.
		assertEquals(Uri.fromFile(beta), reader.getData());
		assertEquals("Beta", ((BookT) reader.getParcelableExtra("book")).getTitle());

		backToLibrary();
		waitTitles("Alpha", "Beta", "Gamma");
		// The reader never ran after the first tap, and the second tap on Beta shows the dialog
		// tagged dlg.open_book_corrupted before anything opens.
		tap("Beta");
		host.runUntil(() -> lib.get().getSupportFragmentManager().findFragmentByTag("dlg.open_book_corrupted") != null, 10000);
		View dlg = ((android.support.v4.app.DialogFragment) lib.get().getSupportFragmentManager()
				.findFragmentByTag("dlg.open_book_corrupted")).getDialog().getWindow().getDecorView();
		// its text is dark on a light window
		int text = ((TextView) dlg.findViewById(android.R.id.message)).getCurrentTextColor();
		int back = ((android.graphics.drawable.ColorDrawable) dlg.getBackground()).getColor();
		// Color.luminance runs from 0 to 1, so a gap above 0.5 means a background far lighter than
		// the text.
		assertTrue(android.graphics.Color.luminance(back) - android.graphics.Color.luminance(text) > 0.5f);
		// The neutral button (button3) opens the reader anyway, with the same file URI.
		dlg.findViewById(android.R.id.button3).performClick();
		reader = nextStarted();
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", reader.getComponent().getClassName());
		assertEquals(Uri.fromFile(beta), reader.getData());
	}

	@Test
	public void aBookTheReaderOpenedOpensAgainWithoutAsking() throws Exception {
		open();
		waitTitles("Alpha", "Beta", "Gamma");
		tap("Beta");
		Intent reader = nextStarted();
		// the reader in its own process; the main process runs on, serving the services it binds
		AppProcess.start(host.app.getPackageManager().getActivityInfo(reader.getComponent(), 0).processName);
		ReaderActivity ract = Robolectric.buildActivity(ReaderActivity.class, reader).setup().get();
		// Waits until the reader has loaded its document before backing out of it.
		host.runUntil(() -> ReaderContext.getDocument() != null, 10000);
		ract.onBackPressed();
		// Drops whatever the reader started on Back, so that later checks see only the library's
		// starts.
		shadowOf(ract).clearNextStartedActivities();

		backToLibrary();
		click("RECENT");
		// RECENT lists only Beta, the one book the reader opened.
		waitTitles("Beta");
		tap("Beta");
		reader = nextStarted();
		assertEquals(Uri.fromFile(beta), reader.getData());
		// No dialog this time: a book the reader opened opens at once.
		assertEquals(null, lib.get().getSupportFragmentManager().findFragmentByTag("dlg.open_book_corrupted"));
	}

	@Test
	public void openWithOffersTheAppsThatTakeTheFile() throws Exception {
		// Three viewer activities, each taking ACTION_VIEW for application/epub+zip.
		for (String app : new String[]{"org.example.epubviewer", "org.example.bookreader", "org.example.anyviewer"}) {
			ComponentName cn = new ComponentName(app, app + ".View");
			shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(cn);
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("application/epub+zip");
			shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(cn, filter);
		}
		// the last one also takes any content URI, so both queries find it
		IntentFilter byScheme = new IntentFilter(Intent.ACTION_VIEW);
		byScheme.addCategory(Intent.CATEGORY_DEFAULT);
		byScheme.addDataScheme("content");
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(
				new ComponentName("org.example.anyviewer", "org.example.anyviewer.View"), byScheme);
		open();
		waitTitles("Alpha", "Beta", "Gamma");
		tap("Beta");
		nextStarted();
		backToLibrary();
		waitTitles("Alpha", "Beta", "Gamma");
		tap("Beta");
		host.runUntil(() -> lib.get().getSupportFragmentManager().findFragmentByTag("dlg.open_book_corrupted") != null, 10000);
		((android.support.v4.app.DialogFragment) lib.get().getSupportFragmentManager().findFragmentByTag("dlg.open_book_corrupted"))
				.getDialog().findViewById(android.R.id.button2).performClick();
		host.runUntil(() -> lib.get().getSupportFragmentManager().findFragmentByTag("dlg.open_book_with") != null, 10000);
		android.app.Dialog with = ((android.support.v4.app.DialogFragment) lib.get().getSupportFragmentManager()
				.findFragmentByTag("dlg.open_book_with")).getDialog();
		ListView apps = (ListView) with.findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < apps.getAdapter().getCount(); i++) {
			// The app chooser's adapter holds ResolveInfo items; their package names identify the
			// offered apps.
			names.add(((android.content.pm.ResolveInfo) apps.getAdapter().getItem(i)).activityInfo.packageName);
		}
		assertTrue(names.toString(), names.contains("org.example.epubviewer") && names.contains("org.example.bookreader"));
		// Exactly one entry for anyviewer, though it matches both the type query and the
		// content-scheme query.
		assertEquals(names.toString(), 1, java.util.Collections.frequency(names, "org.example.anyviewer"));
		int pos = names.indexOf("org.example.bookreader");
		// Clicks bookreader's row by its position; the row view may be null here.
		apps.performItemClick(null, pos, pos);
		Intent open = nextStarted();
		assertEquals("org.example.bookreader", open.getComponent().getPackageName());
		// The chosen app gets a FileProvider content URI with the fr.tea.ebookreader.decitre.file
		// authority, the EPUB type and a read grant.
		assertEquals(android.support.v4.content.FileProvider.getUriForFile(host.app, "fr.tea.ebookreader.decitre.file", beta), open.getData());
		assertEquals("application/epub+zip", open.getType());
		assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// the same from the book info screen's Open
		backToLibrary();
		waitTitles("Alpha", "Beta", "Gamma");
		longPress("Beta");
		action(R.id.menu_bookinfo);
		BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class, nextStarted()).setup().get();
		// The info screen's Open button goes through the same two dialogs.
		info.findViewById(R.id.sa_open_book).performClick();
		host.runUntil(() -> true, 0);
		((android.support.v4.app.DialogFragment) info.getSupportFragmentManager().findFragmentByTag("dlg.open_book_corrupted"))
				.getDialog().findViewById(android.R.id.button2).performClick();
		host.runUntil(() -> true, 0);
		((ListView) ((android.support.v4.app.DialogFragment) info.getSupportFragmentManager().findFragmentByTag("dlg.open_book_with"))
				.getDialog().findViewById(android.R.id.list)).performItemClick(null, pos, pos);
		assertEquals("org.example.bookreader", shadowOf(info).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void pullToRefreshFindsANewFile() throws Exception {
		open();
		waitTitles("Alpha", "Beta", "Gamma");
		host.writeBook("delta.epub", "Delta", "Brown");
		waitFirstScanOver();
		RefreshLayout refresher = (RefreshLayout) lib.get().findViewById(R.id.sa_refresher);
		long t = SystemClock.uptimeMillis();
		float x = refresher.getWidth() / 2f;
		// A drag from y 10 down to y 400 in 40-pixel moves and released at t + 500 ms: a 390-pixel
		// pull.
		refresher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 40; y <= 400; y += 40) {
			refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
		// The panel is refreshing as soon as the finger lifts.
		assertTrue(refresher.isRefreshing());
		// The new Delta sorts by title between Beta and Gamma.
		waitTitles("Alpha", "Beta", "Delta", "Gamma");
		host.runUntil(() -> !refresher.isRefreshing(), 10000);
	}

	@Test
	public void slidingMenuOpensEachScreenItNames() throws Exception {
		open();
		View menu = lib.get().findViewById(R.id.sliding_menu_container);
		// ids, screens and shows are parallel arrays: entry i of each belongs to the same menu
		// item.
		int[] ids = {R.id.menu_item_folders, R.id.menu_item_bookstore, R.id.menu_item_settings, R.id.menu_item_adobedrm, R.id.menu_item_about};
		String[] screens = {"com.cyvevo.bookstall.simpleandroid.FoldersActivity",
				"com.cyvevo.bookland.mvc.controller.activity.StartPageActivity",
				"com.cyvevo.bookstall.simpleandroid.settings.LibrarySettingsActivity",
				"com.cyvevo.bookstall.simpleandroid.adrm.AdobeDrmSettingsActivity",
				"com.cyvevo.bookutils.activities.AboutActivity"};
		menu.findViewById(R.id.menu_item_library).performClick();
		// The Library item starts nothing, since the library is already shown.
		assertEquals(null, shadowOf(lib.get()).getNextStartedActivity());
		// the screens written for the menu alone: what they show once started
		String[] shows = {null, null, null, "No Adobe ID is activated on this device.", "Reader\nVersion 1.0"};
		for (int i = 0; i < ids.length; i++) {
			assertTrue(menu.findViewById(ids[i]).performClick());
			Intent next = nextStarted();
			assertEquals(screens[i], next.getComponent().getClassName());
			// A null entry checks only which screen is started; other screens are built and their
			// shown texts searched.
			if (shows[i] != null) {
				Activity screen = Robolectric.buildActivity(Class.forName(screens[i]).asSubclass(Activity.class), next).setup().get();
				assertTrue(LibraryHost.texts(screen.getWindow().getDecorView()).contains(shows[i]));
			}
		}
		// By the end of these starts the library has finished itself.
		assertTrue(lib.get().isFinishing());
	}

	@Test
	public void shortcutIntentComesBackForTheChosenBook() throws Exception {
		ActivityController<ShortcutLibraryActivity> c = host.startLibrary(
				new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(host.app, com.cyvevo.reader.StartActivity.class));
		lib = c;
		waitTitles("Alpha", "Beta", "Gamma");
		// The picker shows no FAVORITES tab.
		assertEquals(null, find(c.get().getWindow().getDecorView(), "FAVORITES"));
		tap("Beta");
		// Tapping a book ends the picker with its result.
		host.runUntil(() -> c.get().isFinishing(), 10000);
		// the start hands the result on to the launcher
		shadowOf(host.start).receiveResult(c.get().getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		// Given the picker's result, StartActivity finishes with RESULT_OK and passes the shortcut
		// on.
		assertTrue(host.start.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(host.start).getResultCode());
		Intent result = shadowOf(host.start).getResultIntent();
		assertEquals("Beta", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_VIEW, shortcut.getAction());
		assertEquals(Uri.fromFile(beta), shortcut.getData());
		// The shortcut views Beta's file through StartActivity.
		assertEquals("com.cyvevo.reader.StartActivity", shortcut.getComponent().getClassName());
		// one picker only, though the start's onStart follows its onCreate
		assertEquals(null, shadowOf(host.start).getNextStartedActivity());
	}
}
