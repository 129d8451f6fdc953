package net.lanlelin.ui.theme.android;

import android.app.Activity;
import android.support.v4.app.Fragment;

import net.lanlelin.ui.theme.model.ITopObjectCfg;

/**
 * A fragment built from a theme config. A fragment re-created by the system finds its dialog
 * manager through the activity and its config by its tag.
 */
public class AndroidFragment extends Fragment implements IAndroidUiFragment {
	private IDialogManager dlgMgr;
	private ITopObjectCfg config;
	private boolean ui_added;

	public void preAttach(IDialogManager mgr, ITopObjectCfg cfg) {
		dlgMgr = mgr;
		config = cfg;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (dlgMgr == null && activity instanceof IAndroidUiActivity)
			dlgMgr = ((IAndroidUiActivity) activity).getDlgMgr();
		if (config == null && dlgMgr != null)
			config = dlgMgr.getFragmentConfig(getTag());
	}

	@Override
	public void onDestroy() {
		ui_added = false;
		super.onDestroy();
	}

	@Override
	public Fragment asFragment() {
		return this;
	}

	@Override
	public ITopObjectCfg getConfig() {
		return config;
	}

	@Override
	public IDialogManager getDlgMgr() {
		return dlgMgr;
	}

	public IAndroidUiActivity getUiActivity() {
		return dlgMgr == null ? null : dlgMgr.getUiActivity();
	}

	@Override
	public IAndroidUiItem getGuiParent() {
		return null;
	}

	@Override
	public IAndroidUiFragment getGuiFragment() {
		return this;
	}

	@Override
	public void update() {
	}

	/**
	 * Removes the fragment; the removal is kept even after the state was saved.
	 */
	@Override
	public void close() {
		ui_added = false;
		if (isAdded() && getFragmentManager() != null)
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}

	@Override
	public boolean interceptBackPressed() {
		return false;
	}

	@Override
	public boolean isUiAdded() {
		return ui_added;
	}

	@Override
	public void setUiAdded(boolean added) {
		ui_added = added;
	}
}
