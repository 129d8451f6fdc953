/*
 * Shows the accounts already stored on the device as a list and hands every user action to a
 * listener supplied at creation. newInstance keeps only the account names and puts them, together
 * with the listener, into the fragment arguments. Because the listener has to fit in a Bundle, its
 * interface extends Serializable. onCreateView reads the arguments back and wires the buttons, and
 * onActivityCreated fills the list once the activity exists.
 */
package com.cyvevo.bookland.auth;

import android.accounts.Account;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.bookland.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AccountsFragment extends SherlockFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String ARG_ACCOUNTNAME_LIST = "ARG_ACCOUNTNAME_LIST";
    private static final String ARG_CALLBACK = "ARG_CALLBACK";
    private List<String> mAccountnameList;
    private ListView mListView;
    private OnAccountFragmentListener mListener;

    public static AccountsFragment newInstance(List<Account> accountList,
                                               OnAccountFragmentListener listener) {
        // A null account list gives an empty name list rather than a missing argument.
        ArrayList<String> accountnameList = new ArrayList<String>();
        if (accountList != null) {
            for (Account account : accountList) {
                accountnameList.add(account.name);
            }
        }
        AccountsFragment fragment = new AccountsFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_ACCOUNTNAME_LIST, accountnameList);
        args.putSerializable(ARG_CALLBACK, listener);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        mAccountnameList = args.getStringArrayList(ARG_ACCOUNTNAME_LIST);
        // The listener comes only from the arguments, so the fragment must be created through
        // newInstance for the click handlers to work.
        mListener = (OnAccountFragmentListener) args.getSerializable(ARG_CALLBACK);
        View v = inflater.inflate(R.layout.dialogfragment_accounts,
                container, false);
        ((TextView) v.findViewById(R.id.tv_dialog_title)).setText(R.string.dialog_accounts_title);
        // Taps on the dialog's outer layout are routed to onClick too, where they cancel the host
        // activity.
        v.findViewById(R.id.dialog_accounts_layout).setOnClickListener(this);
        v.findViewById(R.id.btn_sign_other).setOnClickListener(this);
        v.findViewById(R.id.btn_register_now).setOnClickListener(this);
        v.findViewById(R.id.btn_lost_password).setOnClickListener(this);

        mListView = (ListView) v.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter keeps the names in the order newInstance collected them, so a list position
        // indexes mAccountnameList directly in onItemClick.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.row_account,
                R.id.row_account_text,
                mAccountnameList);
        mListView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (R.id.btn_sign_other == viewId) {
            mListener.onOtherAccountClick(getSherlockActivity());
        } else if (R.id.btn_register_now == viewId) {
            mListener.onSignUpClick(getSherlockActivity());
        } else if (R.id.btn_lost_password == viewId) {
            mListener.onLostPasswordClick(getSherlockActivity());
        } else if (R.id.dialog_accounts_layout == viewId) {
            Activity activity = getActivity();
            // Finishes the host activity with RESULT_CANCELED; any exception, such as getActivity
            // returning null once the fragment is detached, is ignored.
            try{activity.setResult(Activity.RESULT_CANCELED, null);activity.finish();}catch(Exception e){}
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Passes the tapped account's name, not the Account object.
        mListener.onAccountClick(getSherlockActivity(), mAccountnameList.get(position));
    }

    /**
     * Each callback receives the hosting activity, obtained from getSherlockActivity at the moment
     * of the tap.
     */
    interface OnAccountFragmentListener extends Serializable {

        void onAccountClick(SherlockFragmentActivity activity, String user);

        void onOtherAccountClick(SherlockFragmentActivity activity);

        void onSignUpClick(SherlockFragmentActivity activity);

        void onLostPasswordClick(SherlockFragmentActivity activity);
    }
}
