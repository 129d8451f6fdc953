package com.cyvevo.bookviewer.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Text-to-speech engines installed on the device, with the voices each reported. Ordinal 0 stands
 * for all engines together; the others are numbered in the order the system lists them, and an
 * engine's voices are asked for with request code ReaderActivity.TTS_DATA_REQUEST_START + its
 * ordinal.
 */
public final class TTSEngineInfo {
	private static final String TAG = "tts";
	private static final ArrayList<TTSEngineInfo> engines = new ArrayList<TTSEngineInfo>();

	public final int ordinal;
	public final String packageName;
	public final String label;
	private List<Locale> voices = new ArrayList<Locale>();

	private TTSEngineInfo(int ordinal, String packageName, String label) {
		this.ordinal = ordinal;
		this.packageName = packageName;
		this.label = label;
	}

	public static synchronized TTSEngineInfo findEngineByOrd(int ord) {
		for (TTSEngineInfo e : engines)
			if (e.ordinal == ord)
				return e;
		return null;
	}

	public static synchronized List<TTSEngineInfo> getEngines() {
		return new ArrayList<TTSEngineInfo>(engines);
	}

	/** Voices as locales. */
	public synchronized List<Locale> getVoices() {
		return Collections.unmodifiableList(voices);
	}

	/** Takes voices named as locale strings ("en_US"); unreadable names are skipped. */
	public synchronized void setVoices(List<String> names) {
		ArrayList<Locale> res = new ArrayList<Locale>();
		if (names != null)
			for (String n : names) {
				Locale l = Utils.getLocaleFromString(n);
				if (l != null && !res.contains(l))
					res.add(l);
			}
		voices = res;
	}

	/** The TTS of tts is ready: its engines are listed when that has not been done yet. */
	public static void onTTSInitialized(ScrTTS tts) {
		synchronized (TTSEngineInfo.class) {
			if (!engines.isEmpty())
				return;
		}
		updateTTSEngines(null, null, false);
	}

	/**
	 * Lists the installed engines again. With check_voices and an activity, each engine is asked
	 * for its voices; the answers come back to the activity's onActivityResult.
	 */
	public static void updateTTSEngines(Context context, ScrManager smgr, boolean check_voices) {
		List<TextToSpeech.EngineInfo> list = null;
		try {
			TextToSpeech tts = new TextToSpeech(context == null ? com.cyvevo.books.GlobalUtils.getApplication() : context, null);
			list = tts.getEngines();
			tts.shutdown();
		} catch (Exception e) {
			Log.e(TAG, e, "Cannot list TTS engines");
		}
		synchronized (TTSEngineInfo.class) {
			engines.clear();
			engines.add(new TTSEngineInfo(0, "", "all"));
			if (list != null)
				for (TextToSpeech.EngineInfo ei : list)
					engines.add(new TTSEngineInfo(engines.size(), ei.name, ei.label));
		}
		if (check_voices && context instanceof Activity) {
			for (TTSEngineInfo e : getEngines()) {
				if (e.ordinal == 0)
					continue;
				Intent intent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				intent.setPackage(e.packageName);
				try {
					((Activity)context).startActivityForResult(intent, ReaderActivity.TTS_DATA_REQUEST_START + e.ordinal);
				} catch (Exception ex) {
					Log.w(TAG, "engine %s cannot check voices", e.packageName);
				}
			}
		}
	}
}
