/*
 * A DialogFragment that builds an indeterminate platform ProgressDialog showing the message passed
 * to newInstance.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate progress dialog showing the message given.
 */
public class ProgressDialog extends DialogFragment {

	private static final String MESSAGE_KEY = "message";

	public static ProgressDialog newInstance(String message) {
		ProgressDialog dialog = new ProgressDialog();
		Bundle args = new Bundle();
		args.putString(MESSAGE_KEY, message);
		// The message is kept in the arguments, which the framework restores when it recreates the
		// fragment, so onCreateDialog can read it again after a configuration change.
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
		dialog.setMessage(getArguments().getString(MESSAGE_KEY));
		dialog.setIndeterminate(true);
		return dialog;
	}
}
