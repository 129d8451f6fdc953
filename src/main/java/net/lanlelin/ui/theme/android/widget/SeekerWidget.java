/*
 * Shows a numeric apps property as the position of a Seeker bar and writes the user's drags back
 * to it. update maps the property's value into 0..1 with (v - min) / (max - min).
 * onProgressChanged maps a user's position back with min + p * (max - min) and sets it through the
 * property's provider. When the user lets go, onStopTrackingTouch fires the action and refreshes
 * every widget through the dialog manager.
 */
package net.lanlelin.ui.theme.android.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.Seeker;
import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.LayoutMode;

/**
 * A bar that shows and sets the number property named by the config's "property", between
 * "min" (0) and "max" (1). The config's "action" is fired when the user lets go of it.
 */
public class SeekerWidget extends AndroidWidget implements Seeker.OnWheelChangeListener {
	private Seeker seeker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		if (getConfig() == null)
			return null;
		seeker = new Seeker(inflater.getContext());
		// "cells" is parsed as an int with 5 as its default; a value that is not a whole number
		// throws NumberFormatException here.
		int cells = Integer.parseInt(getConfig().getString("cells", "5"));
		int len = getDlgMgr().calcWidgetSize(cells, false), thick = getDlgMgr().getIconSize();
		// In the vertical mode the length runs along the height and the icon-size thickness along
		// the width; any other mode swaps them.
		if (Utils.bestLayoutMode(this) == LayoutMode.VERT)
			seeker.setLayoutParams(new ViewGroup.LayoutParams(thick, len));
		else
			seeker.setLayoutParams(new ViewGroup.LayoutParams(len, thick));
		Utils.styleButton(getGuiParent(), seeker, getConfig().getGuiObject("thumb-icon"));
		seeker.setOnWheelChangeListener(this);
		return seeker;
	}

	@Override
	public void onDestroyView() {
		seeker = null;
		super.onDestroyView();
	}

	private float min() {
		return Float.parseFloat(getConfig().getString("min", "0"));
	}

	private float max() {
		return Float.parseFloat(getConfig().getString("max", "1"));
	}

	private IPropertyInfo property() {
		String name = getConfig().getString("property", null);
		return name == null ? null : getDlgMgr().resolveAppsProperty(name, this);
	}

	@Override
	public void update() {
		IPropertyInfo pi = property();
		// The bar is left alone while the user is dragging, so a refresh cannot move the thumb
		// under the finger.
		if (seeker != null && pi != null && !seeker.isTracking()) {
			try {
				float v = Float.parseFloat(pi.getValue());
				// Example: min 0, max 10 and value "2.5" give progress 0.25.
				seeker.setProgress((v - min()) / (max() - min()));
			} catch (NumberFormatException e) {
				// A value that is not a number shows the bar at its start.
				seeker.setProgress(0);
			}
		}
		super.update();
	}

	@Override
	public void onProgressChanged(View wheel, float progress, boolean fromUser) {
		IPropertyInfo pi = property();
		// Only changes the listener reports as made by the user are written to the property.
		if (fromUser && pi != null && pi.getProvider() != null) {
			// Example: progress 0.25 with min 0 and max 10 writes "2.5".
			float v = min() + progress * (max() - min());
			pi.getProvider().setAppsPropertyValue(pi.getKey(), Float.toString(v));
		}
	}

	@Override
	public void onStartTrackingTouch(View wheel) {
	}

	@Override
	public void onStopTrackingTouch(View wheel) {
		fireAction();
		getDlgMgr().updateAll();
	}

	@Override
	public void onCheckedChanged(View view, boolean isChecked) {
	}
}
