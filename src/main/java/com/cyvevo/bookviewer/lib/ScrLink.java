package com.cyvevo.bookviewer.lib;

import android.graphics.RectF;

/** A link or image on a screen: its target uri, whether it leads inside the document, and its rect. */
public final class ScrLink {
	public final String uri;
	public final boolean dlink;
	public final RectF rect;

	public ScrLink(String uri, boolean dlink, RectF rect) {
		this.uri = uri;
		this.dlink = dlink;
		this.rect = rect;
	}
}
