package com.cyvevo.bookland.mvc.controller.activity;

import android.app.ProgressDialog;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.mvc.controller.dialogfragments.AlertDialogFragment;
import com.cyvevo.bookland.util.FragmentUtils;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.util.Utils;

import java.io.File;

/**
 * Base of the store's screens: the sliding menu and action bar of {@link BaseSlidingActivity},
 * with the store's progress and no-internet dialogs and the opening of a downloaded book.
 */
public class BaseActivity extends BaseSlidingActivity {

	private static final int NO_INTERNET_DIALOG_ID = 1;
	private static final String NO_INTERNET_DIALOG_TAG = "BaseActivity.no_internet";

	private ProgressDialog progressDialog;

	public void showNoInternetDialog() {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(NO_INTERNET_DIALOG_ID,
				getString(R.string.error_no_internet_title), getString(R.string.error_no_internet));
		FragmentUtils.showDialogSafely(this, dialog, NO_INTERNET_DIALOG_TAG);
	}

	public void showProgressDialog(String message, boolean cancelable) {
		dismissProgressDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Opens the book file in the reader.
	 */
	public void openBookFile(File file) {
		Utils.launchReader(file.getAbsolutePath(), this);
	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		super.onDestroy();
	}
}
