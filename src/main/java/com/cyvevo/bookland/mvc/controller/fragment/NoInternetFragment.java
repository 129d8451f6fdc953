/*
 * Shows the no-connection page and lets the user open the system Wi-Fi picker.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.cyvevo.bookland.R;

public class NoInternetFragment extends SherlockFragment {

	public static NoInternetFragment newInstance() {
		NoInternetFragment fragment = new NoInternetFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout is not attached here; the fragment manager adds
		// the returned view.
		View v = inflater.inflate(R.layout.include_startpage_nointernet_page, null);
		v.findViewById(R.id.btn_wifi_settings).setOnClickListener(mOnClickListener);
		return v;
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (R.id.btn_wifi_settings == v.getId()) {
				// Opens WiFi settings
				startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
			}
		}
	};
}
