/*
 * Adapts the Commons Logging Log interface to the app's own Log class, sending every message under
 * one fixed tag. Each level query returns the matching static flag of that class, and each trace,
 * debug, info and warn call checks the same flag before forwarding. Error and fatal ignore the
 * flags and always forward, with fatal routed to wtf. Messages are turned into text with toString,
 * so a null message throws NullPointerException.
 */
package net.lanlelin.ui.theme.android;

import org.apache.commons.logging.Log;

public class AndroidParserLogger implements Log {
	/**
	 * Single tag shared by all output from this adapter.
	 */
	private static final String TAG = "expr";

	public boolean isDebugEnabled() {
		return com.cyvevo.books.Log.D;
	}

	/**
	 * Error and fatal report as enabled unconditionally, matching the unguarded error and fatal
	 * methods below.
	 */
	public boolean isErrorEnabled() {
		return true;
	}

	public boolean isFatalEnabled() {
		return true;
	}

	public boolean isInfoEnabled() {
		return com.cyvevo.books.Log.I;
	}

	public boolean isTraceEnabled() {
		return com.cyvevo.books.Log.V;
	}

	public boolean isWarnEnabled() {
		return com.cyvevo.books.Log.W;
	}

	public void trace(Object message) {
		// The flag is read at call time, so changing it takes effect immediately without
		// rebuilding this logger.
		if (com.cyvevo.books.Log.V)
			com.cyvevo.books.Log.v(TAG, message.toString());
	}

	public void trace(Object message, Throwable t) {
		if (com.cyvevo.books.Log.V)
			com.cyvevo.books.Log.v(TAG, t, message.toString());
	}

	public void debug(Object message) {
		if (com.cyvevo.books.Log.D)
			com.cyvevo.books.Log.d(TAG, message.toString());
	}

	public void debug(Object message, Throwable t) {
		if (com.cyvevo.books.Log.D)
			com.cyvevo.books.Log.d(TAG, t, message.toString());
	}

	public void info(Object message) {
		if (com.cyvevo.books.Log.I)
			com.cyvevo.books.Log.i(TAG, message.toString());
	}

	public void info(Object message, Throwable t) {
		if (com.cyvevo.books.Log.I)
			com.cyvevo.books.Log.i(TAG, t, message.toString());
	}

	public void warn(Object message) {
		if (com.cyvevo.books.Log.W)
			com.cyvevo.books.Log.w(TAG, message.toString());
	}

	public void warn(Object message, Throwable t) {
		if (com.cyvevo.books.Log.W)
			com.cyvevo.books.Log.w(TAG, t, message.toString());
	}

	public void error(Object message) {
		com.cyvevo.books.Log.e(TAG, message.toString());
	}

	public void error(Object message, Throwable t) {
		com.cyvevo.books.Log.e(TAG, t, message.toString());
	}

	public void fatal(Object message) {
		com.cyvevo.books.Log.wtf(TAG, message.toString());
	}

	public void fatal(Object message, Throwable t) {
		com.cyvevo.books.Log.wtf(TAG, t, message.toString());
	}
}
