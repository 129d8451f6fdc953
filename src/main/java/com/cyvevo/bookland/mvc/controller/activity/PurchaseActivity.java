package com.cyvevo.bookland.mvc.controller.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.cyvevo.books.Log;

public class PurchaseActivity extends OptionsMenuActivity {
	private static final String TAG = "purchase_web";
	public static final String URL_SCHEME = "cart";
	public static final String URL_BACK = "cart://store.example";
	/** The last path segment of the checkout's 3-D Secure step, which Handler3DSActivity shows. */
	public static final String URL_3DS_PATH = "3ds";
	private static final int REQUEST_3DS = 1;

	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log.I) {
			Log.i(TAG, "start webview activity...");
		}
		getSupportActionBar().hide();
		webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportZoom(true);

		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new PurchaseWebViewClient());
		setContentView(webView);
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			Uri intentData = getIntent().getData();
			
			if(intentData != null){
				webView.loadUrl(intentData.toString());
			}
		}
		
		CookieSyncManager.createInstance(this);
	}

	@Override
	protected void onResume() {
		if (Log.I) Log.i(TAG, "onResume");
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		if (Log.I) Log.i(TAG, "onPause");
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStop() {
		if (Log.I) Log.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	protected void onDestroy() {
		if (Log.I) Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {		
		if(webView.canGoBack()){
			webView.goBack();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_3DS) {
			// once secured, the checkout page goes on to its cart:// result
			if (resultCode == RESULT_OK && getIntent().getData() != null) {
				webView.loadUrl(getIntent().getData().toString());
			} else {
				finish();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	class WebChromeClient extends android.webkit.WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			if (Log.I) Log.i(TAG, "onConsoleMessage mgs line " + cm.lineNumber() + ": " + cm.message());
			return true;
		}
	}

	class PurchaseWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			// the cart scheme closes the purchase page and returns to the start page
			if ("cart".equals(scheme)) {
				Intent backIntent = new Intent(PurchaseActivity.this, StartPageActivity.class);
				backIntent.setData(uri);
				backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(backIntent);
				finish();
				return true;
			} else if (URL_3DS_PATH.equals(uri.getLastPathSegment())) {
				Handler3DSActivity.startForResult(PurchaseActivity.this, REQUEST_3DS, uri);
				return true;
			}
			
			return false;
		}
	}
}
