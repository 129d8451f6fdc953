package com.cyvevo.bookstall.simpleandroid.settings.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.bookstall.R;
import com.cyvevo.settings.AppSettings;

/**
 * Asks for the folder and the name of an export file. OK and "Folder" are handed to the
 * activity's callback with the dialog, which the callback dismisses when it is done with it.
 */
public class ExportDataDialogFragment extends SherlockDialogFragment {

	public interface OnExportDataDialogFragmentCallback {
		void onExportDataDialogFragmentSelectFolderClicked(Dialog dlg, String path, String fname);

		void onExportDataDialogFragmentOkClicked(Dialog dlg, String path, String fname);
	}

	private static final String ARG_PATH = "path";
	private static final String ARG_FNAME = "fname";

	private EditText mFilename;

	public static ExportDataDialogFragment newInstance(String path, String fname) {
		ExportDataDialogFragment f = new ExportDataDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		args.putString(ARG_FNAME, fname);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.sa_dlg_export_data, null);
		((TextView) v.findViewById(R.id.export_data_folder)).setText(getArguments().getString(ARG_PATH));
		mFilename = (EditText) v.findViewById(R.id.export_data_filename);
		if (savedInstanceState == null)
			mFilename.setText(getArguments().getString(ARG_FNAME));
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_export_data_title)
				.setView(v)
				.setPositiveButton(android.R.string.ok, null)
				.setNeutralButton(R.string.dlg_select_folder, null)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	/**
	 * The OK and folder buttons are set here, once the dialog shows, so that pressing them does
	 * not close it by itself.
	 */
	@Override
	public void onStart() {
		super.onStart();
		final AlertDialog dlg = (AlertDialog) getDialog();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof OnExportDataDialogFragmentCallback)
					((OnExportDataDialogFragmentCallback) getActivity()).onExportDataDialogFragmentOkClicked(dlg, getArguments().getString(ARG_PATH), mFilename.getText().toString());
			}
		});
		dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof OnExportDataDialogFragmentCallback)
					((OnExportDataDialogFragmentCallback) getActivity()).onExportDataDialogFragmentSelectFolderClicked(dlg, getArguments().getString(ARG_PATH), mFilename.getText().toString());
			}
		});
	}

	/**
	 * Takes the folder picker's answer for the export dialog ("dlg.export"): the dialog comes back
	 * with the folder chosen (kept as the export folder) or, on cancel, the one it had, and the
	 * name typed before.
	 */
	public static class Model {
		private final FragmentManager mFragmentManager;

		public Model(FragmentManager fm) {
			mFragmentManager = fm;
		}

		public boolean onFolderSelectDialogFragmentOk(String path, String tag, Bundle data) {
			AppSettings.ExportImport.putFolder(path);
			return show(path, data);
		}

		public boolean onFolderSelectDialogFragmentCancel(String path, String tag, Bundle data) {
			return show(path, data);
		}

		private boolean show(String path, Bundle data) {
			String fname = data != null ? data.getString("export.filename") : null;
			newInstance(path, fname).show(mFragmentManager, "dlg.export");
			return true;
		}
	}
}
