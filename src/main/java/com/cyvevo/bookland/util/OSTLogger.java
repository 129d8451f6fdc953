/*
 * Thin wrappers over android.util.Log. Overloads without a tag log under DEFAULT_LOG_TAG, and
 * tagged overloads fall back to that tag when the given tag is null or empty.
 */
package com.cyvevo.bookland.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * Util class for {@link Log}.
 */
public class OSTLogger {

	public static final String DEFAULT_LOG_TAG = "bookland";

	/*
     *
	 * Info
	 *
	 */

	public static void i(String msg) {
		i(DEFAULT_LOG_TAG, msg);
	}

	/*
	*
	* Debug
	*
	*/
	public static void d(String msg) {
		d(DEFAULT_LOG_TAG, msg);
	}

	/*
 	 *
	 * Warn
	 *
	 */

	public static void w(String msg) {
		w(DEFAULT_LOG_TAG, msg);
	}

	public static void w(String msg, Throwable t) {
		w(DEFAULT_LOG_TAG, msg, t);
	}

	/*
 	 *
	 * Error
	 *
	 */

	public static void e(String msg) {
		e(DEFAULT_LOG_TAG, msg);
	}

	public static void e(String msg, Throwable t) {
		e(DEFAULT_LOG_TAG, msg, t);
	}

	/*
	*
	* Info
	*
	*/
	public static void i(String tag, String msg) {
		// Every tagged method substitutes the default tag for an empty one, so callers may pass
		// null safely.
		Log.i(TextUtils.isEmpty(tag) ? DEFAULT_LOG_TAG : tag, msg);
	}

	/*
	*
	* Debug
	*
	*/
	public static void d(String tag, String msg) {
		Log.d(TextUtils.isEmpty(tag) ? DEFAULT_LOG_TAG : tag, msg);
	}

	/*
 	 *
	 * Warn
	 *
	 */

	public static void w(String tag, String msg, Throwable t) {
		Log.w(TextUtils.isEmpty(tag) ? DEFAULT_LOG_TAG : tag, msg, t);
	}

	public static void w(String tag, String msg) {
		Log.w(TextUtils.isEmpty(tag) ? DEFAULT_LOG_TAG : tag, msg);
	}

	/*
 	 *
	 * Error
	 *
	 */

	public static void e(String tag, String msg) {
		Log.e(TextUtils.isEmpty(tag) ? DEFAULT_LOG_TAG : tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(TextUtils.isEmpty(tag) ? DEFAULT_LOG_TAG : tag, msg, t);
	}
}
