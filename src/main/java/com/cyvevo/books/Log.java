/*
 * Routes the app's logging, and ACRA's own logging, through static methods that prefix each tag
 * with "@pb" and skip verbose and debug output unless enabled. A static initializer sets the
 * verbose and debug flags once, when the class loads, from the build's version type and, outside
 * release builds, from a stored preference. Info and warning output is always on, and error and
 * wtf output is never gated. The printf-style overloads format the message only when arguments are
 * given.
 */
package com.cyvevo.books;

import android.os.Build;

import org.acra.ACRA;
import org.acra.log.ACRALog;

public final class Log {
	/**
	 * Set only by the static initializer; callers can test V or D before building costly
	 * arguments, as BookScannerReceiver does.
	 */
	public static boolean V;
	public static boolean D;
	public static final boolean I = true;
	public static final boolean W = true;

	static {
		// Outside release builds the log level can be changed in preferences
		String versionType = GlobalUtils.getVersionType();
		if (!"release".equals(versionType)) {
			// The preference defaults to the version type itself, so a build whose type is "debug"
			// gets debug output with no stored preference; a stored "verbose" turns on both
			// levels, and any other value turns both off.
			versionType = GlobalUtils.getSharedPreference().getString("acra.logcat.level", versionType);
			if ("debug".equals(versionType)) {
				V = false;
				D = true;
			} else if ("verbose".equals(versionType)) {
				V = true;
				D = true;
			} else {
				V = false;
				D = false;
			}
		} else {
			// Release builds ignore the preference entirely.
			V = false;
			D = false;
		}

		// ACRA's internal messages then take the same tag prefix and level gating; the ACRA calls
		// pass no format arguments, so their text is logged verbatim.
		ACRA.setLog(new ACRALog() {

			public int v(String tag, String msg) {
				return Log.v(tag, msg);
			}

			public int v(String tag, String msg, Throwable tr) {
				// This class's overloads take the Throwable before the message, so the arguments
				// are reordered here.
				return Log.v(tag, tr, msg);
			}

			public int d(String tag, String msg) {
				return Log.d(tag, msg);
			}

			public int d(String tag, String msg, Throwable tr) {
				return Log.d(tag, tr, msg);
			}

			public int i(String tag, String msg) {
				return Log.i(tag, msg);
			}

			public int i(String tag, String msg, Throwable tr) {
				return Log.i(tag, tr, msg);
			}

			public int w(String tag, String msg) {
				return Log.w(tag, msg);
			}

			public int w(String tag, String msg, Throwable tr) {
				return Log.w(tag, tr, msg);
			}

			public int w(String tag, Throwable tr) {
				return Log.w(tag, tr);
			}

			public int e(String tag, String msg) {
				return Log.e(tag, msg);
			}

			public int e(String tag, String msg, Throwable tr) {
				return Log.e(tag, tr, msg);
			}

			public String getStackTraceString(Throwable tr) {
				return android.util.Log.getStackTraceString(tr);
			}

		});
	}

	// All log tags are prefixed with @pb

	public static int v(String tag, String msg, Object... args) {
		if (V) {
			// Formatting happens only when args are given, so a message such as "50%" with no args
			// is logged as is instead of going through String.format.
			String str = (args.length > 0) ? String.format(msg, args) : msg;
			// A tag that already starts with "@pb" is kept; "BookScannerService" becomes
			// "@pbBookScannerService".
			return android.util.Log.v(tag.startsWith("@pb") ? tag : "@pb" + tag, str);
		}
		// Disabled levels log nothing and return 0 instead of android.util.Log's result.
		return 0;
	}

	public static int v(String tag, Throwable tr, String msg, Object... args) {
		if (V) {
			String str = (args.length > 0) ? String.format(msg, args) : msg;
			return android.util.Log.v(tag.startsWith("@pb") ? tag : "@pb" + tag, str, tr);
		}
		return 0;
	}

	public static int d(String tag, String msg, Object... args) {
		if (D) {
			String str = (args.length > 0) ? String.format(msg, args) : msg;
			return android.util.Log.d(tag.startsWith("@pb") ? tag : "@pb" + tag, str);
		}
		return 0;
	}

	public static int d(String tag, Throwable tr, String msg, Object... args) {
		if (D) {
			String str = (args.length > 0) ? String.format(msg, args) : msg;
			return android.util.Log.d(tag.startsWith("@pb") ? tag : "@pb" + tag, str, tr);
		}
		return 0;
	}

	public static int i(String tag, String msg, Object... args) {
		if (I) {
			String str = (args.length > 0) ? String.format(msg, args) : msg;
			return android.util.Log.i(tag.startsWith("@pb") ? tag : "@pb" + tag, str);
		}
		return 0;
	}

	public static int i(String tag, Throwable tr, String msg, Object... args) {
		if (I) {
			String str = (args.length > 0) ? String.format(msg, args) : msg;
			return android.util.Log.i(tag.startsWith("@pb") ? tag : "@pb" + tag, str, tr);
		}
		return 0;
	}

	public static int w(String tag, String msg, Object... args) {
		if (W) {
			String str = (args.length > 0) ? String.format(msg, args) : msg;
			return android.util.Log.w(tag.startsWith("@pb") ? tag : "@pb" + tag, str);
		}
		return 0;
	}

	public static int w(String tag, Throwable tr, String msg, Object... args) {
		if (W) {
			String str = (args.length > 0) ? String.format(msg, args) : msg;
			return android.util.Log.w(tag.startsWith("@pb") ? tag : "@pb" + tag, str, tr);
		}
		return 0;
	}

	public static int w(String tag, Throwable tr) {
		return W ? android.util.Log.w(tag.startsWith("@pb") ? tag : "@pb" + tag, tr) : 0;
	}

	/**
	 * Error output has no flag and is logged at every level setting.
	 */
	public static int e(String tag, String msg, Object... args) {
		String str = (args.length > 0) ? String.format(msg, args) : msg;
		return android.util.Log.e(tag.startsWith("@pb") ? tag : "@pb" + tag, str);
	}

	public static int e(String tag, Throwable tr, String msg, Object... args) {
		String str = (args.length > 0) ? String.format(msg, args) : msg;
		return android.util.Log.e(tag.startsWith("@pb") ? tag : "@pb" + tag, str, tr);
	}

	public static int wtf(String tag, String msg, Object... args) {
		String str = (args.length > 0) ? String.format(msg, args) : msg;
		tag = (tag.startsWith("@pb") ? tag : "@pb" + tag);
		// Log.wtf exists from API level 8; older platforms get an error-level entry with the same
		// tag and text.
		return (Build.VERSION.SDK_INT >= 8) ? android.util.Log.wtf(tag, str) : android.util.Log
				.e(tag, str);
	}

	public static int wtf(String tag, Throwable tr) {
		tag = (tag.startsWith("@pb") ? tag : "@pb" + tag);
		// The fallback uses the throwable's own message as the log text.
		return (Build.VERSION.SDK_INT >= 8) ? android.util.Log.wtf(tag, tr) : android.util.Log.e(
				tag, tr.getMessage(), tr);
	}

	public static int wtf(String tag, Throwable tr, String msg, Object... args) {
		String str = (args.length > 0) ? String.format(msg, args) : msg;
		tag = (tag.startsWith("@pb") ? tag : "@pb" + tag);
		return (Build.VERSION.SDK_INT >= 8) ? android.util.Log.wtf(tag, str, tr) : android.util.Log
				.e(tag, str, tr);
	}
}
