/*
 * Drives the app's two last-read home-screen widgets in a Robolectric app made by DataServiceHost,
 * with two small text books written and scanned before each test. Each test first checks the
 * widget's empty state and that tapping it opens the library. Then openBooks stamps opened times
 * into the book database, and the DOCUMENT_LOADED broadcast leads, through an alarm, to cover rows
 * in CoverProvider. After a launcher update, the widget shows covers served by CoverProvider, and
 * a tap goes through ClickAppWidgetHelper to ReaderActivity with the book's file URI.
 */
package com.cyvevo.reader.appwidgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.StackView;
import android.widget.TextView;

import com.cyvevo.appwidgets.CoverProvider;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.BooksRequestClient;
import com.cyvevo.books.dataholder.DataServiceHost;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The home-screen widgets, driven as the launcher and Android drive them (widget added,
 * updates, the reader's DOCUMENT_LOADED broadcast, taps), on books scanned and opened here.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * Made fresh for each test; its app is the context for every manager, resolver and receiver
	 * call, and runUntil/onWorker run its background work.
	 */
	private DataServiceHost host;
	private AppWidgetManager manager;
	private File apples, zebra;

	@Before
	public void setUp() throws Exception {
		host = new DataServiceHost();
		manager = AppWidgetManager.getInstance(host.app);
		// Both books go into Decitre/shelf on external storage, the folder the forced scan below
		// is expected to cover.
		File dir = new File(new File(Environment.getExternalStorageDirectory(), "Decitre"), "shelf");
		dir.mkdirs();
		apples = write(dir, "apples.txt");
		zebra = write(dir, "zebra.txt");
		// The tests start only once the scanner's complete action shows in host.actions(), waited
		// for up to 20000 ms, so both books are in the database by then.
		GlobalUtils.launchBookscannerServiceForce(host.app);
		host.runUntil(() -> host.actions().contains(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_COMPLETE), 20000);
	}

	private static File write(File dir, String name) throws IOException {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// Each file gets a short non-empty body naming itself, e.g. "The zebra.txt book.".
		out.write(("The " + name + " book.").getBytes(StandardCharsets.UTF_8));
		out.close();
		return f;
	}

	/**
	 * The books are marked opened in the book database (apples first, then zebra), and the
	 * reader's DOCUMENT_LOADED reaches the widgets.
	 */
	private void openBooks(Class<?> provider) throws Exception {
		BooksRequestClient client = new BooksRequestClient(host.app);
		host.onWorker(() -> {
			client.prepare();
			try {
				BooksRequest br = client.getBooksRequest();
				RpcErrorState err = new RpcErrorState();
				// Sorting by title ascending makes the first ten books come back as apples then
				// zebra, so books[0] and books[1] below are fixed.
				SortFilterState byTitle = new SortFilterState().add(new SortingSetting(SortType.TITLE, SortDirection.ASC));
				BookT[] books = br.getRealBooks(br.getBooks(0, 10, byTitle, true, err), true, err);
				// Apples is stamped 1000 and zebra 2000, so zebra counts as the book read last:
				// the one-cover widget shows zebra, and the stack puts it first.
				br.setTag(books[0].getId(), BookTags.TAG_TIME_OPENED.getNativeOrdinal(), "1000", true, err);
				br.setTag(books[1].getId(), BookTags.TAG_TIME_OPENED.getNativeOrdinal(), "2000", true, err);
				return null;
			} finally {
				// Released in finally, so a failing request still lets go of the client.
				client.release(host.app);
			}
		});
		documentLoaded(provider);
	}

	/**
	 * The reader's DOCUMENT_LOADED reaches the widgets; Android delivers the receiver's alarm, runs
	 * the data service (which renders the covers missing from the cache) and the widget's ready
	 * broadcast.
	 */
	private void documentLoaded(Class<?> provider) throws Exception {
		new ReaderAppwidgetReceiver().onReceive(host.app, new Intent(GlobalUtils.ACTION_DOCUMENT_LOADED));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		// The receiver does not call the provider directly; it schedules an alarm whose saved
		// intent must name the provider under test.
		Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(new ComponentName(host.app, provider), alarm.getComponent());
		deliver(alarm);
		// Waits up to 10000 ms for CoverProvider rows of this provider: one for the one-cover
		// widget (the last read book only), two for the stack (both books).
		host.runUntil(() -> coverRows(provider) == (provider == OneCoverLastReadProvider.class ? 1 : 2), 10000);
	}

	private int coverRows(Class<?> provider) {
		// Rows are filtered by the flattened ComponentName, so each provider's covers are counted
		// on their own.
		Cursor c = host.app.getContentResolver().query(CoverProvider.DATA_URI, null, "component_name = ?",
				new String[] {new ComponentName(host.app, provider).flattenToString()}, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** A broadcast to a widget provider, delivered as Android delivers it. */
	private void deliver(Intent intent) throws Exception {
		// The receiver class is taken from the intent's component and built with its no-arg
		// constructor; idling the main looper for a second then runs whatever onReceive posted.
		Object receiver = Class.forName(intent.getComponent().getClassName()).newInstance();
		((android.content.BroadcastReceiver) receiver).onReceive(host.app, intent);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	/** The update the launcher sends to the provider's widgets. */
	private void update(Class<?> provider, int id) throws Exception {
		// Carries a single widget id, as the launcher sends for one widget.
		deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(host.app, provider))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
	}

	private Intent tap(View v) {
		v.performClick();
		// Idling runs the click's pending work; the started activity is read from the
		// application's shadow and is null when nothing started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(host.app).getNextStartedActivity();
	}

	private static Uri imageUri(ImageView v) throws ReflectiveOperationException {
		// ImageView keeps the URI from setImageURI in its private mUri field, which is read by
		// reflection because there is no getter.
		Field f = ImageView.class.getDeclaredField("mUri");
		f.setAccessible(true);
		return (Uri) f.get(v);
	}

	private byte[] read(Uri uri) throws IOException {
		InputStream in = host.app.getContentResolver().openInputStream(uri);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/** ClickAppWidgetHelper started with the intent of the tap opens the reader. */
	private Intent reader(Intent click) {
		// setup() takes the helper through create to resume; the intent it starts in that time is
		// the one returned.
		Robolectric.buildActivity(ClickAppWidgetHelper.class, click).setup();
		return shadowOf(host.app).getNextStartedActivity();
	}

	@Test
	public void oneCoverWidgetOpensTheLibraryThenTheLastReadBook() throws Exception {
		int id = shadowOf(manager).createWidget(OneCoverLastReadProvider.class, R.layout.appwidget_one_cover_last_read);
		deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(host.app, OneCoverLastReadProvider.class)));
		host.runUntil(() -> true, 1000);
		// with no book read yet the data service finds none, and leaves the foreground
		assertEquals(0, shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		View widget = shadowOf(manager).getViewFor(id);
		View none = widget.findViewById(R.id.one_cover_lastread_none_id);
		assertEquals(View.VISIBLE, none.getVisibility());
		// With no book read, the cover's click area is hidden, leaving only the none view to tap.
		assertEquals(View.GONE, widget.findViewById(R.id.click_cover_id).getVisibility());
		assertEquals("com.cyvevo.bookstall.LibraryActivity", tap(none).getComponent().getClassName());

		openBooks(OneCoverLastReadProvider.class);
		update(OneCoverLastReadProvider.class, id);
		widget = shadowOf(manager).getViewFor(id);
		assertEquals(View.GONE, widget.findViewById(R.id.one_cover_lastread_none_id).getVisibility());
		Uri cover = imageUri((ImageView) widget.findViewById(R.id.image_id));
		assertEquals(CoverProvider.AUTHORITY, cover.getAuthority());
		Cursor row = host.app.getContentResolver().query(CoverProvider.DATA_URI, null, null, null, null);
		row.moveToFirst();
		// Only this provider's single row exists, so the first row's cover_path is the cached
		// cover, and the bytes served through the widget's URI must match that file exactly.
		assertArrayEquals(Files.readAllBytes(new File(row.getString(row.getColumnIndex("cover_path"))).toPath()), read(cover));
		row.close();

		Intent click = tap(widget.findViewById(R.id.click_cover_id));
		// The tap carries zebra's file URI, the later opened time of the two.
		assertEquals(Uri.fromFile(zebra), click.getData());
		Intent open = reader(click);
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", open.getComponent().getClassName());
		assertEquals(Uri.fromFile(zebra), open.getData());
	}

	/** An item as the launcher's adapter takes it from the factory, marked as a collection's. */
	private static RemoteViews item(RemoteViewsService.RemoteViewsFactory factory, int position) {
		RemoteViews rv = factory.getViewAt(position);
		// Set as the launcher's adapter sets it on collection items, so the item's clicks take the
		// collection's form.
		rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
		return rv;
	}

	@Test
	public void stackWidgetShowsTheLastReadBooksNewestFirst() throws Exception {
		int id = shadowOf(manager).createWidget(LastReadStackScrollableProvider.class, R.layout.stack_widget_last_read);
		View widget = shadowOf(manager).getViewFor(id);
		View none = widget.findViewById(R.id.stack_widget_lastread_none_id);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals("com.cyvevo.bookstall.LibraryActivity", tap(none).getComponent().getClassName());

		// apples fails to render while its file is away, and is not rendered again once it is back
		File away = new File(apples.getPath() + ".away");
		assertTrue(apples.renameTo(away));
		openBooks(LastReadStackScrollableProvider.class);
		assertTrue(away.renameTo(apples));
		// A second DOCUMENT_LOADED comes after apples is back in place, and the widget is updated
		// only after that.
		documentLoaded(LastReadStackScrollableProvider.class);
		update(LastReadStackScrollableProvider.class, id);
		widget = shadowOf(manager).getViewFor(id);
		assertEquals(View.GONE, widget.findViewById(R.id.stack_widget_lastread_none_id).getVisibility());
		StackView stack = (StackView) widget.findViewById(R.id.appwidget_stack_view);
		assertEquals(View.VISIBLE, stack.getVisibility());

		// the launcher fills the stack from the widget's service
		Intent adapter = new Intent(host.app, LastReadScrollableWidgetService.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(LastReadScrollableWidgetService.class, adapter)
				.create().get().onGetViewFactory(adapter);
		// onCreate and then onDataSetChanged, in the launcher's order, must run before getCount
		// reports the loaded books.
		factory.onCreate();
		factory.onDataSetChanged();
		// Item 0 is zebra with a readable cover; item 1 is apples, whose render failed.
		assertEquals(2, factory.getCount());
		FrameLayout parent = new FrameLayout(host.app);
		View first = item(factory, 0).apply(host.app, parent);
		Uri cover = imageUri((ImageView) first.findViewById(R.id.image_id));
		assertEquals(CoverProvider.AUTHORITY, cover.getAuthority());
		assertNotNull(read(cover));
		View second = item(factory, 1).apply(host.app, parent);
		assertEquals(View.GONE, second.findViewById(R.id.image_id).getVisibility());
		assertEquals("apples", ((TextView) second.findViewById(R.id.appw_book_cover_default_id)).getText().toString());

		// the launcher shows the item in the stack; a tap on it is the stack's item click
		Method add = ViewGroup.class.getDeclaredMethod("addViewInLayout", View.class, int.class, ViewGroup.LayoutParams.class);
		add.setAccessible(true);
		add.invoke(stack, second, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Position 1 and id 1 match apples, the factory's second item.
		stack.performItemClick(second, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent click = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Uri.fromFile(apples), click.getData());
		// The reader that ClickAppWidgetHelper starts gets the same apples URI that the click
		// carried.
		assertEquals(Uri.fromFile(apples), reader(click).getData());
	}
}
