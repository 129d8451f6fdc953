/*
 * Robolectric tests that run StartActivity through the app's start paths: launcher starts before
 * and after the first-run migration, a VIEW intent for a book or an ACSM file, the interface
 * language setting, and a crash report sent to a local HTTP server. Each test starts the main
 * process with AppProcess.start before launching an activity. launch follows Android by skipping
 * onStart for an activity that finishes in onCreate. Because the migration and the report sending
 * run on other threads, awaitNextStarted polls the main looper, and firstStart uses it to wait
 * until the library is started.
 */
package com.cyvevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.host.AppProcess;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import fr.tea.ebookreader.decitre.R;

/**
 * The start as Android runs it: the app's process started, then StartActivity from the launcher
 * or from a VIEW intent. The test does only the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * Process name passed to AppProcess.start whenever a test needs the app's main process, either
	 * fresh or restarted.
	 */
	private static final String MAIN_PROCESS = "fr.tea.ebookreader.decitre";
	/**
	 * Captured when JUnit builds the instance for a test, so restoreLocale puts back the default
	 * that held before that test, and a locale set during one test does not carry into the next.
	 */
	private final Locale systemLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(systemLocale);
	}

	private static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		// The same intent a device launcher sends for this package, so the start runs as if the
		// user tapped the app icon.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Runs the main looper until the context starts an activity, work going on in other threads. */
	private static Intent awaitNextStarted(Context c) throws InterruptedException {
		// 600 rounds of idling plus a 50 ms sleep give background work about 30 seconds before the
		// test fails.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Activity and Application shadows keep separate queues of started intents, so the
			// context's type picks the queue; the crash report test passes the Application because
			// the crash activity is not started from an activity.
			Intent next = c instanceof Activity ? shadowOf((Activity) c).getNextStartedActivity()
					: shadowOf((Application) c).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		throw new AssertionError("nothing started");
	}

	/**
	 * Starts the activity as Android does: an activity that finishes in onCreate gets no onStart.
	 */
	private static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
		// create() has run onCreate only; an activity that called finish() there stays at that
		// stage, as on a device.
		if (!c.get().isFinishing())
			c.start().postCreate(null).resume().visible();
		return c.get();
	}

	/** A first start of the installed app, run until the migration hands over to the library. */
	private static Intent firstStart() throws InterruptedException {
		AppProcess.start(MAIN_PROCESS);
		// Returns the intent of the first activity started after the migration, which the first
		// test shows to be the library.
		return awaitNextStarted(launch(StartActivity.class, launcherIntent()));
	}

	@Test
	public void firstStartMigratesAndShowsTheLibrarySecondStartSkipsTheMigration() throws Exception {
		AppProcess.start(MAIN_PROCESS);
		// A fresh main process with no earlier run reports that the migration is still needed.
		assertEquals(GlobalUtils.INIT_MSG_NEED_INITIALIZATION,
				((GlobalUtils.InitializationError) GlobalUtils.getInitializationError()).reason);
		StartActivity first = launch(StartActivity.class, launcherIntent());
		// Only a start that must migrate shows the progress layout; the second start below finds
		// no such view.
		assertNotNull(first.findViewById(R.id.pb_load_progress));
		Intent next = awaitNextStarted(first);

		assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
		// After the migration the progress label is left at its finishing message.
		assertEquals(first.getString(R.string.init_msg_finishing_initialization),
				((TextView) first.findViewById(R.id.tv_load_progress_label)).getText().toString());
		assertNull(GlobalUtils.getInitializationError());
		assertEquals("application/x-fictionbook+xml", GlobalUtils.getMimeType(".fb2"));
		assertTrue(new File(GlobalUtils.getDatabaseFile()).exists());
		assertTrue(new File(GlobalUtils.getResourcesDir(), "settings-app-dflt.ini").exists());
		assertTrue(new File(GlobalUtils.getResourcesDir(), "fonts/MinionPro-Regular.otf").exists());

		// Restarting the process drops in-memory state, so the checks that follow show the
		// migration result was kept on storage.
		AppProcess.start(MAIN_PROCESS);
		assertNull(GlobalUtils.getInitializationError());
		StartActivity second = launch(StartActivity.class, launcherIntent());
		assertNull(second.findViewById(R.id.pb_load_progress));
		// No waiting is needed here: without a migration the hand-over to the library happens
		// during the launch itself.
		assertEquals(LibraryActivity.class.getName(),
				shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void booksAddedByAnUpdateAreReportedAsAnUpdate() throws Exception {
		firstStart();
		// a later migration copied one new book of the three the app carries
		GlobalUtils.getPreInstalledBooksPrefs().edit()
				.putInt("total_files_preinstalled", 3).putInt("reported_files_preinstalled", 1).commit();

		// With 3 files carried and 1 reported, the launch shows the update dialog at once, before
		// any activity is started.
		StartActivity start = launch(StartActivity.class, launcherIntent());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(start.getString(R.string.assets_update_books_dlg_body),
				shadowOf(dialog).getMessage().toString());
		// the library waits for the dialog's OK
		shadowOf(Looper.getMainLooper()).idle();
		// Even after idling, nothing is started while the dialog is open.
		assertNull(shadowOf(start).getNextStartedActivity());
		assertFalse(start.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LibraryActivity.class.getName(), awaitNextStarted(start).getComponent().getClassName());

		// told once: the next start goes straight to the library
		StartActivity again = launch(StartActivity.class, launcherIntent());
		assertEquals(LibraryActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// The latest dialog is still the first one, so this start showed no new dialog.
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void migrationBuildsTheFontCatalogueFromTheBundledAndTheUsersFonts() throws Exception {
		// The user's own fonts folder on external storage, which the migration scans alongside the
		// bundled fonts.
		File userFonts = new File(Environment.getExternalStorageDirectory(), ".decitre/fonts");
		userFonts.mkdirs();
		// Copies a font from the machine running the tests, so this test needs that file at that
		// path.
		Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Bold.ttf"),
				new File(userFonts, "Mono-Bold.ttf").toPath());
		firstStart();

		String catalogue = new String(Files.readAllBytes(
				new File(GlobalUtils.getExternalResourcesDir(), "fonts.json").toPath()), "UTF-8");
		org.json.JSONArray families = new org.json.JSONObject(catalogue).getJSONArray("families");
		org.json.JSONObject minion = null, mono = null;
		for (int i = 0; i < families.length(); i++) {
			org.json.JSONObject f = families.getJSONObject(i);
			// Families are matched by the name read from the font data, not by the file name, as
			// the copy is named Mono-Bold.ttf.
			if ("Minion Pro".equals(f.getString("name"))) minion = f;
			if ("DejaVu Sans Mono".equals(f.getString("name"))) mono = f;
		}
		assertEquals("Serif", minion.getString("base"));
		assertEquals(4, minion.getJSONArray("files").length());
		org.json.JSONObject monoFile = mono.getJSONArray("files").getJSONObject(0);
		// The single file of the user's family gets weight 700, the bold weight.
		assertEquals(700, monoFile.getInt("weight"));
		assertTrue(monoFile.getString("file").endsWith("/Mono-Bold.ttf"));
		assertTrue(new File(GlobalUtils.getExternalResourcesDir(), "fallback_fonts.xml").exists());
	}

	@Test
	public void viewOfABookFileOpensTheReaderAndTheLauncherReopensIt() throws Exception {
		firstStart();
		File book = new File(Environment.getExternalStorageDirectory(), "Books/tale.txt");
		book.getParentFile().mkdirs();
		Files.write(book.toPath(), "Once upon a time.".getBytes("UTF-8"));
		// The package restriction keeps the intent within this app when it is resolved.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "text/plain")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());

		StartActivity start = launch(StartActivity.class, view);
		// The reader is started during the launch itself, carrying the book's URI unchanged.
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Uri.fromFile(book), next.getData());
		assertTrue(start.isFinishing());

		// the start preference now names the reader: the launcher reopens the book
		StartActivity again = launch(StartActivity.class, launcherIntent());
		next = shadowOf(again).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Uri.fromFile(book), next.getData());
	}

	@Test
	public void acsmFileIsRefusedAsAdobeDrmIsNotActivated() throws Exception {
		firstStart();
		File acsm = new File(Environment.getExternalStorageDirectory(), "Download/book.acsm");
		acsm.getParentFile().mkdirs();
		Files.write(acsm.toPath(), "<fulfillmentToken/>".getBytes("UTF-8"));
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(acsm));

		StartActivity start = launch(StartActivity.class, view);
		// Idling runs posted work, so the toast has been shown before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(start).getNextStartedActivity());
		assertEquals(start.getString(R.string.e_adept_core_user_not_activated), ShadowToast.getTextOfLatestToast());
		assertTrue(start.isFinishing());
	}

	@Test
	public void languageSettingChangesTheInterfaceLanguage() throws Exception {
		firstStart();
		// The setting is saved to the settings file; the process restart below reads it and sets
		// the resources' locale at start.
		GlobalUtils.setAppPropertyValue("app.gui.language", "fr");
		GlobalUtils.saveAppSettings();

		Application app = AppProcess.start(MAIN_PROCESS);
		assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());

		GlobalUtils.setAppPropertyValue("app.gui.language", "de");
		GlobalUtils.saveAppSettings();
		// A running process takes a newly saved language only on this broadcast, handled once the
		// main looper is idled.
		app.sendBroadcast(new Intent(GlobalUtils.ACTION_LOCALE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void crashReportIsSentToTheReportAddress() throws Exception {
		// Holds up to 4 reports; the handler thread adds to it and the test thread polls it.
		final BlockingQueue<String> reports = new ArrayBlockingQueue<String>(4);
		// Port 0 lets the system pick a free local port, read back below to build the form URI.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = ex.getRequestBody();
				for (int b; (b = in.read()) >= 0; ) body.write(b);
				// Status 201 with length -1 sends no response body.
				ex.sendResponseHeaders(201, -1);
				ex.close();
				// Method and body are stored together, so the test checks both from one string.
				reports.add(ex.getRequestMethod() + " " + body.toString("UTF-8"));
			}
		});
		server.start();
		try {
			// a test build (crash reports are on outside release builds) on a device without storage
			Application app = RuntimeEnvironment.getApplication();
			PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
			info.versionName = "1.0.beta";
			// With storage unmounted the start fails, and the failure dialog's positive button
			// offers to send a report.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			String formUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
			AppProcess.start(MAIN_PROCESS);
			// Set after the process start, as each started process has its own ACRA config; the
			// same is done for the crash activity's process below.
			ACRA.getConfig().setFormUri(formUri);

			StartActivity start = launch(StartActivity.class, launcherIntent());
			AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(start.getString(R.string.acra_send_report_text),
					error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The crash activity is started from the application context, so the Application's
			// queue is read.
			Intent dialog = awaitNextStarted(app);
			assertEquals(CrashReportActivity.class.getName(), dialog.getComponent().getClassName());

			AppProcess.start(GlobalUtils.getActivityProcessName(CrashReportActivity.class));
			ACRA.getConfig().setFormUri(formUri);
			launch(CrashReportActivity.class, dialog);
			AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			String report = null;
			// Up to 300 rounds of idling and a 100 ms poll, about 30 seconds, for the report to
			// reach the server.
			for (int i = 0; i < 300 && report == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				report = reports.poll(100, TimeUnit.MILLISECONDS);
			}
			assertNotNull(report);
			// The report arrives as a PUT whose body is a JSON object holding the app's package
			// name.
			assertTrue(report, report.startsWith("PUT {"));
			assertTrue(report, report.contains("\"PACKAGE_NAME\":\"" + app.getPackageName() + "\""));
		} finally {
			server.stop(0);
		}
	}
}
