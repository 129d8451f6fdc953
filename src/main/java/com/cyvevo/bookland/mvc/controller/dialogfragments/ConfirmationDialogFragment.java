/*
 * Asks the user to confirm, with a title, a message and two buttons whose labels can be
 * overridden. The answer goes to a Serializable listener kept in the fragment arguments, so the
 * listener is restored with the fragment. onCreateDialog reads the listener back before any button
 * can be pressed; either button calls the matching listener method and then dismisses. Subclasses
 * can reuse the listener field, the style and the dialog setup with their own layout.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.util.FragmentUtils;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;

import java.io.Serializable;

public class ConfirmationDialogFragment  extends DialogFragment {
	
	public static final String DIALOG_TAG = "ConfirmationDialogFragment.tag";
	protected static final String DIALOG_LISTENER_KEY = "dialog_id_key";
	private static final String TITLE_KEY = "title_key";
	private static final String MESSAGE_KEY = "message_key";
	private static final String POSITIVE_BUTTON_KEY = "positive_button_key";
	private static final String NEGATIVE_BUTTON_KEY = "negative_button_key";
	protected ConfirmationDialogListener confirmationListener;

	/**
	 * Stored with putSerializable, so implementations must be serializable for the arguments to be
	 * saved. Both methods receive the hosting activity at click time rather than holding one.
	 */
	public interface ConfirmationDialogListener extends Serializable {
		abstract public void onConfirm(FragmentActivity activity);
		abstract public void onCancel(FragmentActivity activity);
	}
	
	/**
	 * Shared by both buttons and told apart by view id; a click on any other view only dismisses.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FragmentActivity activity = getActivity();
			int viewId = v.getId();
			if (R.id.btn_ok == viewId) {
				confirmationListener.onConfirm(getActivity());

			} else if (R.id.btn_cancel == viewId) {
				confirmationListener.onCancel(getActivity());
			}

			dismiss();
			
		}
	};
	
    /**
     * Passes null labels, so both buttons keep the layout's own text.
     */
    public static void showDialog(FragmentActivity context, ConfirmationDialogListener listener, 
    		String title, String message) {
    	showDialog(context, listener, title, message, null, null);
    }
	public static void showDialog(FragmentActivity context, ConfirmationDialogListener listener, 
			String title, String message, String positiveButton, String negativeButton) {
		
		ConfirmationDialogFragment dialogFragment =
				newInstance(listener, title, message, positiveButton, negativeButton);
		
		FragmentUtils.showDialogSafely(context, dialogFragment,DIALOG_TAG);
	}

	/**
	 * Create confirmation dialog
	 * 
	 * @param title
	 *            - title text
	 * @param message
	 *            - message text
	 * @return created dialog
	 */
	public static ConfirmationDialogFragment newInstance (ConfirmationDialogListener listener,
			String title, String message, String positiveButtonText, String negativeButtonText) {
		
		ConfirmationDialogFragment confirmationDialog = new ConfirmationDialogFragment();
		Bundle args = new Bundle();

		args.putString(TITLE_KEY, title);
		args.putString(MESSAGE_KEY, message);
		// Empty or null labels are not stored, so onCreateView falls back to the layout's default
		// text.
		if (!TextUtils.isEmpty(positiveButtonText)) {
			args.putString(POSITIVE_BUTTON_KEY, positiveButtonText);
		}
		if (!TextUtils.isEmpty(negativeButtonText)) {
			args.putString(NEGATIVE_BUTTON_KEY, negativeButtonText);
		}
		args.putSerializable(DIALOG_LISTENER_KEY, listener);
		confirmationDialog.setArguments(args);
		return confirmationDialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int style = DialogFragment.STYLE_NO_TITLE;
		int theme = R.style.OST_Theme_Dialog_NoActionBar;
		setStyle(style, theme);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read here rather than in onCreateView because, when the fragment is shown as a dialog,
		// the framework calls onCreateDialog first, so the listener is set before the buttons
		// exist.
		confirmationListener = (ConfirmationDialogListener) getArguments()
				.getSerializable(DIALOG_LISTENER_KEY);

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// /Remove title bar
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout to use as dialog or embedded fragment
		View view = inflater
				.inflate(R.layout.dialogfragment_confirmation, container, false);
		
		Bundle args = getArguments();
		
		String title = args.getString(TITLE_KEY);

		if (!StringUtils.isEmptyOrNull(title )) {
			((TextView) view.findViewById(R.id.tv_dialog_title)).setText(args
					.getString(TITLE_KEY));
		} else {
			// Hides the whole title row when there is no title. Unlike the alert dialog, the
			// message is set as plain text, not HTML.
			view.findViewById(R.id.rl_dialog_title).setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.tv_message)).setText(args
				.getString(MESSAGE_KEY));
		Button okBtn = (Button) view.findViewById(R.id.btn_ok);
		Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);

		String positiveBtnText = args.getString(POSITIVE_BUTTON_KEY);
		String negativeBtnText = args.getString(NEGATIVE_BUTTON_KEY);
		if (!StringUtils.isEmptyOrNull(positiveBtnText)) {
			okBtn.setText(positiveBtnText);
		}
		if (!StringUtils.isEmptyOrNull(negativeBtnText)) {
			cancelBtn.setText(negativeBtnText);
		}
		
		okBtn.setOnClickListener(onClickListener);

		cancelBtn.setOnClickListener(onClickListener);

		return view;
	}
	
	/**
	 * Replaces any fragment already shown under tag, then shows dialog in a fresh transaction;
	 * failures are logged, not thrown.
	 */
	protected void showDialogSafely(DialogFragment dialog, String tag)  {
		
		FragmentTransaction ft = getTransactionAndFindRemovePreviousFragment(tag);
		
		try {
			dialog.show(ft, tag);
		} catch (Exception e) {
			OSTLogger.e("can't show dialog with tag: " + tag, e);
		}
	}
	
	/**
	 * The removal is committed in its own transaction because a committed transaction cannot be
	 * reused, so a new one is begun for the caller. If the lookup or commit throws, the error is
	 * logged and whichever transaction is current is returned.
	 */
	private FragmentTransaction getTransactionAndFindRemovePreviousFragment(
			String fragmentTag) {

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		try {
			// Find previous fragment and remove it
			Fragment prev = getFragmentManager().findFragmentByTag(fragmentTag);
			if (prev != null) {
				ft.remove(prev);
				ft.commit();
				ft = getFragmentManager().beginTransaction();
			}
		} catch (Exception e) {

			OSTLogger.e("can't close dialog" + fragmentTag, e);
		}

		return ft;

	}
}
