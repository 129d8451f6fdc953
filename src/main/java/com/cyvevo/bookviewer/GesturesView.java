/*
 * Edits which drawn gestures run which command. The list shows every command in Cmd.VALUES order,
 * and tapping one selects it. Each gesture drawn on the overlay is added to that command through
 * ReaderGestures, and the clear button deletes all of that command's gestures and saves. The label
 * is refreshed after every action to show the command and its gesture count. All views are found
 * by id in onFinishInflate, so the layout must contain them before any handler runs.
 */
package com.cyvevo.bookviewer;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The gesture editor: choose a command, then draw on the pad the gesture that runs it. Each
 * gesture drawn is added to the command's gestures; "clear" drops them all.
 */
public class GesturesView extends LinearLayout implements AdapterView.OnItemClickListener,
		GestureOverlayView.OnGesturePerformedListener, View.OnClickListener {

	/**
	 * null until a command is tapped or set; while null, gestures and clears do nothing.
	 */
	private Cmd selected_cmd;
	private TextView selected_view;

	public GesturesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ArrayList<String> labels = new ArrayList<String>();
		for (Cmd cmd : Cmd.VALUES)
			labels.add(getContext().getString(cmd.cmd_res_id));
		ListView list = (ListView) findViewById(R.id.gestures_cmds);
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);
		selected_view = (TextView) findViewById(R.id.gestures_selected);
		((GestureOverlayView) findViewById(R.id.gestures_overlay)).addOnGesturePerformedListener(this);
		findViewById(R.id.gestures_clear).setOnClickListener(this);
		// Shows the prompt to choose a command until one is selected.
		showSelected();
	}

	public void setSelectedCommand(Cmd cmd) {
		selected_cmd = cmd;
		showSelected();
	}

	private void showSelected() {
		if (selected_cmd == null) {
			selected_view.setText(R.string.txt_gestures_choose);
		} else {
			ReaderGestures lib = ReaderGestures.getInstance(getContext());
			// With no gesture library, or no gestures stored, the count shown is 0.
			ArrayList<Gesture> gestures = lib == null ? null : lib.getGestures(selected_cmd);
			selected_view.setText(getContext().getString(R.string.txt_gestures_of, getContext().getString(selected_cmd.cmd_res_id),
					gestures == null ? 0 : gestures.size()));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setSelectedCommand(Cmd.VALUES[position]);
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ReaderGestures lib = ReaderGestures.getInstance(getContext());
		// A gesture drawn before any command is chosen is dropped, but the label is still
		// refreshed.
		if (selected_cmd != null && lib != null)
			lib.addGesture(selected_cmd, gesture);
		showSelected();
	}

	@Override
	public void onClick(View v) {
		ReaderGestures lib = ReaderGestures.getInstance(getContext());
		if (selected_cmd != null && lib != null) {
			ArrayList<Gesture> gestures = lib.getGestures(selected_cmd);
			if (gestures != null)
				for (Gesture g : new ArrayList<Gesture>(gestures))
					lib.delGesture(selected_cmd, g);
			// Saves even when there was nothing to delete.
			lib.saveGestures();
		}
		showSelected();
	}
}
