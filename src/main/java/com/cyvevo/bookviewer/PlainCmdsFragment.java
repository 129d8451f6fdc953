/*
 * Shows one area of the selected plain for editing: a title with the plain's name and the area's
 * rect, a button naming its command, a checkbox for the forced flag, and a back button. The host
 * calls setSelectedPlain and setSelectedArea, and both end in showArea, which refreshes the
 * widgets once they exist. Edits go straight into the shared Area object: the checkbox writes its
 * forced flag, and the command button opens the command assigner, whose callback writes its cmd.
 * Back asks a SettingsActivity host to clear the selected area.
 */
package com.cyvevo.bookviewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The chosen area of the plain: its command, changed with the command assigner, and whether it
 * is forced (wins over a link under the finger).
 */
public class PlainCmdsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private ReaderAreas.Plain plain;
	/**
	 * Null while no area is chosen; it is also reset whenever the plain changes.
	 */
	private ReaderAreas.Area area;
	private TextView title;
	private Button cmd_button;
	private CheckBox forced;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		LinearLayout all = new LinearLayout(inflater.getContext());
		all.setOrientation(LinearLayout.VERTICAL);
		title = new TextView(inflater.getContext());
		cmd_button = new Button(inflater.getContext());
		cmd_button.setId(R.id.area_cmd);
		cmd_button.setOnClickListener(this);
		forced = new CheckBox(inflater.getContext());
		forced.setId(R.id.area_forced);
		forced.setText(R.string.txt_area_forced);
		Button back = new Button(inflater.getContext());
		back.setId(R.id.area_back);
		back.setText(R.string.txt_area_back);
		back.setOnClickListener(this);
		all.addView(title);
		all.addView(cmd_button);
		all.addView(forced);
		all.addView(back);
		// The setters may have run before the view existed, so the widgets are filled here from
		// the fields they stored.
		showArea();
		return all;
	}

	public void setSelectedPlain(ReaderAreas.Plain plain) {
		this.plain = plain;
		// The old area belongs to the previous plain, so the selection is dropped.
		area = null;
		showArea();
	}

	public void setSelectedArea(ReaderAreas.Area area) {
		this.area = area;
		showArea();
	}

	private void showArea() {
		// Before onCreateView there are no widgets; the fields keep the values and onCreateView
		// calls this again.
		if (title == null)
			return;
		// The listener is detached so the programmatic setChecked below is not taken as a user
		// edit; it is reattached at the end.
		forced.setOnCheckedChangeListener(null);
		if (area == null) {
			title.setText(plain == null ? "" : plain.getName());
			cmd_button.setText("");
			forced.setChecked(false);
		} else {
			// Locale.ENGLISH keeps a dot as the decimal mark; a plain "scrn.tap" with rect
			// 0,0,1/3,1 shows "scrn.tap 0.00,0.00 - 0.33,1.00".
			title.setText(String.format(Locale.ENGLISH, "%s %.2f,%.2f - %.2f,%.2f", plain == null ? "" : plain.getName(),
					area.rect.left, area.rect.top, area.rect.right, area.rect.bottom));
			cmd_button.setText(area.cmd == null ? "" : getString(area.cmd.cmd_res_id));
			forced.setChecked(area.forced);
		}
		forced.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Toggling while no area is chosen changes nothing stored.
		if (area != null)
			area.forced = checked;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.area_back) {
			if (getActivity() instanceof SettingsActivity)
				((SettingsActivity) getActivity()).setSelectedArea(null);
		} else if (v.getId() == R.id.area_cmd && area != null) {
			// The area is captured so the callback writes to the area that was chosen when the
			// assigner opened, even if the selection changes meanwhile.
			final ReaderAreas.Area edited = area;
			ReaderActivity.runCommandAssigner(getActivity(), edited.cmd == null ? null : edited.cmd.name(),
					new ReaderActivity.OnCommandAssign() {
						@Override
						public void onAssign(Cmd cmd) {
							edited.cmd = cmd;
							showArea();
						}
					});
		}
	}
}
