package net.lanlelin.ui.theme.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.List;

import net.lanlelin.ui.theme.android.IAndroidUiActivity;
import net.lanlelin.ui.theme.android.IAndroidUiDialog;
import net.lanlelin.ui.theme.android.IAndroidUiFragment;
import net.lanlelin.ui.theme.android.IAndroidUiItem;
import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.Align;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.IDialogCfg;

/**
 * A dialog built from a theme config: a window without a title or frame that shows its content
 * view (the layout given to the constructor, or what a subclass builds) over the activity, which
 * keeps getting the touches outside it. A movable dialog is dragged where isDraggableAt allows.
 * A dialog re-created by the system finds its dialog manager through the activity and its config
 * by its tag.
 */
public class AndroidDialog extends DialogFragment implements IAndroidUiDialog {
	private final int layout_id;
	private IDialogManager dlgMgr;
	private IDialogCfg config;
	private IAndroidUiActivity ui_activity;
	private boolean ui_added;
	/** Set by keepStateOnStop, cleared when the dialog starts again. */
	protected boolean keep_state_on_stop;
	private View content_view;
	private FrameLayout wrapper_view;
	private float drag_x, drag_y;
	private boolean dragging;

	public AndroidDialog(int layout_id) {
		this.layout_id = layout_id;
	}

	public void preAttach(IDialogManager mgr, IDialogCfg cfg) {
		dlgMgr = mgr;
		config = cfg;
		ui_activity = mgr.getUiActivity();
	}

	public IAndroidUiActivity getUiActivity() {
		return ui_activity;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (dlgMgr == null && activity instanceof IAndroidUiActivity)
			dlgMgr = ((IAndroidUiActivity) activity).getDlgMgr();
		if (dlgMgr != null) {
			if (config == null)
				config = dlgMgr.getDialogConfig(getTag());
			ui_activity = dlgMgr.getUiActivity();
			dlgMgr.onDialogAttach(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dlg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (layout_id == 0)
			return null;
		return setContentView(inflater.inflate(layout_id, container, false));
	}

	/**
	 * Wraps the content in the view the dialog shows, styled by the config's "background", and
	 * returns the wrapper for onCreateView.
	 */
	public View setContentView(View view) {
		content_view = view;
		wrapper_view = new FrameLayout(view.getContext());
		wrapper_view.addView(view);
		Utils.setBackground(wrapper_view, this, config);
		wrapper_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				return onDragTouch(ev);
			}
		});
		return wrapper_view;
	}

	public View getContentView() {
		return content_view;
	}

	public View getWrapperView() {
		return wrapper_view;
	}

	private boolean onDragTouch(MotionEvent ev) {
		Dialog dlg = getDialog();
		if (dlg == null || dlg.getWindow() == null)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragging = isMovable() && isDraggableAt((int) ev.getX(), (int) ev.getY());
			drag_x = ev.getRawX();
			drag_y = ev.getRawY();
			return dragging;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
				lp.x += Math.round(ev.getRawX() - drag_x);
				lp.y += Math.round(ev.getRawY() - drag_y);
				drag_x = ev.getRawX();
				drag_y = ev.getRawY();
				dlg.getWindow().setAttributes(lp);
			}
			return dragging;
		default:
			boolean was = dragging;
			dragging = false;
			return was;
		}
	}

	@Override
	public void onStart() {
		keep_state_on_stop = false;
		super.onStart();
		Dialog dlg = getDialog();
		if (dlg != null && dlg.getWindow() != null) {
			Window win = dlg.getWindow();
			win.setBackgroundDrawable(new ColorDrawable(0));
			win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			win.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			win.setGravity(getGravity());
			win.setLayout(getDesiredWidth(), getDesiredHeight());
		}
		if (dlgMgr != null)
			dlgMgr.onDialogStart(this);
		update();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (dlgMgr != null)
			dlgMgr.onDialogStop(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		ui_added = false;
		super.onDismiss(dialog);
	}

	@Override
	public void onDestroy() {
		ui_added = false;
		if (dlgMgr != null)
			dlgMgr.onUiItemDetach(this);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		ui_activity = null;
		super.onDetach();
	}

	public int getGravity() {
		return Gravity.CENTER;
	}

	/** The screen's width when the config's "align" is "fill", else the content's. */
	public int getDesiredWidth() {
		return config != null && Align.valueOfString(config.getString("align", null)) == Align.FILL
				? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	public int getDesiredHeight() {
		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	public boolean isMovable() {
		return false;
	}

	/** x and y are in the dialog's window. */
	public boolean isDraggableAt(int x, int y) {
		return true;
	}

	/** The next stop leaves the state the dialog works on (the selection...) as it is. */
	public void keepStateOnStop() {
		keep_state_on_stop = true;
	}

	protected void setBackground(View view, GUIObject cfg) {
		Utils.setBackground(view, this, cfg);
	}

	@Override
	public Fragment asFragment() {
		return this;
	}

	@Override
	public IDialogCfg getConfig() {
		return config;
	}

	@Override
	public IDialogManager getDlgMgr() {
		return dlgMgr;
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
	public void showDialog() {
		update();
	}

	/** Updates the widgets the dialog shows. */
	@Override
	public void update() {
		if (!isAdded())
			return;
		List<Fragment> list = getChildFragmentManager().getFragments();
		if (list != null) {
			for (Fragment f : list) {
				if (f instanceof IAndroidUiItem && f.isAdded())
					((IAndroidUiItem) f).update();
			}
		}
	}

	@Override
	public void close() {
		ui_added = false;
		if (isAdded())
			dismissAllowingStateLoss();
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
