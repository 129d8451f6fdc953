/*
 * Shows a dialog with a title, a subtitle, one text field and a submit button, and hands the field
 * to a listener when the button is pressed. All texts and options travel in the fragment
 * arguments: the private newInstance packs them and onCreateView reads them back. The public
 * newInstance fixes them for the email recovery form and prefills the field with the given
 * address. The listener decides whether the input is acceptable, and the dialog moves focus back
 * to the field when it is not.
 */
package com.cyvevo.bookland.auth;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.bookland.R;

import java.io.Serializable;

public class PasswordRecoveryDialogFragment extends SherlockDialogFragment
        implements View.OnClickListener {

    private static final String ARG_ADD_TEXT_WATCHER = "arg.addTextWatcher";
    private static final String ARG_TITLE_ID = "arg.titleId";
    private static final String ARG_SUBTILE_ID = "arg.subtitleId";
    private static final String ARG_EDIT_HINT_ID = "arg.editHintId";
    private static final String ARG_SUBMIT_TEXT_ID = "arg.submitTextId";
    private static final String ARG_MAX_EMS = "arg.maxEms";
    private static final String ARG_CALLBACK = "ARG_CALLBACK";

    /**
     * Package-visible, unlike the other argument keys, so other classes in this package can use
     * the same key.
     */
    static final String ARG_EMAIL = "arg.email";
    private EditText mEditText;
    private Button mSubmitBtn;
    private OnPasswordRecoveryDialogCallback mListener;

    public static PasswordRecoveryDialogFragment newInstance(String email,
                                                             OnPasswordRecoveryDialogCallback listener) {
        // Passes maxEms 0 and no text watcher, so the field stays a plain input and the watcher
        // never disables the submit button.
        return newInstance(email, R.string.dialog_rp_email_title,
                R.string.dialog_rp_email_subtitle,
                R.string.dialog_rp_email_et_hint,
                R.string.dialog_rp_email_submit_btn, 0, false, listener);
    }

    private static PasswordRecoveryDialogFragment newInstance(String email,
                                                              int titleId, int subtitleId, int editHintId, int submitTextId,
                                                              int maxEms, boolean addTextWatcher,
                                                              OnPasswordRecoveryDialogCallback listener) {
        PasswordRecoveryDialogFragment frag = new PasswordRecoveryDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putInt(ARG_TITLE_ID, titleId);
        args.putInt(ARG_SUBTILE_ID, subtitleId);
        args.putInt(ARG_EDIT_HINT_ID, editHintId);
        args.putInt(ARG_SUBMIT_TEXT_ID, submitTextId);
        args.putInt(ARG_MAX_EMS, maxEms);
        args.putBoolean(ARG_ADD_TEXT_WATCHER, addTextWatcher);
        // The listener is stored in the Bundle, which its interface allows by extending
        // Serializable.
        args.putSerializable(ARG_CALLBACK, listener);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(SherlockDialogFragment.STYLE_NO_TITLE,
                R.style.OST_SignDialog);
    }

    /**
     * Keeps the submit button enabled only while the field has text; it uses mSubmitBtn, so it may
     * only be attached after onCreateView has found the button.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            mSubmitBtn.setEnabled(s.length() != 0);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.dialogfragment_password_recovery_email,
                (ViewGroup) null);
        TextView titleVTv = (TextView) v.findViewById(R.id.tv_dialog_title);
        TextView subtitlePhraseVTv = (TextView) v
                .findViewById(R.id.tv_pass_recovery);
        mEditText = (EditText) v.findViewById(R.id.et_pass_recovery);
        mSubmitBtn = (Button) v.findViewById(R.id.btn_pass_recovery);
        mSubmitBtn.setOnClickListener(this);

        Bundle args = getArguments();
        // Each resource id defaults to 0 when missing; the setText and setHint calls below need
        // real ids, which the public newInstance supplies.
        int titleId = args.getInt(ARG_TITLE_ID, 0);
        int subTitleid = args.getInt(ARG_SUBTILE_ID, 0);
        int etHintId = args.getInt(ARG_EDIT_HINT_ID, 0);
        int submitBtnTextId = args.getInt(ARG_SUBMIT_TEXT_ID, 0);
        int maxEms = args.getInt(ARG_MAX_EMS, 0);
        boolean addTextWatcher = args.getBoolean(ARG_ADD_TEXT_WATCHER, false);
        mListener = (OnPasswordRecoveryDialogCallback) args
                .getSerializable(ARG_CALLBACK);

        titleVTv.setText(titleId);
        subtitlePhraseVTv.setText(subTitleid);
        mEditText.setMaxEms(maxEms);
        mEditText.setHint(etHintId);
        // The password input type and the watcher come together, and the watcher is added before
        // the prefilled text is set, so setting that text already updates the button's enabled
        // state.
        if (addTextWatcher) {
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mEditText.addTextChangedListener(mTextWatcher);
        }
        mEditText.setText(args.getString(ARG_EMAIL));
        mSubmitBtn.setText(submitBtnTextId);
        return v;
    }

    @Override
    public void onClick(View v) {
        // The dialog never dismisses itself here; a false result from the listener only moves
        // focus back to the field.
        if (!mListener.onPasswordRecoveryDialogSubmit(
                getSherlockActivity(), this, mEditText)) {
            mEditText.requestFocus();
        }
    }

    /**
     * Receives the activity, this dialog and the field, and returns false to have the field
     * focused again.
     */
    interface OnPasswordRecoveryDialogCallback extends Serializable {
        boolean onPasswordRecoveryDialogSubmit(
                SherlockFragmentActivity activity,
                PasswordRecoveryDialogFragment fragment, EditText editText);
    }

}
