/*
 * Sets the colour of the bookmarks being edited, leads on to their note, or deletes them, working
 * on the bookmark edit state that BookmarkDialog shares through ReaderContext. One colour button
 * is built per non-NONE colour; the note, delete and colour rows show only while there is a
 * bookmark. Going to the note keeps the shared state alive across this dialog's close so the note
 * dialog edits the same bookmarks. Any other way out closes the dialog, and BookmarkDialog.onStop
 * then ends the editing.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.ScrSelection;

/**
 * The bookmark dialog: the colour of the highlights edited, the way to their note, and their
 * deletion. Opened on a selection with no bookmark yet, it highlights the selection at once.
 */
public class EditBookmark extends BookmarkDialog implements View.OnClickListener {

	public EditBookmark() {
		super(R.layout.edit_bookmark);
	}

	@Override
	public int getGravity() {
		return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	}

	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
		LinearLayout colors = (LinearLayout) view.findViewById(R.id.bookmark_colors);
		// The buttons are added only while the row is empty, so a view created again does not get
		// a second set; width 0 with weight 1 shares the row equally among the buttons.
		if (colors != null && colors.getChildCount() == 0)
			for (BookmarkColor color : BookmarkColor.values()) {
				if (color == BookmarkColor.NONE)
					continue;
				Button btn = new Button(view.getContext());
				btn.setText(color.name());
				btn.setTag(color);
				btn.setOnClickListener(this);
				colors.addView(btn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
	}

	@Override
	protected void setupBookmark() {
		// The edit mode is set to 1 only when both it and auto_id are still 0.
		if (bei.edit_mode == 0 && bei.auto_id == 0)
			bei.edit_mode = 1;
		// A selection with no bookmark becomes a highlight right away.
		if (bei.bookmarks.isEmpty() && ReaderContext.ctx_dlg_ssel != null && !restoring_from_saved_state)
			createBookmark(false, false);
		setOnClickListener(R.id.cmd_note);
		setOnClickListener(R.id.cmd_delete);
		setOnClickListener(R.id.cmd_ok);
		setOnClickListener(R.id.cmd_cancel);
		updateButtons();
		if (getDlgMgr() instanceof DialogManager)
			((DialogManager) getDlgMgr()).requestRepaint(false);
	}

	private void updateButtons() {
		if (getContentView() == null)
			return;
		// With no bookmark there is nothing to colour, annotate or delete, so those controls are
		// hidden.
		int vis = bei == null || bei.bookmarks.isEmpty() ? View.GONE : View.VISIBLE;
		for (int id : new int[] { R.id.cmd_note, R.id.cmd_delete, R.id.bookmark_colors }) {
			View v = getContentView().findViewById(id);
			if (v != null)
				v.setVisibility(vis);
		}
	}

	/** In stick mode a tap on a bookmark puts it (or none) in the dialog. */
	public void setNewBookmark(BookmarkItem bookmark, ScrSelection ssel) {
		if (bei == null)
			bei = ReaderContext.bookmarkEditInfo;
		if (bei == null)
			return;
		// The bookmark tapped replaces any edited before; a null bookmark leaves the list empty,
		// which hides the controls.
		bei.bookmarks.clear();
		if (bookmark != null)
			bei.bookmarks.add(bookmark);
		ReaderContext.setSelection(ssel);
		updateButtons();
		if (getDlgMgr() instanceof DialogManager)
			((DialogManager) getDlgMgr()).requestRepaint(false);
	}

	@Override
	public void onClick(View v) {
		if (bei == null)
			return;
		DialogManager dmgr = (DialogManager) getDlgMgr();
		// A colour becomes last_color, so the next new highlight gets it too, and each edited
		// bookmark is saved with it; the dialog stays open.
		if (v.getTag() instanceof BookmarkColor) {
			BookmarkColor color = (BookmarkColor) v.getTag();
			last_color = color;
			for (BookmarkItem bm : bei.bookmarks) {
				bm.setColor(color);
				saveBookmark(bm);
			}
			dmgr.requestRepaint(false);
			return;
		}
		int id = v.getId();
		if (id == R.id.cmd_note) {
			// keepStateOnStop must come before close, or onStop would drop temporary bookmarks and
			// clear the shared state the note dialog needs.
			bei.edit_mode = 6;
			keepStateOnStop();
			close();
			dmgr.showEditBookmarkNoteDialog();
		} else if (id == R.id.cmd_delete) {
			// Each bookmark is flagged deleted and its selections refreshed before it leaves the
			// document; the list is then cleared, so onStop finds nothing left to drop.
			for (BookmarkItem bm : bei.bookmarks) {
				bm.setDeleted(true);
				bm.updateSelections();
				bm.doc.delBookmark(bm);
			}
			bei.bookmarks.clear();
			close();
		} else {
			// OK, cancel and any other view just close; onStop then ends the editing.
			close();
		}
		dmgr.requestRepaint(false);
		dmgr.updateAll();
	}
}
