/*
 * Lists one folder at a time from the external storage root: mFiles and the adapter's labels are
 * filled in step, so a clicked position maps straight to its File. Subfolders come before book
 * files, each group sorted, and any folder but the root starts with a parent entry.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;
import com.cyvevo.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sliding menu's folders screen: the folders of the storage and the book files in them. A
 * folder opens its content, a book opens in the reader, Back goes up to the storage root.
 */
public class FoldersActivity extends BaseSlidingActivity implements AdapterView.OnItemClickListener {
	private static final String PARENT = "..";

	private File mRoot;
	private File mFolder;
	private final List<File> mFiles = new ArrayList<File>();
	private ArrayAdapter<String> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setSlidingMenuItem(SlidingMenuItem.FOLDERS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sa_folders);
		setActionbarTitle(R.string.slide_item_folders);
		setActionbarIcon(R.drawable.ic_actionbar_library);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		mRoot = Environment.getExternalStorageDirectory();
		showFolder(mRoot);
	}

	/**
	 * A file counts as a book when its extension maps to a known MIME type.
	 */
	private static boolean isBook(File f) {
		return GlobalUtils.getMimeType(Utils.getFileExtension(f.getName())) != null;
	}

	private void showFolder(File folder) {
		mFolder = folder;
		mFiles.clear();
		mAdapter.clear();
		// The parent entry comes first and holds the real parent File, so clicking it goes up just
		// as Back does.
		if (!folder.equals(mRoot)) {
			mFiles.add(folder.getParentFile());
			mAdapter.add(PARENT);
		}
		File[] files = folder.listFiles();
		// listFiles gives null when the folder can't be read, which leaves only the parent entry.
		if (files != null) {
			// Files compare by path, so within one folder the entries come in name order.
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory() && !f.isHidden()) {
					mFiles.add(f);
					mAdapter.add(f.getName() + "/");
				}
			}
			for (File f : files) {
				if (f.isFile() && isBook(f)) {
					mFiles.add(f);
					mAdapter.add(f.getName());
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File f = mFiles.get(position);
		if (f.isDirectory()) {
			showFolder(f);
		} else {
			Utils.launchReader(f.getAbsolutePath(), this);
		}
	}

	@Override
	public void onBackPressed() {
		// Going up stops at the root; only there does Back leave the screen.
		if (!mFolder.equals(mRoot)) {
			showFolder(mFolder.getParentFile());
		} else {
			super.onBackPressed();
		}
	}
}
