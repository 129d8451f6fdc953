/*
 * Shows the OPDS preference screen as a standalone activity whose action-bar Up button acts like
 * Back.
 */
package com.cyvevo.bookstall.simpleandroid.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookstall.R;
import com.cyvevo.widget.PreferenceListFragment;

public class OpdsSettingsActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View contentFrame = findViewById(android.R.id.content);
		if (null != contentFrame)
			contentFrame.setBackgroundResource(R.color.sa_bg_light);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the fragment manager restores the fragment itself, so it is added only on
		// first creation to avoid a duplicate.
		if (savedInstanceState == null)
		{
			Fragment fragment = PreferenceListFragment.newInstance(this, OpdsPreferenceFragment.class, R.xml.opds_preference);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is handled as a Back press rather than as navigation to a parent activity.
		if (android.R.id.home == item.getItemId())
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
