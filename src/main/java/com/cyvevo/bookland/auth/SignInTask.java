/*
 * Signs in through the communication manager's authorize call as the sign step of BaseSignTask and
 * keeps the response for error reporting. When the response has no error code, it fills the
 * inherited accessToken and accountInfo fields.
 */
package com.cyvevo.bookland.auth;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AuthorizationResponse;

import java.io.IOException;

import org.json.JSONException;

public class SignInTask extends BaseSignTask {
    private AuthorizationResponse mResponse;

    public SignInTask(FragmentActivity activity, OnStoreTaskCallback storeTaskCallback, String user, String password) {
        super(activity, storeTaskCallback, R.string.dialog_signin_auth_succeseed);
        this.user = user;
        this.password = password;
    }
    
    @Override
    protected void sign() throws IOException, InterruptedException, JSONException {
        mResponse = ManagersFactory.getCommunicationManager().authorize(user, password);
        if (mResponse.getErrorCode() == null) {
            accessToken = mResponse.getAccessToken();
            accountInfo = mResponse.getAccountInfo();
        }
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Toasts only when the base class reported failure with no exception and no error message
        // of its own; code "001" maps to user-not-found, and any other code or a missing response
        // maps to the unknown-response text.
        if(!result && exception == null && TextUtils.isEmpty(getErrMsgForLcp()) ) {
            if(mResponse != null) {
                String errorCode = mResponse.getErrorCode();
                if("001".equals(errorCode)) {
                    toast(R.string.dialog_signin_user_not_found);
                } else {
                    toast(R.string.dialog_signin_unknown_response);
                }
            } else {
                toast(R.string.dialog_signin_unknown_response);
            }
        }
    }

}
