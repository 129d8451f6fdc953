package com.cyvevo.kidread.provider;

import android.net.Uri;

/**
 * Contract of the KidRead content provider, which collects the points a reader earns in the
 * tests of a book.
 */
public final class KidReadContract {

	public static final String AUTHORITY = "com.cyvevo.kidread.provider";

	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	private KidReadContract() {
	}

	/** Rows of point changes: changes_reason, changes_value, start_date, end_date, package_name. */
	public static final class Statistics {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "statistics");

		private Statistics() {
		}
	}
}
