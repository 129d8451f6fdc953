package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;

import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderView;

/**
 * A drag along one axis that sets a value: the backlight (given as value^0.8) or the auto-scroll
 * speed. Dragging over the whole screen length moves the backlight from dark to full, or the
 * speed by a factor of 4 up or down. Up and right increase.
 */
public class DragAreaState extends StateFragment {

	private boolean vertical;
	private Cmd cmd;
	private int x0, y0;
	private float value0;

	public static DragAreaState makeInstance(boolean vertical, String cmd, int x, int y, float value) {
		DragAreaState fr = new DragAreaState();
		Bundle args = new Bundle();
		args.putBoolean("vertical", vertical);
		args.putString("cmd", cmd);
		args.putInt("x0", x);
		args.putInt("y0", y);
		args.putFloat("value", value);
		fr.setArguments(args);
		return fr;
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		Bundle args = getArguments();
		vertical = args.getBoolean("vertical");
		cmd = Cmd.valueOfString(args.getString("cmd"));
		x0 = args.getInt("x0");
		y0 = args.getInt("y0");
		value0 = args.getFloat("value");
	}

	public void applayDragTo(int x, int y) {
		ReaderActivity ract = getReaderActivity();
		if (ract == null || ract.frame == null || cmd == null)
			return;
		int len = vertical ? ract.frame.getHeight() : ract.frame.getWidth();
		if (len <= 0)
			return;
		float delta = vertical ? (float) (y0 - y) / len : (float) (x - x0) / len;
		switch (cmd) {
		case BacklightBrighter:
		case BacklightDarker: {
			float v = Math.max(0.0f, Math.min(1.0f, value0 + delta));
			ract.setBacklightManual(true, (float) Math.pow(v, 1 / 0.8f));
			break;
		}
		case AutoScrollFaster:
		case AutoScrollSlower: {
			ReaderView rw = ract.frame.getPrimaryReader();
			if (rw != null && ract.frame.isAutoScrolling(rw)) {
				ReaderActivity.auto_scroll_speed = value0 * (float) Math.pow(4.0, delta);
				ract.frame.speedupAutoScrolling(rw, ReaderActivity.auto_scroll_speed);
			}
			break;
		}
		default:
			break;
		}
	}
}
