/*
 * Stand-in for the natives of com.cyvevo.bookviewer.lib.NativeHandleWrapper: an engine object is
 * alive while ReaderEngine's handle table holds it and the engine has not dropped it; release
 * takes it out of the table.
 */
package com.cyvevo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.cyvevo.bookviewer.lib.NativeHandleWrapper")
public class ShadowNativeHandleWrapper {

	@Implementation
	protected static boolean isAlive0(int ptr) {
		return ReaderEngine.isAlive(ptr);
	}

	@Implementation
	protected static void release0(int ptr) {
		Object o = ReaderEngine.get(ptr);
		if (o instanceof ReaderEngine.Item)
			((ReaderEngine.Item)o).alive = false;
		if (o instanceof ReaderEngine.Smgr) {
			ReaderEngine.Smgr s = (ReaderEngine.Smgr)o;
			s.lib.smgrs.remove(s);
			for (ReaderEngine.Img img : s.images.values())
				ReaderEngine.remove(img.handle);
			for (ReaderEngine.Sel sel : s.sels)
				ReaderEngine.remove(sel.handle);
		} else if (o instanceof ReaderEngine.Img) {
			ReaderEngine.Img img = (ReaderEngine.Img)o;
			if (img.smgr.images.get(img.scrn) == img)
				img.smgr.images.remove(img.scrn);
		} else if (o instanceof ReaderEngine.Sel) {
			ReaderEngine.Sel sel = (ReaderEngine.Sel)o;
			sel.smgr.sels.remove(sel);
		} else if (o instanceof ReaderEngine.Tts) {
			ReaderEngine.Tts tts = (ReaderEngine.Tts)o;
			if (tts.lib.tts == tts)
				tts.lib.tts = null;
		}
		ReaderEngine.remove(ptr);
	}
}
