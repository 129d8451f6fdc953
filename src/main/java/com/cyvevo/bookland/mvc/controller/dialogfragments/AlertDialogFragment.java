/*
 * Shows a one-button dialog whose title and message come from the fragment arguments. The title
 * block is hidden when the title is empty or null, the message is rendered as HTML, and the Ok
 * button only dismisses. Subclasses can swap the layout through getLayoutId.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.util.StringUtils;

/**
 * Dialog that only shows a title and a message with an 'Ok' button, without any callback
 */
public class AlertDialogFragment  extends DialogFragment {
	

	protected static final String DIALOG_ID_KEY = "dialog_id_key";
	protected static final String TITLE_KEY = "title_key";
	protected static final String MESSAGE_KEY = "message_key";

	private int dialogId;
	private ConfirmationDialogFragment.ConfirmationDialogListener confirmationListener;

	/**
	 * Create empty 'Ok' dialog
	 * 
	 * @param dialogID
	 *            - dialog id stored in the arguments
	 * @param title
	 *            - title text
	 * @param message
	 *            - message text
	 * @return created dialog
	 */
	public static AlertDialogFragment newInstance (int dialogID,String title, String message) {
		// Values go into the arguments bundle rather than fields, so the framework can restore
		// them when it recreates the fragment.
		AlertDialogFragment alertDialog = new AlertDialogFragment();
		Bundle args = new Bundle();

		args.putString(TITLE_KEY, title);
		args.putString(MESSAGE_KEY, message);
		args.putInt(DIALOG_ID_KEY, dialogID);

		alertDialog.setArguments(args);
		return alertDialog;
	}

	/**
	 * Drops the framework title bar; the layout draws its own title.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int style = DialogFragment.STYLE_NO_TITLE;
		int theme = R.style.OST_Theme_Dialog_NoActionBar;
		setStyle(style, theme);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Also keeps the soft keyboard hidden when the dialog window opens.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// /Remove title bar
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	/**
	 * A replacement layout must keep the ids tv_dialog_title, ll_dialog_title, tv_message and
	 * btn_ok, which onCreateView looks up.
	 */
	protected int getLayoutId(){
		return R.layout.dialogfragment_alert;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout to use as dialog or embedded fragment
		View view = inflater.inflate(getLayoutId(), container, false);

		Bundle args = getArguments();

		String title = args.getString(TITLE_KEY);

		// With an empty or null title, the whole title container is hidden, not just the text
		// view.
		if (!StringUtils.isEmptyOrNull(title )) {
			((TextView) view.findViewById(R.id.tv_dialog_title)).setText(args
					.getString(TITLE_KEY));
		} else {
			view.findViewById(R.id.ll_dialog_title).setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.tv_message)).setText(Html.fromHtml(args
				.getString(MESSAGE_KEY)));
		Button okBtn = (Button) view.findViewById(R.id.btn_ok);

		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dismiss();
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
}
