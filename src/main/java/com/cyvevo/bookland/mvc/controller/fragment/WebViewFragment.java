/*
 * Loads the URL given to newInstance in a WebView with JavaScript enabled. It forwards the page's
 * URL overrides, start and finish events, and loading progress to the host activity. The host must
 * implement OnWebViewFragmentListener; onAttach stores it, and every callback goes through it.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page; the host activity, an {@link OnWebViewFragmentListener}, hears of its loading.
 */
public class WebViewFragment extends Fragment {

	private static final String URL_KEY = "WebViewFragment.url";

	public interface OnWebViewFragmentListener {
		boolean shouldOverrideUrlLoadingWebViewFragment(WebView view, String url);

		void onPageStartedWebViewFragment(WebView view, String url, Bitmap favicon);

		void onPageFinishedWebViewFragment(WebView view, String url);

		void onProgressChangedWebViewFragment(WebView view, int newProgress);
	}

	private OnWebViewFragmentListener listener;

	public static WebViewFragment newInstance(String url) {
		WebViewFragment fragment = new WebViewFragment();
		Bundle args = new Bundle();
		args.putString(URL_KEY, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that does not implement the interface fails here with a ClassCastException.
		listener = (OnWebViewFragmentListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new WebView is made each time the view is created, so the page loads again whenever
		// the view is recreated.
		WebView webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return listener.shouldOverrideUrlLoadingWebViewFragment(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				listener.onPageStartedWebViewFragment(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.onPageFinishedWebViewFragment(view, url);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// newProgress runs from 0 to 100.
				listener.onProgressChangedWebViewFragment(view, newProgress);
			}
		});
		webView.loadUrl(getArguments().getString(URL_KEY));
		return webView;
	}
}
