package com.cyvevo.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.cyvevo.books.AppConst;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.host.AppProcess;
import com.cyvevo.reader.StartActivity;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.android.view.Seeker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The reader as a user reaches it: a file manager's VIEW of a book file the test writes, which
 * StartActivity hands to ReaderActivity in the viewer's process. The test does the host's part
 * only: the app's first start, the processes, the data service the reader binds, drawing the
 * window, and delivering touches and keys.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {

	private static final String MAIN_PROCESS = "fr.tea.ebookreader.decitre";

	private Application app;
	private String process;
	private ReaderDataService dataService;

	/** Starts the app's process name, which ReaderApp.onCreate sets up. */
	private Application startProcess(String name) {
		process = name;
		return AppProcess.start(name);
	}

	/** The app ran before (its first run's migration done); its main process runs the data service. */
	@Before
	public void firstStart() {
		AppProcess.firstRun();
		app = startProcess(MAIN_PROCESS);
		startDataService();
	}

	/** The main process's data service, whose database socket the reader binds. */
	private void startDataService() {
		Intent bind = new Intent(ReaderDataService.ACTION_BIND_UNIX_SOCKET_SERVER).setClass(app, ReaderDataService.class);
		dataService = Robolectric.buildService(ReaderDataService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, ReaderDataService.class), dataService.onBind(bind));
	}

	/** A plain text book of 40 numbered paragraphs, several pages long. */
	private static File writeBook(String name) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 40; i++)
			sb.append("Paragraph ").append(i).append(" of the tale, where the story goes on and on for a while.\n\n");
		File book = new File(Environment.getExternalStorageDirectory(), "Books/" + name);
		book.getParentFile().mkdirs();
		Files.write(book.toPath(), sb.toString().getBytes("UTF-8"));
		return book;
	}

	/** Lets the main looper run what falls due in the next quarter second. */
	private static void idle() {
		for (int i = 0; i < 5; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The host draws the window as it is laid out on the screen. */
	private static Bitmap draw(ReaderActivity ract) {
		View root = ract.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		return shot;
	}

	private static void settle(ReaderActivity ract) {
		for (int i = 0; i < 4; i++) {
			idle();
			draw(ract);
		}
	}

	/**
	 * The file manager's VIEW of book: StartActivity takes it in the app's main process and hands
	 * it on to the reader, which runs in the viewer's process.
	 */
	private ReaderActivity open(File book) throws Exception {
		if (!MAIN_PROCESS.equals(process))
			startProcess(MAIN_PROCESS);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "text/plain")
				.setPackage(app.getPackageName());
		StartActivity start = Robolectric.buildActivity(StartActivity.class, view).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
		ActivityInfo info = app.getPackageManager().getActivityInfo(next.getComponent(), 0);
		startProcess(info.processName);
		ReaderActivity ract = Robolectric.buildActivity(ReaderActivity.class, next).setup().get();
		for (int i = 0; i < 40 && ReaderContext.last_drawn_vpage < 0; i++)
			settle(ract);
		assertNotNull("no page shown", ract.frame.getPrimaryReader());
		return ract;
	}

	private static ScrManager primary(ReaderActivity ract) {
		return ract.frame.getPrimaryReader().smgr;
	}

	private static int page(ReaderActivity ract) {
		return primary(ract).getCurrPos().getPageNo();
	}

	/** A finger tap at (x, y) of the frame. */
	private static void tap(ReaderActivity ract, int x, int y) {
		long t = SystemClock.uptimeMillis();
		ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		settle(ract);
	}

	/** A finger swipe across the frame from (x0, y) to (x1, y) in a tenth of a second. */
	private static void swipe(ReaderActivity ract, int x0, int x1, int y) {
		long t = SystemClock.uptimeMillis();
		ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
		}
		ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y, 0));
		settle(ract);
	}

	/** A finger drag along the frame's middle from y0 to y1, held still at its end when slow. */
	private static void drag(ReaderActivity ract, int y0, int y1, boolean slow) {
		int x = ract.frame.getWidth() / 2;
		long t = SystemClock.uptimeMillis();
		ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 5; i++)
			ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 5, 0));
		ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t + (slow ? 400 : 110), MotionEvent.ACTION_UP, x, y1, 0));
		settle(ract);
	}

	private static void key(ReaderActivity ract, int code) {
		ract.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		ract.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		settle(ract);
	}

	/** The character offset a location names ("pbr:/offs?char=N"). */
	private static int charOf(String location) {
		return Integer.parseInt(location.substring(location.indexOf('=') + 1));
	}

	/** Pixels of the drawn page darker than its background: the text. */
	private static int darkPixels(Bitmap shot) {
		int n = 0;
		for (int y = 0; y < shot.getHeight(); y += 2)
			for (int x = 0; x < shot.getWidth(); x += 2)
				if ((shot.getPixel(x, y) & 0xff) < 0x80)
					n++;
		return n;
	}

	@Test
	public void viewOfABookShowsItsFirstPageAndAReopenTheLastPosition() throws Exception {
		File book = writeBook("tale.txt");
		ReaderActivity ract = open(book);
		assertEquals(0, ReaderContext.last_drawn_vpage);
		assertEquals("1", ract.getAppsPropertyValue("bookviewer.pageno"));
		assertTrue(ReaderContext.getDocument().getPageCount() > 3);
		assertEquals("tale", ract.frame.jdev.getPropertyValue("doc.book-title"));
		assertTrue("no text drawn", darkPixels(draw(ract)) > 100);
		// the home-screen widgets hear of the loaded book a little later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		boolean told = false;
		for (Intent b : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
			told |= GlobalUtils.ACTION_DOCUMENT_LOADED.equals(b.getAction()) && app.getPackageName().equals(b.getPackage());
		assertTrue("DOCUMENT_LOADED not sent to the app", told);

		ract.onAction(Cmd.GoPageDn);
		ract.onAction(Cmd.GoPageDn);
		settle(ract);
		assertEquals(2, ReaderContext.last_drawn_vpage);
		ract.onBackPressed();
		assertTrue(ract.isFinishing());

		// the main process ended meanwhile: the reopen binds the data service of a new one
		startProcess(MAIN_PROCESS);
		startDataService();
		ReaderActivity again = open(book);
		assertEquals(2, ReaderContext.last_drawn_vpage);
		assertEquals(2, page(again));
	}

	@Test
	public void tapsByZoneKeysAndJumpsMoveToTheExpectedPages() throws Exception {
		ReaderActivity ract = open(writeBook("tale.txt"));
		int w = ract.frame.getWidth(), h = ract.frame.getHeight();
		int last = ReaderContext.getDocument().getPageCount() - 1;

		tap(ract, w * 5 / 6, h / 2);
		assertEquals(1, page(ract));
		tap(ract, w * 5 / 6, h / 2);
		assertEquals(2, page(ract));
		tap(ract, w / 6, h / 2);
		assertEquals(1, page(ract));

		swipe(ract, w * 9 / 10, w / 5, h / 2);
		assertEquals(2, page(ract));
		swipe(ract, w / 5, w * 9 / 10, h / 2);
		assertEquals(1, page(ract));

		key(ract, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(2, page(ract));
		key(ract, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, page(ract));
		key(ract, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(2, page(ract));

		// the dashbar, opened from the menu: its seek bar, dragged to its middle
		ract.startMenuAnimation(0, 0, false);
		settle(ract);
		((ListView) ract.getFragment("menu_drawer_fragment").getView().findViewById(R.id.menu_list)).performItemClick(null, 1, 1);
		settle(ract);
		AndroidDialog dlg = (AndroidDialog) ract.dmgr.getDialog("dashbar");
		View seeker = dlg.getWrapperView().findViewById(R.id.sb_navigate);
		int sw = seeker.getWidth(), sh = seeker.getHeight();
		// it spans the screen's width, as a page seek does
		assertTrue(sw > w * 9 / 10);
		long t = SystemClock.uptimeMillis();
		seeker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sw / 4, sh / 2, 0));
		seeker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, sw / 2, sh / 2, 0));
		seeker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, sw / 2, sh / 2, 0));
		settle(ract);
		float progress = ((Seeker) seeker).getProgress();
		assertTrue(progress > 0.3f && progress < 0.7f);
		int seekPage = Math.min((int)((last + 1) * progress), last);
		assertEquals(seekPage, page(ract));
		ract.dmgr.closeDialog("dashbar");

		ract.onAction(Cmd.GoDocEnd);
		settle(ract);
		assertEquals(last, page(ract));
		assertEquals(last, ReaderContext.last_drawn_vpage);
		tap(ract, w * 5 / 6, h / 2);
		assertEquals(last, page(ract));
		ract.onAction(Cmd.NavBack);
		settle(ract);
		assertEquals(seekPage, page(ract));
		ract.onAction(Cmd.NavForward);
		settle(ract);
		assertEquals(last, page(ract));
	}

	@Test
	public void thePeekWidgetsMinusAndPlusStepThePage() throws Exception {
		ReaderActivity ract = open(writeBook("tale.txt"));
		// a tap in the middle shows the bars
		tap(ract, ract.frame.getWidth() / 2, ract.frame.getHeight() / 2);
		View peek = ((AndroidDialog) ract.dmgr.getDialog("bottom_toolbar")).getWrapperView();
		peek.findViewById(R.id.btn_incr).performClick();
		settle(ract);
		assertEquals(1, page(ract));
		peek.findViewById(R.id.btn_incr).performClick();
		settle(ract);
		assertEquals(2, page(ract));
		peek.findViewById(R.id.btn_decr).performClick();
		settle(ract);
		assertEquals(1, page(ract));

		// from the third page, the page picker dragged down by two of its heights goes back to the first
		peek.findViewById(R.id.btn_incr).performClick();
		settle(ract);
		assertEquals(2, page(ract));
		View picker = peek.findViewById(R.id.np_navigate);
		int x = picker.getWidth() / 2, y = picker.getHeight() / 2, ph = picker.getHeight();
		long t = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + 2 * ph * i / 5, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + 2 * ph, 0));
		settle(ract);
		assertEquals(0, page(ract));
	}

	@Test
	public void aTapTurnsThePageWithAnAnimationTypeSet() throws Exception {
		ReaderActivity ract = open(writeBook("tale.txt"));
		ract.frame.jdev.setPropertyValue("prf.gui.anim.type", "slide", true);
		ract.checkScreenProps();
		int w = ract.frame.getWidth(), h = ract.frame.getHeight();

		tap(ract, w * 5 / 6, h / 2);
		assertEquals(1, page(ract));
		tap(ract, w / 6, h / 2);
		assertEquals(0, page(ract));
		assertEquals(null, ract.getFragment("page_animation_fragment"));
	}

	@Test
	@Config(qualifiers = "land")
	public void displayModeAndScaleChangesTakeEffect() throws Exception {
		ReaderActivity ract = open(writeBook("tale.txt"));

		// the display-modes dialog sets the mode as an apps property
		assertTrue(ract.setAppsPropertyValue("bookviewer.dmode", "book"));
		settle(ract);
		assertEquals(DisplayMode.BOOK, primary(ract).dmode);
		assertEquals("book", ract.getAppsPropertyValue("bookviewer.dmode"));
		assertTrue(primary(ract).is_multi_column);
		assertTrue(primary(ract).drawn_as_multi_column);
		assertEquals("BOOK", ract.frame.jdev.getPropertyValue("doc.display.mode"));
		ract.onAction(Cmd.GoScreenDn);
		settle(ract);
		assertEquals(2, page(ract));
		int read = charOf(primary(ract).getCurrentLocation(false));

		// the new layout goes on from the text read
		ract.onAction(Cmd.DmodeScroll);
		settle(ract);
		assertEquals(DisplayMode.SCROLL, primary(ract).dmode);
		ScrManager smgr = primary(ract);
		assertTrue(charOf(smgr.getCurrentLocation(false)) <= read);
		assertTrue(read < charOf(smgr.getNativeLocation(smgr.makeScrPos(smgr.getCurrPos(), 1))));
		int y0 = primary(ract).getCurrPos().getYoffs();
		ract.onAction(Cmd.GoScrollDn);
		settle(ract);
		assertEquals(y0 + primary(ract).getViewRect().height() / 4, primary(ract).getCurrPos().getYoffs());
		// the text follows a finger drawn up slowly, and glides on the same way after a quick one
		int y = ract.frame.getHeight() / 2;
		y0 = primary(ract).getCurrPos().getYoffs();
		float p0 = primary(ract).getCurrPos().getPage();
		drag(ract, y + 60, y - 60, true);
		assertEquals(y0 + 120, primary(ract).getCurrPos().getYoffs());
		float p1 = primary(ract).getCurrPos().getPage();
		drag(ract, y + 60, y - 60, false);
		assertTrue(primary(ract).getCurrPos().getPage() - p1 > p1 - p0);

		ract.onAction(Cmd.DmodeScreen);
		settle(ract);
		assertEquals(DisplayMode.SCREEN, primary(ract).dmode);
		assertEquals("SCREEN", ract.frame.jdev.getPropertyValue("doc.display.mode"));

		// a fitted width shows the screen's page as a page scaled to the view's width
		ract.onAction(Cmd.DscaleFitWidth);
		settle(ract);
		assertEquals(DisplayMode.PAGE, primary(ract).dmode);
		assertEquals(DisplayScale.FIT_WIDTH, primary(ract).dscale);
		assertEquals((float)primary(ract).getViewRect().width() / primary(ract).getSheetWidth(),
				primary(ract).getPageView(primary(ract).getCurrPos()).getScale(), 0.001f);
	}

	@Test
	public void screenshotCommandWritesItsFileAndBackReturnsToTheLibrary() throws Exception {
		ReaderActivity ract = open(writeBook("tale.txt"));

		ract.onAction(Cmd.ScreenShot);
		settle(ract);
		File shot = new File(new File(ract.frame.jdev.getPropertyValue("prf.export.dir"), "tale"), "00.png");
		assertTrue(shot.getPath(), shot.isFile());
		byte[] bytes = Files.readAllBytes(shot.toPath());
		Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(ract.frame.getWidth(), png.getWidth());
		assertTrue("no text in the screenshot", darkPixels(png) > 100);

		ract.onAction(Cmd.GoPageDn);
		ract.onAction(Cmd.SaveState);
		settle(ract);
		assertEquals(primary(ract).getCurrentLocation(false), ract.frame.jdev.getPropertyValue("doc.last_read_position"));

		ract.onBackPressed();
		Intent next = shadowOf(ract).getNextStartedActivity();
		assertEquals(AppConst.CLASSNAME_BOOKSTALL_LIBRARY_ACTIVITY, next.getComponent().getClassName());
		assertTrue(ract.isFinishing());
		assertEquals(null, ReaderContext.getDocument());
	}
}
