/*
 * Turns media button broadcasts into text-to-speech actions, acting only on key-down events. Pause
 * pauses a started player, play and play-pause resume or start it, or ask the activity to
 * initialize speech when no player exists; stop stops it and eject asks for shutdown. Each of
 * these keys aborts the ordered broadcast, so lower-priority receivers do not get it.
 */
package com.cyvevo.bookviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrTTS;

/**
 * Class for receiving media button actions (headphone, car action bottoms).
 * Currently all media buttons supported only for TTS starting/stopping/pausing/resuming
 * */
public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Key-up events are dropped so that each press acts once.
			if (event==null || event.getAction()!=KeyEvent.ACTION_DOWN)
				return;
			final ReaderActivity ract = ReaderContext.getReaderActivity();
			JniWrapper jdev = ReaderContext.getJniWrapper();
			ScrTTS tts = jdev.getTTS();
			int keyCode = event.getKeyCode();
			if(keyCode==KeyEvent.KEYCODE_MEDIA_PAUSE) {
				if (tts!=null && tts.isStarted())
					tts.pauseActor(false);
				abortBroadcast();
			}
			// Play-pause pauses a running player, while plain play only resumes or starts it.
			if(keyCode==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode==KeyEvent.KEYCODE_MEDIA_PLAY) {
				if (tts!=null) {
					if (tts.isStarted()) {
						if (tts.isPaused())
							tts.playActor(false);
						else if (keyCode==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
							tts.pauseActor(false);
					} else
						tts.playActor(false);
				} else if (ract != null)
					ract.onAction(Cmd.TTSInitialize);
				abortBroadcast();
			}
			if(keyCode==KeyEvent.KEYCODE_MEDIA_STOP) {
				if (tts!=null)
					tts.stopActor();
				abortBroadcast();
			}
			// Shutdown is requested only when a player exists and the activity is available.
			if(keyCode==KeyEvent.KEYCODE_MEDIA_EJECT) {
				if (tts!=null && ract != null)
					ract.onAction(Cmd.TTSShutdown);
				abortBroadcast();
			}
		}
	}

}
