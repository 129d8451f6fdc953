/*
 * Runs the reading-areas editor screen, which is built from three fragments: a properties pane, a
 * commands pane and an editor. onStart hides both side panes. setSelectedPlain then shows the
 * properties pane, and setSelectedArea swaps between properties and commands depending on whether
 * an area is chosen. The options menu can open OptionsActivity, replace the whole content with a
 * gestures view, or save the areas. Settings are written back through the JNI wrapper on every
 * stop.
 */
package com.cyvevo.bookviewer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.JniWrapper;

import java.util.List;

public class SettingsActivity extends SherlockFragmentActivity {

	private static final String TAG = "PBRD SETTINGS";
	/**
	 * Index into the ReaderAreas plains list; -1 means none, and getSelectedPlain turns any
	 * out-of-range value into null.
	 */
	private int selected_plain = -1;
	private ReaderAreas.Area config_area = null;
	/**
	 * Holds the gestures view once it is inflated, so choosing the gestures item again does not
	 * inflate and set a fresh one.
	 */
	private View curret_view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Log.I)
			Log.i(TAG, "start settings activity...");

		setContentView(R.layout.areas_editor);
	}

	@Override
	protected void onStart() {
		if (Log.I)
			Log.i(TAG, "onStart");
		// Pairs with stopCurrActivity in onStop.
		ReaderContext.startCurrActivity(this);
		super.onStart();
		FragmentManager fmgr = getSupportFragmentManager();
		Fragment frag_props = fmgr.findFragmentById(R.id.frag_area_props);
		Fragment frag_cmds = fmgr.findFragmentById(R.id.frag_area_cmds);
		// Both side panes start hidden and become visible only through setSelectedPlain or
		// setSelectedArea.
		if (frag_props != null || frag_cmds != null) {
			FragmentTransaction trans = fmgr.beginTransaction();
			if (frag_props != null)
				trans.hide(frag_props);
			if (frag_cmds != null)
				trans.hide(frag_cmds);
			trans.commit();
		}
	}

	@Override
	protected void onStop() {
		if (Log.I)
			Log.i(TAG, "onStop");
		super.onStop();
		JniWrapper jdev = ReaderContext.getJniWrapper();
		// With no wrapper available the stop passes without saving anything.
		if (jdev != null)
			jdev.saveSettings("all");
		ReaderContext.stopCurrActivity(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.settings_config, menu);

		ActionBar abar = getSupportActionBar();
		abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if (id == R.id.edit_options) {
			Intent intent = new Intent(this, OptionsActivity.class);
			startActivity(intent);

		} else if (id == R.id.edit_gestures) {
			// Inflating replaces the areas editor layout entirely, so the fragment lookups in the
			// setters below find nothing afterwards.
			if (!(curret_view instanceof GesturesView)) {
				curret_view = (GesturesView) getLayoutInflater().inflate(R.layout.gestures_view, null, false);
				setContentView(curret_view);
			}
		} else if (id == R.id.btn_areas_save) {
			ReaderAreas.getInstance(this).saveAreas();
		} else if (id == R.id.edit_areas || id == R.id.btn_areas_edit || id == R.id.btn_areas_save || id == R.id.btn_areas_add) {
			// consumed without further action
		} else if (id == android.R.id.home) {
			finish();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Pushes the plain to all three fragments in one transaction, showing properties and hiding
	 * commands. With three plains, idx 2 selects the last one, while idx 5 or -1 passes null to
	 * every fragment.
	 */
	public void setSelectedPlain(int idx) {
		selected_plain = idx;
		ReaderAreas.Plain plain = getSelectedPlain();
		FragmentManager fmgr = getSupportFragmentManager();
		FragmentTransaction trans = fmgr.beginTransaction();
		Fragment frag = fmgr.findFragmentById(R.id.frag_area_props);
		if (frag instanceof PlainPropsFragment) {
			((PlainPropsFragment) frag).setSelectedPlain(plain);
			trans.show(frag);
		}
		frag = fmgr.findFragmentById(R.id.frag_area_cmds);
		if (frag instanceof PlainCmdsFragment) {
			((PlainCmdsFragment) frag).setSelectedPlain(plain);
			trans.hide(frag);
		}
		frag = fmgr.findFragmentById(R.id.frag_area_editor);
		if (frag instanceof PlainEditorFragment) {
			((PlainEditorFragment) frag).setSelectedPlain(plain);
		}
		trans.commit();
	}

	/**
	 * The commands fragment always receives the area first. The panes swap only when both exist
	 * and the commands pane's visibility disagrees with the new state, so repeated calls of the
	 * same kind commit nothing.
	 */
	public void setSelectedArea(ReaderAreas.Area area) {
		config_area = area;
		FragmentManager fmgr = getSupportFragmentManager();
		Fragment frag_props = fmgr.findFragmentById(R.id.frag_area_props);
		Fragment frag_cmds = fmgr.findFragmentById(R.id.frag_area_cmds);
		if (frag_cmds instanceof PlainCmdsFragment)
			((PlainCmdsFragment) frag_cmds).setSelectedArea(area);
		if (config_area != null) {
			if (frag_props != null && frag_cmds != null && frag_cmds.isHidden()) {
				FragmentTransaction trans = fmgr.beginTransaction();
				trans.show(frag_cmds);
				trans.hide(frag_props);
				trans.commit();
			}
		} else {
			if (frag_props != null && frag_cmds != null && !frag_cmds.isHidden()) {
				FragmentTransaction trans = fmgr.beginTransaction();
				trans.hide(frag_cmds);
				trans.show(frag_props);
				trans.commit();
			}
		}
	}

	public ReaderAreas.Plain getSelectedPlain() {
		List<ReaderAreas.Plain> plains = ReaderAreas.getInstance(this).getPlains();
		// The range check makes a stale index left over after plains are removed yield null
		// instead of throwing.
		return (selected_plain >= 0 && selected_plain < plains.size()) ? plains.get(selected_plain) : null;
	}

	public ReaderAreas.Area getSelectedArea() {
		return config_area;
	}
}
