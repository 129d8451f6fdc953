package com.cyvevo.bookstall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.books.dataholder.BookScannerService;
import com.cyvevo.books.dataholder.GeneratorThumbnailService;
import com.cyvevo.books.dataholder.ReaderDataService;
import android.support.v4.content.FileProvider;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.util.SyncLongSparceArray;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The host's part for the library tests, as Android does it: a mounted card with the permission
 * granted, book files on it, the declared services created and bound when the code binds them,
 * started services delivered, and the start screen's dispatch to the library followed.
 */
class LibraryHost {
	final Application app = RuntimeEnvironment.getApplication();
	/** A folder the scanner looks in by default: the store's download folder. */
	final File books;
	private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
	private int mStartId;

	LibraryHost() throws Exception {
		freshProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// ReaderApp's part of the start, while ReaderApp is left out of the build
		GlobalUtils.initGlobals(app);
		books = new File(AppSettings.BookStore.getDownloadDirecory());
		books.mkdirs();
	}

	/**
	 * Android starts each test's app in a new process; the state that one process keeps in
	 * static fields goes: the library's book cache and page state, FileProvider's roots.
	 */
	static void freshProcess() throws Exception {
		Field contexts = UiHandler.class.getDeclaredField("mContentContexts");
		contexts.setAccessible(true);
		((Set<?>) contexts.get(null)).clear();
		Field insides = UiHandler.class.getDeclaredField("mContentInsides");
		insides.setAccessible(true);
		Arrays.fill((Object[]) insides.get(null), null);
		Field cache = UiHandler.class.getDeclaredField("mBookCache");
		cache.setAccessible(true);
		((SyncLongSparceArray<?>) cache.get(null)).clear();
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/** An EPUB book with its title and author in its own metadata. */
	File writeBook(String name, String title, String author) throws IOException {
		File f = new File(books, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			entry(zip, "mimetype", "application/epub+zip");
			entry(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>");
			entry(zip, "content.opf", "<package><metadata><dc:title>" + title + "</dc:title><dc:creator>" + author
					+ "</dc:creator></metadata><manifest><item id=\"t\" href=\"text.html\"/></manifest></package>");
			entry(zip, "text.html", "<html><body><p>Text of " + title + ".</p></body></html>");
		}
		return f;
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	/**
	 * The app's start as StartActivity does it: the first-run migration, then the library with
	 * the intent the start gives it.
	 */
	<T extends Activity> ActivityController<T> startLibrary(Class<T> screen, Intent startIntent) throws Exception {
		if (!mStarted) {
			mStarted = true;
			firstStart();
		}
		Intent intent = new Intent(startIntent).setClass(app, screen);
		intent.putExtra("reader_start_intent", new Intent(startIntent));
		return Robolectric.buildActivity(screen, intent).setup();
	}

	private boolean mStarted;

	private void firstStart() {
		GlobalUtils.doMigration(new GlobalUtils.InitProgressCallback() {
			@Override
			public void onProgressMessage(int msg_id, Object... format_args) {
			}
		});
		if (GlobalUtils.getInitializationError() != null) {
			throw new AssertionError("app start failed", GlobalUtils.getInitializationError());
		}
		bindables();
		// the first scan ReaderApp starts once
		GlobalUtils.launchBookscannerServiceForce(app);
	}

	private void bindables() {
		for (String action : new String[]{ReaderDataService.ACTION_BIND_BOOK_REQUEST, ReaderDataService.ACTION_BIND_THUMBNAIL_STORAGE,
				ReaderDataService.ACTION_BIND_UNIX_SOCKET_SERVER, ReaderDataService.ACTION_BIND_DATA_HOLDER,
				ReaderDataService.ACTION_BIND_SCANNER_CLIENT_CALLBACK}) {
			bindable(new Intent(action).setClass(app, ReaderDataService.class));
		}
		bindable(new Intent(app, BookScannerService.class));
		bindable(new Intent("fr.tea.ebookreader.decitre.books.dataholder.action.BIND_THUMBNAIL_GENERATOR")
				.setClass(app, GeneratorThumbnailService.class));
	}

	@SuppressWarnings("unchecked")
	private <S extends Service> S service(Class<S> cls) {
		ServiceController<? extends Service> c = mServices.get(cls);
		if (c == null) {
			c = Robolectric.buildService(cls).create();
			mServices.put(cls, c);
		}
		return (S) c.get();
	}

	private void bindable(Intent intent) {
		Service s = service(serviceClass(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), s.onBind(intent));
	}

	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Delivers the services started so far and runs the main looper until the condition holds;
	 * the worker threads keep running meanwhile.
	 */
	void runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
				Class<? extends Service> cls = serviceClass(i);
				service(cls);
				@SuppressWarnings("unchecked")
				ServiceController<Service> c = (ServiceController<Service>) mServices.get(cls);
				c.withIntent(i).startCommand(0, ++mStartId);
			}
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** The texts of the shown TextViews under v, in layout order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				out.addAll(texts(g.getChildAt(i)));
			}
		}
		return out;
	}
}
