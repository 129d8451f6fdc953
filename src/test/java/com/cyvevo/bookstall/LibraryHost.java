package com.cyvevo.bookstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.host.AppProcess;
import com.cyvevo.host.AppServices;
import com.cyvevo.reader.StartActivity;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.util.SyncLongSparceArray;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The host's part for the library tests, as Android does it: each start in a new process of the
 * app, StartActivity started with the intent and the screen it starts built from the intent it
 * gives, the declared services bound and started (AppServices), book files on the card.
 */
class LibraryHost {
	final Application app = RuntimeEnvironment.getApplication();
	/** A folder the scanner looks in by default: the store's download folder. */
	final File books;
	/** The start screen of the last start. */
	StartActivity start;
	private AppServices services;

	/**
	 * The app installed and started once: the first start migrates and hands over to the
	 * library. The books come after; ReaderApp scans them in the next start's process.
	 */
	LibraryHost() throws Exception {
		started(launcher());
		books = new File(AppSettings.BookStore.getDownloadDirecory());
		books.mkdirs();
	}

	/** The launcher's intent. */
	Intent launcher() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/**
	 * Starts the app in a new process and StartActivity with the intent, then the screen it
	 * starts (the library) with the intent it gives.
	 */
	@SuppressWarnings("unchecked")
	<T extends LibraryActivity> ActivityController<T> startLibrary(Intent intent) throws Exception {
		Intent next = started(intent);
		services = new AppServices();
		services.serve();
		return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
	}

	/** Starts the app's process and StartActivity; returns the intent StartActivity starts. */
	private Intent started(Intent intent) throws Exception {
		AppProcess.start("fr.tea.ebookreader.decitre");
		services = null;
		// what AppProcess leaves: the containers the library fills in place (its book cache and
		// page state) and FileProvider's roots
		Field contexts = UiHandler.class.getDeclaredField("mContentContexts");
		contexts.setAccessible(true);
		((Collection<?>) contexts.get(null)).clear();
		Field insides = UiHandler.class.getDeclaredField("mContentInsides");
		insides.setAccessible(true);
		Arrays.fill((Object[]) insides.get(null), null);
		Field cache = UiHandler.class.getDeclaredField("mBookCache");
		cache.setAccessible(true);
		((SyncLongSparceArray<?>) cache.get(null)).clear();
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();

		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, intent).create();
		if (!c.get().isFinishing()) {
			c.start().postCreate(null).resume().visible();
		}
		start = c.get();
		final Intent[] next = new Intent[1];
		runUntil(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null, 20000);
		return next[0];
	}

	/** An EPUB book with its title and author in its own metadata. */
	File writeBook(String name, String title, String author) throws IOException {
		return writeBook(name, title, author, null);
	}

	/** An EPUB book with its title and author in its own metadata, and its cover image if given. */
	File writeBook(String name, String title, String author, byte[] cover) throws IOException {
		File f = new File(books, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			entry(zip, "mimetype", "application/epub+zip");
			entry(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>");
			entry(zip, "content.opf", "<package><metadata><dc:title>" + title + "</dc:title><dc:creator>" + author
					+ "</dc:creator></metadata><manifest><item id=\"t\" href=\"text.html\"/>"
					+ (cover != null ? "<item id=\"c\" href=\"cover.png\" properties=\"cover-image\"/>" : "") + "</manifest></package>");
			entry(zip, "text.html", "<html><body><p>Text of " + title + ".</p></body></html>");
			if (cover != null) {
				zip.putNextEntry(new ZipEntry("cover.png"));
				zip.write(cover);
				zip.closeEntry();
			}
		}
		return f;
	}

	private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	/**
	 * Delivers the services started so far and runs the main looper until the condition holds;
	 * the worker threads keep running meanwhile.
	 */
	void runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			if (services != null) {
				services.deliverStarted();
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
