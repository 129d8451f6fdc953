/*
 * Static helpers used across the app. They collect TextViews from a view tree and check network
 * connectivity. They parse locale strings and look up ISO three-letter codes, falling back to an
 * empty string when a lookup fails. They also open the reader activity for a file path with a MIME
 * type derived from its extension, open an HTTP GET stream, read a raw license resource as HTML
 * lines, and convert dp to pixels.
 */
package com.cyvevo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class Utils {
	public static final String FB2_ZIP = ".fb2.zip";
	private static final String HTML_TAG_BR = "<br>";

	/**
	 * Walks the tree depth-first, visiting children in index order. A TextView is added without
	 * looking inside it, and views that are neither a TextView nor a ViewGroup add nothing.
	 */
	public static List<TextView> getTextViews(View v) {
		List<TextView> ret = new ArrayList<TextView>();
		if (v instanceof TextView) {
			ret.add((TextView) v);
		} else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				ret.addAll(getTextViews(vg.getChildAt(i)));
			}
		}

		return ret;
	}

	public static boolean isInternetConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connManager.getActiveNetworkInfo();
		// Returns false when there is no active network at all.
		return ni != null && ni.isConnected();
	}
	
	/**
	 * Parses a locale string of the form language[_-]country[_-]variant.
	 * Returns null for null input and the default locale for an empty string or "default".
	 * 
	 * @return the parsed Locale
	 */
	public static Locale getLocaleFromString(String localeString) {
		Locale locale;
		if (localeString == null) {
			locale = null;
		} else if (localeString.length() == 0) {
			locale = Locale.getDefault();
		} else {
			// Trimming happens after the empty check, so an input of only spaces becomes "" and
			// yields new Locale("", ""), not the default. Example: "pt_BR" becomes "pt-BR", which
			// gives language "pt" and country "BR". "a-b-c-d" gives variant "c-d", because only
			// the first two hyphens split.
			String normalized = localeString.trim().replace('_', '-');
			if (normalized.toLowerCase(Locale.ENGLISH).equals("default")) {
				locale = Locale.getDefault();
			} else {
				int languageIndex = normalized.indexOf('-');
				if (languageIndex == -1) {
					locale = new Locale(normalized, "");
				} else {
					String language = normalized.substring(0, languageIndex);
					int countryIndex = normalized
							.indexOf('-', languageIndex + 1);
					String country;
					String variant;
					if (countryIndex == -1) {
						country = normalized.substring(languageIndex + 1);
						locale = new Locale(language, country);
					} else {
						country = normalized.substring(languageIndex + 1,
								countryIndex);
						variant = normalized.substring(countryIndex + 1);
						locale = new Locale(language, country, variant);
					}
				}
			}
		}
		return locale;
	}

	public static String getISO3Language(Locale l) {
		String iso3Language;
		try {
			// getISO3Language throws when no three-letter code exists; any Throwable is caught,
			// logged, and turned into an empty string.
			iso3Language = l.getISO3Language();
		} catch (Throwable e) {
			Log.w("Utils", "Cannot getISO3Language for locale " + l);
			iso3Language = "";
		}
		return iso3Language;
	}

	public static String getISO3Country(Locale l) {
		String iso3Country;
		try {
			iso3Country = l.getISO3Country();
		} catch (Throwable e) {
			Log.w("Utils", "Cannot getISO3Language for locale " + l);
			iso3Country = "";
		}
		return iso3Country;
	}
	
	public <T> void printCollection(Collection<T> collection, String firstMsg, String tag) {
	}

	public static boolean launchReaderFromIntent(Intent intent, Activity context) {
		boolean launched = false;
		String schemeSpecificPart;
		try {
			// Intent data that is null throws here and is caught, so the method returns false;
			// otherwise the scheme-specific part is used as a file path.
			schemeSpecificPart = intent.getData().getSchemeSpecificPart();
		} catch (Exception e) {
			Log.e("Utils", "Utils click cover exception from data :\n" + e.getMessage());
			return launched;
		}

		launched = launchReader(schemeSpecificPart, context);
		return launched;
	}
	
	public static boolean launchReader(String path, Activity context) {
		return launchReader(path, context, null, null);
	}

	public static boolean launchReader(String path, Activity context, String from, String location_uri) {
		// Starts as true and becomes false only on ActivityNotFoundException; any other exception
		// from startActivity propagates to the caller.
		boolean launched = true;
		File file = new File(path);
		String extension = getFileExtension(path);
		Intent readerIntent = new Intent(Intent.ACTION_VIEW);
		// An explicit component, so only this reader class can receive the intent; the MIME type
		// comes from the extension found below.
		readerIntent.setComponent(new ComponentName(context, "com.cyvevo.bookviewer.ReaderActivity"));
		readerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		readerIntent.setDataAndType(Uri.fromFile(file), GlobalUtils.getMimeType(extension));
		readerIntent.putExtra("launch.reader.only", true);
		if (!TextUtils.isEmpty(from)) {
			readerIntent.putExtra("launch.reader.from", from);
		}
		if (!TextUtils.isEmpty(location_uri)) {
			readerIntent.putExtra("launch.reader.location", location_uri);
		}
		try {
			context.startActivity(readerIntent);
		} catch (ActivityNotFoundException e) {
			Log.e("Utils", "Utils reader not found for intent = " + readerIntent + "\n" + e.getMessage());
			launched= false;
		}
		return launched;
	}
	/**
	 * Example: "/b/a.FB2.ZIP" gives ".fb2.zip" in lowercase whatever the input case.
	 * "/dir.v2/file" gives "", because the last dot comes before the last slash. ".hidden" gives
	 * "", because a dot at index 0 is not accepted. A path of exactly ".fb2.zip" fails the length
	 * test and falls through to ".zip".
	 */
	public static String getFileExtension(String path) {
		String extension;

		if (path == null || path.length() == 0) {
			extension = "";
        } else if (path.length() > FB2_ZIP.length() && path.regionMatches(true, path.length() - FB2_ZIP.length(), FB2_ZIP, 0, FB2_ZIP.length())) {
            extension = FB2_ZIP;
		} else {
			int dir_index = path.lastIndexOf('/');
			int ext_index = path.lastIndexOf('.');
			if (ext_index > 0 && ext_index > dir_index) {
				extension = path.substring(ext_index);
			} else {
				extension = "";
			}
		}
		return extension;
	}
	
	public static InputStream downloadUrl(String urlString, long readTimeout, long connTimeout) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Timeouts are cast to int, so values above Integer.MAX_VALUE wrap around.
		conn.setReadTimeout((int) readTimeout /* milliseconds */);
		conn.setConnectTimeout((int) connTimeout /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.connect();
		// The caller owns the returned stream and must close it; HttpURLConnection throws
		// IOException here for error status codes of 400 and above.
		return conn.getInputStream();
	}

	public static StringBuilder readLicense(Context context, String tag) throws IOException {
		StringBuilder sb = new StringBuilder();
		// A tag equal to the literal checked here selects R.raw.license, and any other tag selects
		// the second raw resource; a null tag throws NullPointerException.
		InputStream is = context.getResources().openRawResource(tag.equals("pocketbook") ? R.raw.license :  R.raw.license_cultura);
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = null;
		while ((line = reader.readLine()) != null) {
			// readLine strips line endings, and each line is followed by <br>, so the result
			// always ends with a trailing <br> when the resource has any lines. The reader uses
			// the platform default charset.
			sb.append(line);
			sb.append(HTML_TAG_BR);
		}
		reader.close();
		return sb;
	}

	public static int dpInPx(Context context, int dp) {
		// The float result is truncated, not rounded: 10dp at density 1.5 gives 15, but 3dp at
		// density 1.33 gives 3.99, which becomes 3.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
}
