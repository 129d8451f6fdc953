/*
 * Shows one list of the scan folders from the copy held by the preference manager and takes a
 * folder off it when tapped. The list is filled once when the activity is created and again on
 * each change notice, which it receives only while resumed. The nested Model turns the folder
 * picker's answer into an added folder and reopens ScanDirectoryDialog on the same list. It
 * creates the copy first if none is held.
 */
package com.cyvevo.bookstall.simpleandroid.scan;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyvevo.books.scanpreference.IScanDirectoryPreference;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceChangeListener;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceManager;
import com.cyvevo.bookstall.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

/**
 * One list of the scan folders being edited (white or black); a tap takes a folder off it.
 */
public class ScanFolderFragment extends ListFragment implements IScanDirectoryPreferenceChangeListener {

	/**
	 * Must match the key ScanDirectoryDialog puts in the picker's data bundle, since Model reads
	 * the list index with it.
	 */
	private static final String ARG_LIST = "list";

	private ArrayAdapter<String> mAdapter;

	public static ScanFolderFragment newInstance(int list) {
		ScanFolderFragment f = new ScanFolderFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_LIST, list);
		f.setArguments(args);
		return f;
	}

	private boolean isWhite() {
		return getArguments().getInt(ARG_LIST) == ScanDirectoryDialog.LIST_WHITE;
	}

	private IScanDirectoryPreferenceManager getManager() {
		if (getActivity() instanceof IScanDirectoryPreferenceManager)
			return (IScanDirectoryPreferenceManager) getActivity();
		return ScanDirectoryPreferenceManager.instance();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		setListAdapter(mAdapter);
		setEmptyText(getString(isWhite() ? R.string.scan_dlg_white_empty : R.string.scan_dlg_black_empty));
		// Registering in onResume does not deliver the current state, so the first fill is done
		// here by hand.
		onScanDirectoryPreferenceChanged(getManager().getScanDirectoryPreference());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so change notices reach the fragment only while
		// it is resumed.
		getManager().registerScanDirectoryPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getManager().unregisterScanDirectoryPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onScanDirectoryPreferenceChanged(IScanDirectoryPreference preference) {
		// A notice can arrive before onActivityCreated has built the adapter.
		if (mAdapter == null)
			return;
		mAdapter.clear();
		// A null preference, as after the copy is dropped, leaves the list empty and shows the
		// empty text.
		if (preference != null) {
			Set<File> folders = isWhite() ? preference.getWhiteList() : preference.getBlackList();
			for (File f : folders)
				mAdapter.add(f.getPath());
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		IScanDirectoryPreference pref = getManager().getScanDirectoryPreference();
		if (pref == null)
			return;
		// The items are paths from File.getPath, so a File rebuilt from one compares equal to the
		// stored folder it is removed by.
		File folder = new File(mAdapter.getItem(position));
		if (isWhite())
			pref.removeWhiteDirectory(folder);
		else
			pref.removeBlackDirectory(folder);
		// This fragment hears it too, and lists the folders again.
		ScanDirectoryPreferenceManager.instance().notifyScanDirectoryPreferenceChanged();
	}

	/**
	 * Takes the folder picker's answer for the scan folders ("frag.scan_folder"): OK puts the
	 * folder on the list it was picked for; either way the scan folder dialog comes back on that
	 * list.
	 */
	public static class Model {
		private final FragmentManager mFragmentManager;
		private final IScanDirectoryPreferenceManager mManager;

		public Model(FragmentManager fm, IScanDirectoryPreferenceManager manager) {
			mFragmentManager = fm;
			mManager = manager;
		}

		public boolean onFolderSelectDialogFragmentOk(String path, String tag, Bundle data) {
			// Without data, the folder goes to the white list.
			int list = data != null ? data.getInt(ARG_LIST) : ScanDirectoryDialog.LIST_WHITE;
			// Reads the settings if no copy is held, so a folder picked after the copy was dropped
			// still lands on a fresh copy.
			mManager.createScanDirectoryPreference();
			IScanDirectoryPreference pref = mManager.getScanDirectoryPreference();
			if (list == ScanDirectoryDialog.LIST_WHITE)
				pref.addWhiteDirectory(new File(path));
			else
				pref.addBlackDirectory(new File(path));
			// The reopened dialog reads the same copy, so the new folder shows in its list.
			return show(list);
		}

		public boolean onFolderSelectDialogFragmentCancel(String path, String tag, Bundle data) {
			return show(data != null ? data.getInt(ARG_LIST) : ScanDirectoryDialog.LIST_WHITE);
		}

		private boolean show(int list) {
			// Uses the same tag ScanDirectoryDialog uses when it switches lists. It returns true
			// in every case.
			ScanDirectoryDialog.newInstance(list).show(mFragmentManager, "dlg.scan_directory");
			return true;
		}
	}
}
