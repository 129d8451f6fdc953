/*
 * Shows the sign-in form and forwards each button press to a listener that travels in the fragment
 * arguments as a Serializable. newInstance stores the prefilled email and the listener, and
 * onCreateView reads both back. A saved email from onSaveInstanceState takes the place of the
 * argument, so typed text survives recreation. A tap on the outer layout cancels the whole host
 * activity.
 */
package com.cyvevo.bookland.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.bookland.R;

import java.io.Serializable;

public class SignInFragment extends SherlockFragment implements View.OnClickListener {
    private static final String ARG_EMAIL    = "ARG_EMAIL";
    private static final String ARG_CALLBACK = "ARG_CALLBACK";

    private EditText                   mUsernameEdit;
    private EditText                   mPasswordEdit;

    private OnSignInFragmentListener   mListener;

    /**
     * The listener goes into the argument Bundle rather than a field, so it is restored when the
     * framework recreates the fragment from its arguments.
     */
    public static SignInFragment newInstance(String email, OnSignInFragmentListener listener) {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putSerializable(ARG_CALLBACK, listener);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        mListener = (OnSignInFragmentListener) args.getSerializable(ARG_CALLBACK);
        String email;
        // A saved state holds what the user last typed, written by onSaveInstanceState under the
        // same key, and it wins over the email first passed in.
        if (savedInstanceState != null) {
            email = savedInstanceState.getString(ARG_EMAIL);
        } else {
            email = args.getString(ARG_EMAIL);
        }

        View view = inflater.inflate(R.layout.dialogfragment_signin, container, false);
        TextView textView = (TextView) view.findViewById(R.id.tv_dialog_title);
        textView.setText(R.string.dialog_signin_title);

        mUsernameEdit = (EditText) view.findViewById(R.id.dialog_login_username);
        mPasswordEdit = (EditText) view.findViewById(R.id.dialog_login_password);
        
        // The root layout is clickable too; onClick treats a tap on it as a cancel.
        view.findViewById(R.id.dialog_login_layout).setOnClickListener(this);
        view.findViewById(R.id.btn_sign_in).setOnClickListener(this);
        view.findViewById(R.id.btn_register_now).setOnClickListener(this);
        view.findViewById(R.id.btn_lost_password).setOnClickListener(this);
        
        mUsernameEdit.setText(email);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the argument key, so onCreateView reads either source by one name; writes null if
        // the view was never created.
        outState.putString(ARG_EMAIL,mUsernameEdit != null ? (mUsernameEdit.getText().toString()) : null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(R.id.btn_sign_in == id) {
            // The listener receives the EditText views rather than their text, so it reads the
            // current input at click time.
            mListener.onSignInClick(getSherlockActivity(), mUsernameEdit, mPasswordEdit);
        } else if(R.id.btn_register_now == id) {
            mListener.onSignUpClick(getSherlockActivity());
        } else if(R.id.btn_lost_password == id) {
            mListener.onLostPasswordClick(getSherlockActivity(), mUsernameEdit);
        } else if (R.id.dialog_login_layout == id) {
            // Reports RESULT_CANCELED and closes the host; any exception, such as the
            // NullPointerException from a null activity after detaching, is swallowed.
            Activity activity = getActivity();
            try {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            } catch(Exception e) { }
        }
    }

    /**
     * Serializable so it can be stored in the argument Bundle; each method receives the host as a
     * SherlockFragmentActivity.
     */
    interface OnSignInFragmentListener extends Serializable {
        public void onSignInClick(SherlockFragmentActivity activity,
                EditText username, EditText password);
        public void onSignUpClick(SherlockFragmentActivity activity);
        public void onLostPasswordClick(SherlockFragmentActivity activity,
                EditText username);
    }

}
