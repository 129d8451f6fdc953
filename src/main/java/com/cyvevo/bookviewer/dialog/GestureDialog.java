/*
 * Offers the commands that a drawn gesture may mean, and runs whichever the user picks. setGesture
 * keeps the gesture and turns the recognizer's predictions into a list of distinct commands, then
 * update shows their labels. Picking a listed command, or one chosen through the command assigner,
 * adds the gesture to the gesture library under that command before the dialog closes and the
 * command runs.
 */
package com.cyvevo.bookviewer.dialog;

import android.gesture.Gesture;
import android.gesture.Prediction;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderGestures;

import java.util.ArrayList;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

/**
 * Shown when a drawn gesture was not recognised surely: lists the commands it may mean. Choosing
 * one (or any other command) runs it, and the gesture is learnt for that command.
 */
public class GestureDialog extends AndroidDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Gesture gesture;
	private final ArrayList<Cmd> commands = new ArrayList<Cmd>();

	public GestureDialog() {
		super(R.layout.gesture_dialog);
	}

	@Override
	public int getGravity() {
		return Gravity.CENTER;
	}

	/**
	 * Predictions are kept in the order given; a name that is no command, NoOp, or a command
	 * already listed is skipped, so two predictions for one command give a single line.
	 */
	public void setGesture(Gesture g, ArrayList<Prediction> predictions) {
		gesture = g;
		commands.clear();
		if (predictions != null)
			for (Prediction p : predictions) {
				Cmd cmd = Cmd.valueOfString(p.name);
				if (cmd != null && cmd != Cmd.NoOp && !commands.contains(cmd))
					commands.add(cmd);
			}
		update();
	}

	@Override
	public void update() {
		// The list can only be filled once the content view exists; labels follow the order of
		// commands, so a row's position indexes commands.
		if (getContentView() != null) {
			ArrayList<String> labels = new ArrayList<String>();
			for (Cmd cmd : commands)
				labels.add(getString(cmd.cmd_res_id));
			ListView list = (ListView) getContentView().findViewById(R.id.gesture_predictions);
			list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.toc_drawer_item, R.id.toc_item_text, labels));
			list.setOnItemClickListener(this);
			getContentView().findViewById(R.id.cmd_assign).setOnClickListener(this);
			getContentView().findViewById(R.id.cmd_cancel).setOnClickListener(this);
		}
		super.update();
	}

	/**
	 * A null command does nothing. Otherwise the gesture is stored first, so it is learnt even if
	 * running the command changes the screen.
	 */
	private void learnAndRun(Cmd cmd) {
		ReaderActivity ract = (ReaderActivity) getActivity();
		if (cmd == null || ract == null)
			return;
		if (gesture != null) {
			ReaderGestures lib = ReaderGestures.getInstance(ract);
			if (lib != null)
				lib.addGesture(cmd, gesture);
		}
		close();
		ract.onAction(cmd);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		learnAndRun(commands.get(position));
	}

	@Override
	public void onClick(View v) {
		// The assign button lets the user choose any command, which is learnt and run as a listed
		// one would be; every other button just closes.
		if (v.getId() == R.id.cmd_assign) {
			ReaderActivity.runCommandAssigner(getActivity(), null, new ReaderActivity.OnCommandAssign() {
				@Override
				public void onAssign(Cmd cmd) {
					learnAndRun(cmd);
				}
			});
		} else
			close();
	}
}
