package net.lanlelin.ui.theme.android.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.IPropertyInfo;

/**
 * A text: the config's "text" (a theme text name, a JEXL expression after '=', or the words
 * themselves), refreshed on every update. A label with an "action" (a menu item) fires it when
 * clicked; one with a "property" sets that property to its "value" when clicked, and "checked",
 * a JEXL expression, shows it selected.
 */
public class LabelWidget extends AndroidWidget implements View.OnClickListener {
	private TextView text_view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		if (getConfig() == null)
			return null;
		text_view = new TextView(inflater.getContext());
		int marg = getDlgMgr().getIconMarg();
		text_view.setPadding(marg, marg, marg, marg);
		Utils.styleTextView(inflater.getContext(), getConfig(), "style", "menuitem".equals(getConfig().type) ? "MenuItem" : "Label", text_view);
		Utils.setBackground(text_view, this, getConfig());
		if (getConfig().hasOther("action") || getConfig().hasOther("property")) {
			text_view.setClickable(true);
			text_view.setOnClickListener(this);
		}
		return text_view;
	}

	@Override
	public void onDestroyView() {
		text_view = null;
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		String name = getConfig().getString("property", null);
		IPropertyInfo pi = name == null ? null : getDlgMgr().resolveAppsProperty(name, this);
		if (pi != null && pi.getProvider() != null) {
			pi.getProvider().setAppsPropertyValue(pi.getKey(), getConfig().getString("value", ""));
			getDlgMgr().updateAll();
		}
		fireAction();
	}

	@Override
	public void update() {
		if (text_view != null) {
			text_view.setText(Utils.getText(this, getConfig().getString("text", "")));
			text_view.setSelected(Utils.evalCondition(this, getConfig().getString("checked", null), false));
		}
		super.update();
	}
}
