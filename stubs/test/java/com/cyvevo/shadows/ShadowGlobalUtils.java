/*
 * Stand-in for the natives of GlobalUtils that the book data uses: the book database's creation
 * (migrateDB0), the supported book formats and their MIME names.
 */
package com.cyvevo.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;
import java.util.Map;

@Implements(className = "com.cyvevo.books.GlobalUtils")
public class ShadowGlobalUtils {

	/**
	 * Creates the book database, or brings its tables up to date.
	 */
	@Implementation
	protected static boolean migrateDB0(String dbfile) {
		BookDb db = BookDb.open(dbfile);
		if (db == null)
			return false;
		db.close();
		return true;
	}

	@Implementation
	protected static String[] getSupportedExtentions0() {
		return BookDb.FORMATS.keySet().toArray(new String[0]);
	}

	/**
	 * "application/epub+zip" gives "EPUB"; an unknown type is returned as it is.
	 */
	@Implementation
	protected static String getHumanFrendlyMimeType0(String mime) {
		for (Map.Entry<String, String> e : BookDb.FORMATS.entrySet())
			if (e.getValue().equals(mime))
				return e.getKey().toUpperCase(Locale.ENGLISH);
		return mime;
	}

	/**
	 * "EPUB" gives "application/epub+zip"; a name that is already a MIME type is returned as it
	 * is.
	 */
	@Implementation
	protected static String getMimeTypeFromHumanFrendly0(String humanMime) {
		if (humanMime == null)
			return null;
		String mime = BookDb.FORMATS.get(humanMime.toLowerCase(Locale.ENGLISH));
		return mime != null ? mime : humanMime;
	}
}
