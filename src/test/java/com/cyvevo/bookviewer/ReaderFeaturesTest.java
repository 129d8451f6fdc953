/*
 * Robolectric tests open a generated HTML book or two-page PDF in ReaderActivity and drive it as a
 * user would, through synthesized touches, onAction commands and clicks on dialog buttons.
 * firstStart runs before each test and binds the reader's data service; open() then starts the
 * viewer's process, builds the activity and waits for its first drawn page. Tests read results
 * back through the ReaderContext statics and the primary reader's ScrManager. The app and
 * controller fields carry the running process and the activity between helpers. idle() and await()
 * advance the main looper and also draw the window at each step, so work that waits on time or on
 * drawing gets to run.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvevo.books.TextMedia;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.bookviewer.dialog.ContextDialog;
import com.cyvevo.bookviewer.dialog.EditBookmark;
import com.cyvevo.bookviewer.dialog.EditBookmarkNote;
import com.cyvevo.bookviewer.dialog.GestureDialog;
import com.cyvevo.bookviewer.dialog.SearchDialog;
import com.cyvevo.bookviewer.dialog.TOCDrawerState;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkElement;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrSearch;
import com.cyvevo.bookviewer.lib.ScrTTS;
import com.cyvevo.host.AppProcess;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import fr.tea.ebookreader.decitre.R;

/**
 * The reader's features, each from ReaderActivity opened on a book the test writes: contents,
 * selection, bookmarks, search, reading aloud, settings, tap zones and the web view. The tests do
 * only the host's part (the process, the touches, the TTS engine's start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderFeaturesTest {

	/**
	 * Process name given to AppProcess.start for the main process, the one that must host the data
	 * service before any reader opens.
	 */
	private static final String MAIN = "fr.tea.ebookreader.decitre";
	/**
	 * The h1 headings writeBook emits, in order. The contents and search tests take their expected
	 * counts from its length, so adding a title changes those counts too.
	 */
	private static final String[] CHAPTERS = { "The Harbour", "The Storm", "The Island" };

	/**
	 * Application of the main process: the context for the intents and for looking up
	 * ReaderActivity's declared process name.
	 */
	private Application app;
	/**
	 * Null until open() is called; open() replaces it on each call. idle() draws this activity's
	 * window while it is not destroyed. The reopen tests destroy it through this field before
	 * calling open() again.
	 */
	private ActivityController<ReaderActivity> controller;

	/** The app ran before (its first run's migration done); its main process runs the data service the reader binds. */
	@Before
	public void firstStart() {
		AppProcess.firstRun();
		app = AppProcess.start(MAIN);
		// This bind intent carries the service's unix-socket action. Robolectric's shadow hands
		// the binder registered here to any bindService call whose intent matches it, so the
		// reader connects with no separate service process.
		Intent bind = new Intent(ReaderDataService.ACTION_BIND_UNIX_SOCKET_SERVER).setClass(app, ReaderDataService.class);
		// The service is created in the test's own runtime, and its onBind result is the binder
		// that the shadow registration just below delivers.
		ReaderDataService dataService = Robolectric.buildService(ReaderDataService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, ReaderDataService.class), dataService.onBind(bind));
	}

	/** Lets the main looper run what falls due in the next ms milliseconds, the window drawn. */
	private void idle(long ms) {
		// Advances in steps of 50 ms, so idle(500) is ten steps, and any ms from 1 to 50 still
		// runs one full step. Each step draws the decor view into a scratch bitmap, which also
		// runs any work that only happens while the window is drawn.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (controller != null && !controller.get().isDestroyed()) {
				View root = controller.get().getWindow().getDecorView();
				// Math.max keeps both sides at least 1, because Bitmap.createBitmap throws on a
				// zero width or height, as for a window not yet laid out.
				Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(shot));
			}
		}
	}

	/** Runs the main looper, time passing, until the condition holds. */
	private void await(Callable<Boolean> done) throws Exception {
		// At most 200 rounds, each 50 ms of looper time plus 10 ms of real sleep: about 10 s of
		// simulated time before the timeout error.
		for (int i = 0; i < 200; i++) {
			idle(50);
			// The condition is checked only after an idle, so the looper always runs at least
			// once, even when the condition already holds.
			if (done.call())
				return;
			// idleFor moves only the looper's clock. The real sleep gives background threads, such
			// as a running search, actual time to progress.
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** Three chapters, each long enough for pages of its own, and a short epilogue a level below. */
	private static File writeBook() throws IOException {
		// The same path is used on every call, so each call overwrites the book. The reopen tests
		// write it once and keep the File.
		File book = new File(Environment.getExternalStorageDirectory(), "Books/voyage.html");
		book.getParentFile().mkdirs();
		StringBuilder sb = new StringBuilder("<html><head><title>Voyage</title></head><body>");
		for (int c = 0; c < CHAPTERS.length; c++) {
			sb.append("<h1>").append(CHAPTERS[c]).append("</h1>");
			for (int p = 1; p <= 40; p++)
				sb.append("<p>Chapter ").append(c + 1).append(" line ").append(p).append(". The ship sails on.</p>");
		}
		// The h2 comes after the last chapter, which makes four contents entries, the fourth one
		// level deeper than the rest.
		Files.write(book.toPath(), sb.append("<h2>Epilogue</h2><p>The end.</p></body></html>").toString().getBytes("UTF-8"));
		return book;
	}

	/** A PDF of two pages, each with two columns of text lines. */
	private static File writePdf() throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "Books/columns.pdf");
		file.getParentFile().mkdirs();
		PDDocument pdf = new PDDocument();
		for (int p = 0; p < 2; p++) {
			// Each page is 400 by 300 points. Text starts at x 40 for the first column and 220 for
			// the second, and the 12 lines run from y 250 down in steps of 14, so the last line
			// sits at 250 - 14 * 11 = 96.
			PDPage page = new PDPage(new PDRectangle(400, 300));
			pdf.addPage(page);
			// One content stream per page. It is closed before the next page begins and before
			// save, since PDFBox writes a page's content only once its stream is closed.
			PDPageContentStream text = new PDPageContentStream(pdf, page);
			text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
			for (int c = 0; c < 2; c++)
				for (int line = 0; line < 12; line++) {
					text.beginText();
					text.newLineAtOffset(40 + 180 * c, 250 - 14 * line);
					text.showText("Column " + (c + 1) + " line " + (line + 1));
					text.endText();
				}
			text.close();
		}
		pdf.save(file);
		pdf.close();
		return file;
	}

	/** The file manager's VIEW of the book, as StartActivity hands it to the reader in the viewer's process. */
	private ReaderActivity open(File book) throws Exception {
		// An explicit ACTION_VIEW intent with a file URI, the same shape a file manager would
		// send.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(book), app, ReaderActivity.class);
		// Looks up the process name declared for ReaderActivity and starts that process through
		// AppProcess, so the activity is built under the viewer's process and not the main one.
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, ReaderActivity.class), 0);
		AppProcess.start(info.processName);
		// setup() runs create, start, resume and makes the activity visible before the wait below.
		controller = Robolectric.buildActivity(ReaderActivity.class, view).setup();
		final ReaderActivity ract = controller.get();
		// Waits until some virtual page has been drawn (last_drawn_vpage is no longer negative)
		// and a primary reader exists. ract is final so the lambda can read it.
		await(() -> ReaderContext.last_drawn_vpage >= 0 && ract.frame.getPrimaryReader() != null);
		return ract;
	}

	private static int currentPage(ReaderActivity ract) {
		// Page numbers start at 0: lastPage() is the page count minus one, and GoDocBegin is
		// expected to give 0.
		return ract.frame.getPrimaryReader().smgr.getCurrPos().getPageNo();
	}

	private void touch(ReaderActivity ract, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal and the meta state is 0. The event goes to the reader
		// frame directly, not through the activity, and is recycled once dispatched.
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		ract.frame.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** A long press on the page at (x, y): the word there is selected and the context menu opens. */
	private ContextDialog longPress(ReaderActivity ract, int x, int y) throws Exception {
		// Holds for 1000 ms of looper time between down and up, so the long-press timeout falls
		// due while the finger is still down.
		touch(ract, MotionEvent.ACTION_DOWN, x, y);
		idle(1000);
		touch(ract, MotionEvent.ACTION_UP, x, y);
		// Waits until the dialog tagged "context_dialog" is active, then returns it through the
		// same dialog manager.
		await(() -> ract.dmgr.hasActiveDialog("context_dialog"));
		return (ContextDialog) ract.dmgr.getDialog("context_dialog");
	}

	/**
	 * The id only locates the row: the click goes to that view's parent, and runs whatever click
	 * listener the parent has.
	 */
	private static void clickMenuItem(ContextDialog menu, int id) {
		((View) menu.getContentView().findViewById(id).getParent()).performClick();
	}

	/**
	 * Builds a new list on each call, holding only bookmarks not flagged as deleted, so a deletion
	 * is seen as the item dropping out of this list.
	 */
	private static List<BookmarkItem> liveBookmarks() {
		List<BookmarkItem> res = new ArrayList<BookmarkItem>();
		for (BookmarkItem bm : ReaderContext.getDocument().getBookmarks())
			if (!bm.isDeleted())
				res.add(bm);
		return res;
	}

	/**
	 * Returns the text of the first note element whose data is TextMedia, or null when there is
	 * none, as for a plain mark or a note holding only a picture.
	 */
	private static String noteOf(BookmarkItem bm) {
		for (BookmarkElement el : bm.getElements())
			if (el.type == BookmarkElement.TYPE_NOTE && bm.getElementData(el) instanceof TextMedia)
				return ((TextMedia) bm.getElementData(el)).getString();
		return null;
	}

	/**
	 * The notes container may also hold image views, as the picture test shows, so this skips
	 * every child that is not an EditText. Fails when there is none.
	 */
	private static EditText firstNoteEditor(EditBookmarkNote note) {
		ViewGroup notes = (ViewGroup) note.getContentView().findViewById(R.id.bookmark_notes);
		for (int i = 0; i < notes.getChildCount(); i++)
			if (notes.getChildAt(i) instanceof EditText)
				return (EditText) notes.getChildAt(i);
		throw new AssertionError("no note editor");
	}

	@Test
	public void theMenuOpensTheContentsWhichListTheChaptersAndATapGoesThere() throws Exception {
		ReaderActivity ract = open(writeBook());
		// Opens the menu drawer without animation from the origin. The half second of idling lets
		// the drawer fragment attach before its list is read.
		ract.startMenuAnimation(0, 0, false);
		idle(500);
		ListView menu = (ListView) ract.getFragment("menu_drawer_fragment").getView().findViewById(R.id.menu_list);
		// The first menu entry must carry the label of the ShowTOC command.
		assertEquals(ract.getString(Cmd.ShowTOC.cmd_res_id), menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 0, 0);
		idle(500);
		// Choosing the contents closes the menu drawer: its fragment is gone.
		assertNull(ract.getFragment("menu_drawer_fragment"));
		TOCDrawerState drawer = (TOCDrawerState) ract.getFragment("toc_drawer_fragment");
		// slid in onto the screen
		assertEquals(0, ((ViewGroup) drawer.getView()).getChildAt(0).getLeft());
		ListView list = (ListView) drawer.getView().findViewById(R.id.toc_list);
		// Three chapters plus the epilogue: 4 entries.
		assertEquals(CHAPTERS.length + 1, list.getAdapter().getCount());
		for (int i = 0; i < CHAPTERS.length; i++)
			assertEquals(CHAPTERS[i], list.getAdapter().getItem(i).toString());
		// a heading of the level below, indented
		assertEquals("  Epilogue", list.getAdapter().getItem(CHAPTERS.length).toString());

		// Position 2 is "The Island", the third chapter.
		list.performItemClick(null, 2, 2);
		idle(500);
		Document.TOCItem island = ReaderContext.getDocument().getTOC().get(2);
		// The page must be above 0, so the jump is seen to leave the first page and does not match
		// by chance.
		assertTrue(island.page > 0);
		assertEquals(island.page, currentPage(ract));
		// A jump also closes the contents drawer.
		assertNull(ract.getFragment("toc_drawer_fragment"));
	}

	@Test
	public void aSelectionIsHighlightedNotedAndCopied() throws Exception {
		ReaderActivity ract = open(writeBook());
		Rect r = ract.frame.getPrimaryReader().getScreenRect();
		// x is a quarter of the way across and y a third of the way down. Later presses use the
		// same x with other heights (a half, two thirds, three fifths) so that each lands on a
		// different line.
		int x = r.left + r.width() / 4, y = r.top + r.height() / 3;

		ContextDialog menu = longPress(ract, x, y);
		// The long press leaves its selection in ReaderContext.ctx_dlg_ssel, and its text is what
		// each menu action is compared against.
		String selected = ReaderContext.ctx_dlg_ssel.getText();
		assertTrue(selected.length() > 0);
		// Quote makes a highlight at once and opens the colour dialog for it.
		clickMenuItem(menu, R.id.ctx_btn_quote);
		idle(500);
		EditBookmark colors = (EditBookmark) ract.dmgr.getDialog("edit_bookmark_color_dialog");
		assertTrue(colors.isVisible());
		// At this point the highlight is the only live bookmark, so index 0 is it.
		BookmarkItem highlight = liveBookmarks().get(0);
		assertEquals(selected, highlight.getText());
		assertTrue(highlight.getColor() != BookmarkColor.NONE);
		colors.getContentView().findViewById(R.id.cmd_ok).performClick();
		idle(500);

		// a long press on the highlight would edit it: the note goes on another line
		menu = longPress(ract, x, r.top + r.height() / 2);
		selected = ReaderContext.ctx_dlg_ssel.getText();
		clickMenuItem(menu, R.id.ctx_btn_bookmark);
		idle(500);
		EditBookmarkNote note = (EditBookmarkNote) ract.dmgr.getDialog("edit_bookmark_note_dialog");
		firstNoteEditor(note).setText("A fine harbour");
		note.getContentView().findViewById(R.id.cmd_ok).performClick();
		idle(500);
		// The new note's index is not known, so every live bookmark is checked. The flag is set
		// when any one has both the note and the selected text.
		boolean noted = false;
		for (BookmarkItem bm : liveBookmarks())
			noted |= "A fine harbour".equals(noteOf(bm)) && selected.equals(bm.getText());
		assertTrue(noted);

		menu = longPress(ract, x, r.top + r.height() * 2 / 3);
		selected = ReaderContext.ctx_dlg_ssel.getText();
		clickMenuItem(menu, R.id.ctx_btn_copy);
		idle(500);
		// Copy puts the selection on the clipboard as the first item of the primary clip.
		ClipboardManager clipboard = (ClipboardManager) ract.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(selected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// a long press on the highlight edits it; deleted, a tap ends the editing and the next turns the page
		touch(ract, MotionEvent.ACTION_DOWN, x, y);
		idle(1000);
		touch(ract, MotionEvent.ACTION_UP, x, y);
		idle(500);
		((EditBookmark) ract.dmgr.getDialog("edit_bookmark_dialog")).getContentView().findViewById(R.id.cmd_delete).performClick();
		idle(500);
		assertFalse(liveBookmarks().contains(highlight));
		// Both taps land 10 px inside the right edge at mid height. Of these two taps, the second
		// is the one that moves from page 0 to page 1.
		for (int i = 0; i < 2; i++) {
			touch(ract, MotionEvent.ACTION_DOWN, r.right - 10, r.centerY());
			touch(ract, MotionEvent.ACTION_UP, r.right - 10, r.centerY());
			idle(500);
		}
		assertEquals(1, currentPage(ract));
		// Leaving the editing state also clears the stored selection.
		assertNull(ReaderContext.ctx_dlg_ssel);

		// read aloud from the menu opens the speech engine its Play button needs
		clickMenuItem(longPress(ract, x, r.top + r.height() * 3 / 5), R.id.ctx_btn_tts);
		idle(500);
		// Choosing read-aloud is enough to create the TTS wrapper, before any engine reports that
		// it has started.
		assertNotNull(ReaderContext.getJniWrapper().getTTS());
	}

	@Test
	public void aDragUnderSelectTextOnceOpensTheContextMenu() throws Exception {
		ReaderActivity ract = open(writeBook());
		// In select-once mode a plain drag selects text, with no long press needed.
		ract.onAction(Cmd.InputSelectingOnce);
		idle(200);
		Rect r = ract.frame.getPrimaryReader().getScreenRect();
		int x = r.left + r.width() / 10, y = r.top + r.height() / 3;
		// Drags from a tenth of the width to five tenths in four moves of a tenth each. With a
		// width of 1000 the finger goes 100, 200, 300, 400, 500 and lifts at 500, where the last
		// move ended.
		touch(ract, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 4; i++)
			touch(ract, MotionEvent.ACTION_MOVE, x + i * r.width() / 10, y);
		touch(ract, MotionEvent.ACTION_UP, x + r.width() * 2 / 5, y);
		idle(500);
		assertTrue(ract.dmgr.hasActiveDialog("context_dialog"));
	}

	@Test
	public void aBookmarkIsAddedEditedListedAndDeleted() throws Exception {
		ReaderActivity ract = open(writeBook());
		// Adds a page mark at the current position, which must be the only live bookmark and must
		// report isMark.
		ract.onAction(Cmd.BookmarkOn);
		idle(500);
		assertEquals(1, liveBookmarks().size());
		assertTrue(liveBookmarks().get(0).isMark());

		ract.onAction(Cmd.ShowBookmarks);
		idle(500);
		// The bookmark list shows in the same drawer fragment and list id as the contents.
		ListView list = (ListView) ract.getFragment("toc_drawer_fragment").getView().findViewById(R.id.toc_list);
		assertEquals(1, list.getAdapter().getCount());
		// The long-click listener is called directly with a null view, so it must not depend on
		// the clicked row view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		idle(500);
		EditBookmark dlg = (EditBookmark) ract.dmgr.getDialog("edit_bookmark_dialog");
		dlg.getContentView().findViewById(R.id.cmd_note).performClick();
		idle(500);
		EditBookmarkNote note = (EditBookmarkNote) ract.dmgr.getDialog("edit_bookmark_note_dialog");
		firstNoteEditor(note).setText("Start here");
		note.getContentView().findViewById(R.id.cmd_ok).performClick();
		idle(500);
		assertEquals("Start here", noteOf(liveBookmarks().get(0)));

		// The edit dialog is fetched again after the note dialog closes and must still be visible,
		// since deleting goes through it.
		dlg = (EditBookmark) ract.dmgr.getDialog("edit_bookmark_dialog");
		assertTrue(dlg.isVisible());
		dlg.getContentView().findViewById(R.id.cmd_delete).performClick();
		idle(500);
		assertTrue(liveBookmarks().isEmpty());
	}

	/** The bookmark list's first entry, long pressed, then its note. */
	private EditBookmarkNote editFirstNote(ReaderActivity ract) {
		// Assumes at least one bookmark exists: the long press goes to list position 0.
		ract.onAction(Cmd.ShowBookmarks);
		idle(500);
		ListView list = (ListView) ract.getFragment("toc_drawer_fragment").getView().findViewById(R.id.toc_list);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		idle(500);
		((EditBookmark) ract.dmgr.getDialog("edit_bookmark_dialog")).getContentView().findViewById(R.id.cmd_note).performClick();
		idle(500);
		return (EditBookmarkNote) ract.dmgr.getDialog("edit_bookmark_note_dialog");
	}

	@Test
	public void aNoteWithTextAndAPictureIsThereAfterAReopen() throws Exception {
		File book = writeBook();
		ReaderActivity ract = open(book);
		ract.onAction(Cmd.BookmarkOn);
		idle(500);
		EditBookmarkNote note = editFirstNote(ract);
		firstNoteEditor(note).setText("Start here");
		// This button starts an activity for result. The test then answers it as a gallery would.
		note.getContentView().findViewById(R.id.cmd_screenshot_make).performClick();
		idle(500);
		// the gallery picks a picture
		File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/map.png");
		picture.getParentFile().mkdirs();
		// A 40 by 30 bitmap filled with one colour, written as PNG, so the returned URI points at
		// a real decodable file.
		Bitmap map = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		map.eraseColor(0xff2080c0);
		map.compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(picture));
		// Sends RESULT_OK with the picture's URI to the intent that was started for result, which
		// is how the note receives the picture.
		shadowOf(ract).receiveResult(shadowOf(ract).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		idle(500);
		// The note dialog is fetched again after the result arrives, before OK is pressed.
		note = (EditBookmarkNote) ract.dmgr.getDialog("edit_bookmark_note_dialog");
		note.getContentView().findViewById(R.id.cmd_ok).performClick();
		idle(500);
		// Destroys the activity so the next open() starts anew, and the note can only come back
		// from what was stored.
		controller.pause().stop().destroy();

		ract = open(book);
		note = editFirstNote(ract);
		assertEquals("Start here", firstNoteEditor(note).getText().toString());
		ViewGroup notes = (ViewGroup) note.getContentView().findViewById(R.id.bookmark_notes);
		boolean pictured = false;
		// requestFocus both checks and gives focus to the picture. Its result becomes the flag, so
		// an image view with a drawable that refuses focus still fails the check. The share below
		// runs with the picture focused.
		for (int i = 0; i < notes.getChildCount(); i++)
			if (notes.getChildAt(i) instanceof ImageView && ((ImageView) notes.getChildAt(i)).getDrawable() != null)
				pictured = notes.getChildAt(i).requestFocus();
		assertTrue(pictured);

		// the picture, shared, goes out as a JPEG file other apps can read
		note.getContentView().findViewById(R.id.cmd_share).performClick();
		Intent chooser;
		// Started intents that are not a chooser are taken from the queue and skipped.
		do
			chooser = shadowOf(ract).getNextStartedActivity();
		while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aPdfShowsItsPagesWithColumnsAZoomAndACrop() throws Exception {
		final ReaderActivity ract = open(writePdf());
		ReaderView page = ract.frame.getPrimaryReader();
		// A PDF is paginated and has the two pages writePdf made.
		assertEquals(DisplayPagination.PAGINATED, page.smgr.pagination);
		assertEquals(2, ReaderContext.getDocument().getPageCount());
		ract.onAction(Cmd.ShowColumns);
		assertTrue(ract.frame.show_autodetected_culumns);
		// Two rects for page 0, one for each column that writePdf placed.
		RectF[] columns = page.smgr.getColumnsRects(0, 0);
		assertEquals(2, columns.length);

		// the crop editor's frame, its left edge dragged to the first column, applied
		ract.onAction(Cmd.ShowCropEditor);
		idle(500);
		ReaderView editor = ract.frame.getCropEditor();
		assertEquals(ReaderMode.CROP_EDITOR, ReaderContext.getMode());
		// Copies the first column's rect, since mapPageToScreen changes its argument, and turns it
		// from page to screen coordinates at the editor's scale.
		RectF column = new RectF(editor.smgr.getColumnsRects(0, 0)[0]);
		editor.smgr.mapPageToScreen(column);
		// The whole sheet in screen coordinates. The drag starts on its left edge at mid height
		// and ends 2 px left of the column.
		RectF frame = new RectF(0, 0, editor.smgr.getSheetWidth(), editor.smgr.getSheetHeight());
		editor.smgr.mapPageToScreen(frame);
		long t = SystemClock.uptimeMillis();
		ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, frame.left, frame.centerY(), 0));
		ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, column.left - 2, frame.centerY(), 0));
		ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, column.left - 2, frame.centerY(), 0));
		idle(500);
		View crop = ((DialogFragment) ract.dmgr.getDialog("crop_editor_dialog")).getView();
		// Apply is found by its label, so a change to the label text breaks this lookup.
		findByText(crop, "Apply").performClick();
		idle(500);
		ract.onBackPressed();
		// Back closes the editor. The wait ends once the editor is gone and the primary reader
		// exists again.
		await(() -> ract.frame.getCropEditor() == null && ract.frame.getPrimaryReader() != null);
		RectF cropped = ract.frame.getPrimaryReader().smgr.getColumnsRects(0, 0)[0];
		// the shown part starts at the crop's edge; back at the editor's scale, the edge lies where
		// the frame was dragged to
		RectF shown = new RectF(cropped), sheet = new RectF(0, 0, 1, 1);
		ract.frame.getPrimaryReader().smgr.mapPageToScreen(shown);
		ract.frame.getPrimaryReader().smgr.mapPageToScreen(sheet);
		// Scales that distance back to the editor's scale and subtracts it from the column's edge
		// there. For example, with column.left 120, column.width() 100, shown.width() 200 and a
		// distance of 4, the edge is 120 - 4 * 100 / 200 = 118, which is 2 px left of the column
		// as dragged.
		float edge = column.left - (shown.left - sheet.left) * column.width() / shown.width();
		// Allows 3 px either way for rounding at both scales.
		assertEquals(column.left - 2, edge, 3);

		// a double tap on the first column zooms in on it
		column = new RectF(cropped);
		ract.frame.getPrimaryReader().smgr.mapPageToScreen(column);
		doubleTap(ract, (int) column.centerX(), (int) column.centerY());
		assertTrue(ract.frame.getCurrScaleFactor() > 1.5f);
	}

	@Test
	public void theSearchFindsEachHitInTurn() throws Exception {
		final ReaderActivity ract = open(writeBook());
		ract.onAction(Cmd.DlgSearch);
		idle(500);
		SearchDialog dlg = (SearchDialog) ract.dmgr.getDialog("search_dialog");
		((EditText) dlg.getContentView().findViewById(R.id.search_text)).setText("line 7.");
		dlg.getContentView().findViewById(R.id.cmd_search_find).performClick();
		await(() -> ract.frame.getScrSearch() != null && ract.frame.getScrSearch().isFinished()
				&& ract.dmgr.hasActiveDialog("search_more_dialog"));
		ScrSearch srch = ract.frame.getScrSearch();
		// Hits are counted forwards and backwards from the start position, and the two counts
		// together must equal one per chapter.
		assertEquals(CHAPTERS.length, srch.getForwardCount() + srch.getBackwardCount());
		// The selection index starts at 1, the first hit.
		assertEquals(1, srch.getSelectionIndex());

		SearchDialog more = (SearchDialog) ract.dmgr.getDialog("search_more_dialog");
		int page = currentPage(ract);
		// Each "next" moves the selection index up by one and goes to a later page, since each hit
		// is in a later chapter.
		for (int hit = 2; hit <= CHAPTERS.length; hit++) {
			more.getContentView().findViewById(R.id.cmd_search_next).performClick();
			idle(200);
			assertEquals(hit, srch.getSelectionIndex());
			assertTrue(currentPage(ract) > page);
			page = currentPage(ract);
		}
	}

	@Test
	public void ttsSpeaksThePageAndStopsFromTheNotification() throws Exception {
		ReaderActivity ract = open(writeBook());
		ract.onAction(Cmd.DlgTTS);
		idle(500);
		// The dialog creates a TextToSpeech. Robolectric keeps the last instance so the test can
		// act as its engine.
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// the device's speech engine comes up
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle(500);
		// The wrapper reports initialized only after the engine's onInit has reported success.
		ScrTTS tts = ReaderContext.getJniWrapper().getTTS();
		assertTrue(tts.isInitialized());
		pressPlay(ract);
		idle(2000);
		assertTrue(tts.isStarted());
		List<String> spoken = shadowOf(engine).getSpokenTextList();
		assertEquals(CHAPTERS[0], spoken.get(0));
		assertEquals("Chapter 1 line 1.", spoken.get(1));
		assertEquals("The ship sails on.", spoken.get(2));

		// a headset's pause button
		Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
		// An ordered broadcast of a media button down event with the pause key code, which the
		// reader must receive and handle as a pause.
		ract.sendOrderedBroadcast(press, null);
		idle(500);
		assertTrue(tts.isPaused());

		NotificationManager nm = (NotificationManager) ract.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Notification.Action stop = null;
		// Actions are matched by title, so stop stays null if no action is titled "Stop", and
		// send() then throws.
		for (Notification.Action a : n.actions)
			if ("Stop".contentEquals(a.title))
				stop = a;
		// Sending the action's PendingIntent stops the speech.
		stop.actionIntent.send();
		idle(500);
		assertFalse(tts.isStarted());

		// the notification's Exit closes read-aloud; the menu's dialog then speaks again
		for (Notification.Action a : shadowOf(nm).getAllNotifications().get(0).actions)
			if ("Exit".contentEquals(a.title))
				a.actionIntent.send();
		idle(500);
		assertFalse(ract.dmgr.hasActiveDialog("tts_control_dialog"));
		// Exit removes every notification and shuts the engine down.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(shadowOf(engine).isShutdown());
		ract.startMenuAnimation(0, 0, false);
		idle(500);
		((ListView) ract.getFragment("menu_drawer_fragment").getView().findViewById(R.id.menu_list)).performItemClick(null, 6, 6);
		idle(500);
		engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle(500);
		pressPlay(ract);
		idle(2000);
		assertFalse(shadowOf(engine).getSpokenTextList().isEmpty());
	}

	/** The read-aloud dialog's Play button, pressed. */
	private static void pressPlay(ReaderActivity ract) {
		// The Play button is found by its content description "TTSPlay" within the dialog's
		// wrapper view, and the first match is clicked. If there is no match, get(0) throws.
		ArrayList<View> play = new ArrayList<View>();
		((AndroidDialog) ract.dmgr.getDialog("tts_control_dialog")).getWrapperView()
				.findViewsWithText(play, "TTSPlay", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		play.get(0).performClick();
	}

	@Test
	public void aColourPresetAndFontAreKeptAcrossAReopen() throws Exception {
		File book = writeBook();
		ReaderActivity ract = open(book);
		ract.onAction(Cmd.DlgSelectFont);
		idle(500);
		View fonts = ((DialogFragment) ract.dmgr.getDialog("select_font_dialog")).getView();
		// The preset is clicked first, and the looper runs before the font is clicked, so each
		// choice is handled on its own.
		findByText(fonts, "Night").performClick();
		idle(300);
		findByText(fonts, "Serif").performClick();
		idle(500);
		controller.pause().stop().destroy();

		ract = open(book);
		// After a reopen, both choices read back as lower-case property values.
		assertEquals("night", ReaderContext.getJniWrapper().getPropertyValue("prf.css.color_preset"));
		assertEquals("serif", ReaderContext.getJniWrapper().getPropertyValue("prf.css.font_style"));
	}

	@Test
	public void aZoomedPdfPageFollowsTheFingerDrawnLeft() throws Exception {
		final ReaderActivity ract = open(writePdf());
		RectF column = ract.frame.getPrimaryReader().smgr.getColumnsRects(0, 0)[0];
		ract.frame.getPrimaryReader().smgr.mapPageToScreen(column);
		// The centre of the first column on screen, where the double tap zooms in.
		int x = (int) column.centerX(), y = (int) column.centerY();
		doubleTap(ract, x, y);
		idle(500);
		ScrManager smgr = ract.frame.getPrimaryReader().smgr;
		// The page view's horizontal offset before the drag.
		float left = smgr.getPageView(smgr.getCurrPos()).getOffsX();
		// a slow drag of 60 px to the left, held still before the finger lifts
		long t = SystemClock.uptimeMillis();
		ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves of 12 px, 20 ms apart, add up to 60 px. The finger lifts 300 ms after the
		// last move, so no fling adds to the 60 px, and the offset must fall by exactly that
		// within half a pixel.
		for (int i = 1; i <= 5; i++)
			ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - 12 * i, y, 0));
		ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x - 60, y, 0));
		idle(500);
		assertEquals(left - 60, smgr.getPageView(smgr.getCurrPos()).getOffsX(), 0.5f);
	}

	@Test
	public void twoQuickTapsFarApartAreNotLost() throws Exception {
		ReaderActivity ract = open(writePdf());
		Rect r = ract.frame.getPrimaryReader().getScreenRect();
		// Five sixths of the width, on the right side of the page.
		int x = r.left + r.width() * 5 / 6;
		// the second tap comes within the double-tap time but too far off to be one
		touch(ract, MotionEvent.ACTION_DOWN, x, r.top + r.height() / 4);
		touch(ract, MotionEvent.ACTION_UP, x, r.top + r.height() / 4);
		// Only 50 ms between the two taps, half the screen's height apart.
		idle(50);
		touch(ract, MotionEvent.ACTION_DOWN, x, r.top + r.height() * 3 / 4);
		touch(ract, MotionEvent.ACTION_UP, x, r.top + r.height() * 3 / 4);
		idle(1000);
		// The PDF has pages 0 and 1, so this checks that the reader moved on to the second page
		// and did not take the two taps as one double tap.
		assertEquals(1, currentPage(ract));
	}

	/** Two quick taps at (x, y) of the frame; waits until they have zoomed into a page view. */
	private void doubleTap(ReaderActivity ract, int x, int y) throws Exception {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			// Taps start 100 ms apart and each lasts 40 ms, giving events at t, t+40, t+100 and
			// t+140. Every event uses t as its down time.
			ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, x, y, 0));
			ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 40, MotionEvent.ACTION_UP, x, y, 0));
		}
		// Done once the display mode switches to PAGE.
		await(() -> ract.frame.getPrimaryReader().smgr.dmode == DisplayMode.PAGE);
	}

	/** The reader frame as the window draws it. */
	private static Bitmap drawFrame(ReaderActivity ract) {
		// The bitmap is the frame's size, so the frame must already be laid out: a zero size makes
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(ract.frame.getWidth(), ract.frame.getHeight(), Bitmap.Config.ARGB_8888);
		ract.frame.draw(new Canvas(shot));
		return shot;
	}

	@Test
	public void showColumnsFramesEachColumnOfAPdfPage() throws Exception {
		ReaderActivity ract = open(writePdf());
		Bitmap before = drawFrame(ract);
		ract.onAction(Cmd.ShowColumns);
		idle(500);
		Bitmap after = drawFrame(ract);
		ScrManager smgr = ract.frame.getPrimaryReader().smgr;
		for (RectF column : smgr.getColumnsRects(0, 0)) {
			smgr.mapPageToScreen(column);
			// the column's left edge is drawn over
			int x = Math.round(column.left), changed = 0;
			// Checks pixels on the column's left edge, 2 px in from its top and bottom. For a
			// column 150 px high, more than 75 of those pixels must differ from the earlier
			// drawing.
			for (int y = (int) column.top + 2; y < column.bottom - 2; y++)
				if (before.getPixel(x, y) != after.getPixel(x, y))
					changed++;
			assertTrue(changed > column.height() / 2);
		}
	}

	@Test
	public void aTapZoneAndAGestureSetInTheEditorsChangeWhatTheyDo() throws Exception {
		File book = writeBook();
		ReaderActivity ract = open(book);
		ract.onAction(Cmd.EditXGUI);
		// The command starts SettingsActivity, which is built from that exact intent.
		Intent next = shadowOf(ract).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		List<ReaderAreas.Plain> plains = ReaderAreas.getInstance(settings).getPlains();
		int plain = 0;
		// Looks for the plain named "scrn.tap". If it is missing, the index runs past the end of
		// the list and get() throws.
		while (!plains.get(plain).getName().equals("scrn.tap"))
			plain++;
		((Spinner) settings.findViewById(R.id.plain_spinner)).setSelection(plain);
		idle(200);
		// the right third of the screen
		int area = plains.get(plain).areas.size() - 1;
		PlainPropsFragment props = (PlainPropsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.frag_area_props);
		// The last area of that plain is selected in the properties list, then area_cmd opens an
		// alert dialog that lists commands by group.
		props.getListView().performItemClick(null, area, area);
		idle(200);
		settings.findViewById(R.id.area_cmd).performClick();
		idle(200);
		ExpandableListView cmds = findExpandableList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		clickCommand(cmds, Cmd.GoDocEnd);
		// Saving sets the area's command, which the reader already open uses on the next tap.
		shadowOf(settings).clickMenuItem(R.id.btn_areas_save);
		assertEquals(Cmd.GoDocEnd, plains.get(plain).areas.get(area).cmd);

		Rect r = ract.frame.getPrimaryReader().getScreenRect();
		// A tap a tenth of the width in from the right edge, inside the right third, which goes to
		// the last page.
		int x = r.right - r.width() / 10, y = r.centerY();
		touch(ract, MotionEvent.ACTION_DOWN, x, y);
		touch(ract, MotionEvent.ACTION_UP, x, y);
		idle(1000);
		assertEquals(lastPage(), currentPage(ract));

		// a zigzag drawn in the gesture editor for "go to the beginning", then on the page
		shadowOf(settings).clickMenuItem(R.id.edit_gestures);
		GesturesView gestures = (GesturesView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
		int begin = 0;
		// The list position is taken as the command's index in Cmd.VALUES, so the two orders must
		// agree.
		while (Cmd.VALUES[begin] != Cmd.GoDocBegin)
			begin++;
		((ListView) gestures.findViewById(R.id.gestures_cmds)).performItemClick(null, begin, begin);
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		// Nine points with x from 20 to 260 in steps of 30, y alternating between 20 and 200, and
		// times from 0 to 320 ms.
		for (int i = 0; i <= 8; i++)
			points.add(new GesturePoint(20 + i * 30, i % 2 == 0 ? 20 : 200, i * 40));
		Gesture zigzag = new Gesture();
		zigzag.addStroke(new GestureStroke(points));
		// The gesture is first stored for GoDocBegin in the editor, then performed on the reader
		// frame.
		gestures.onGesturePerformed((GestureOverlayView) gestures.findViewById(R.id.gestures_overlay), zigzag);
		ract.frame.onGesturePerformed(zigzag);
		idle(500);
		// a gesture not recognised surely is offered with the commands it may mean
		GestureDialog unsure = (GestureDialog) ract.dmgr.getDialog("gesture_dialog");
		if (unsure != null && unsure.isVisible()) {
			ListView meanings = (ListView) unsure.getContentView().findViewById(R.id.gesture_predictions);
			assertEquals(ract.getString(Cmd.GoDocBegin.cmd_res_id), meanings.getAdapter().getItem(0));
			meanings.performItemClick(null, 0, 0);
			idle(500);
		}
		assertEquals(0, currentPage(ract));
	}

	private static View findByText(View v, String text) {
		// Depth first, this returns the first TextView whose text equals the given string exactly,
		// or null.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findByText(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	private static int lastPage() {
		// The last page, since pages start at 0.
		return ReaderContext.getDocument().getPageCount() - 1;
	}

	private static ExpandableListView findExpandableList(View v) {
		// Depth first, this returns the first ExpandableListView found, or null.
		if (v instanceof ExpandableListView)
			return (ExpandableListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ExpandableListView e = findExpandableList(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	private static void clickCommand(ExpandableListView list, Cmd cmd) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (adapter.getChild(g, c) == cmd) {
					// The group is expanded first, so that the flat position counts its child
					// rows.
					list.expandGroup(g);
					int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					list.performItemClick(null, flat, adapter.getChildId(g, c));
					return;
				}
		throw new AssertionError("no command " + cmd);
	}

	@Test
	public void theWebViewsStorageBridgeKeepsAValue() throws Exception {
		ReaderActivity ract = open(writeBook());
		ract.onAction(Cmd.DocBrowse);
		Intent next = shadowOf(ract).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, next).setup();
		// Gets the object the page's JavaScript reaches as "bookStorage" and calls its methods by
		// name.
		Object storage = storageOf(web.get());
		// Compared as Integer 0, so getLength must return int: a long would come back as a Long
		// that is not equal.
		assertEquals(0, call(storage, "getLength"));
		call(storage, "setItem", "quiz-1-pass", "3");
		// the page lists the new key at once
		assertEquals(1, call(storage, "getLength"));
		assertEquals("quiz-1-pass", call(storage, "key", 0));
		web.pause().stop().destroy();

		// A new activity from the same intent must read back the value stored before the destroy.
		web = Robolectric.buildActivity(WebViewActivity.class, next).setup();
		storage = storageOf(web.get());
		assertEquals(1, call(storage, "getLength"));
		assertEquals("quiz-1-pass", call(storage, "key", 0));
		assertEquals("3", call(storage, "getItem", "quiz-1-pass"));
	}

	private static Object storageOf(WebViewActivity act) {
		ViewGroup content = (ViewGroup) act.findViewById(android.R.id.content);
		// Takes the WebView to be the content view's first child.
		WebView web = (WebView) content.getChildAt(0);
		return shadowOf(web).getJavascriptInterface("bookStorage");
	}

	private static Object call(Object target, String name, Object... args) throws Exception {
		// Matches on name and argument count only, and searches only the class's own declared
		// methods, not inherited ones. Arguments are boxed, and invoke unboxes them, so key(0)
		// reaches an int parameter. setAccessible lets non-public methods be called too.
		for (Method m : target.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		throw new NoSuchMethodException(name);
	}
}
