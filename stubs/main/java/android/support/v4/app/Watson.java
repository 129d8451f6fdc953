/*
 * Replacement of ActionBarSherlock's android.support.v4.app.Watson for support-v4 23. The one in
 * the ABS archive reads a FragmentActivity field that support-v4 23 changed, so the build leaves
 * it out. This one hands the options menu calls to the added fragments that have a visible menu,
 * reaching them through getSupportFragmentManager().
 */
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock.OnCreatePanelMenuListener;
import com.actionbarsherlock.ActionBarSherlock.OnMenuItemSelectedListener;
import com.actionbarsherlock.ActionBarSherlock.OnPreparePanelListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public abstract class Watson extends FragmentActivity implements OnCreatePanelMenuListener, OnPreparePanelListener, OnMenuItemSelectedListener {

	public interface OnCreateOptionsMenuListener {
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater);
	}

	public interface OnPrepareOptionsMenuListener {
		public void onPrepareOptionsMenu(Menu menu);
	}

	public interface OnOptionsItemSelectedListener {
		public boolean onOptionsItemSelected(MenuItem item);
	}

	/** Fragments whose menu items are in the current menu. */
	private ArrayList<Fragment> mCreatedMenus;

	/** The added fragments that show a menu now, in the order they were added. */
	private List<Fragment> menuFragments() {
		List<Fragment> result = new ArrayList<Fragment>();
		FragmentManager fm = getSupportFragmentManager();
		if (fm instanceof FragmentManagerImpl) {
			List<Fragment> added = ((FragmentManagerImpl) fm).mAdded;
			if (added != null) {
				for (Fragment f : added) {
					if (f != null && !f.mHidden && f.mHasMenu && f.mMenuVisible) {
						result.add(f);
					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		if (featureId != Window.FEATURE_OPTIONS_PANEL) {
			return false;
		}
		boolean result = onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		ArrayList<Fragment> newMenus = new ArrayList<Fragment>();
		for (Fragment f : menuFragments()) {
			if (f instanceof OnCreateOptionsMenuListener) {
				result = true;
				((OnCreateOptionsMenuListener) f).onCreateOptionsMenu(menu, inflater);
				newMenus.add(f);
			}
		}
		if (mCreatedMenus != null) {
			for (Fragment f : mCreatedMenus) {
				if (!newMenus.contains(f)) {
					f.onDestroyOptionsMenu();
				}
			}
		}
		mCreatedMenus = newMenus;
		return result;
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		if (featureId != Window.FEATURE_OPTIONS_PANEL) {
			return false;
		}
		boolean result = onPrepareOptionsMenu(menu);
		for (Fragment f : menuFragments()) {
			if (f instanceof OnPrepareOptionsMenuListener) {
				result = true;
				((OnPrepareOptionsMenuListener) f).onPrepareOptionsMenu(menu);
			}
		}
		return result && menu.hasVisibleItems();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (featureId != Window.FEATURE_OPTIONS_PANEL) {
			return false;
		}
		if (onOptionsItemSelected(item)) {
			return true;
		}
		for (Fragment f : menuFragments()) {
			if (f instanceof OnOptionsItemSelectedListener && ((OnOptionsItemSelectedListener) f).onOptionsItemSelected(item)) {
				return true;
			}
		}
		return false;
	}

	public abstract boolean onCreateOptionsMenu(Menu menu);

	public abstract boolean onPrepareOptionsMenu(Menu menu);

	public abstract boolean onOptionsItemSelected(MenuItem item);

	public abstract MenuInflater getSupportMenuInflater();
}
