/*
 * Keeps one native thumbnail renderer per ThumbKind in a static map, each created on first request
 * with that kind's width and height. getThumbnail asks native code for JPEG bytes and decodes them
 * into a Bitmap. destroyAll frees every native handle and empties the map, so a later
 * getBookThumbnail builds a fresh renderer. getDefColorBitmap draws a plain labelled placeholder
 * without native code.
 */
package com.cyvevo.bookshelf.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

import java.util.HashMap;

public class JniBookThumbnail {
	private int book_thumbnail_ptr;
	private ThumbKind mThumbKind;

	private static final String TAG = "JniBookThumbnail::";
	public static final boolean DBG = false;

	private JniBookThumbnail(ThumbKind thumbKind) {
		this.mThumbKind = thumbKind;
		try {
			this.book_thumbnail_ptr = newThumbnail0(this.book_thumbnail_ptr, this.mThumbKind.width, this.mThumbKind.height,
					GlobalUtils.getProfileDir(), new String[] { GlobalUtils.getResourcesDir() });
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, e, "JniBookThumbnail - exception");
		}
	}

	private final static HashMap<ThumbKind, JniBookThumbnail> jniWrappers = new HashMap<ThumbKind, JniBookThumbnail>();

	public static JniBookThumbnail getBookThumbnail(ThumbKind thumbKind) {
		JniBookThumbnail jbt = jniWrappers.get(thumbKind);
		// Creates and caches the wrapper on first use, so later calls for the same kind share one
		// native instance.
		if (jbt == null)
			jniWrappers.put(thumbKind, jbt = new JniBookThumbnail(thumbKind));
		return jbt;
	}

	private native int newThumbnail0(int book_thumbnail_ptr, int width, int height, String profile_dir, String[] resources_dir);

	private native byte[] getThumbnail0(int book_thumbnail_ptr, String bookFileName);

	private native void deleteThumbnail0(int book_thumbnail_ptr);

	private native void flash0(int book_thumbnail_ptr);

	public ThumbKind getThumbKind() {
		return mThumbKind;
	}

	public static Bitmap getDefColorBitmap(int defColor, String string) {
		// Draws a 250x250 square filled with defColor, with the string in white 20px text at x 0
		// and baseline y 30.
		Bitmap bitmap = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		c.drawColor(defColor);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setTextSize(20);
		c.drawText(string, 0, 30, p);
		return bitmap;
	}

	/**
	 * Synchronized so each wrapper makes one native call at a time; returns null when no bytes
	 * come back, decoding yields nothing, or an exception is caught.
	 */
	public synchronized Bitmap getThumbnail(String bookFileName) {
		Bitmap bitmap = null;
		try {
			byte[] jpeg = this.getThumbnail0(this.book_thumbnail_ptr, bookFileName);
			if (Log.D) {
				Log.d(TAG, "getThumnail - jpeg[].size=" + (jpeg != null ? jpeg.length : null));
			}
			if (jpeg != null) {
				bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			}
		} catch (Exception e) {
			Log.e(TAG, e, "getThumnail - exception");
		}
		return bitmap;
	}

	public void flash() {
		try {
			this.flash0(this.book_thumbnail_ptr);
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, e, "flash - exception");
		}
	}

	public static void destroyAll() {
		for (JniBookThumbnail jbt : jniWrappers.values()) {
			jbt.destroy();
		}
		jniWrappers.clear();
	}

	private void destroy() {
		this.deleteThumbnail0(this.book_thumbnail_ptr);
		// Clearing the handle keeps later calls from passing a freed pointer.
		this.book_thumbnail_ptr = 0;
		if (Log.D)
			Log.d(TAG, "destroy()");
	}
}
