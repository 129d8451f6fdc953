/*
 * Builds a square IconButton sized by the dialog manager and wires its click to the inherited
 * fireAction. On every update it refreshes the button's selected state before the base visibility
 * and enabled checks run.
 */
package net.lanlelin.ui.theme.android.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.IconButton;

/**
 * An icon button ("icon", with "description" for its long press) that fires the config's
 * "action" when clicked. "checked", a JEXL expression, shows it selected.
 */
public class ButtonWidget extends AndroidWidget implements View.OnClickListener {
	private IconButton button;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		// A widget re-created without its config has no view.
		if (getConfig() == null)
			return null;
		button = new IconButton(inflater.getContext());
		int size = getDlgMgr().getIconSize();
		button.setLayoutParams(new ViewGroup.LayoutParams(size, size));
		// Without a "description" the action string is used, and without either the text is empty.
		button.setContentDescription(Utils.getText(this, getConfig().getString("description", getConfig().getString("action", ""))));
		Utils.styleButton(getGuiParent(), button, getConfig());
		Utils.showDescriptionOnLongClick(button);
		button.setOnClickListener(this);
		return button;
	}

	@Override
	public void onDestroyView() {
		button = null;
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		fireAction();
	}

	@Override
	public void update() {
		// Skipped when no view exists; "checked" defaults to unselected.
		if (button != null)
			button.setSelected(Utils.evalCondition(this, getConfig().getString("checked", null), false));
		super.update();
	}
}
