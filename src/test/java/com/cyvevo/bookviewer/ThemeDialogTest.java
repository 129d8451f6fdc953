package com.cyvevo.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.host.AppProcess;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.model.IDialogCfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * A dialog of the reader's theme (assets/themes/default.json) as the reader opens it: jumping to
 * the end of a book shows the jump-back dialog, built from its config's widgets, and its item
 * fires the NavBack action up to the reader, which goes back to the page it left. The font
 * dialog's language items set the interface language.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeDialogTest {

	private static void settle(ReaderActivity ract) {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (i % 5 == 4) {
				View root = ract.getWindow().getDecorView();
				root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
			}
		}
	}

	private static TextView findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * The host's part: the app ran before (its first run's migration done), its main process
	 * with its data service, then the viewer's process with a book open in the reader.
	 */
	private static ReaderActivity openReader() throws Exception {
		AppProcess.firstRun();
		Application app = AppProcess.start("fr.tea.ebookreader.decitre");
		Intent bind = new Intent(ReaderDataService.ACTION_BIND_UNIX_SOCKET_SERVER).setClass(app, ReaderDataService.class);
		ReaderDataService service = Robolectric.buildService(ReaderDataService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, ReaderDataService.class), service.onBind(bind));
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 40; i++)
			sb.append("Paragraph ").append(i).append(" of the tale, where the story goes on and on for a while.\n\n");
		File book = new File(Environment.getExternalStorageDirectory(), "Books/tale.txt");
		book.getParentFile().mkdirs();
		Files.write(book.toPath(), sb.toString().getBytes("UTF-8"));
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, ReaderActivity.class), 0);
		AppProcess.start(info.processName);
		ReaderActivity ract = Robolectric.buildActivity(ReaderActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(book), app, ReaderActivity.class)).setup().get();
		for (int i = 0; i < 10 && ReaderContext.last_drawn_vpage < 0; i++)
			settle(ract);
		assertNotNull("no page shown", ract.frame.getPrimaryReader());
		return ract;
	}

	@Test
	public void jumpBackDialogOpensAtTheBookEndAndTakesTheReaderBack() throws Exception {
		ReaderActivity ract = openReader();
		ract.onAction(Cmd.GoPageDn);
		settle(ract);
		IDialogCfg cfg = ract.dmgr.getDialogConfig("jump_back_dialog");
		assertNotNull(cfg);
		assertFalse(ract.dmgr.isDialogShown(cfg));
		ract.onAction(Cmd.GoDocEnd);
		settle(ract);
		int last = ReaderContext.getDocument().getPageCount() - 1;
		assertEquals(last, ReaderContext.last_drawn_vpage);
		assertTrue(ract.dmgr.isDialogShown(cfg));

		AndroidDialog dlg = (AndroidDialog) ract.dmgr.getUiItemOf(cfg);
		TextView item = findText(dlg.getWrapperView(), "Back to where you were");
		assertNotNull(item);
		assertTrue(item.performClick());
		settle(ract);
		assertEquals(1, ReaderContext.last_drawn_vpage);
	}

	/**
	 * The interface language chosen in the reader's font dialog (the app property
	 * app.gui.language): the dialog's words and the app's texts turn French, and English again
	 * when English is chosen.
	 */
	@Test
	public void languageChosenInTheFontDialogShowsTheAppInFrenchThenEnglish() throws Exception {
		ReaderActivity ract = openReader();
		ract.onAction(Cmd.DlgSelectFont);
		settle(ract);
		View dlg = ((AndroidDialog) ract.dmgr.getUiItemOf(ract.dmgr.getDialogConfig("select_font_dialog"))).getWrapperView();

		assertTrue(findText(dlg, "Français").performClick());
		settle(ract);
		assertNotNull(findText(dlg, "Avec empattements"));
		assertEquals("Tous les livres", ract.getApplication().getString(R.string.all_books));

		assertTrue(findText(dlg, "English").performClick());
		settle(ract);
		assertNotNull(findText(dlg, "Serif"));
		assertEquals("All books", ract.getApplication().getString(R.string.all_books));
	}
}
