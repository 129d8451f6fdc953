/*
 * Registers the user and, only when registration reports no error code, signs in with the same
 * credentials to fill the inherited accessToken and accountInfo. In every path it keeps an
 * AuthorizationResponse whose message comes from the registration response, and onPostExecute uses
 * that response to pick a toast.
 */
package com.cyvevo.bookland.auth;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AuthorizationResponse;
import com.cyvevo.bookland.models.RegistrationResponse;
import com.cyvevo.bookland.network.ResponseBase;

import java.io.IOException;

import org.json.JSONException;

public class SignUpTask extends BaseSignTask {
    private AuthorizationResponse mResponse;

    SignUpTask(FragmentActivity activity, OnStoreTaskCallback storeTaskCallback, String user, String password) {
        super(activity, storeTaskCallback, R.string.dialog_register_success);
        this.user = user;
        this.password = password;
    }

    @Override
    protected void sign() throws IOException, InterruptedException, JSONException {
        RegistrationResponse registrationResponse = ManagersFactory.getCommunicationManager().register(user, password);
        if (registrationResponse.getErrorCode() == null) {
            mResponse = ManagersFactory.getCommunicationManager().authorize(user, password);
            if (mResponse.getErrorCode() == null) {
                accessToken = mResponse.getAccessToken();
                accountInfo = mResponse.getAccountInfo();
            }
        } else {
            // A registration failure is copied into a fresh AuthorizationResponse, so
            // onPostExecute inspects one type on both paths; for example, code "012" from register
            // becomes this response's code.
            mResponse = new AuthorizationResponse();
            mResponse.setErrorCode(registrationResponse.getErrorCode());
        }
        // Runs on both branches, so the registration message replaces any message the authorize
        // response carried.
        mResponse.setMessage(registrationResponse.getMessage());
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Same guard as sign-in: it toasts only when the base class failed with no exception and
        // no error message of its own.
        if (!result && exception == null && TextUtils.isEmpty(getErrMsgForLcp())) {
            if (mResponse != null) {
                ResponseBase.Message mess = mResponse.getMessage();
                // Server text wins over the code mapping; only "012" has its own string, and every
                // other code, including none, falls back to the unknown-response text.
                if (mess != null && !TextUtils.isEmpty(mess.text)) {
                    toast(mess.text);
                } else {
                    String errorCode = mResponse.getErrorCode();
                    if ("012".equals(errorCode)) {
                        toast(R.string.dialog_register_email_already_taken);
                    } else if ("013".equals(errorCode)) {
                        toast(R.string.dialog_register_unknown_response);
                    } else if ("014".equals(errorCode)) {
                        toast(R.string.dialog_register_unknown_response);
                    } else if ("001".equals(errorCode)) {
                        toast(R.string.dialog_register_unknown_response);
                    } else {
                        toast(R.string.dialog_register_unknown_response);
                    }
                }
            } else {
                toast(R.string.dialog_register_unknown_response);
            }
        }
    }

}
