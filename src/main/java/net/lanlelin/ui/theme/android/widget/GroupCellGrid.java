/*
 * Creates a grid styled by the config's background and, once the view exists, fills it with the
 * config's child widgets through addWidgets.
 */
package net.lanlelin.ui.theme.android.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import net.lanlelin.ui.theme.android.Utils;

/**
 * A group that shows its widgets in a grid of "columns" columns (4 unless the config says).
 */
public class GroupCellGrid extends AndroidWidget {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		if (getConfig() == null)
			return null;
		GridLayout group = new GridLayout(inflater.getContext());
		// A non-numeric "columns" value makes parseInt throw.
		group.setColumnCount(Integer.parseInt(getConfig().getString("columns", "4")));
		// addWidgets places children by container id, so the grid needs one.
		group.setId(View.generateViewId());
		Utils.setBackground(group, this, getConfig());
		return group;
	}

	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
		addWidgets(this, getChildFragmentManager(), (ViewGroup) view, getConfig().widgets);
	}
}
