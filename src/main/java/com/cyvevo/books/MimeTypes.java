/*
 * Maps file extensions to MIME types and back, asking Android's MimeTypeMap first and falling back
 * to pairs registered with put(). Extensions are written with a leading dot, and results are
 * lowercased.
 */
package com.cyvevo.books;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MimeTypes {
	private Map<String, String> mMimeTypes = new HashMap<String, String>();

	public void clear() {
		mMimeTypes.clear();
	}

	public void put(String mime, String extension) {
		// Keyed by MIME type, so registering a second extension for the same type replaces the
		// first.
		mMimeTypes.put(mime, extension.toLowerCase(Locale.ENGLISH));
	}

	public String getMimeType(String extension) {
		String result = "";
		if (extension != null && extension.length() > 0) {
			// The leading character, expected to be the dot, is dropped for MimeTypeMap: ".EPUB"
			// is looked up as "epub".
			String x = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension.substring(1).toLowerCase(Locale.ENGLISH));
			if (x == null) {
				// The fallback compares the full extension, dot included, with the registered
				// values regardless of case, and returns the first matching key as stored.
				for (String key : mMimeTypes.keySet()) {
					if (extension.equalsIgnoreCase(mMimeTypes.get(key))) {
						return key;
					}
				}
			}
			// Null or empty input yields "", never null.
			result = x != null ? x.toLowerCase(Locale.ENGLISH) : "";
		}
		return result;
	}

	public String getExtension(String mimeType) {
		String result = "";
		if (!TextUtils.isEmpty(mimeType)) {
			String x = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			if (x != null) {
				// The platform gives an extension without a dot, so one is added:
				// "application/pdf" gives ".pdf".
				result = "." + x.toLowerCase(Locale.ENGLISH);
			} else {
				// The fallback returns the registered extension with no dot added, and looks up
				// the lowercased type, so only keys registered in lowercase are found.
				x = mMimeTypes.get(mimeType.toLowerCase(Locale.ENGLISH));
				result = x != null ? x.toLowerCase(Locale.ENGLISH) : "";
			}
		}
		return result;
	}
}
