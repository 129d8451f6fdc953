/*
 * Lets the user walk the folder tree in a list dialog and reports the chosen folder to the hosting
 * activity. mFolder is the folder shown; each move replaces it, retitles the dialog and refills
 * the list with "..", when there is a parent, followed by the visible subfolders. OK reports
 * mFolder, while Cancel, back and a tap outside report the starting path. Each answer carries the
 * tag and data bundle the caller passed in, so the caller can tell which request it answers.
 */
package com.cyvevo.bookstall.simpleandroid.settings.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses folders from the path given: ".." goes up, a folder goes in. OK and Cancel report the
 * folder shown, with the tag and data given, to the activity's callback.
 */
public class FolderSelectDialogFragment extends SherlockDialogFragment {

	public interface OnFolderSelectDialogFragmentCallback {
		boolean onFolderSelectDialogFragmentOk(String path, String tag, Bundle data);

		boolean onFolderSelectDialogFragmentCancel(String path, String tag, Bundle data);
	}

	private static final String ARG_PATH = "path";
	private static final String ARG_TAG = "tag";
	private static final String ARG_DATA = "data";
	/**
	 * Listed only where a parent exists; at "/" it is left out.
	 */
	private static final String PARENT = "..";

	private File mFolder;
	private ArrayAdapter<String> mAdapter;

	public static FolderSelectDialogFragment newInstance(String path, String tag, Bundle data) {
		FolderSelectDialogFragment f = new FolderSelectDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		args.putString(ARG_TAG, tag);
		args.putBundle(ARG_DATA, data);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The saved folder takes precedence over the argument, so browsing survives recreation.
		// With neither, the root "/" is shown.
		String path = savedInstanceState != null ? savedInstanceState.getString(ARG_PATH) : getArguments().getString(ARG_PATH);
		mFolder = new File(path != null ? path : "/");
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = new ListView(getActivity());
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = mAdapter.getItem(position);
				// Example: with /sdcard/Books shown, ".." goes to /sdcard and "Music" goes to
				// /sdcard/Books/Music. A null parent is ignored.
				File folder = PARENT.equals(name) ? mFolder.getParentFile() : new File(mFolder, name);
				if (folder != null)
					showFolder(folder);
			}
		});
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setTitle(mFolder.getAbsolutePath())
				.setView(list)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						OnFolderSelectDialogFragmentCallback cb = getCallback();
						// The answer is dropped when the activity does not implement the callback.
						if (cb != null)
							cb.onFolderSelectDialogFragmentOk(mFolder.getAbsolutePath(), getArguments().getString(ARG_TAG), getArguments().getBundle(ARG_DATA));
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					// Button clicks dismiss without calling onCancel, so each way out reports a
					// single cancel.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reportCancel();
					}
				})
				.create();
		// Fills the list directly, because getDialog() is still null inside onCreateDialog and
		// showFolder would fail here.
		fill();
		return dlg;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		reportCancel();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the folder being browsed. The starting path stays in the arguments for Cancel.
		outState.putString(ARG_PATH, mFolder.getAbsolutePath());
	}

	/**
	 * The folder shown when the dialog is left with Cancel is the one it was opened at.
	 */
	private void reportCancel() {
		OnFolderSelectDialogFragmentCallback cb = getCallback();
		if (cb != null)
			cb.onFolderSelectDialogFragmentCancel(getArguments().getString(ARG_PATH), getArguments().getString(ARG_TAG), getArguments().getBundle(ARG_DATA));
	}

	public String getFolder() {
		return mFolder.getAbsolutePath();
	}

	public void showFolder(File folder) {
		mFolder = folder;
		// Needs the dialog to exist, so this may be called only after onCreateDialog has returned.
		getDialog().setTitle(folder.getAbsolutePath());
		fill();
	}

	private void fill() {
		mAdapter.clear();
		if (mFolder.getParentFile() != null)
			mAdapter.add(PARENT);
		// listFiles gives null for a missing or unreadable folder, which leaves only "..". Hidden
		// folders are skipped.
		File[] dirs = mFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isDirectory() && !f.isHidden();
			}
		});
		if (dirs != null) {
			// Files compare by path, case-sensitively on Android, so "Zeta" sorts before "alpha".
			Arrays.sort(dirs);
			for (File dir : dirs)
				mAdapter.add(dir.getName());
		}
		mAdapter.notifyDataSetChanged();
	}

	private OnFolderSelectDialogFragmentCallback getCallback() {
		if (getActivity() instanceof OnFolderSelectDialogFragmentCallback)
			return (OnFolderSelectDialogFragmentCallback) getActivity();
		return null;
	}
}
