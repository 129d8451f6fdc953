/*
 * Shows one of two layouts, chosen by the config name it was opened under: an input form for the
 * search text, or a stepper over the hits of the running search. From the form, startSearch closes
 * the dialog and hands the trimmed text to ScrSearch on the primary reader's screen manager. In
 * the stepper, update() reads the frame's current ScrSearch to show the pattern and hit position.
 * Prev and next move through the hits via the activity, New reopens the form with the current
 * pattern, and Close deletes the frame's search. DialogManager carries the text to prefill.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.ScrSearch;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

/**
 * The search in the book. As "search_dialog" it takes the text and starts the search; as
 * "search_more_dialog" it steps through the hits found, back and forth.
 */
public class SearchDialog extends AndroidDialog implements View.OnClickListener, TextView.OnEditorActionListener {

	public SearchDialog() {
		// Both modes share this one layout; onViewCreated hides the half that is not in use.
		super(R.layout.search_dialog);
	}

	private boolean isMore() {
		// With no config yet, the dialog counts as the input form.
		return getConfig() != null && "search_more_dialog".equals(getConfig().name);
	}

	@Override
	public int getGravity() {
		return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
	}

	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
		boolean more = isMore();
		view.findViewById(R.id.search_input).setVisibility(more ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.search_more).setVisibility(more ? View.VISIBLE : View.GONE);
		((EditText) view.findViewById(R.id.search_text)).setOnEditorActionListener(this);
		// All five buttons get listeners in both modes, including those inside the hidden half.
		for (int id : new int[] { R.id.cmd_search_find, R.id.cmd_search_prev, R.id.cmd_search_next, R.id.cmd_search_new, R.id.cmd_search_close })
			view.findViewById(id).setOnClickListener(this);
	}

	private ScrSearch getSearch() {
		DialogManager dmgr = (DialogManager) getDlgMgr();
		// Null when any link of the chain is missing; update() then shows an empty status.
		return dmgr == null || dmgr.ract == null || dmgr.ract.frame == null ? null : dmgr.ract.frame.getScrSearch();
	}

	@Override
	public void update() {
		View view = getContentView();
		DialogManager dmgr = (DialogManager) getDlgMgr();
		if (view != null && dmgr != null) {
			if (!isMore()) {
				if (dmgr.search_text != null) {
					((EditText) view.findViewById(R.id.search_text)).setText(dmgr.search_text);
					// The prefill is used once and cleared, so later updates do not overwrite what
					// the user typed.
					dmgr.search_text = null;
				}
			} else {
				ScrSearch srch = getSearch();
				TextView status = (TextView) view.findViewById(R.id.search_status);
				if (srch == null)
					status.setText("");
				else {
					int idx = srch.getSelectionIndex();
					// Hits before the start count back from it: -1 is the last of them.
					int n = srch.getBackwardCount() + srch.getForwardCount();
					// With 3 hits behind and 5 ahead, n is 8: idx 2 gives 3 + 2 = 5, idx -1 gives
					// 3 + 1 - 1 = 3, idx -3 gives 1, and idx 0 (no hit selected) shows 0.
					int at = idx > 0 ? srch.getBackwardCount() + idx : idx < 0 ? srch.getBackwardCount() + 1 + idx : 0;
					status.setText(getString(R.string.txt_search_hit, srch.pattern, at, n));
				}
			}
		}
		super.update();
	}

	private void startSearch() {
		String text = ((EditText) getContentView().findViewById(R.id.search_text)).getText().toString().trim();
		DialogManager dmgr = (DialogManager) getDlgMgr();
		ReaderView rw = dmgr.ract == null ? null : dmgr.ract.frame.getPrimaryReader();
		// Empty or blank text, or no primary reader, returns and leaves the dialog open.
		if (text.length() == 0 || rw == null)
			return;
		close();
		ScrSearch.startSearch(rw.smgr, text, false);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Takes the keyboard's Search or Done action, or a hardware Enter key; returning true
		// marks the action as handled.
		if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
				|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			startSearch();
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		DialogManager dmgr = (DialogManager) getDlgMgr();
		int id = v.getId();
		if (id == R.id.cmd_search_find) {
			startSearch();
		} else if (id == R.id.cmd_search_prev || id == R.id.cmd_search_next) {
			if (dmgr.ract != null)
				dmgr.ract.searchAdvance(id == R.id.cmd_search_next);
			// Refreshes the status line for the hit just selected.
			update();
		} else if (id == R.id.cmd_search_new) {
			ScrSearch srch = getSearch();
			// Passes null when no search exists.
			dmgr.showSearchDialog(srch == null ? null : srch.pattern);
		} else if (id == R.id.cmd_search_close) {
			if (dmgr.ract != null)
				dmgr.ract.frame.delScrSearch();
			close();
			// Repaints so the highlights of the deleted search go away.
			dmgr.requestRepaint(false);
		}
	}
}
