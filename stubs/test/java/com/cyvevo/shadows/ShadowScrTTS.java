/*
 * Stand-in for the natives of com.cyvevo.bookviewer.lib.ScrTTS: the ReaderEngine speaker. On
 * start it hands the text from the chosen place to the Java side sentence by sentence (each also
 * a TTS selection), more as the Java side reports its buffer running low, then the end marker;
 * pause, resume and stop are confirmed back as the engine's commands.
 */
package com.cyvevo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.cyvevo.bookviewer.lib.ScrTTS")
public class ShadowScrTTS {

	// command codes of ScrTTS
	private static final int TTS_LANG = 1, TTS_START = 2, TTS_PAUSE = 3, TTS_RESUME = 4, TTS_STOP = 5;

	private static ReaderEngine.Tts tts(int h) {
		Object o = ReaderEngine.get(h);
		return o instanceof ReaderEngine.Tts ? (ReaderEngine.Tts)o : null;
	}

	@Implementation
	protected static void actorCommand0(int h, int cmd, String a, String b) {
		ReaderEngine.Tts tts = tts(h);
		if (tts == null || tts.lib.doc == null)
			return;
		switch (cmd) {
		case TTS_LANG:
			tts.lang = a == null ? "" : a;
			break;
		case TTS_START: {
			String text = tts.lib.doc.text;
			int from = ReaderEngine.uriOffset(a);
			if (from < 0)
				from = tts.smgr == null ? 0 : tts.smgr.pages.get(tts.smgr.cur_scrn).start();
			int to = ReaderEngine.uriOffset(b);
			tts.next = from;
			tts.stop = to < 0 ? text.length() : Math.min(to, text.length());
			tts.buffered = 0;
			tts.started = true;
			tts.lib.call("processScrTTSCommand", h, TTS_START, (String)null);
			tts.feed();
			break;
		}
		case TTS_PAUSE:
			tts.lib.call("processScrTTSCommand", h, TTS_PAUSE, (String)null);
			break;
		case TTS_RESUME:
			tts.lib.call("processScrTTSCommand", h, TTS_RESUME, (String)null);
			break;
		case TTS_STOP:
			tts.started = false;
			tts.lib.call("processScrTTSCommand", h, TTS_STOP, (String)null);
			break;
		}
	}

	@Implementation
	protected static void setScrManager0(int h, int smgr) {
		ReaderEngine.Tts tts = tts(h);
		Object o = ReaderEngine.get(smgr);
		if (tts != null)
			tts.smgr = o instanceof ReaderEngine.Smgr ? (ReaderEngine.Smgr)o : null;
	}

	@Implementation
	protected static void setBufferSize0(int h, int buffered_chars) {
		ReaderEngine.Tts tts = tts(h);
		if (tts == null)
			return;
		tts.buffered = buffered_chars;
		tts.feed();
	}

	@Implementation
	protected static boolean setInitialized0(int h, boolean success) {
		ReaderEngine.Tts tts = tts(h);
		if (tts == null)
			return false;
		tts.initialized = success;
		return true;
	}
}
