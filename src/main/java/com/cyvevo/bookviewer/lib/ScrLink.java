package com.cyvevo.bookviewer.lib;

import android.graphics.RectF;

/**
 * A link or image on a screen: its target uri, whether it leads inside the document, its rect, and
 * the section and screen it was laid out on.
 */
public final class ScrLink {
	public final String uri;
	public final boolean dlink;
	public final RectF rect;
	public final int section, screen;

	public ScrLink(String uri, boolean dlink, RectF rect, int section, int screen) {
		this.uri = uri;
		this.dlink = dlink;
		this.rect = rect;
		this.section = section;
		this.screen = screen;
	}
}
