package net.lanlelin.ui.theme.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.lanlelin.ui.theme.android.widget.AndroidWidget;

/**
 * A dialog that shows the widgets of its config, one under the other, or side by side when the
 * config's "orientation" is "horizontal".
 */
public class WidgetDialog extends AndroidDialog {

	public WidgetDialog() {
		super(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout list = new LinearLayout(inflater.getContext());
		list.setId(View.generateViewId());
		list.setOrientation("horizontal".equals(getConfig().getString("orientation", null))
				? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		return setContentView(list);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AndroidWidget.addWidgets(this, getChildFragmentManager(), (ViewGroup) getContentView(), getConfig().widgets);
	}
}
