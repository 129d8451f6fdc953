/*
 * Holds what a screen manager opens with. loadFromDocProps reads the mode and scale from the
 * document properties by enum name, along with the page scale, font size and last reading
 * position. saveIntoDocProps writes the first four back by the same names, so the two round-trip.
 * The other fields are set by callers.
 */
package com.cyvevo.bookviewer.lib;

import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.scr.ReaderViewState;

/**
 * Parameters of a screen manager to open. The document properties "doc.display.*" keep the
 * choices of the last primary view, and "doc.last_read_position" where reading stopped.
 */
public final class DisplayParams {
	public DisplayMode displayMode = DisplayMode.DEFAULT;
	public DisplayScale displayScale = DisplayScale.DEFAULT;
	public DisplayRole displayRole = DisplayRole.PRIMARY;
	public float scalePage = 1.0f;
	/**
	 * Stays 0 when the property is not stored.
	 */
	public float font_size;
	public int screen_width;
	public int screen_height;
	public int column_width;
	public String init_location;
	public ScrView background;
	public ScrViewInitializer<ReaderViewState> first_transit_initializer;

	public void loadFromDocProps() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		try {
			String s = jdev.getPropertyValue("doc.display.mode");
			// An empty or missing value keeps the field as it was, without resetting it.
			if (s != null && s.length() > 0)
				displayMode = DisplayMode.valueOf(s);
		} catch (IllegalArgumentException e) {
			displayMode = DisplayMode.DEFAULT;
		}
		try {
			String s = jdev.getPropertyValue("doc.display.scale");
			if (s != null && s.length() > 0)
				displayScale = DisplayScale.valueOf(s);
		} catch (IllegalArgumentException e) {
			displayScale = DisplayScale.DEFAULT;
		}
		scalePage = jdev.getPropertyFloat("doc.display.scale_page", 1.0f);
		font_size = jdev.getPropertyFloat("doc.display.font_size", 0);
		String loc = jdev.getPropertyValue("doc.last_read_position");
		// An empty position becomes null, which means there is no start location.
		init_location = loc == null || loc.length() == 0 ? null : loc;
	}

	public void saveIntoDocProps(JniWrapper jdev) {
		jdev.setPropertyValue("doc.display.mode", displayMode.name(), false);
		jdev.setPropertyValue("doc.display.scale", displayScale.name(), false);
		jdev.setPropertyValue("doc.display.scale_page", Float.toString(scalePage), false);
		// Only this last of the four writes passes true.
		jdev.setPropertyValue("doc.display.font_size", Float.toString(font_size), true);
	}

	@Override
	public String toString() {
		return "DisplayParams[" + displayRole + "; " + displayMode + "; " + displayScale + "; scale=" + scalePage
				+ "; font=" + font_size + "; " + screen_width + "x" + screen_height + "; col=" + column_width
				+ "; loc=" + init_location + "]";
	}
}
