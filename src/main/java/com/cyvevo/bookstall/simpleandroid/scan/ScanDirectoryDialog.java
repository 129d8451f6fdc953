/*
 * Edits one of the two scan folder lists in a dialog that hosts a ScanFolderFragment for that
 * list, with the working copy held by the preference manager. Leaving through Add or the switch
 * button dismisses without a result, so the copy survives until the next dialog picks it up. OK,
 * Cancel and back send a result whose code tells the manager which list ended. The Add path goes
 * through FolderSelectDialogFragment and comes back by way of ScanFolderFragment.Model, which
 * reads the list index from the data bundle.
 */
package com.cyvevo.bookstall.simpleandroid.scan;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceManager;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.simpleandroid.settings.dialog.FolderSelectDialogFragment;

/**
 * The scan folders: list 0 shows the folders scanned (white list), list 1 the folders skipped
 * (black list). "Add" picks a folder for the list shown, the other button shows the other list;
 * both close this dialog, which comes back afterwards with the same edited copy. OK and Cancel
 * end the editing, reported with code 500 + list.
 */
public class ScanDirectoryDialog extends BaseDialogFragment {

	public static final int LIST_WHITE = 0;
	public static final int LIST_BLACK = 1;
	/**
	 * Also the key of the data bundle handed to the folder picker. ScanFolderFragment reads it
	 * back with its own constant of the same value, so the two strings must stay equal.
	 */
	private static final String ARG_LIST = "list";
	/**
	 * Serves both as the tag of the child list fragment and as the tag passed to the folder
	 * picker, which hands it back with its answer.
	 */
	private static final String TAG_FRAGMENT = "frag.scan_folder";

	public static ScanDirectoryDialog newInstance(int list) {
		ScanDirectoryDialog dlg = new ScanDirectoryDialog();
		// The result code is 500 plus the list: list 1 (black) gives 501, and
		// ScanDirectoryPreferenceManager.onDialogResult accepts only 500 and 501.
		Bundle args = makeArgs(500 + list, null);
		args.putInt(ARG_LIST, list);
		dlg.setArguments(args);
		return dlg;
	}

	private int getList() {
		return getArguments().getInt(ARG_LIST);
	}

	/**
	 * An activity that manages the preference itself takes precedence over the app-wide instance.
	 */
	private IScanDirectoryPreferenceManager getManager() {
		if (getActivity() instanceof IScanDirectoryPreferenceManager)
			return (IScanDirectoryPreferenceManager) getActivity();
		return ScanDirectoryPreferenceManager.instance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the settings only when no copy is held, so a dialog reopened after Add or the
		// switch keeps the edits made so far.
		getManager().createScanDirectoryPreference();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int list = getList();
		getDialog().setTitle(list == LIST_WHITE ? R.string.scan_dlg_white_title : R.string.scan_dlg_black_title);
		View v = inflater.inflate(R.layout.sa_dlg_scan_directory, container, false);
		// The child fragment manager restores the list fragment on recreation, so adding it again
		// would stack a second list.
		if (getChildFragmentManager().findFragmentByTag(TAG_FRAGMENT) == null)
			getChildFragmentManager().beginTransaction()
					.add(R.id.scan_folder_container, ScanFolderFragment.newInstance(list), TAG_FRAGMENT).commit();
		((android.widget.Button) v.findViewById(R.id.scan_dlg_switch))
				.setText(list == LIST_WHITE ? R.string.scan_dlg_show_black : R.string.scan_dlg_show_white);
		v.findViewById(R.id.scan_dlg_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendResult(android.R.string.ok);
				dismiss();
			}
		});
		v.findViewById(R.id.scan_dlg_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendResult(android.R.string.cancel);
				dismiss();
			}
		});
		v.findViewById(R.id.scan_dlg_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle data = new Bundle();
				data.putInt(ARG_LIST, list);
				// The picker starts at external storage and carries the list index, so its answer
				// returns to the list shown. It is shown on the outer fragment manager because
				// this dialog is dismissed right after.
				FolderSelectDialogFragment.newInstance(Environment.getExternalStorageDirectory().getAbsolutePath(), TAG_FRAGMENT, data)
						.show(getFragmentManager(), "dlg.folder_select");
				dismiss();
			}
		});
		v.findViewById(R.id.scan_dlg_switch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// No result is sent when switching, so the edited copy carries over to the other
				// list.
				newInstance(list == LIST_WHITE ? LIST_BLACK : LIST_WHITE).show(getFragmentManager(), "dlg.scan_directory");
				dismiss();
			}
		});
		return v;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Back or a tap outside counts as Cancel, which drops the edits. dismiss() from the
		// buttons does not come through here.
		sendResult(android.R.string.cancel);
	}
}
