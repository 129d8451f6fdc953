/*
 * Hosts a full-screen WebView that loads the URL given as the launching intent's data and exposes
 * a string key/value store to the page's JavaScript under the name bookStorage. The store is kept
 * as a single JSON string in a JniWrapper property: it is read on the first getLength call,
 * written on setItem and on pause, and reset by clear. On stop, properties named quiz-<id>-total,
 * -pass and -best are gathered, any pass above the stored best becomes the new best, and the
 * points for those improvements are inserted as one row into the KidRead statistics provider.
 * JavaScript alerts appear as a non-cancelable dialog that has only an OK button.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.kidread.provider.KidReadContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class WebViewActivity extends Activity {

	private static final String TAG = "PBRD WEBVIEW";

	private WebView webView;

	private BookStorage bookStorage;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle saved) {

		// requestWindowFeature has to run before setContentView, which comes later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ReaderContext.setActivityTheme(this);
		super.onCreate(saved);
		if (Log.I)
			Log.i(TAG, "start webview activity...");
		bookStorage = new BookStorage();
		webView = new WebView(this);
		// Pages are loaded fresh each time rather than from the WebView cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		// The page reaches the store through the global name bookStorage; on current platforms
		// only the @JavascriptInterface methods are callable from script.
		webView.addJavascriptInterface(bookStorage, "bookStorage");

		setContentView(webView);
		// With no data in the intent the WebView stays blank.
		Uri url = getIntent().getData();
		if (url != null)
			webView.loadUrl(url.toString());
	}

	@Override
	protected void onResume() {
		if (Log.I)
			Log.i(TAG, "onResume");
		ReaderContext.startCurrActivity(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (Log.I)
			Log.i(TAG, "onPause");
		super.onPause();
		// This flushes changes that removeItem only marks as modified and does not write at once.
		bookStorage.saveProps();
		ReaderContext.stopCurrActivity(this);
	}

	@Override
	protected void onStop() {
		if (Log.I)
			Log.i(TAG, "onStop");
		super.onStop();
		// This runs on every stop; because each improved best is written back, the same result is
		// not scored twice once it has been saved.
		reportToKidRead();
	}

	@Override
	protected void onDestroy() {
		if (Log.I)
			Log.i(TAG, "onDestroy");
		super.onDestroy();
		if (webView != null)
			webView.destroy();
	}

	/**
	 * Collected values for one quiz; best starts at -1, so a quiz with no stored best treats any
	 * pass, even 0, as an improvement.
	 */
	static class QuizInfo {

		public QuizInfo(String id) {
			this.id = id;
			best = -1;
		}

		final String id;
		int best;
		int pass;
		int total;
	}

	/**
	 * Returns the entry for key, creating and registering one if needed, so the three suffixed
	 * properties of one quiz fill one object.
	 */
	private QuizInfo makeQuizInfo(HashMap<String, QuizInfo> quizzes, String key) {
		QuizInfo quiz = quizzes.get(key);
		if (quiz == null) {
			quiz = new QuizInfo(key);
			quizzes.put(key, quiz);
		}
		return quiz;
	}

	/**
	 * Начисляет баллы в KidRead за улучшенные результаты тестов
	 */
	protected void reportToKidRead() {

		HashMap<String, QuizInfo> quizzes = new HashMap<String, QuizInfo>();
		// Locks on the same object as the synchronized bridge methods, which the page may call on
		// another thread; if the page never called getLength, props is null and nothing is
		// reported.
		if (bookStorage != null && bookStorage.props != null) synchronized (bookStorage) {
			final HashMap<String, String> props = bookStorage.props;
			for (String p : props.keySet()) {
				if (p.startsWith("quiz-")) {
					try {
						QuizInfo quiz;
						if (p.endsWith("-total")) {
							// Strips "quiz-" (5 chars) and "-total" (6 chars): "quiz-a1-total"
							// gives id "a1".
							quiz = makeQuizInfo(quizzes, p.substring(5, p.length() - 6));
							quiz.total = Integer.parseInt(props.get(p));
							continue;
						} else if (p.endsWith("-pass")) {
							// "-pass" and "-best" are both 5 chars: "quiz-a1-pass" gives "a1".
							quiz = makeQuizInfo(quizzes, p.substring(5, p.length() - 5));
							quiz.pass = Integer.parseInt(props.get(p));
							continue;
						} else if (p.endsWith("-best")) {
							quiz = makeQuizInfo(quizzes, p.substring(5, p.length() - 5));
							quiz.best = Integer.parseInt(props.get(p));
							continue;
						}
					} catch (Exception e) {
						// A non-numeric value skips only that property; the quiz keeps its default
						// for that field.
						Log.e(TAG, e, "Error parsing kid quiz property '%s'", p);
					}
				}
			}
			double add_points = 0.0;
			for (QuizInfo quiz : quizzes.values()) {
				// Skips quizzes with no total or with more passed than the total.
				if (quiz.pass > quiz.total || quiz.total <= 0)
					continue;
				// Only a pass above the stored best earns points; the new best goes back into
				// props so a later stop does not count it again.
				if (quiz.best < quiz.pass) {
					if (Log.I)
						Log.i(TAG, "Change best result from " + quiz.best + " to " + quiz.pass + " for test id " + quiz.id);
					quiz.best = quiz.pass;
					props.put("quiz-" + quiz.id + "-best", Integer.toString(quiz.best));
					// Points scale to 10 per quiz from the whole pass, not from the gain: 7 of 10
					// gives 7.0 even if the old best was 5; 3 of 4 gives 7.5.
					final double points = 10.0 * quiz.pass / quiz.total;
					if (points > 0) {
						add_points += points;
						if (Log.I)
							Log.i(TAG, "Adding " + points + " points, because of test id " + quiz.id);
					}
				}
			}
			try {
				ContentResolver resolver = getContentResolver();
				// Updated bests are persisted only on this branch; with zero points, props changes
				// stay in memory until a later save.
				if (add_points != 0) {
					if (Log.I)
						Log.i(TAG, "Overall adding " + add_points + " points");
					ContentValues contentValues = new ContentValues();
					contentValues.put("changes_reason", "change reason");
					contentValues.put("changes_value", add_points);
					contentValues.put("start_date", System.currentTimeMillis());
					contentValues.put("end_date", System.currentTimeMillis());
					contentValues.put("package_name", getPackageName());
					// If the insert throws, the save below is skipped, so the stored bests keep
					// their old values and the improvement is offered again on the next stop.
					final Uri row = resolver.insert(KidReadContract.Statistics.CONTENT_URI, contentValues);
					if (Log.I)
						Log.i(TAG, "KidRead row: " + row);
					bookStorage.modified = true;
					bookStorage.saveProps();
					if (Log.I)
						Log.i(TAG, "Best results saved");
				}
			} catch (Exception e) {
				Log.e(TAG, e, "Failed to add new row to KidRead");
			}
		}
	}

	/**
	 * Web Storage-like bridge (getLength, key, getItem, setItem, removeItem, clear) over one
	 * property map; props stays null until getLength loads it, and until then getItem, setItem and
	 * removeItem do nothing.
	 */
	class BookStorage {

		private static final String PREFIX = "doc.webview";

		private JniWrapper jdev = ReaderContext.getJniWrapper();

		private boolean modified;

		private HashMap<String, String> props;

		private String prop_keys[];

		/**
		 * Writes the whole map as one JSON object under PREFIX and drops the key snapshot so the
		 * next getLength rebuilds it.
		 */
		public synchronized void saveProps() {
			if (modified && props != null) {
				JSONObject jobj = new JSONObject(props);
				jdev.setPropertyValue(PREFIX, jobj.toString(), true);
				modified = false;
				prop_keys = null;
			}
		}

		@JavascriptInterface
		public synchronized int getLength() {
			// Loads once; malformed JSON is logged and leaves the map empty, and a bad value skips
			// only its key.
			if (props == null) {
				modified = false;
				props = new HashMap<String, String>();
				String jstr = jdev.getPropertyValue(PREFIX);
				if (jstr != null)
					try {
						if (jstr.length() > 0) {
							JSONObject jobj = new JSONObject(jstr);
							Iterator<String> it = jobj.keys();
							while (it.hasNext())
							{
								String key = it.next();
								try {
									props.put(key, jobj.getString(key));
								} catch (Exception e) {
									Log.e(TAG, e, "Error reading webview property '%s'", key);
								}
							}
						}
					}catch (Exception e) {
						Log.e(TAG, e, "Error in webview properties '%s'", jstr);
					}
			}
			// key(i) indexes into the snapshot taken here, so the page must call getLength before
			// key; after setItem, saveProps clears the snapshot and key returns null until
			// getLength runs again.
			if (props != null && (modified || prop_keys == null))
				prop_keys = new ArrayList<String>(props.keySet()).toArray(new String[props.size()]);
			return props.size();
		}

		@JavascriptInterface
		public synchronized String key(int index) {
			// An out-of-range index or a missing snapshot yields null.
			return prop_keys != null && index >= 0 && index < prop_keys.length ? prop_keys[index] : null;
		}

		@JavascriptInterface
		public synchronized String getItem(String key) {
			return props != null && key != null ? props.get(key) : null;
		}

		@JavascriptInterface
		public synchronized void setItem(String key, String value) {
			// Empty keys and null values are ignored; each accepted set is written out at once.
			if (props != null && key != null && key.length() != 0 && value != null) {
				props.put(key, value);
				modified = true;
				saveProps();
			}
		}

		@JavascriptInterface
		public synchronized void removeItem(String key) {
			// Removal only marks the map modified; it is written on the next setItem or on pause.
			if (props != null && key != null && key.length() != 0) {
				props.remove(key);
				modified = true;
			}
		}

		@JavascriptInterface
		public synchronized void clear() {
			// Works before loading too; the stored property is reset through the wrapper either
			// way.
			if (props != null)
				props.clear();
			prop_keys = null;
			jdev.resetPropertyValue(PREFIX);
			modified = false;
		}
	}

	class WebChromeClient extends android.webkit.WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Returning true tells the WebView the alert is handled; result.confirm on OK lets the
			// page's alert call return, and the dialog cannot be cancelled, so it only closes
			// through OK.
			AlertDialog.Builder p = new AlertDialog.Builder(WebViewActivity.this).setTitle(R.string.txt_test_result).setMessage(message);
			p.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int wich) {
					result.confirm();
				}
			});
			p.setCancelable(false);
			p.create().show();
			return true;
		}
	}

}
