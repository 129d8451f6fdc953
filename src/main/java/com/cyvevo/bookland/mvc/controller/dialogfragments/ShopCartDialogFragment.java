/*
 * Confirmation dialog with a fixed layout: only the listener goes into the arguments, and the
 * parent's onCreate and onCreateDialog apply the style and restore the listener.
 * btn_access_to_card calls onConfirm and btn_continue_purchases calls onCancel; both then dismiss.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.util.FragmentUtils;

public class ShopCartDialogFragment extends ConfirmationDialogFragment {

	public static final String DIALOG_TAG = "ShopCartDialogFragment.tag";
	
    public static void showDialog(FragmentActivity context, ConfirmationDialogListener listener) {
		
		ShopCartDialogFragment dialogFragment = newInstance(listener);
		
		FragmentUtils.showDialogSafely(context, dialogFragment, DIALOG_TAG);
	}

	private static ShopCartDialogFragment newInstance (ConfirmationDialogListener listener) {
		
		ShopCartDialogFragment confirmationDialog = new ShopCartDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(DIALOG_LISTENER_KEY, listener);
		confirmationDialog.setArguments(args);
		return confirmationDialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout to use as dialog or embedded fragment
		View view = inflater.inflate(R.layout.dialogfragment_shopcart, container, false);
		// this.onClickListener is this class's private listener, which hides the parent's field of
		// the same name and matches these two button ids.
		view.findViewById(R.id.btn_access_to_card).setOnClickListener(this.onClickListener);
		view.findViewById(R.id.btn_continue_purchases).setOnClickListener(this.onClickListener);
		
		return view;
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();
			if (R.id.btn_access_to_card == id) {
				confirmationListener.onConfirm(getActivity());
			} else if (R.id.btn_continue_purchases == id) {
				confirmationListener.onCancel(getActivity());
			}
			dismiss();
		}
	};
	
}
