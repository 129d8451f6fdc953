/*
 * Shows the reader's menu as a sliding drawer: a fixed list of commands, labelled from their
 * string resources. The drawer view, its drag helper and drag detector are built in onCreateView,
 * using the width and direction fields the drawer base class holds. A tap on an entry closes the
 * drawer and then hands the command to the reader activity.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.StateActivity;
import com.cyvevo.widget.ViewDragHelper;

import java.util.ArrayList;

/**
 * The drawer with the reader's menu: a list of commands, each run on a tap after the drawer
 * closes.
 */
public class MenuDrawerState extends BaseDrawerState implements AdapterView.OnItemClickListener {

	/**
	 * The menu lists these commands in this order.
	 */
	static final Cmd[] MENU_CMDS = { Cmd.ShowTOC, Cmd.ShowDashbar, Cmd.ShowBookmarks, Cmd.ShowNotes, Cmd.ShowBookInfo,
			Cmd.DlgSearch, Cmd.DlgTTS, Cmd.DlgDisplayModes, Cmd.DlgSelectFont, Cmd.ColorPresetDay,
			Cmd.ColorPresetNight, Cmd.EditXGUI, Cmd.ConfigApplication, Cmd.OpenBookshelf };

	/** One menu line: the command and its label. */
	static final class Entry {
		/**
		 * ArrayAdapter shows each item's toString, so the label is what the list displays while
		 * the command rides along with it.
		 */
		final Cmd cmd;
		final String label;

		Entry(Cmd cmd, String label) {
			this.cmd = cmd;
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Position, direction and interactivity go into the fragment's arguments rather than fields,
	 * so they are still there if the fragment is created again.
	 */
	public static MenuDrawerState makeInstance(StateActivity act, int x0, int y0, boolean rtl, boolean interactive) {
		MenuDrawerState fr = new MenuDrawerState();
		Bundle args = new Bundle();
		args.putInt("x0", x0);
		args.putInt("y0", y0);
		args.putBoolean("rtl", rtl);
		args.putBoolean("interactive", interactive);
		fr.setArguments(args);
		return fr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		drawer_view = new DrawerLayout(getActivity());
		content_view = inflater.inflate(R.layout.menu_drawer, drawer_view, false);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
		// The content starts shifted by its own width, a negative left margin normally and a
		// positive one for right-to-left, so it begins outside the drawer's visible area.
		lp.setMargins(is_rtl ? width : -width, 0, 0, 0);
		drawer_view.addView(content_view, lp);
		dragHelper = ViewDragHelper.create(drawer_view, new DragHelperCallback());
		drag_detector = new ViewDragDetector(getActivity());
		content_view.findViewById(R.id.btn_close).setOnClickListener(this);
		content_view.findViewById(R.id.cmd_cancel).setOnClickListener(this);
		ArrayList<Entry> entries = new ArrayList<Entry>();
		for (Cmd cmd : MENU_CMDS)
			entries.add(new Entry(cmd, getString(cmd.cmd_res_id)));
		ListView list = (ListView) content_view.findViewById(R.id.menu_list);
		list.setAdapter(new ArrayAdapter<Entry>(getActivity(), R.layout.toc_drawer_item, R.id.toc_item_text, entries));
		list.setOnItemClickListener(this);
		return drawer_view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The activity is looked up before close, and the command runs only after the drawer has
		// been asked to close; a null entry or a missing reader activity runs nothing.
		Entry entry = (Entry) parent.getItemAtPosition(position);
		ReaderActivity ract = getReaderActivity();
		close();
		if (entry != null && ract != null)
			ract.onAction(entry.cmd);
	}
}
