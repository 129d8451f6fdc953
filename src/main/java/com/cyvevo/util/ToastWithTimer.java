/*
 * Keeps a long toast on screen for about totalTime milliseconds by showing it again every second
 * from a handler on the main looper. show() records the start time and schedules the first tick.
 * setText() forces an immediate tick, and cancel() hides the toast and stops ticking. If totalTime
 * is zero or negative, the toast is shown again until cancel() is called.
 */
package com.cyvevo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

public class ToastWithTimer {
	
	private final long totalTime;
	/**
	 * Stays -1 until show(); a tick before then sees a huge elapsed time and cancels the toast
	 * when totalTime is positive.
	 */
	private long startTime = -1;
	private Toast toast;
	private Handler toastHandler = new ToastHandler(Looper.getMainLooper());
	
	public ToastWithTimer(Context context, CharSequence text, long totalTime) {
		super();
		this.totalTime = totalTime;
		this.toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
	}

	public void show() {
		this.toast.show();
		this.startTime = System.currentTimeMillis();
		this.toastHandler.sendEmptyMessageDelayed(0, 1000);
	}
	
	public void setText(CharSequence text) {
		this.toast.setText(text);
		// Removing the pending tick before sending an immediate one keeps only one chain of ticks
		// running.
		this.toastHandler.removeMessages(0);
		this.toastHandler.sendEmptyMessage(0);
	}

    public void cancel() {
        this.toast.cancel();
        this.toastHandler.removeMessages(0);
    }

	private class ToastHandler extends Handler {

		ToastHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Example with totalTime 3500: the ticks at about 1, 2 and 3 seconds show the toast
			// again; at about 4 seconds the elapsed time exceeds 3500, the toast is cancelled, and
			// no further tick is queued.
			if (totalTime > 0 && (System.currentTimeMillis() - startTime) > totalTime) {
				toast.cancel();
			} else {
				toast.show();
				this.sendEmptyMessageDelayed(0, 1000);
			}
		}
		
	}
}
