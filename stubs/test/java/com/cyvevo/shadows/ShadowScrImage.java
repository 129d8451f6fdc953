/*
 * Stand-in for the natives of com.cyvevo.bookviewer.lib.ScrImage: a ReaderEngine page image, one
 * whole page, drawn as the page's lines of text on a plain fill (a PDF's page as the file draws it).
 */
package com.cyvevo.shadows;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.cyvevo.bookviewer.lib.ScrImage")
public class ShadowScrImage {

	private static ReaderEngine.Img img(int h) {
		Object o = ReaderEngine.get(h);
		return o instanceof ReaderEngine.Img ? (ReaderEngine.Img)o : null;
	}

	@Implementation
	protected static int[] getInfo0(int h) {
		ReaderEngine.Img img = img(h);
		int[] sheet = img.smgr.sheet(img.scrn);
		return new int[] {0, img.scrn, 0, 0, sheet[0], sheet[1], 1};
	}

	@Implementation
	protected static boolean isNeeded0(int h) {
		ReaderEngine.Img img = img(h);
		return img != null && img.alive && img.smgr.neededScreens().contains(img.scrn);
	}

	@Implementation
	protected static boolean render0(int h, Bitmap bitmap) {
		ReaderEngine.Img img = img(h);
		if (img == null || !img.alive || img.smgr.lib.doc == null || img.scrn >= img.smgr.pages.size())
			return false;
		img.smgr.render(img.scrn, bitmap);
		return true;
	}
}
