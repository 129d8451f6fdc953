/*
 * Creates a frame styled by the config's background, with the config's child widgets added once
 * its view exists.
 */
package net.lanlelin.ui.theme.android.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.lanlelin.ui.theme.android.Utils;

/**
 * A group that shows its widgets one over the other.
 */
public class GroupStack extends AndroidWidget {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		// No config means no view, as for a widget re-created by the system.
		if (getConfig() == null)
			return null;
		FrameLayout group = new FrameLayout(inflater.getContext());
		// addWidgets places children by this id.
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
