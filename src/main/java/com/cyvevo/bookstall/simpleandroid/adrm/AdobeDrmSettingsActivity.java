package com.cyvevo.bookstall.simpleandroid.adrm;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.cyvevo.adobeDrm.AdobeDrmJni;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;

import fr.tea.ebookreader.decitre.R;

/**
 * The Adobe DRM screen of the sliding menu: the Adobe ID activated on this device, as the DRM
 * service reports it, or that none is.
 */
public class AdobeDrmSettingsActivity extends BaseSlidingActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setSlidingMenuItem(SlidingMenuItem.ADOBE_DRM);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_screen);
		setActionbarTitle(R.string.slide_item_adobe_drm);
		String user = new AdobeDrmJni(null).getUserName();
		((TextView) findViewById(android.R.id.text1)).setText(TextUtils.isEmpty(user)
				? getString(R.string.adobe_drm_no_user) : getString(R.string.adobe_drm_user, user));
	}
}
