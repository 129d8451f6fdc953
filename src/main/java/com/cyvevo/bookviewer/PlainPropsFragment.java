/*
 * Lists the selected plain's areas as text lines, one per area, with its rect, command and a star
 * when forced. A tap passes the area at that position to a SettingsActivity host's
 * setSelectedArea. The lines are snapshots, rebuilt only when the activity is created and on
 * setSelectedPlain.
 */
package com.cyvevo.bookviewer;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

/** The areas of the chosen plain, one line each with its place and command; a tap chooses one. */
public class PlainPropsFragment extends ListFragment {

	private ReaderAreas.Plain plain;

	@Override
	public void onActivityCreated(Bundle saved) {
		super.onActivityCreated(saved);
		// The adapter needs the activity as its context, so the list is first built here.
		showPlain();
	}

	public void setSelectedPlain(ReaderAreas.Plain plain) {
		this.plain = plain;
		// Before the fragment is attached, the plain is only stored; onActivityCreated shows it.
		if (getActivity() != null)
			showPlain();
	}

	private void showPlain() {
		ArrayList<String> lines = new ArrayList<String>();
		if (plain != null)
			for (ReaderAreas.Area a : plain.areas)
				lines.add(describe(a));
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, lines));
	}

	String describe(ReaderAreas.Area a) {
		String cmd = a.cmd == null ? "" : getString(a.cmd.cmd_res_id);
		// A forced area showing command X reads "0.00,0.00 - 0.33,1.00: X *".
		return String.format(Locale.ENGLISH, "%.2f,%.2f - %.2f,%.2f: %s%s", a.rect.left, a.rect.top,
				a.rect.right, a.rect.bottom, cmd, a.forced ? " *" : "");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Lines were added in area order, so the list position indexes plain.areas directly.
		if (plain != null && getActivity() instanceof SettingsActivity)
			((SettingsActivity) getActivity()).setSelectedArea(plain.areas.get(position));
	}
}
