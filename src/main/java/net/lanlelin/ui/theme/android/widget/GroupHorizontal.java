/*
 * Creates a horizontal row, centred vertically and styled by the config's background, then fills
 * it with the config's child widgets once its view exists.
 */
package net.lanlelin.ui.theme.android.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.lanlelin.ui.theme.android.Utils;

/**
 * A group that shows its widgets side by side.
 */
public class GroupHorizontal extends AndroidWidget {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		if (getConfig() == null)
			return null;
		LinearLayout group = new LinearLayout(inflater.getContext());
		group.setOrientation(LinearLayout.HORIZONTAL);
		group.setGravity(Gravity.CENTER_VERTICAL);
		// addWidgets places children by container id, so the row needs one.
		group.setId(View.generateViewId());
		Utils.setBackground(group, this, getConfig());
		return group;
	}

	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
		// This runs after the view exists so that the row can hold the child fragments.
		addWidgets(this, getChildFragmentManager(), (ViewGroup) view, getConfig().widgets);
	}
}
