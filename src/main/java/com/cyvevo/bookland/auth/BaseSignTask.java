/*
 * Runs a sign-in in the background behind a non-cancelable progress dialog, then stores the
 * account on the device and fetches the user's LCP keys. Subclasses implement sign(), which must
 * set accessToken and accountInfo for the sign-in to count as a success. doInBackground records
 * failures in exception and lcpException instead of throwing, and onPostExecute reads them on the
 * UI thread to notify the account model, the callback and the user. A failure to get LCP keys does
 * not fail the sign-in; it only adds an error toast.
 */
package com.cyvevo.bookland.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccessToken;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ProgressDialog;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.pbdrm.PbDrmManager;

import java.io.IOException;

import org.json.JSONException;

abstract class BaseSignTask extends AsyncTask<String, Void, Boolean> {
    protected String user;
    protected String password;
    protected OnStoreTaskCallback storeTaskCallback;
    protected Context context;
    protected FragmentManager fragmentManager;
    protected int successMsgRes;
    /**
     * Holds the failure from sign() or from the LCP key stage; onPostExecute passes it to
     * onHandleError only when no LCP message is shown.
     */
    protected Exception exception;
    protected LcpException lcpException;
    protected ProgressDialog progressDialog;
    protected AccountManager accountManager;
    protected AccessToken accessToken;
    protected AccountInfo accountInfo;

    interface OnStoreTaskCallback {
        void onSigned(boolean success);

        void onHandleError(Exception exception);
    }

    BaseSignTask(FragmentActivity activity,
                 OnStoreTaskCallback storeTaskCallback, int successMsgRes) {
        context = activity.getApplicationContext();
        fragmentManager = activity.getSupportFragmentManager();
        accountManager = AccountManager.get(context);
        this.storeTaskCallback = storeTaskCallback;
        this.successMsgRes = successMsgRes;
    }

    protected abstract void sign() throws IOException,
            InterruptedException, JSONException;

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.newInstance(context
                .getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show(fragmentManager, "dlg.login.progress");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // Before signing in, the viewer is closed, old LCP keys are cleared and the stored
            // lcp_err is reset to empty, so no keys or error from an earlier sign-in remain if
            // this one fails.
            GlobalUtils.killViewer();

            PbDrmManager.setLCPDRMUserKeys(null);
            SharedPreferences prefs = context.getSharedPreferences(
                    "store_account_prefs", Context.MODE_MULTI_PROCESS);
            prefs.edit().putString("lcp_err", "").commit();
            sign();
            // Both values must be set by sign(); if either is null the task returns false and
            // leaves exception as it was, possibly null.
            if (null != accessToken && null != accountInfo) {
                Account account = StoreAccount.getAccount(user);
                // addAccountExplicitly does nothing for an account that already exists, so
                // setPassword follows to update the password in that case.
                accountManager.addAccountExplicitly(account, password, null);
                accountManager.setPassword(account, password);
                StoreAccount.setAccountInfo(accountManager, account, accountInfo);
                StoreAccount.setAccessToken(accountManager, account, accessToken);
                try {
                    CommunicationManager.LcpInfo lcpInfo = ManagersFactory.getCommunicationManager()
                            .getLcpKeys(accessToken.getToken());
                    String[] lcpKeys = lcpInfo.lcpKeys;
                    if (null != lcpKeys) {
                        PbDrmManager.setLCPDRMUserKeys(lcpKeys);
                    } else {
                        // A null key array becomes an LcpException that carries the server's
                        // message code when one is present.
                        LcpException e = new LcpException("lcp_error");
                        if (null != lcpInfo.responseLcpKeys.message)
                            e.setErrCode(lcpInfo.responseLcpKeys.message.code);
                        throw e;
                    }
                } catch (Exception e) {
                    // Every failure in this stage sets lcpException, so onPostExecute always shows
                    // an LCP toast for it; the error code, or "unknown err", is saved as lcp_err
                    // in the shared preferences.
                    String lcpErr = "unknown err";
                    if (e instanceof LcpException) {
                        lcpException = (LcpException) e;
                        String err = lcpException.getErrCode();
                        if (null != err)
                            lcpErr = err;
                    } else
                        lcpException = new LcpException("lcp_error");
                    prefs.edit()
                            .putString(
                                    "lcp_err", lcpErr)
                            .commit();
                    exception = e;
                }
                // The sign-in still counts as successful when fetching the LCP keys failed.
                return true;
            }
        } catch (Exception e) {
            exception = e;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (progressDialog != null) {
            // the user may have left the app while signing in: the screen's state is saved then
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
        // On success a service is started to remove empty cached data before the account model and
        // the callback are told; on failure only the account model hears of it.
        if (result) {
            Intent removeEmtyRowsThumbStorage = new Intent(
                    "fr.tea.ebookreader.decitre.books.dataholder.action._REMOVE_EMPTY_DATA_IN_CACHE");
            removeEmtyRowsThumbStorage.setClass(context, ReaderDataService.class);
            context.startService(removeEmtyRowsThumbStorage);
            ModelsFactory.getAccountModel().successSigned(user);
            if (successMsgRes > 0)
                toast(successMsgRes);
            storeTaskCallback.onSigned(result);
        } else {
            try {
                ModelsFactory.getAccountModel().abortSigned(
                        exception);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An LCP message takes priority; onHandleError runs only when there is none, which in
        // practice means a failure thrown from sign().
        String errorLcp = getErrMsgForLcp();
        if (!TextUtils.isEmpty(errorLcp)) {
            toast(errorLcp);
        } else if (null != exception) {
            storeTaskCallback.onHandleError(exception);
        }
    }

    protected String getErrMsgForLcp() {
        String res = null;
        if (null != lcpException) {
            String errCode = lcpException.getErrCode();
            // Error code "103" selects the lcp_max_device message; any other code, including none,
            // gets error_no_lcp_keys.
            if ("103".equals(errCode))
                res = context.getString(R.string.lcp_max_device);
            else
                res = context.getString(R.string.error_no_lcp_keys);
        }
        return res;
    }

    protected void toast(int textRes) {
        // A resource id of 0 or less, such as a successMsgRes of 0, shows nothing.
        if (textRes > 0)
            Toast.makeText(context, textRes, Toast.LENGTH_LONG).show();
    }

    protected void toast(CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
