/*
 * Bridges a native reading engine and Android's TextToSpeech. Commands (start, pause, resume,
 * stop, language) go out through actorCommand0 and come back through processCommans, while text
 * chunks arrive through processText tagged with selection ids. Chunks wait in pending_texts and
 * move to speaking_texts as speakMore hands them to the engine. Engine completion events remove
 * them again and pull in more, and native code is told the buffered character count after each
 * change. Both queues are guarded by the object's lock. Reading highlights in the ScrManager are
 * shown, hidden or removed as chunks start and finish, and almost nothing happens until onInit
 * reports success.
 */
package com.cyvevo.bookviewer.lib;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.MediaButtonReceiver;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.util.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public final class ScrTTS extends NativeHandleWrapper implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

	/**
	 * Command codes shared by both directions: actorCommand0 sends them and processCommans
	 * dispatches them to the matching callback.
	 */
	public static final int
		TTS_LANG = 1,
		TTS_START = 2,
		TTS_PAUSE = 3,
		TTS_RESUME = 4,
		TTS_STOP = 5,
		TTS_CHECK_LANG = 6;
	/**
	 * speakMore keeps handing chunks to the engine while the characters buffered after the current
	 * one stay below this; with 30 buffered it still adds one more chunk, even a 200-character
	 * one.
	 */
	public static final int LOW_BUFFER_SIZE = 40;
	private static final String TAG = "tts";


	/**
	 * One text chunk queued for speech; two instances count as equal when their utteranceId
	 * matches, whatever their text.
	 */
	final class Utterance {
		final int ordinal;
		final int selection_id;
		final String text;
		final String utteranceId;

		// end-of-text marker
		Utterance() {
			ordinal = Integer.MAX_VALUE;
			selection_id = Integer.MAX_VALUE;
			text = "";
			// The id "finish" is what onStart and removeSpeakingUtterance test for to end the
			// whole playback.
			utteranceId = "finish";
		}

		Utterance(int ordinal, int selection_id, String text) {
			this.ordinal = ordinal;
			this.selection_id = selection_id;
			this.text = text;
			// The ordinal becomes 8 hex digits, so 26 gives "0000001a"; text_counter restarts at 0
			// on stop, so ids repeat across playback sessions.
			utteranceId = String.format("%08x", ordinal);
		}

		public int getSelectionKey() {
			// A negative selection id means no highlight and gives -1; otherwise the TTS type
			// ordinal fills the top byte and the id the low 24 bits, so id 5 with ordinal 2 gives
			// 0x02000005.
			return selection_id < 0 ? -1 : SelectionType.TTS.ordinal()<<24 | selection_id;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof Utterance))
				return false;
			Utterance utterance = (Utterance)o;
			if (!utteranceId.equals(utterance.utteranceId))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			return utteranceId.hashCode();
		}

	}




	@TargetApi(8)
	final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
		final int stream;

		AudioFocusListener(int stream) {
			this.stream = stream;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange < 0) {
				// temp_pause true keeps the focus request in place so a later gain can resume.
				// pauseCallback then stops the engine and moves the spoken chunks back into
				// pending_texts.
				pauseActor(true);
				pauseCallback();
			}
			if (focusChange > 0) {
				resumeActor();
			}
		}
	}



	@TargetApi(15)
	final class ProgressListener extends UtteranceProgressListener {
		@Override
		public void onStart(String utteranceId) {
			// The end marker starting means every real chunk before it has been handed off, so
			// playback ends.
			if ("finish".equals(utteranceId)) {
				stopActor();
				stopCallback();
			} else {
				// drop utterances that were skipped before this one started
				while (true) {
					Utterance utterance = speaking_texts.peek();
					// Stops at an empty queue, at the starting utterance, or when removal fails;
					// removeSpeakingUtterance returns false for an id no longer queued, so the
					// loop cannot spin on the same head.
					if (utterance == null || utterance.utteranceId.equals(utteranceId) || !removeSpeakingUtterance(utterance.utteranceId))
						break;
				}
				Utterance utterance = speaking_texts.peek();
				if (utterance == null || !started)
					return;
				ScrManager smgr = ReaderContext.findScrManager(smgr_id);
				if (smgr == null || smgr.isExitingNow())
					return;
				// Un-hides the highlight of the chunk now playing, which pauseCallback may have
				// marked deleted.
				ScrSelection ss = smgr.getScrSelection(utterance.getSelectionKey());
				if (ss != null)
					ss.is_deleted = false;
			}
		}

		@Override
		public void onDone(String utteranceId) {
			// Done and error both advance the queue the same way, so a failed chunk does not stall
			// playback.
			removeSpeakingUtterance(utteranceId);
		}

		@Override
		public void onError(String utteranceId) {
			removeSpeakingUtterance(utteranceId);
		}
	}




	/**
	 * Pointer id of the ScrManager, looked up through ReaderContext on each use; 0 when there is
	 * none.
	 */
	private int smgr_id;
	/**
	 * Set once updateScrSelection has checked the current head; cleared whenever the head or its
	 * highlight changes, so the next check runs again.
	 */
	private boolean scr_sel_shown;
	private int text_counter;
	private final LinkedList<Utterance> pending_texts;
	/**
	 * Chunks already given to the engine, in order; the head is treated as the one playing now.
	 */
	private final LinkedList<Utterance> speaking_texts;
	/**
	 * Reused for every speak call; only the utteranceId entry is set, overwritten per chunk.
	 */
	private final HashMap<String, String> params;
	private boolean started;
	private boolean paused;
	private boolean initialized;
	private String the_engine;
	private Locale the_locale;
	private float speech_rate;
	private float pitch_value;
	private final TextToSpeech tts;
	private final AudioManager audioManager;
	private final AudioFocusListener audioVoiceFocusListener;
	private final ComponentName mediaButtonReceiverName;
	public final JniWrapper jdev;

	/**
	 * Passed to native with TTS_START: where reading begins and, for a ranged play, where it ends.
	 */
	public String playUptoUri;
	public String playFromUri;


	public boolean isInitialized() {
		return initialized;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setScrManager(ScrManager smgr) {
		smgr_id = smgr == null ? 0 : smgr.getObjPtr();
		setScrManager0(getObjPtr(), smgr_id);
	}

	public int getScrManagerId() {
		return smgr_id;
	}



	/**
	 * An empty engine name selects the default engine; below API 8 the engine cannot be switched
	 * and only the language is refreshed.
	 */
	public void setSpeechEngine(String engine, boolean on_init) {
		the_engine = engine;
		if (Build.VERSION.SDK_INT >= 8) {
			if (engine == null || engine.length() == 0) {
				engine = tts.getDefaultEngine();
			}
			tts.setEngineByPackageName(engine);
		}
		the_locale = normalizeLocaleISO3(tts.getLanguage());
		// When the engine reports no language, or during onInit, the document's TTS language
		// property wins, then its plain language; if both are empty the engine's language stays.
		if (the_locale == null || on_init) {
			String s = jdev.getPropertyValue("doc.tts-language");
			if (s.length() > 0) {
				setSpeechLanguage(Utils.getLocaleFromString(s));
			} else {
				s = jdev.getPropertyValue("doc.language");
				if (s.length() > 0) {
					setSpeechLanguage(Utils.getLocaleFromString(s));
				}
			}
		}
		ReaderContext.guiUpdateAll();
	}

	public void setSpeechRate(float speech_rate) {
		// Clamped to 0.2..10, so 0.1 becomes 0.2 and 12 becomes 10; the value is kept before init
		// so onInit can apply it.
		if (speech_rate < .2f) {
			speech_rate = .2f;
		}
		if (speech_rate > 10) {
			speech_rate = 10;
		}
		this.speech_rate = speech_rate;
		if (initialized) {
			tts.setSpeechRate(speech_rate);
		}
	}

	public void setPitchValue(float pitch_value) {
		if (pitch_value < .2f) {
			pitch_value = .2f;
		}
		if (pitch_value > 10) {
			pitch_value = 10;
		}
		this.pitch_value = pitch_value;
		if (initialized) {
			tts.setPitch(pitch_value);
		}
	}

	public void setSpeechLanguage(Locale loc) {
		if (loc != null  &&  initialized) {
			int res = tts.setLanguage(loc);
			// A negative result means the locale is missing or unsupported, so the 2-letter form
			// is tried as well.
			if (res < 0) {
				Locale l2 = normalizeLocaleISO2(loc);
				if (l2 != null) {
					res = tts.setLanguage(l2);
				}
			}
			if (res >= 0) {
				the_locale = normalizeLocaleISO3(tts.getLanguage());
				if (Log.I) Log.i(TAG, "set lang status: " + res + "; locale: " + loc);
				ReaderContext.guiUpdateAll();
				// If the engine reports no language, the requested locale in ISO3 form is used
				// before telling native code.
				if (the_locale == null) {
					the_locale = normalizeLocaleISO3(loc);
				}
				actorCommand0(getObjPtr(), TTS_LANG, the_locale.toString(), null);
			}
		}
	}

	Locale checkSpeechLanguage(Locale loc) {
		if (Log.I) Log.i(TAG, "check locale: '%s'", loc);
		if (!initialized) {
			return null;
		}
		int res = tts.isLanguageAvailable(loc);
		if (Log.I) Log.i(TAG, "check locale status: " + res + "; locale: " + loc);
		// isLanguageAvailable returns 0 for language only and 1 or more when country (and maybe
		// variant) match; the result drops the variant, and negative results give null.
		if (res >= 1) {
			return new Locale(loc.getLanguage(), loc.getCountry());
		}
		if (res >= 0) {
			return new Locale(loc.getLanguage());
		}
		return null;
	}

	public static Locale normalizeLocaleISO3(Locale locale) {
		if (locale == null) {
			return null;
		}
		String l1 = locale.getISO3Language();
		String c1 = locale.getISO3Country();
		// Turns codes into ISO3, for example en_US into eng_USA; the Java getters throw
		// MissingResourceException for codes they cannot map.
		return new Locale(l1, c1, locale.getVariant());
	}

	public static Locale normalizeLocaleISO2(Locale locale) {
		if (locale == null)
			return null;
		String tmp = locale.getLanguage();
		int l1 = tmp.length();
		String lang = tmp;
		tmp = locale.getCountry();
		int l2 = tmp.length();
		// 2-letter language with 2-letter or empty country is returned as is; otherwise available
		// locales are searched, so eng_USA maps to en_US, and no match gives null.
		if (l1 == 2 && (l2 == 2 || l2 == 0))
			return new Locale(lang, tmp);
		for (Locale aloc : Locale.getAvailableLocales()) {
			if ((l1 == 2 && lang.equals(aloc.getLanguage()))
					|| (l1 == 3 && lang.equals(Utils.getISO3Language(aloc)))) {
				if (l2 == 0)
					return new Locale(aloc.getLanguage());
				if ((l2 == 2 && tmp.equals(aloc.getCountry()))
						|| (l2 == 3 && tmp.equals(Utils.getISO3Country(aloc)))) {
					return new Locale(aloc.getLanguage(), aloc.getCountry());
				}
			}
		}
		return null;
	}

	public Locale getCurrLocale() {
		return the_locale;
	}


	/**
	 * Resumes if playback already started, otherwise starts from playFromUri, ending at
	 * playUptoUri only when with_range is set; nothing happens without audio focus.
	 */
	public void playActor(boolean with_range) {
		if (initialized && isNativeAlive() && gainAudioFocus()) {
			if (started) {
				actorCommand0(getObjPtr(), TTS_RESUME, null, null);
			} else {
				String to_uri = with_range ? playUptoUri : null;
				actorCommand0(getObjPtr(), TTS_START, playFromUri, to_uri);
			}
		}
	}

	public void pauseActor(boolean temp_pause) {
		if (initialized) {
			if (!temp_pause) {
				// A temporary pause keeps audio focus so the focus listener can resume after a
				// transient loss.
				freeAudioFocus(false);
			}
			if (isNativeAlive() && started) {
				actorCommand0(getObjPtr(), TTS_PAUSE, null, null);
			}
		}
	}

	public void resumeActor() {
		if (initialized && isNativeAlive()) {
			if (gainAudioFocus() && started && paused) {
				actorCommand0(getObjPtr(), TTS_RESUME, null, null);
			}
		}
	}

	public void stopActor() {
		if (initialized) {
			freeAudioFocus(false);
			if (isNativeAlive()) {
				actorCommand0(getObjPtr(), TTS_STOP, null, null);
			}
		}
	}

	/**
	 * Returns the callback's success; unknown codes are logged and return false.
	 */
	boolean processCommans(int code, String uri) {
		switch (code) {
		case TTS_LANG:
			return setLangCallback(uri);
		case TTS_START:
			return startCallback();
		case TTS_PAUSE:
			return pauseCallback();
		case TTS_RESUME:
			return resumeCallback();
		case TTS_STOP:
			return stopCallback();
		case TTS_CHECK_LANG:
			return checkLangCallback(uri);
		default:
			if (Log.W) Log.w(TAG, "processScrTTSCallback with unknown command: " + code);
			return false;
		}
	}

	/**
	 * Returns false before init, so nothing is queued; a null text is queued as an empty chunk.
	 */
	boolean processText(String text, int selection_id) {
		if (Log.I) Log.i(TAG, "play text [%08x]: '%s'", selection_id, text);
		if (!initialized) {
			return false;
		}
		if (text  ==  null) {
			text = "";
		}
		synchronized (this) {
			// selection ids from 0x7FFFFF up mark the end of text
			if (selection_id >= 0x7FFFFF) {
				pending_texts.offer(new Utterance());
			} else {
				// Ordinals start from 1 again after each stop.
				pending_texts.offer(new Utterance(++text_counter, selection_id, text));
			}
		}
		speakMore();
		return true;
	}

	/**
	 * Same fallback as setSpeechLanguage, but sends nothing back to native, and the_locale is
	 * refreshed even when both attempts fail.
	 */
	private boolean setLangCallback(String lang) {
		if (Log.I) Log.i(TAG, "set lang callback: '%s'", lang);
		if (!initialized || lang  ==  null || lang.length()  ==  0) {
			return false;
		}
		Locale loc = Utils.getLocaleFromString(lang);
		if (loc  ==  null) {
			return false;
		}
		int res = tts.setLanguage(loc);
		if (res < 0) {
			Locale l2 = normalizeLocaleISO2(loc);
			if (l2 != null) {
				res = tts.setLanguage(l2);
			}
		}
		the_locale = normalizeLocaleISO3(tts.getLanguage());
		if (Log.I) Log.i(TAG, "set lang status: " + res+ "; locale: " + loc);
		ReaderContext.guiUpdateAll();
		return res < 0 ? false : true;
	}

	private boolean checkLangCallback(String lang) {
		if (Log.I) Log.i(TAG, "check lang callback: '%s'", lang);
		if (!initialized  ||  lang  ==  null  ||  lang.length()  ==  0) {
			return false;
		}
		// Fast path when the request equals the current locale string, which is in ISO3 form such
		// as eng_USA.
		if (the_locale != null && lang.equals(the_locale.toString())) {
			return true;
		}
		Locale loc =  Utils.getLocaleFromString(lang);
		if (loc == null) {
			return false;
		}
		int res = tts.isLanguageAvailable(loc);
		if (Log.I) Log.i(TAG, "check lang status: " + res + "; locale: " + loc);
		return res < 0 ? false : true;
	}

	private boolean startCallback() {
		if (Log.I) Log.i(TAG, "start callback");
		if (!initialized) {
			if (Log.W) Log.w(TAG, "not initialized");
			return false;
		}
		// Only flags playback; speech begins when processText queues chunks and speakMore feeds
		// them.
		started = true;
		paused = false;
		onStatusChanged();
		return true;
	}

	private boolean pauseCallback() {
		if (Log.I) Log.i(TAG, "pause callback");
		if (!initialized) {
			if (Log.W) Log.w(TAG, "not initialized");
			return false;
		}
		// Set before stopping the engine so any speakMore run during the stop queues nothing;
		// restored if the stop fails.
		paused = true;
		int res = tts.stop();
		if (res != TextToSpeech.SUCCESS) {
			if (Log.W) Log.w(TAG, "stop failed");
			paused = false;
			return false;
		}
		synchronized (this) {
			started = true;
			paused = true;
			// Taking from the tail and adding at the front keeps order: speaking [a,b,c] with
			// pending [d] gives pending [a,b,c,d], so the interrupted chunk replays from its
			// start.
			while (!speaking_texts.isEmpty()) {
				Utterance u = speaking_texts.removeLast();
				if (Log.I) Log.i(TAG, "will replay [%s]: '%s'", u.utteranceId, u.text);
				pending_texts.addFirst(u);
			}
			speaking_texts.clear();
			ScrManager smgr = ReaderContext.findScrManager(smgr_id);
			if (smgr != null && !smgr.isExitingNow()) {
				for (Utterance u : pending_texts) {
					ScrSelection ss = smgr.getScrSelection(u.getSelectionKey());
					if (ss != null) {
						// Only the first pending chunk keeps its highlight visible; the rest are
						// hidden until they play.
						ss.is_deleted = u != pending_texts.getFirst();
					}
				}
			}
		}
		onStatusChanged();
		return true;
	}

	private boolean resumeCallback() {
		if (Log.I) Log.i(TAG, "resume callback");
		if (!initialized) {
			if (Log.W) Log.w(TAG, "not initialized");
			return false;
		}
		paused = false;
		if (started) {
			speakMore();
		}
		onStatusChanged();
		return true;
	}

	private boolean stopCallback() {
		if (Log.I) Log.i(TAG, "stop callback");
		if (initialized) {
			// If the engine refuses to stop, the queues and flags stay untouched and false is
			// returned.
			int res = tts.stop();
			if (res != TextToSpeech.SUCCESS) {
				if (Log.W) Log.w(TAG, "stop failed");
				return false;
			}
			synchronized (this) {
				started = false;
				paused = false;
				ScrManager smgr = ReaderContext.findScrManager(smgr_id);
				if (smgr != null && !smgr.isExitingNow()) {
					smgr.updateScrElements();
					for (ScrSelection ssel : smgr.getAllSelections()) {
						if (ssel.type == SelectionType.TTS) {
							ssel.release();
						}
					}
				}
				pending_texts.clear();
				speaking_texts.clear();
				text_counter = 0;
			}
			ScrSelection ssel = ReaderContext.ctx_dlg_ssel;
			// Un-hides the context dialog's generic selection when it is marked deleted.
			if (ssel != null && ssel.is_deleted && ssel.type == SelectionType.GENERIC) {
				ssel.is_deleted = false;
			}
			onStatusChanged();
		}
		return true;
	}

	private synchronized void speakMore() {
		if (!started || paused) {
			return;
		}
		// -1 means no DRM character budget. Each chunk subtracts its length, floored at 0, and a
		// chunk met with 0 stops playback. Budget 100 with chunks of 60 and 70 leaves 40, then 0
		// with both spoken, and stops at the next.
		int drm_copy_chars = jdev.getPropertyInt("doc.drm.copy_chars", -1);
		int buffered_chars = calcBufferSize(true);
		while (!pending_texts.isEmpty() && buffered_chars < LOW_BUFFER_SIZE) {
			Utterance u = pending_texts.poll();
			if (u == null) {
				continue;
			}
			speaking_texts.addLast(u);
			params.put("utteranceId", u.utteranceId);
			if (Log.I) Log.i(TAG, "speak [%s]: '%s'", u.utteranceId, u.text);
			// The end marker becomes 100 ms of silence carrying the "finish" id, so its events
			// come after all queued text.
			if (u.selection_id >= 0x7FFFFF) {
				tts.playSilence(100, TextToSpeech.QUEUE_ADD, params);
			} else {
				if (drm_copy_chars != -1) {
					if (drm_copy_chars == 0) {
						stopActor();
						stopCallback();
						break;
					}
					drm_copy_chars = Math.max(drm_copy_chars - u.text.length(), 0);
				}
				// The 50 ms gap has no utteranceId, so it is not tracked in speaking_texts.
				tts.playSilence(50, TextToSpeech.QUEUE_ADD, null);
				tts.speak(u.text, TextToSpeech.QUEUE_ADD, params);
			}
			buffered_chars = calcBufferSize(true);
			if (Log.I) Log.i(TAG, "speak more, buffer size (excluding first): " + buffered_chars);
			// Native code is told the buffered count after every chunk handed over.
			setBufferSize0(getObjPtr(), buffered_chars);
			ScrManager smgr = ReaderContext.findScrManager(smgr_id);
			if (smgr != null && !smgr.isExitingNow()) {
				scr_sel_shown = false;
				ScrSelection ss = smgr.getScrSelection(u.getSelectionKey());
				if (ss != null) {
					ss.is_deleted = false;
				}
				smgr.reader.requestRenderIn(35, true);
			}
		}
		// The reduced budget is written back so it carries over to later calls.
		if (drm_copy_chars != -1) {
			jdev.setPropertyValue("doc.drm.copy_chars", Integer.toString(drm_copy_chars), true);
		}
	}

	private void onStatusChanged() {
		ReaderActivity ract = ReaderContext.getReaderActivity();
		if (ract != null) {
			ract.onTTSStatusChange();
			ract.frame.requestRepaint(true);
			ract.handler.sendEmptyMessage(ReaderActivity.MSG_UPATE_ALL_GUI);
		}
	}

	@TargetApi(8)
	private boolean gainAudioFocus() {
		if (audioManager != null) {
			int focus = audioManager.requestAudioFocus(audioVoiceFocusListener,
					AudioManager.STREAM_VOICE_CALL,
					AudioManager.AUDIOFOCUS_GAIN);
			if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				freeAudioFocus(false);
				return false;
			} else {
				ReaderActivity ract = ReaderContext.getReaderActivity();
				if (ract != null) {
					ract.setTouchlessMode("on", false);
				}
			}
		}
		return true;
	}

	@TargetApi(8)
	private void freeAudioFocus(boolean unreg_receiver) {
		ReaderActivity ract = ReaderContext.getReaderActivity();
		if (ract != null) {
			ract.setTouchlessMode("off", false);
		}
		if (audioManager != null) {
			audioManager.abandonAudioFocus(audioVoiceFocusListener);
			if (unreg_receiver) {
				audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiverName);
			}
		}
	}

	ScrTTS(int handle, JniWrapper jdev, Context context, ScrManager smgr) {
		super(handle);
		this.jdev = jdev;
		smgr_id = smgr  ==  null ? 0 : smgr.smgr_id;
		pending_texts = new LinkedList<>();
		speaking_texts = new LinkedList<>();
		params = new HashMap<>();

		speech_rate = jdev.getPropertyFloat("prf.tts.speech_rate", 1);
		pitch_value = jdev.getPropertyFloat("prf.tts.pitch", 1);

		// Below API 8 there is no audio focus handling, so the focus helpers skip the AudioManager
		// calls.
		if (Build.VERSION.SDK_INT >= 8) {
			audioManager = (AudioManager) GlobalUtils.getApplication().getSystemService(Context.AUDIO_SERVICE);
			audioVoiceFocusListener = new AudioFocusListener(AudioManager.STREAM_VOICE_CALL);
			mediaButtonReceiverName = new ComponentName(context, MediaButtonReceiver.class);
			audioManager.registerMediaButtonEventReceiver(mediaButtonReceiverName);
		} else {
			audioVoiceFocusListener = null;
			mediaButtonReceiverName = null;
			audioManager = null;
		}

		the_engine =jdev.getPropertyValue("prf.tts.engine");
		// Engine setup is asynchronous and finishes in onInit; the engine-name constructor is used
		// from API 14 on, and only when an engine preference is set.
		if (Build.VERSION.SDK_INT < 14) {
			tts = new TextToSpeech(GlobalUtils.getApplication(), this);
		} else if (the_engine.length()  ==  0) {
			tts = new TextToSpeech(GlobalUtils.getApplication(), this);
		} else {
			tts = new TextToSpeech(GlobalUtils.getApplication(), this, the_engine);
		}
	}

	/**
	 * Stops speaking, undoes the constructor's media button registration, shuts the engine down and
	 * reports the status: no longer initialized, so the reader closes its read-aloud controls.
	 */
	@Override
	public void release() {
		stopActor();
		freeAudioFocus(true);
		tts.shutdown();
		initialized = false;
		super.release();
		onStatusChanged();
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// Rate and pitch stored before init are applied here.
			tts.setSpeechRate(speech_rate);
			tts.setPitch(pitch_value);
			initialized = true;
			TTSEngineInfo.onTTSInitialized(this);
			setSpeechEngine(the_engine, true);
			// Below API 15 only the completion callback exists; later the progress listener also
			// reports starts.
			if (Build.VERSION.SDK_INT < 15) {
				tts.setOnUtteranceCompletedListener(this);
			} else {
				tts.setOnUtteranceProgressListener(new ProgressListener());
			}
		} else {
			initialized = false;
		}
		if (Log.I) Log.i(TAG, "onInit: successs = " + initialized);
		// Native code is only told when its handle is still alive.
		if (isNativeAlive()) {
			setInitialized0(getObjPtr(), initialized);
		}
		onStatusChanged();
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		removeSpeakingUtterance(utteranceId);
	}

	/**
	 * Sums the text lengths in speaking_texts, skipping the head when after_current is set, so
	 * lengths 10, 20 and 30 give 50.
	 */
	final int calcBufferSize(boolean after_current) {
		boolean first = after_current;
		int size = 0;
		for (Utterance u : speaking_texts) {
			if (first) {
				first = false;
				continue;
			}
			size += u.text.length();
		}
		return size;
	}

	final boolean removeSpeakingUtterance(String utteranceId) {
		if (Log.I) Log.i(TAG, "completed utterance: " + utteranceId);
		// The end marker stops everything and counts as not found.
		if ("finish".equals(utteranceId)) {
			stopActor();
			stopCallback();
			return false;
		}
		Utterance found = null;
		int buffered_chars;
		synchronized (this) {
			for (Utterance u : speaking_texts) {
				if (u.utteranceId.equals(utteranceId)) {
					found = u;
					speaking_texts.remove(u);
					break;
				}
			}
			// Recomputed and sent even when the id was not found, then speakMore refills the
			// engine.
			buffered_chars = calcBufferSize(true);
			setBufferSize0(getObjPtr(), buffered_chars);
		}
		if (Log.I) Log.i(TAG, "completed utterance, buffer size (excluding first): " + buffered_chars);
		speakMore();
		// Returns whether a chunk was removed; only then is its highlight deleted and a render
		// requested.
		if (found == null) {
			return false;
		}
		ScrManager smgr = ReaderContext.findScrManager(smgr_id);
		if (smgr != null && !smgr.isExitingNow()) {
			ScrSelection ss = smgr.getScrSelection(found.getSelectionKey());
			if (ss != null) {
				ss.is_deleted = true;
				smgr.removeSelection(ss);
			}
			scr_sel_shown = false;
			smgr.reader.requestRenderIn(35, true);
		}
		return true;
	}

	public void updateScrSelection() {
		// Runs once per head change: it scrolls to the playing chunk's highlight if it is neither
		// visible nor hidden.
		if (scr_sel_shown) {
			return;
		}
		Utterance u = speaking_texts.peek();
		if (u == null) {
			return;
		}
		ScrManager smgr = ReaderContext.findScrManager(smgr_id);
		if (smgr == null  ||  smgr.isExitingNow()) {
			return;
		}
		scr_sel_shown = true;
		ScrSelection ssel = smgr.getScrSelection(u.getSelectionKey());
		if (ssel != null  &&  !ssel.is_visible  &&  !ssel.is_deleted) {
			Log.d("ssel vis", "ScrSel [%03d] is not fully visible, jumping to %s", ssel.getIndex(), ssel.getStartUri());
			smgr.scrollToUri(ssel.getStartUri(), false);
			smgr.reader.requestRenderIn(35, true);
		}
	}

	private void dumpQueues() {
	}

	private static native void actorCommand0(int n, int cmd, String a, String b);
	private static native void setScrManager0(int tts, int smgr);
	private static native void setBufferSize0(int tts, int buffered_chars);
	private static native boolean setInitialized0(int tts, boolean success);

}
