/*
 * Runs a password-recovery action off the UI thread behind a progress dialog the user cannot
 * cancel, then hands the result back to the action. onPreExecute shows the dialog, doInBackground
 * stores the action's response in a field, and onPostExecute dismisses the dialog and passes that
 * field to the action's result callback. The response stays null when the action throws
 * IOException or no action was given.
 */
package com.cyvevo.bookland.auth;

import android.support.v4.app.FragmentActivity;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.PasswordRecoveryProcedureResponse;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ProgressDialog;
import com.cyvevo.bookland.util.AsyncTask;

import java.io.IOException;

class PasswordRecoveryTask extends AsyncTask<Void, Void, Void> {
    /**
     * Supplies the three things the task drives: the blocking call, the dialog text resource and
     * the result handler run after the dialog is gone.
     */
    interface PasswordRecoveryAction {
        PasswordRecoveryProcedureResponse execActionInBackground() throws IOException;
        int getProgressTextRes();
        void onPasswordRecoveryResult(PasswordRecoveryProcedureResponse response);
    }
    
    private PasswordRecoveryProcedureResponse mPasswordRecoveryProcedureResponse;
    private FragmentActivity mActivity;
    private ProgressDialog mProgressDialog;
    private PasswordRecoveryAction mAction;

    PasswordRecoveryTask(FragmentActivity activity, PasswordRecoveryAction action) {
        mActivity = activity;
        mAction = action;
    }
    
    @Override
    protected void onPreExecute() {
        mProgressDialog = ProgressDialog.newInstance(mActivity.getString(
                mAction != null ? mAction.getProgressTextRes() : R.string.progress_requesting_recovery));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show(mActivity.getSupportFragmentManager(), "dlg.progress");
    };

    @Override
    protected Void doInBackground(Void... params) {
        if (mAction != null) {
            try {
                mPasswordRecoveryProcedureResponse = mAction.execActionInBackground();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (mProgressDialog != null) {
            // Dismissing with state loss allowed avoids an exception when the task finishes after
            // the activity has saved its state.
            mProgressDialog.dismissAllowingStateLoss();
            mProgressDialog = null;
        }
        if (mAction != null) {
            mAction.onPasswordRecoveryResult(mPasswordRecoveryProcedureResponse);
        }
    }
}
