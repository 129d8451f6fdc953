/*
 * Serves as the base reader activity, hosting transient interaction states as fragments added to
 * the reader frame under fixed string tags: dragging, scaling, page animation, and the TOC and
 * menu drawers. Each start method looks up its tag and adds a new fragment only when none is
 * present or the found one is not marked as added. It then commits allowing state loss and flushes
 * pending transactions at once, and the stop methods remove by tag through stopFragment. Mode
 * switches for the context dialog, crop editor and screenshot editor write their data into
 * ReaderContext's static fields. The class also serves GUI properties from a key map and keeps the
 * translate-dialog pin and hide flags across recreation.
 */
package com.cyvevo.bookviewer;

import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.dialog.BaseDrawerState;
import com.cyvevo.bookviewer.dialog.DialogManager;
import com.cyvevo.bookviewer.dialog.DragAreaState;
import com.cyvevo.bookviewer.dialog.MenuDrawerState;
import com.cyvevo.bookviewer.dialog.PageAnimationState;
import com.cyvevo.bookviewer.dialog.ScalingState;
import com.cyvevo.bookviewer.dialog.StateFragment;
import com.cyvevo.bookviewer.dialog.TOCDrawerState;
import com.cyvevo.bookviewer.lib.ScrControl;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrSelection;

import java.util.HashMap;

import net.lanlelin.ui.theme.android.IAndroidUiActivity;
import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.model.IActivityCfg;
import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IPropertyProvider;
import net.lanlelin.ui.theme.model.PropertyType;

public class StateActivity extends SherlockFragmentActivity implements IAndroidUiActivity, IPropertyProvider {

	/**
	 * Property descriptor whose value is read from the current ReaderActivity, not from the
	 * activity that registered it. The one-argument form defaults to a string type and the
	 * description "{}".
	 */
	protected static class GuiPropertyInfo implements IPropertyInfo {
		private final String key;
		private final PropertyType type;
		private final String descr;

		public GuiPropertyInfo(String key) {
			// Interning lets getAppsPropertyValue, which compares keys by reference against
			// literals, match these keys.
			this.key = key.intern();
			this.type = PropertyType.Str;
			this.descr = "{}";
		}

		public GuiPropertyInfo(String key, PropertyType type, String descr) {
			this.key = key.intern();
			this.type = type;
			this.descr = descr;
		}

		public String getKey() {
			return key;
		}

		public IPropertyProvider getProvider() {
			return ReaderContext.getReaderActivity();
		}

		public PropertyType getType() {
			return type;
		}

		public String getValue() {
			ReaderActivity ract = ReaderContext.getReaderActivity();
			// An empty string stands in when no reader activity is current.
			return ract == null ? "" : ract.getAppsPropertyValue(key);
		}

		public String getDescription() {
			return descr;
		}
	}

	private static final String TAG = "STATE ACT";

	public ReaderFrame frame;
	private IActivityCfg config;

	protected boolean pinned_translate_dialog;
	protected boolean hidden_translate_dialog;
	public DialogManager dmgr;
	/**
	 * Re-entrancy guard for execPendingTransactions.
	 */
	private boolean executing_pending_transactions;
	/**
	 * Keyed by interned property key; registering a second descriptor with the same key replaces
	 * the first.
	 */
	private final HashMap<String, GuiPropertyInfo> guiPropsMap = new HashMap<String, GuiPropertyInfo>();
	/**
	 * True from onStop until the next onStart.
	 */
	private boolean stopping_activity;

	protected final void registerGuiPropertyInfo(GuiPropertyInfo pi) {
		guiPropsMap.put(pi.getKey(), pi);
	}

	@Override
	public IActivityCfg getConfig() {
		return config;
	}

	@Override
	public IDialogManager getDlgMgr() {
		return dmgr;
	}

	@Override
	public FragmentActivity asActivity() {
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		config = ReaderContext.getActivityCfg("book_reader_activity");
		dmgr = new DialogManager(this);

		frame = new ReaderFrame(this);
		this.setContentView(frame);
		// The hidden flag is restored only together with the pin, because onSaveInstanceState
		// writes both keys only while pinned.
		if (savedInstanceState != null && savedInstanceState.getBoolean("pinned-translate-dialog")) {
			pinned_translate_dialog = true;
			hidden_translate_dialog = savedInstanceState.getBoolean("hidden-translate-dialog");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (pinned_translate_dialog) {
			outState.putBoolean("pinned-translate-dialog", true);
			outState.putBoolean("hidden-translate-dialog", hidden_translate_dialog);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		stopping_activity = false;
		dmgr.onActivityStart();
		super.onStart();
	}

	@Override
	protected void onStop() {
		stopping_activity = true;
		dmgr.onActivityStop();
		super.onStop();
	}

	public boolean isStoppingActivity() {
		return stopping_activity;
	}

	public Fragment getFragment(String ui_id) {
		return getSupportFragmentManager().findFragmentByTag(ui_id);
	}

	/**
	 * Tests only that a fragment with this tag is known to the manager, not its visibility or
	 * lifecycle state.
	 */
	public boolean isFragmentStarted(String ui_id) {
		return getSupportFragmentManager().findFragmentByTag(ui_id) != null;
	}

	public void setTranslationPinned(boolean on) {
		pinned_translate_dialog = on;
	}

	public void setTranslationHidden(boolean on) {
		hidden_translate_dialog = on;
	}

	public boolean isTranslationPinned() {
		return pinned_translate_dialog;
	}

	public boolean isTranslationHidden() {
		return hidden_translate_dialog;
	}

	/**
	 * Has an effect only in READER mode: it stores the touch point, command, selection, link and
	 * image for the context dialog and raises ctx_dlg. With a null smgr, the view id becomes 0 and
	 * the previous link and image are kept.
	 */
	public void toContextDialog(int x, int y, String cmd, ScrManager smgr, int dist_to_link, ScrSelection ssel) {
		if (ReaderContext.reader_mode == ReaderMode.READER) {
			ReaderContext.ctx_dlg_smgr_id = smgr == null ? 0 : smgr.reader.view_id;
			ReaderContext.setSelection(ssel);
			ReaderContext.ctx_dlg_x = x;
			ReaderContext.ctx_dlg_y = y;
			ReaderContext.ctx_dlg_cmd = cmd;
			ReaderContext.ctx_dlg_link = smgr == null ? ReaderContext.ctx_dlg_link : smgr.takeLinkAt(x, y, dist_to_link);
			ReaderContext.ctx_dlg_image = smgr == null ? ReaderContext.ctx_dlg_image : smgr.takeImageAt(x, y);
			ReaderContext.ctx_dlg = true;
		}
	}

	/**
	 * Clears the selection only when entering crop mode; page, mode and rectangle are updated on
	 * every call. The modes "auto", "reset" and "none" get no drag controls, and any other mode
	 * needs a non-null smgr to build them.
	 */
	public void toCropEditor(ScrManager smgr, RectF book_crop_rect, String mode, int vpage) {
		if (ReaderContext.getMode() != ReaderMode.CROP_EDITOR) {
			ReaderContext.setSelection(null);
			ReaderContext.reader_mode = ReaderMode.CROP_EDITOR;
		}
		ReaderContext.crop_dlg_pgno = vpage;
		ReaderContext.crop_dlg_mode = mode;
		ReaderContext.setCropRect(book_crop_rect);

		if (mode == "auto" || mode == "reset" || mode == "none") {
			ReaderContext.drag_controls = null;
		} else {
			// Nine controls with the same codes that toScreenshot uses.
			ReaderContext.drag_controls = new ReaderContext.DragControls(smgr.smgr_id,
					new ScrControl(smgr.smgr_id, 32),
					new ScrControl(smgr.smgr_id, 2),
					new ScrControl(smgr.smgr_id, 4),
					new ScrControl(smgr.smgr_id, 8),
					new ScrControl(smgr.smgr_id, 16),
					new ScrControl(smgr.smgr_id, 6),
					new ScrControl(smgr.smgr_id, 18),
					new ScrControl(smgr.smgr_id, 12),
					new ScrControl(smgr.smgr_id, 24));
		}
	}

	/**
	 * Acts only with a selection and only when not already in SHOT_EDITOR, so repeat calls keep
	 * the first rectangle. For x=100, y=200 and delta=10 the rectangle is (90,190)-(110,210).
	 */
	public void toScreenshot(ScrSelection ssel, int x, int y, int delta) {
		if (ssel != null && ReaderContext.getMode() != ReaderMode.SHOT_EDITOR) {
			// set screenshot mode
			ReaderContext.reader_mode = ReaderMode.SHOT_EDITOR;
			ReaderContext.ctx_dlg_smgr_id = ssel.smgr_id;
			ReaderContext.setSelection(ssel);
			// save original shot coords
			ReaderContext.orig_shot_rect.set(x - delta, y - delta, x + delta, y + delta);
			// make controls for primary touch point
			ReaderContext.scrn_ctrl_rect.set(ReaderContext.orig_shot_rect);
			ReaderContext.drag_controls = new ReaderContext.DragControls(
					ssel.smgr_id,
					new ScrControl(ssel.smgr_id, 32),
					new ScrControl(ssel.smgr_id, 2),
					new ScrControl(ssel.smgr_id, 4),
					new ScrControl(ssel.smgr_id, 8),
					new ScrControl(ssel.smgr_id, 16),
					new ScrControl(ssel.smgr_id, 6),
					new ScrControl(ssel.smgr_id, 18),
					new ScrControl(ssel.smgr_id, 12),
					new ScrControl(ssel.smgr_id, 24) );
			// select exact control
			ReaderContext.drag_controls.sctrls[0].anchor.set(x, y);
			ReaderContext.setCurrControl(ReaderContext.drag_controls.sctrls[0], x, y, false);
		}
	}

	/**
	 * Returns true only when a new fragment was added, and false when one with the tag is already
	 * added. Unlike the other starts, it does not wait for a stable frame transition.
	 */
	public synchronized boolean startDragCommand(boolean vertical, String cmd, int x, int y, float value) {
		boolean result = false;
		String ui_id = "drag_area_fragment";
		DragAreaState fr = (DragAreaState) getFragment(ui_id);
		if (fr == null || !fr.isUiAdded()) {
			if (Log.I)
				Log.i(TAG, "startDragCommand: %s", cmd);
			fr = DragAreaState.makeInstance(vertical, cmd, x, y, value);
			// Flushing right after the commit lets getFragment find the new fragment by tag on the
			// next call, which is what blocks a duplicate start.
			getSupportFragmentManager().beginTransaction().add(frame.getId(), fr, ui_id).commitAllowingStateLoss();
			fr.setUiAdded(true);
			execPendingTransactions();
			result = true;
		}
		return result;
	}

	public synchronized boolean startScalingCommand(float scale0, float min_scale, float max_scale) {
		boolean result = false;
		String ui_id = "scaling_state_fragment";
		ScalingState fr = (ScalingState) getFragment(ui_id);
		if (fr == null || !fr.isUiAdded()) {
			// While the frame's transition is unstable, the call refuses and returns false instead
			// of stacking a state on top.
			if (!frame.hasStableTransion())
				return result;
			if (Log.I)
				Log.i(TAG, "startScalingCommand: %.3f (%.3f : %.3f)", scale0, min_scale, max_scale);
			fr = ScalingState.makeInstance(scale0, min_scale, max_scale);
			getSupportFragmentManager().beginTransaction().add(frame.getId(), fr, ui_id).commitAllowingStateLoss();
			fr.setUiAdded(true);
			execPendingTransactions();
			result = true;
		}
		return result;
	}

	public synchronized boolean startInteractivePageAnimation(ScrPos pos, int x0, int y0, boolean forward, int angle) {
		boolean result = false;

		if (pos == null)
			return result;

		String ui_id = "page_animation_fragment";
		PageAnimationState fr = (PageAnimationState) getFragment(ui_id);
		if (fr == null || !fr.isUiAdded()) {
			if (!frame.hasStableTransion())
				return result;
			if (Log.I)
				Log.i(TAG, "startInteractivePageAnimation");
			// The cast requires this activity to be a ReaderActivity.
			fr = PageAnimationState.makeInteractiveInstance((ReaderActivity) this, pos, x0, y0, forward, angle);
			getSupportFragmentManager().beginTransaction().add(frame.getId(), fr, ui_id).commitAllowingStateLoss();
			fr.setUiAdded(true);
			execPendingTransactions();
			result = true;
		}
		return result;
	}

	public synchronized boolean startAutonomousPageAnimation(ScrPos pos, boolean forward, int angle) {
		boolean result = false;

		if (pos == null)
			return result;

		String ui_id = "page_animation_fragment";
		PageAnimationState fr = (PageAnimationState) getFragment(ui_id);
		if (fr == null || !fr.isUiAdded()) {
			// Unlike the interactive variant, this asks the frame to repaint before giving up.
			if (!frame.hasStableTransion()) {
				frame.requestRepaint(true);
				return result;
			}
			if (Log.I)
				Log.i(TAG, "startAutonomousPageAnimation");
			PageAnimationState anim_fr = PageAnimationState.makeAutonomousInstance((ReaderActivity) this, pos, forward, angle);
			// With the cover display the animation runs directly and no fragment is registered
			// under the tag.
			if (ReaderContext.useCoverDisplay) {
				anim_fr.startAnimation(this);
				result = true;
			} else {
				getSupportFragmentManager().beginTransaction().add(frame.getId(), anim_fr, ui_id).commitAllowingStateLoss();
				anim_fr.setUiAdded(true);
				execPendingTransactions();
				result = true;
			}
		}
		return result;
	}

	public synchronized boolean startTOCAnimation(int initial_page, int x0, int y0, boolean rtl, boolean interactive) {
		boolean result = false;
		String ui_id = "toc_drawer_fragment";
		TOCDrawerState fr = (TOCDrawerState) getFragment(ui_id);
		if (fr == null || !fr.isUiAdded()) {
			if (!frame.hasStableTransion())
				return result;
			// Open dialogs are closed before a drawer is shown.
			dmgr.closeAllActionEnd();
			if (Log.I)
				Log.i(TAG, "startTOCAnimation");
			fr = TOCDrawerState.makeInstance(this, x0, y0, rtl, interactive);
			// The initial page is stored on the class, after the instance exists.
			TOCDrawerState.setInitialPage(initial_page);
			getSupportFragmentManager().beginTransaction().add(frame.getId(), fr, ui_id).commitAllowingStateLoss();
			fr.setUiAdded(true);
			execPendingTransactions();
			result = true;
		}
		return result;
	}

	public synchronized boolean startMenuAnimation(int x0, int y0, boolean interactive) {
		boolean result = false;
		String ui_id = "menu_drawer_fragment";
		MenuDrawerState fr = (MenuDrawerState) getFragment(ui_id);
		if (fr == null || !fr.isUiAdded()) {
			if (!frame.hasStableTransion())
				return result;
			dmgr.closeAllActionEnd();
			if (Log.I)
				Log.i(TAG, "startMenuAnimation");
			// The menu drawer always opens with rtl false.
			fr = MenuDrawerState.makeInstance(this, x0, y0, false, interactive);
			getSupportFragmentManager().beginTransaction().add(frame.getId(), fr, ui_id).commitAllowingStateLoss();
			fr.setUiAdded(true);
			execPendingTransactions();
			result = true;
		}
		return result;
	}

	public boolean stopAllDrawers() {
		// The non-short-circuit | removes both drawers even when the first one was found.
		return stopFragment("menu_drawer_fragment", true) | stopFragment("toc_drawer_fragment", true);
	}

	public boolean stopDragCommand() {
		return stopFragment("drag_area_fragment", true);
	}

	public boolean stopScalingCommand() {
		return stopFragment("scaling_state_fragment", true);
	}

	public boolean stopPageAnimation() {
		return stopFragment("page_animation_fragment", true);
	}

	public boolean stopStateFragment(StateFragment fr) {
		// A StateFragment is removed by its config name used as the tag; null or not-added
		// fragments give false.
		return fr == null || !fr.isAdded() ? false : stopFragment(fr.getConfig().name, true);
	}

	public boolean keepBookmarking() {
		// Short-circuits, so only the first open dialog in this order is told to keep its state;
		// the result is true if any was found.
		return keepStateOnStop("edit_bookmark_dialog") ||
				keepStateOnStop("edit_bookmark_color_dialog") ||
				keepStateOnStop("edit_bookmark_icon_dialog") ||
				keepStateOnStop("edit_bookmark_note_dialog") ||
				keepStateOnStop("screenshot_dialog");
	}

	public boolean keepContextMenu() {
		return keepStateOnStop("context_dialog");
	}

	public boolean keepOnTextSelection() {
		return keepBookmarking() || keepContextMenu();
	}

	/**
	 * Removes without flushing; the result is true if at least one of the four was present.
	 */
	public boolean stopBookmarkingFragments() {
		boolean stopped = false;
		stopped |= stopFragment("edit_bookmark_dialog", false);
		stopped |= stopFragment("edit_bookmark_color_dialog", false);
		stopped |= stopFragment("edit_bookmark_icon_dialog", false);
		stopped |= stopFragment("edit_bookmark_note_dialog", false);
		return stopped;
	}

	/**
	 * Only AndroidDialog fragments count; any other fragment under the tag gives false.
	 */
	public boolean keepStateOnStop(String ui_id) {
		boolean result = false;
		if (isFragmentStarted(ui_id)) {
			Fragment fr = getFragment(ui_id);
			if (fr instanceof AndroidDialog) {
				((AndroidDialog) fr).keepStateOnStop();
				result = true;
			}
		}
		return result;
	}

	private synchronized boolean stopFragment(String ui_id, boolean exec_pending) {
		boolean result = false;
		Fragment fr = getSupportFragmentManager().findFragmentByTag(ui_id);
		if (fr != null) {
			// pending transactions can only be executed on the main thread
			exec_pending = exec_pending && Looper.myLooper() == Looper.getMainLooper();
			if (Log.I)
				Log.i(TAG, "stopFragment %s (exec pending=%b)", ui_id, exec_pending);
			getSupportFragmentManager().beginTransaction().remove(fr).commitAllowingStateLoss();
			if (exec_pending)
				execPendingTransactions();
			// Removing either drawer also resets the shared closed flag in BaseDrawerState.
			if ("toc_drawer_fragment".equals(ui_id) || "menu_drawer_fragment".equals(ui_id))
				BaseDrawerState.setClosed();
			result = true;
		}
		return result;
	}

	public IPropertyInfo getAppsPropertyInfo(String key) {
		IPropertyInfo pi = guiPropsMap.get(key);
		return pi == null ? null : pi;
	}

	public String describeAppsProperty(String key) {
		GuiPropertyInfo pi = guiPropsMap.get(key);
		// An unknown key yields the same "{}" default as the one-argument GuiPropertyInfo.
		return pi == null ? "{}" : pi.getDescription();
	}

	public String getAppsPropertyValue(String key) {
		// Answers only the two translate-dialog keys and gives "" for all others. Keys are
		// compared by reference, so callers pass the interned strings.
		return key == "bookviewer.pinned_translate_dialog" ? Boolean.toString(pinned_translate_dialog) :
			key == "bookviewer.hidden_translate_dialog" ? Boolean.toString(hidden_translate_dialog) : "";
	}

	public boolean setAppsPropertyValue(String key, Object value) {
		// Properties are read-only here; every set attempt reports false.
		return false;
	}

	public final void execPendingTransactions() {
		// A nested call made while the flush is running returns immediately, and the finally block
		// clears the flag even if the flush throws.
		if (executing_pending_transactions)
			return;
		executing_pending_transactions = true;
		try {
			getSupportFragmentManager().executePendingTransactions();
		} finally {
			executing_pending_transactions = false;
		}
	}
}
