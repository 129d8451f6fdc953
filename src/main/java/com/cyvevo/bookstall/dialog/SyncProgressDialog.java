package com.cyvevo.bookstall.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.cyvevo.bookstall.R;

/**
 * Progress shown while the reading data is synchronized; the library closes it (tag
 * "sync_progress_dialog") when the sync ends.
 */
public class SyncProgressDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dlg = new android.app.ProgressDialog(getActivity());
        dlg.setMessage(getText(R.string.sync_in_progress));
        dlg.setIndeterminate(true);
        return dlg;
    }
}
