package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * An indeterminate progress dialog showing the given message.
 */
public class ProgressDialog extends SherlockDialogFragment {

	private static final String ARG_MESSAGE = "message";

	public static ProgressDialog newInstance(String message) {
		ProgressDialog dialog = new ProgressDialog();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
		dialog.setMessage(getArguments().getString(ARG_MESSAGE));
		dialog.setIndeterminate(true);
		return dialog;
	}
}
