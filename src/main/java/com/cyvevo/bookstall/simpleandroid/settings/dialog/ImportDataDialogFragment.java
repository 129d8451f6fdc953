package com.cyvevo.bookstall.simpleandroid.settings.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.simpleandroid.settings.Util;
import com.cyvevo.settings.AppSettings;

import java.io.File;

/**
 * Lists the export files of a folder (names without extension) to import or restore one. The
 * data given carries the action ("arg.data.import_action") and the title
 * ("arg.data.import_title"); OK adds the folder and name chosen to it before handing it to the
 * activity's callback, which dismisses the dialog.
 */
public class ImportDataDialogFragment extends SherlockDialogFragment {

	public interface OnImportDataDialogFragmentCallback {
		void onImportDataDialogFragmentSelectFolderClicked(Dialog dlg, String path, Bundle data);

		void onImportDataDialogFragmentOkClicked(Dialog dlg, String path, String fname, Bundle data);
	}

	private static final String ARG_PATH = "path";
	private static final String ARG_FNAMES = "fnames";
	private static final String ARG_DATA = "data";
	private static final String DATA_PATH = "arg.data.import_path";
	private static final String DATA_FNAME = "arg.data.import_fname";

	public static ImportDataDialogFragment newInstance(String path, String[] fnames, Bundle data) {
		ImportDataDialogFragment f = new ImportDataDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		args.putStringArray(ARG_FNAMES, fnames);
		args.putBundle(ARG_DATA, data);
		f.setArguments(args);
		return f;
	}

	/**
	 * The file chosen in the dialog, from the data it handed on; null when none was chosen.
	 */
	public static File getSelectedFile(Bundle data) {
		if (data == null || data.getString(DATA_PATH) == null)
			return null;
		String fname = Util.withExtension(data.getString(DATA_FNAME));
		return fname == null ? null : new File(data.getString(DATA_PATH), fname);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] fnames = getArguments().getStringArray(ARG_FNAMES);
		Bundle data = getArguments().getBundle(ARG_DATA);
		int title = data != null ? data.getInt("arg.data.import_title", R.string.dlg_import_data_title) : R.string.dlg_import_data_title;
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setPositiveButton(android.R.string.ok, null)
				.setNeutralButton(R.string.dlg_select_folder, null)
				.setNegativeButton(android.R.string.cancel, null);
		if (fnames == null || fnames.length == 0)
			b.setMessage(getString(R.string.dlg_import_data_no_files, getArguments().getString(ARG_PATH)));
		else
			b.setSingleChoiceItems(fnames, 0, (DialogInterface.OnClickListener) null);
		return b.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		final AlertDialog dlg = (AlertDialog) getDialog();
		final String path = getArguments().getString(ARG_PATH);
		final String[] fnames = getArguments().getStringArray(ARG_FNAMES);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListView list = dlg.getListView();
				int pos = list != null ? list.getCheckedItemPosition() : ListView.INVALID_POSITION;
				if (pos == ListView.INVALID_POSITION || !(getActivity() instanceof OnImportDataDialogFragmentCallback))
					return;
				Bundle data = getArguments().getBundle(ARG_DATA);
				if (data != null) {
					data.putString(DATA_PATH, path);
					data.putString(DATA_FNAME, fnames[pos]);
				}
				((OnImportDataDialogFragmentCallback) getActivity()).onImportDataDialogFragmentOkClicked(dlg, path, fnames[pos], data);
			}
		});
		dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof OnImportDataDialogFragmentCallback)
					((OnImportDataDialogFragmentCallback) getActivity()).onImportDataDialogFragmentSelectFolderClicked(dlg, path, getArguments().getBundle(ARG_DATA));
			}
		});
	}

	/**
	 * Takes the folder picker's answer for the import dialog ("dlg.import"): the dialog comes back
	 * listing the folder chosen (kept as the export folder) or, on cancel, the one it had, with
	 * the same data.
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
			String[] fnames = Util.cutExtensionFilenameList(Util.listFiles(path));
			newInstance(path, fnames, data).show(mFragmentManager, "dlg.import");
			return true;
		}
	}
}
