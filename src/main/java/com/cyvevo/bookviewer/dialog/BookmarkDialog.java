package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.View;

import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.ScrSelection;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

/**
 * Base of the dialogs that edit bookmarks. They share the bookmark edit state of ReaderContext:
 * the bookmarks being edited and the edit mode. Closing a dialog ends the editing (temporary
 * bookmarks are dropped) unless it was told to keep its state for the dialog that follows.
 */
public abstract class BookmarkDialog extends AndroidDialog {

	/** The colour a new highlight gets. */
	static BookmarkColor last_color = BookmarkColor.RED;

	protected BookmarkEditInfo bei;
	protected boolean restoring_from_saved_state;

	protected BookmarkDialog(int layout_id) {
		super(layout_id);
	}

	/** Sets the dialog's views up for the bookmarks of bei. */
	protected abstract void setupBookmark();

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		restoring_from_saved_state = saved != null;
	}

	@Override
	public void onStart() {
		super.onStart();
		bei = ReaderContext.bookmarkEditInfo;
		if (bei == null) {
			bei = new BookmarkEditInfo();
			ReaderContext.bookmarkEditInfo = bei;
		}
		setupBookmark();
		restoring_from_saved_state = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!keep_state_on_stop && bei != null && ReaderContext.bookmarkEditInfo == bei && !bei.stick_mode) {
			for (BookmarkItem bm : bei.bookmarks)
				if (bm.isTemporary())
					bm.doc.delBookmark(bm);
			ReaderContext.bookmarkEditInfo = null;
			ReaderContext.cleanScrContext();
			if (getDlgMgr() instanceof DialogManager)
				((DialogManager) getDlgMgr()).requestRepaint(false);
		}
	}

	protected void setOnClickListener(int id) {
		View v = getContentView() == null ? null : getContentView().findViewById(id);
		if (v != null && this instanceof View.OnClickListener)
			v.setOnClickListener((View.OnClickListener) this);
	}

	/**
	 * Makes a bookmark of the current selection and adds it to those edited. A temporary one is
	 * saved only by saveBookmark; a mark has no colour. Returns false without a selection.
	 */
	protected boolean createBookmark(boolean temporary, boolean mark) {
		ScrSelection ssel = ReaderContext.ctx_dlg_ssel;
		Document doc = ReaderContext.getDocument();
		if (doc == null || ssel == null)
			return false;
		BookmarkItem bm = doc.newBookmark(ssel.getAnchorUri(), ssel.getStartUri(), ssel.getStopUri());
		if (bm == null)
			return false;
		bm.setText(ssel.getText());
		bm.setTime(System.currentTimeMillis());
		bm.setColor(mark ? BookmarkColor.NONE : last_color);
		bm.setMark(mark);
		bm.setTemporary(temporary);
		if (!temporary)
			saveBookmark(bm);
		bei.bookmarks.add(bm);
		return true;
	}

	protected void saveBookmark(BookmarkItem bm) {
		bm.save();
		bm.updateSelections();
	}
}
