/*
 * Builds an indeterminate platform progress dialog whose title comes from the arguments set in
 * newInstance; it has no buttons and never calls sendResult, so it reports no result.
 */
package com.cyvevo.bookstall.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.cyvevo.bookstall.R;

/**
 * An indeterminate progress dialog with the title given (a string resource, or -1 for none).
 */
public class ProgressDialog extends BaseDialogFragment {

    public static ProgressDialog newInstance(int code, int title) {
        ProgressDialog dlg = new ProgressDialog();
        Bundle args = makeArgs(code, null);
        args.putInt("title", title);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dlg = new android.app.ProgressDialog(getActivity());
        int title = getArguments().getInt("title");
        // Only a positive resource id sets a title, so -1 and 0 both leave it untitled.
        if (title > 0) {
            dlg.setTitle(title);
        }
        dlg.setMessage(getText(R.string.please_wait));
        dlg.setIndeterminate(true);
        return dlg;
    }
}
