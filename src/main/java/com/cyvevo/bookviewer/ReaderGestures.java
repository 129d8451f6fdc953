package com.cyvevo.bookviewer;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.Prediction;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.dialog.GestureDialog;

import java.util.ArrayList;

public class ReaderGestures {

	private static final String TAG = "gestures";

	public static synchronized ReaderGestures getInstance(Context ctx) {
		if (instance == null)
			try {
				instance = new ReaderGestures(ctx);
			} catch (Throwable ex) { }
		return instance;
	}

	private ReaderGestures(Context ctx) {
		// The library file lives in the app's private files directory. A failed load is only
		// logged, and the library is still used.
		gesture_library = GestureLibraries.fromFile( ctx.getFileStreamPath(TAG) );
		if (!gesture_library.load())
			Log.e(TAG, "cannot load gestures");
	}

	public ArrayList<Gesture> getGestures(Cmd gesture_name) {
		return gesture_name==null || gesture_library==null ? null : gesture_library.getGestures(gesture_name.name());
	}

	/* @param g Gesture should be currently used in the library */
	public boolean delGesture(Cmd gesture_name, Gesture g) {
		if (gesture_name==null || g==null || gesture_library==null)
			return false;
		// The change is not saved here; call saveGestures to persist it. Returns true even when
		// the gesture was not in the library.
		gesture_library.removeGesture(gesture_name.name(), g);
		return true;
	}

	/** Add given gesture to library.
	 * @param cmd command the gesture is bound to
	 * @param g Gesture to add to the library
	 * @return false if the library or the command is missing or save procedure fails
	 * @see GestureLibrary */
	public boolean addGesture(Cmd cmd, Gesture g) {
		if (gesture_library == null || cmd==null)
			return false;
		gesture_library.addGesture(cmd.name(), g);
		// The whole library is written on every add, and the result reflects only whether that
		// save succeeded.
		return gesture_library.save();
	}

	/** saves gesture library to file.
	 * @return returns false if library wasn't init properly or gestures can't be written */
	public boolean saveGestures() {
		return gesture_library == null ? false : gesture_library.save();
	}

	/** automatically recognize gesture and either process corresponding action or show gesture dialog
	 * @param g recorded gesture object. */
	public void onGesturePerformed(Gesture g, ReaderFrame frame) {
		if (gesture_library==null) return;
		if (Log.I) Log.i(TAG, "Gesture: " + g);
		ArrayList<Prediction> predictions = gesture_library.recognize(g);
		for (Prediction p : predictions)
			if (Log.D) Log.d(TAG, "Predictions: '" + p.toString() + "' score "+p.score );
		Prediction p1 = predictions.size() > 0? predictions.get(0) : null;
		Prediction p2 = predictions.size() > 1? predictions.get(1) : null;
		// A gesture runs its command only when the best score is at least 4 and the runner-up
		// scores below 2. Otherwise the dialog shows all predictions so the user can choose.
		if (p1 != null && p1.score >= 4.0 && (p2 == null || p2.score < 2.0)) {
			if (Log.D)
				Log.d(TAG, "Prediction: '" + p1.toString() + "' score " + p1.score);
			frame.ract.onAction(p1.name.intern());
		} else {
			GestureDialog dlg = (GestureDialog) frame.ract.dmgr.showDialog("gesture_dialog");
			if (dlg != null)
				dlg.setGesture(g, predictions);
		}
	}

	private static ReaderGestures instance;

	private GestureLibrary gesture_library;
}
