/*
 * Opens a given Uri in a WebView with JavaScript and zoom enabled, and reports the outcome to the
 * caller as the activity result. Navigating to any URL with the bookland scheme ends the activity
 * with RESULT_OK, while Back ends it with RESULT_CANCELED. Callers start it with startForResult
 * from an activity or a fragment and match the outcome by their request code.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvevo.bookland.R;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;

public class Handler3DSActivity extends BaseSlidingActivity {

	private static final String URI_KEY = "Handler3DSActivity.uri";

	private Uri uri;
	private WebView webView;

	//Start methods
	public static void startForResult(Activity context, int requestCode, Uri uri) {
		Intent intent = new Intent(context, Handler3DSActivity.class);
		// Uri is Parcelable, so it is stored as a parcelable extra and read back with
		// getParcelable.
		intent.putExtra(URI_KEY, uri);
		
		context.startActivityForResult(intent, requestCode);
	}
	
	public static void startForResult(Fragment context, int requestCode, Uri uri) {
		Intent intent = new Intent(context.getActivity(), Handler3DSActivity.class);
		intent.putExtra(URI_KEY, uri);
		
		// Starting through the fragment delivers the result to that fragment's onActivityResult.
		context.startActivityForResult(intent, requestCode);
	}	
		

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		//Sliding menu settings
		if (slidingMenuItem == null) {
			setSlidingMenuItem(SlidingMenuItem.BOOK_STORE_SECONDARY);
		}		
		super.onCreate(savedInstanceState);
		
		//Set ActionBar
		getActionbarTitle().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_actionbar_title));		
		setActionbarIcon(R.drawable.ic_sliding_bookstore);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.sa_actionbar_bg_gray));
		setActionbarTitle(R.string.bookland_label);
		
		setContentView(R.layout.activity_handler_3ds);
		// The extras are read without a null check, so the activity must be started through
		// startForResult or with the same extra.
		uri = (Uri)getIntent().getExtras().getParcelable(URI_KEY);
		
		webView = (WebView)findViewById(R.id.web_form);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new MyWebViewClient());
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);

		/**
		 * for the {@link Build.VERSION_CODES#HONEYCOMB} and above
		 * {@link WebSettings#setDisplayZoomControls} must be called
		 * for disable displaying zoom controls.
		 * 
		 * NOTE: If call {@link WebSettings#setDisplayZoomControls}
		 * on the device with version lower then {@link Build.VERSION_CODES#HONEYCOMB}
		 * {@link NoSuchMethodError} will occur.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(false);
		}
		
		webView.loadUrl(uri.toString());
	}
	
	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
    private class MyWebViewClient extends WebViewClient {
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	boolean result = false;
        	if (Uri.parse(url).getScheme().equals("bookland")) {
        		setResult(RESULT_OK);
        		finish();
        		result = true;
        	}
 
        	return result;
        }
        
    }
}
