package com.cyvevo.bookviewer.dialog;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.StateActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.lanlelin.ui.theme.android.ActivityDialogManager;
import net.lanlelin.ui.theme.android.IAndroidUiDialog;
import net.lanlelin.ui.theme.android.IAndroidUiItem;
import net.lanlelin.ui.theme.android.ProxyResources;
import net.lanlelin.ui.theme.model.IDialogCfg;

/**
 * The reader's dialog manager: dialogs by their config names, and the rules of which dialogs a
 * reader action closes. Dialogs that stay on the reading (TTS controls, touchless mode, a pinned
 * translation) are closed only by Back.
 */
public class DialogManager extends ActivityDialogManager {

	/** Why dialogs are closed; closeAll takes one of these. */
	public static final int
		CLOSE_ACTION_END = 1,
		CLOSE_TO_SHOW_TEXT = 2,
		CLOSE_TO_SHOW_CONTEXT_MENU = 4,
		CLOSE_TO_SCALE = 8,
		CLOSE_TAP_OUTSIDE = 16,
		CLOSE_GOTO_BACK = 32;

	/** The reader activity this manager serves, or null for another state activity. */
	public final ReaderActivity ract;

	/** The text the search dialog opens with; null leaves the dialog's own. */
	public String search_text;

	public DialogManager(StateActivity activity) {
		super(activity);
		ract = activity instanceof ReaderActivity ? (ReaderActivity) activity : null;
	}

	public IAndroidUiDialog showDialog(String name) {
		return showDialog(getDialogConfig(name));
	}

	public void closeDialog(String name) {
		closeDialog(getDialogConfig(name));
	}

	/** The dialog made for the config of this name, shown or not; null when none was made. */
	public IAndroidUiDialog getDialog(String name) {
		IAndroidUiItem item = getUiItemOf(getDialogConfig(name));
		return item instanceof IAndroidUiDialog ? (IAndroidUiDialog) item : null;
	}

	public boolean hasActiveDialog(String name) {
		return isDialogShown(getDialogConfig(name));
	}

	/** Refreshes the dialog of this name when it is shown. */
	public void upateDialog(String name) {
		IAndroidUiDialog dlg = getDialog(name);
		if (dlg != null && isDialogShown(getDialogConfig(name)))
			dlg.update();
	}

	public void requestRepaint(boolean doPost) {
		if (ract != null && ract.frame != null)
			ract.frame.requestRepaint(doPost);
	}

	public Drawable makeDrawable(String name, String[] scopes) {
		Resources res = activity.getResources();
		return res instanceof ProxyResources ? ((ProxyResources) res).getDrawable(name, scopes) : null;
	}

	public IAndroidUiDialog showContextDialog(int x, int y) {
		return showDialog("context_dialog");
	}

	public IAndroidUiDialog showEditBookmarkDialog() {
		return showDialog("edit_bookmark_dialog");
	}

	public IAndroidUiDialog showEditBookmarkColorDialog() {
		return showDialog("edit_bookmark_color_dialog");
	}

	public IAndroidUiDialog showEditBookmarkNoteDialog() {
		return showDialog("edit_bookmark_note_dialog");
	}

	public IAndroidUiDialog showScreenshotEditor() {
		return showDialog("screenshot_dialog");
	}

	public IAndroidUiDialog showSearchDialog(String text) {
		search_text = text;
		closeDialog("search_more_dialog");
		IAndroidUiDialog dlg = showDialog("search_dialog");
		if (dlg != null && isDialogShown(getDialogConfig("search_dialog")))
			dlg.update();
		return dlg;
	}

	public IAndroidUiDialog showSearchMoreDialog() {
		closeDialog("search_dialog");
		return showDialog("search_more_dialog");
	}

	public IAndroidUiDialog showDisplayModesDialog() {
		return showDialog("display_modes_dialog");
	}

	public IAndroidUiDialog showSelectFontDialog() {
		return showDialog("select_font_dialog");
	}

	public IAndroidUiDialog showCropEditor() {
		return showDialog("crop_editor_dialog");
	}

	public void showToolbars() {
		showDialog("bottom_toolbar");
		showDialog("left_toolbar");
		showDialog("right_toolbar");
	}

	public void showDashbar() {
		showDialog("dashbar");
	}

	public void showDiskbar() {
		showDialog("center_diskbar");
	}

	/** Dialogs shown now, with their config names. */
	private List<IAndroidUiDialog> shownDialogs() {
		List<Fragment> list = activity.getSupportFragmentManager().getFragments();
		if (list == null)
			return Collections.emptyList();
		ArrayList<IAndroidUiDialog> shown = new ArrayList<IAndroidUiDialog>();
		for (Fragment fr : list)
			if (fr instanceof IAndroidUiDialog && fr.isVisible() && ((IAndroidUiDialog) fr).getConfig() != null)
				shown.add((IAndroidUiDialog) fr);
		return shown;
	}

	private boolean staysOn(String name, int reason) {
		if (reason == CLOSE_GOTO_BACK)
			return false;
		if ("tts_control_dialog".equals(name) || "touchless_mode_dialog".equals(name))
			return true;
		if ("translate_dialog".equals(name) && ract != null && ract.isTranslationPinned())
			return true;
		return false;
	}

	/**
	 * Closes the shown dialogs, except those that stay on for this reason and those named in
	 * keep. Returns true when one was closed.
	 */
	public boolean closeAll(int reason, Set<Object> keep, boolean exec_pending) {
		boolean closed = false;
		for (IAndroidUiDialog dlg : shownDialogs()) {
			String name = dlg.getConfig().name;
			if ((keep != null && keep.contains(name)) || staysOn(name, reason))
				continue;
			dlg.close();
			closed = true;
		}
		if (closed && exec_pending && ract != null)
			ract.execPendingTransactions();
		return closed;
	}

	public boolean closeAllActionEnd() {
		return closeAll(CLOSE_ACTION_END, null, false);
	}

	public boolean closeAllToShowText() {
		return closeAll(CLOSE_TO_SHOW_TEXT, null, false);
	}

	public boolean closeAllToShowContextMenu() {
		return closeAll(CLOSE_TO_SHOW_CONTEXT_MENU, null, false);
	}

	public boolean closeAllGotoBack() {
		return closeAll(CLOSE_GOTO_BACK, null, true);
	}

	/** A tap on the page outside the dialogs: closes them and takes the tap when one was shown. */
	public boolean onTapOutside() {
		boolean closed = closeAll(CLOSE_TAP_OUTSIDE, null, false);
		if (closed && ReaderContext.ctx_dlg)
			ReaderContext.cleanScrContext();
		return closed;
	}

	/** A long press ended without a context menu: the menu it started is closed. */
	public void longClickCancel() {
		closeDialog("context_dialog");
	}
}
