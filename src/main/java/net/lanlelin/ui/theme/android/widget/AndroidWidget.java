package net.lanlelin.ui.theme.android.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.IAndroidUiFragment;
import net.lanlelin.ui.theme.android.IAndroidUiItem;
import net.lanlelin.ui.theme.android.IAndroidUiParent;
import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.control.Action;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

/**
 * A widget of a dialog, shown as a child fragment of the item it is in. Its config may hide it
 * ("visible") or disable it ("enabled") with a JEXL expression, such as
 * "prop:get('bookviewer.tts.can_play') == 'true'", evaluated on every update.
 */
public class AndroidWidget extends Fragment implements IAndroidUiParent {
	private static final List<LayoutMode> AUTO_MODES = Collections.singletonList(LayoutMode.AUTO);

	private IAndroidUiParent parent;
	private IDialogManager dlgMgr;
	private IWidget config;

	public static void initialize(AndroidWidget inst, IAndroidUiParent parent, IDialogManager mgr, IWidget cfg) {
		inst.parent = parent;
		inst.dlgMgr = mgr;
		inst.config = cfg;
	}

	/**
	 * Replaces the child fragments of fm by the widgets of the configs, in order, in the
	 * container. Widgets re-created by the system without their config are dropped.
	 */
	public static void addWidgets(IAndroidUiParent parent, FragmentManager fm, ViewGroup container, List<IWidget> configs) {
		FragmentTransaction ft = fm.beginTransaction();
		List<Fragment> old = fm.getFragments();
		if (old != null) {
			for (Fragment f : old) {
				if (f != null)
					ft.remove(f);
			}
		}
		for (IWidget wcfg : configs) {
			AndroidWidget w = parent.getDlgMgr().makeWidget(parent, wcfg);
			if (w != null && !w.isAdded())
				ft.add(container.getId(), w);
		}
		ft.commitAllowingStateLoss();
	}

	@Override
	public IWidget getConfig() {
		return config;
	}

	@Override
	public IDialogManager getDlgMgr() {
		return dlgMgr;
	}

	@Override
	public IAndroidUiParent getGuiParent() {
		return parent;
	}

	@Override
	public IAndroidUiFragment getGuiFragment() {
		return parent == null ? null : parent.getGuiFragment();
	}

	/** The layouts this widget can take, best first. */
	public List<LayoutMode> getLayoutModes() {
		return AUTO_MODES;
	}

	/** Fires the config's "action", if it has one. */
	protected void fireAction() {
		String cmd = config.getString("action", null);
		if (cmd != null && cmd.length() > 0)
			dlgMgr.fireAction(new Action(cmd), this);
	}

	@Override
	public void update() {
		View view = getView();
		if (view != null && config != null) {
			view.setVisibility(Utils.evalCondition(this, config.getString("visible", null), true) ? View.VISIBLE : View.GONE);
			view.setEnabled(Utils.evalCondition(this, config.getString("enabled", null), true));
		}
		if (isAdded()) {
			List<Fragment> list = getChildFragmentManager().getFragments();
			if (list != null) {
				for (Fragment f : list) {
					if (f instanceof IAndroidUiItem && f.isAdded())
						((IAndroidUiItem) f).update();
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		update();
	}

	@Override
	public void onDestroy() {
		if (dlgMgr != null)
			dlgMgr.onUiItemDetach(this);
		super.onDestroy();
	}
}
