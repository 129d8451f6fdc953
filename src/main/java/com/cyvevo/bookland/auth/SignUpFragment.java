/*
 * Shows the registration form, with email, password and a terms line whose two links use
 * custom-scheme URIs, and passes the submit press to a listener carried in the fragment arguments.
 * The typed email is saved on instance state. A tap on the outer layout cancels the host activity.
 */
package com.cyvevo.bookland.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.bookland.R;

import java.io.Serializable;

public class SignUpFragment extends SherlockFragment implements View.OnClickListener {
    /**
     * Link targets substituted into the terms text; their host parts equal PRIVACY_POLICY and
     * TERM_OF_USE below.
     */
    private static final String HREF_PRIVACY_POLICY  = "fr.tea.ebookreader.decitre.auth://privacy_policy";
    private static final String HREF_TERM_OF_USE     = "fr.tea.ebookreader.decitre.auth://term_of_use";

    /**
     * Package-visible and equal to the host parts of the two link URIs, so code in this package
     * can compare an opened link against them.
     */
    static final String         PRIVACY_POLICY = "privacy_policy";
    static final String         TERM_OF_USE    = "term_of_use";
    private static final String ARG_EMAIL      = "ARG_EMAIL";    
    private static final String ARG_CALLBACK   = "ARG_CALLBACK";
    
    private EditText                   mUsernameEdit;
    private EditText                   mPasswordEdit;

    private OnSignUpFragmentListener   mListener;
    
    public static SignUpFragment newInstance(OnSignUpFragmentListener listener) {
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CALLBACK, listener);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialogfragment_register, container, false);
        TextView textView = (TextView) v.findViewById(R.id.tv_dialog_title);
        textView.setText(R.string.dialog_register_title);
        
        mUsernameEdit = (EditText) v.findViewById(R.id.dialog_create_account_email_edittext);
        mPasswordEdit = (EditText) v.findViewById(R.id.dialog_create_account_password_edittext);
        TextView termsVTv = (TextView) v.findViewById(R.id.sign_up_terms);
        
        // The string resource takes the terms URI first and the privacy URI second as format
        // arguments, and is then parsed as HTML; LinkMovementMethod on the next line is what makes
        // the resulting anchors respond to taps.
        termsVTv.setText(Html.fromHtml(getString(R.string.dialog_register_tos, 
                HREF_TERM_OF_USE, HREF_PRIVACY_POLICY)));
        termsVTv.setMovementMethod(LinkMovementMethod.getInstance());
        v.findViewById(R.id.dialog_create_account_submit).setOnClickListener(this);
        v.findViewById(R.id.dialog_register_layout).setOnClickListener(this);
        
        // A null listener is tolerated, since onClick checks it before the submit call.
        mListener = (OnSignUpFragmentListener) getArguments().getSerializable(ARG_CALLBACK);
        
        return v;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the typed email under ARG_EMAIL, or null if the view was never created.
        outState.putString(ARG_EMAIL,mUsernameEdit != null ? (mUsernameEdit.getText().toString()) : null);
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.dialog_create_account_submit == id) {
            if (mListener != null) {
                mListener.onSignUpClick(getSherlockActivity(), mUsernameEdit, mPasswordEdit);
            }
        } else if (R.id.dialog_register_layout == id) {
            Activity activity = getActivity();
            try {
                // Cancels the host with no result Intent; exceptions, such as a null activity once
                // detached, are ignored.
                activity.setResult(Activity.RESULT_CANCELED, null);
                activity.finish();
            } catch(Exception e) { }
        }
    }
    
    /**
     * Serializable so it can travel in the argument Bundle.
     */
    interface OnSignUpFragmentListener extends Serializable {
        public void onSignUpClick(SherlockFragmentActivity activity, EditText username, EditText password);
    }
}
