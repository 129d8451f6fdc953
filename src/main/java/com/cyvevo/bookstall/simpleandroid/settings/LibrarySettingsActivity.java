/*
 * Hosts the library settings screens in a sliding-menu activity: preference screens are swapped in
 * as fragments, and clicks on their entries open scan-folder, export, import and restore dialogs.
 * Dialog buttons come back through the callback interfaces this activity implements. Each callback
 * either reopens a dialog, such as the folder picker whose result is routed back by tag, or starts
 * a background books request task whose listener shows a non-cancelable progress dialog and then a
 * toast. A binding to ReaderDataService, held from onCreate to onDestroy, supplies the scan-info
 * client that the restore task is given. Scan-directory preference calls are forwarded to the
 * ScanDirectoryPreferenceManager singleton.
 */
package com.cyvevo.bookstall.simpleandroid.settings;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.IScanInfoClient;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.scanpreference.IScanDirectoryPreference;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceChangeListener;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceManager;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.dialog.ProgressDialog;
import com.cyvevo.bookstall.dialog.ToastDialog;
import com.cyvevo.bookstall.simpleandroid.client.BooksRequestTask;
import com.cyvevo.bookstall.simpleandroid.client.ExportBooksRequestTask;
import com.cyvevo.bookstall.simpleandroid.client.ImportBooksRequestTask;
import com.cyvevo.bookstall.simpleandroid.client.OnBooksRequestTaskListener;
import com.cyvevo.bookstall.simpleandroid.client.RestoreBooksRequestTask;
import com.cyvevo.bookstall.simpleandroid.scan.ScanDirectoryDialog;
import com.cyvevo.bookstall.simpleandroid.scan.ScanDirectoryPreferenceManager;
import com.cyvevo.bookstall.simpleandroid.scan.ScanFolderFragment;
import com.cyvevo.bookstall.simpleandroid.settings.dialog.ExportDataDialogFragment;
import com.cyvevo.bookstall.simpleandroid.settings.dialog.FolderSelectDialogFragment;
import com.cyvevo.bookstall.simpleandroid.settings.dialog.ImportDataDialogFragment;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;
import com.cyvevo.widget.PreferenceListFragment;

import java.io.File;

public class LibrarySettingsActivity extends BaseSlidingActivity
		implements Preference.OnPreferenceChangeListener
		       , Preference.OnPreferenceClickListener
		       , SharedPreferences.OnSharedPreferenceChangeListener
		       , FolderSelectDialogFragment.OnFolderSelectDialogFragmentCallback
		       , IScanDirectoryPreferenceManager
		       , BaseDialogFragment.OnBaseDialogCallback
		       , ExportDataDialogFragment.OnExportDataDialogFragmentCallback
		       , ImportDataDialogFragment.OnImportDataDialogFragmentCallback
{
	/**
	 * Dialog id shared by the export, restore and import progress dialogs; they are told apart
	 * only by their fragment tags.
	 */
	private final static int DLG_PROGRESS = 0x9000;
	/**
	 * Set when the scanner service connects and cleared on disconnect or unbind, so it is null
	 * before the connection is made; the restore task receives whatever value it holds at that
	 * moment.
	 */
	private IScanInfoClient mScanInfoClient;
	/**
	 * True only while bindService reported success and unbindScannerService has not yet run.
	 */
	private boolean mScannerBound;

	/**
	 * Listener for export tasks. The task result is a status code: 0 shows the success message,
	 * 0xFF the no-backup message, and null or any other value, for example 3, the failure message.
	 */
	private OnBooksRequestTaskListener<Integer> mOnExportBooksRequestTaskListener = new OnBooksRequestTaskListener<Integer>() {
		// Created in onPreExecute and dismissed in onPostExecute, so onPreExecute must run first
		// for each task.
		private ProgressDialog mProgressDialog;

		public void onPreExecute(BooksRequestTask<Integer> task) {
			mProgressDialog = ProgressDialog.newInstance(DLG_PROGRESS, R.string.dlg_export_data_title);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show(getSupportFragmentManager(), "dlg.export.progress");
		}
		public void onPostExecute(BooksRequestTask<Integer> task, Integer result) {
			// dismissAllowingStateLoss lets the dialog close even if the task finishes after the
			// activity state was saved.
			mProgressDialog.dismissAllowingStateLoss();
			int msg = R.string.dlg_export_data_failed;
			if (result != null) {
				if (result.intValue() == 0) {
					msg = R.string.dlg_export_data_success;
				} else if (result.intValue() == 0xFF) {
					msg = R.string.dlg_export_data_no_backup;
				}
			}
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Listener for restore tasks; it uses the same progress-then-toast pattern as export, with a
	 * Boolean result.
	 */
	private OnBooksRequestTaskListener<Boolean> mOnRestoreBooksRequestTaskListener = new OnBooksRequestTaskListener<Boolean>() {
		private ProgressDialog mProgressDialog;

		public void onPreExecute(BooksRequestTask<Boolean> task) {
			mProgressDialog = ProgressDialog.newInstance(DLG_PROGRESS, R.string.dlg_restore_data_title);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show(getSupportFragmentManager(), "dlg.restore.progress");
		}
		public void onPostExecute(BooksRequestTask<Boolean> task, Boolean result) {
			mProgressDialog.dismissAllowingStateLoss();
			// After a restore the scanner service is launched again, before the result toast,
			// whether or not the restore succeeded.
			GlobalUtils.launchBookscannerServiceForce(getApplicationContext());
			// A null result counts as failure.
			Toast.makeText(getApplicationContext(), (result != null && result) ? R.string.dlg_restore_data_success : R.string.dlg_restore_data_failed, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Listener for import tasks; unlike restore it does not relaunch the scanner service.
	 */
	private OnBooksRequestTaskListener<Boolean> mOnImportBooksRequestTaskListener = new OnBooksRequestTaskListener<Boolean>() {
		private ProgressDialog mProgressDialog;

		public void onPreExecute(BooksRequestTask<Boolean> task) {
			mProgressDialog = ProgressDialog.newInstance(DLG_PROGRESS, R.string.dlg_import_data_title);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show(getSupportFragmentManager(), "dlg.import.progress");
		}
		public void onPostExecute(BooksRequestTask<Boolean> task, Boolean result) {
			mProgressDialog.dismissAllowingStateLoss();
			Toast.makeText(getApplicationContext(), (result != null && result) ? R.string.dlg_import_data_success : R.string.dlg_import_data_failed, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Keeps mScanInfoClient in step with the binding to the scanner service.
	 */
	private ServiceConnection mScannerConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mScanInfoClient = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder in the IScanInfoClient AIDL proxy.
			mScanInfoClient = IScanInfoClient.Stub.asInterface(service);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setSlidingMenuItem(SlidingMenuItem.SETTINGS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		View v = findViewById(R.id.content_frame);
		if (null != v)
			v.setBackgroundResource(R.color.sa_bg_light);
		setActionbarTitle(R.string.slide_item_settings);
		setActionbarIcon(R.drawable.ic_sliding_settings_black);
		
		// On recreation the fragment manager restores the shown screens itself, so the start
		// screen is added only on first creation; adding it again would stack a second copy.
		if (savedInstanceState == null)
			startStartPreferenceScreen(false);
		// Bound for the whole activity lifetime and released in onDestroy.
		bindToScannerService();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindScannerService();
	}

	/**
	 * Opens a generic PreferenceListFragment for any preference XML id; used for sub-screens
	 * resolved by key name.
	 */
	private void startPreferenceScreen(int prefId, boolean backstack) {
		Fragment fr = PreferenceListFragment.newInstance(this, PreferenceListFragment.class, prefId);
		replaceFragment(fr, backstack);
	}

	/**
	 * The start screen is the root, so callers pass false and it is not put on the back stack.
	 */
	private void startStartPreferenceScreen(boolean backstack) {
		Fragment fr = PreferenceListFragment.newInstance(this, StartPreferenceFragment.class, R.xml.start_preference);
		replaceFragment(fr, backstack);
	}

	private void startOpdsPreferenceScreen(boolean backstack) {
		Fragment fr = PreferenceListFragment.newInstance(this, OpdsPreferenceFragment.class, R.xml.opds_preference);
		replaceFragment(fr, backstack);
	}

	private void startBackupPreferenceScreen(boolean backstack) {
		Fragment fr = PreferenceListFragment.newInstance(this, DropboxSyncPreferenceFragment.class, R.xml.backup_preference);
		replaceFragment(fr, backstack);
	}

	private void startDropboxSyncPreferenceScreen(boolean backstack) {
		Fragment fr = PreferenceListFragment.newInstance(this, DropboxSyncPreferenceFragment.class, R.xml.sync_preference);
		replaceFragment(fr, backstack);
	}
	
	private void startReadratePreferenceScreen(boolean backstack) {
		Fragment fr = PreferenceListFragment.newInstance(this, ReadRatePrefenceScreen.class, R.xml.readrate_preference);
		replaceFragment(fr, backstack);
	}


	private void startDebugPreferenceScreen(boolean backstack) {
		Fragment fr = PreferenceListFragment.newInstance(this, DebugPreferenceFragment.class, R.xml.debug_preference);
		replaceFragment(fr, backstack);
	}

	/**
	 * Replaces whatever fills the content area. With backstack true, the Back button returns to
	 * the previous screen; with false the replacement is permanent.
	 */
	private void replaceFragment(Fragment f, boolean backstack) {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    ft.replace(android.R.id.content, f);
	    if (backstack)
	    	ft.addToBackStack(null);
	    ft.commit();
	}

	@Override
	public void onImportDataDialogFragmentSelectFolderClicked(Dialog dlg
			, String path, Bundle data) {
		// The "dlg.import" tag routes the folder picker's result back through
		// onFolderSelectDialogFragmentOk/Cancel to the import dialog model, and data carries the
		// import action along.
		FolderSelectDialogFragment d = FolderSelectDialogFragment.newInstance(path, "dlg.import", data);
		d.show(getSupportFragmentManager(), "dlg.folder_select");
		dlg.dismiss();
	}

	/**
	 * Handles OK in the import dialog. Missing data or a missing import action ends the call
	 * without dismissing the dialog; a null name after Util.withExtension only dismisses it.
	 */
	@Override
	public void onImportDataDialogFragmentOkClicked(Dialog dlg, String path, String fname, Bundle data) {
		if (data == null) return;
		String import_action = data.getString("arg.data.import_action");
		if (import_action == null) return;
		fname = Util.withExtension(fname);
		if (fname != null) {
			File importFile = new File(path, fname);
			// Restore asks for confirmation first (dialog code 800, handled in onDialogResult)
			// with the data bundle attached; import starts the task at once. Any other action
			// string does nothing but dismiss.
			if (importFile.exists()) {
				if ("restore".equals(import_action)) {
					ToastDialog d = ToastDialog.newInstance(800
							, getString(R.string.dlg_restore_confirm_title)
							, getText(R.string.dlg_restore_confirm_msg)
							, android.R.string.cancel, android.R.string.ok
							, 0l, data);
					d.show(getSupportFragmentManager(), "dlg.restore.confirm");
				} else if ("import".equals(import_action)) {
					new ImportBooksRequestTask(getApplicationContext()
							, mOnImportBooksRequestTaskListener
							, importFile.getAbsolutePath()).execute();
				}
			} else {
				// When the chosen file does not exist, the import dialog is shown again for the
				// same folder with a fresh list of file names, extensions cut off, so the user can
				// pick again.
				File files[] = Util.listFiles(path);
				String fnames[] = Util.cutExtensionFilenameList(files);
				ImportDataDialogFragment d = ImportDataDialogFragment.newInstance(path, fnames, data);
				d.show(getSupportFragmentManager(), "dlg.import");
			}
		}
		// Reached in every branch once the name is not null, including after reopening the import
		// dialog.
		dlg.dismiss();
	}

	@Override
	public void onExportDataDialogFragmentSelectFolderClicked(Dialog dlg, String path, String fname) {
		Bundle data = new Bundle();
		data.putString("export.filename", fname);
		// Tagged "dlg.export" so the picker's result is routed to the export dialog model in
		// onFolderSelectDialogFragmentOk/Cancel, with the typed name in the bundle under
		// "export.filename".
		FolderSelectDialogFragment d = FolderSelectDialogFragment.newInstance(path, "dlg.export", data);
		d.show(getSupportFragmentManager(), "dlg.folder_select");
		dlg.dismiss();
	}

	@Override
	public void onExportDataDialogFragmentOkClicked(Dialog dlg, String path, String fname) {
		// An empty name or an existing target file leaves the export dialog open; only a started
		// export dismisses it. For example, a name "books" in folder P becomes new File(P,
		// Util.withExtension("books")) and is refused with a toast if that file is already there.
		if (!TextUtils.isEmpty(fname)) {
			File exportFile = new File(path, Util.withExtension(fname));
			if (exportFile.exists()) {
				Toast.makeText(getApplicationContext(), R.string.dlg_export_data_filename_exists, Toast.LENGTH_LONG).show();
			} else {
				// Creates the target folder, with any missing parents, before the task writes into
				// it.
				new File(path).mkdirs();
				new ExportBooksRequestTask(getApplicationContext()
						, mOnExportBooksRequestTaskListener
						, exportFile.getAbsolutePath()).execute();
				dlg.dismiss();
			}
		}
	}

	@Override
	public void onDialogResult(int code, int result, Bundle data) {
		switch (code) {
		case 500:
			ScanDirectoryPreferenceManager.instance().onDialogResult(code, result, data);
			break;
		case 501:
			ScanDirectoryPreferenceManager.instance().onDialogResult(code, result, data);
			break;
		case 800: // Restore confirm
			// Only the OK button starts the restore; cancel does nothing.
			if (android.R.string.ok == result) {
				// The restore input bundle is read under "inputData" and handed to the task
				// together with the current scan-info client.
				Bundle inputData = (Bundle) data.getParcelable("inputData");
				new RestoreBooksRequestTask(getApplicationContext()
						, mOnRestoreBooksRequestTaskListener, mScanInfoClient, inputData)
							.execute();
			}
			break;
		default: break;
		}
	}

	/**
	 * The IScanDirectoryPreferenceManager methods below all delegate to the
	 * ScanDirectoryPreferenceManager singleton, so their state lives there, not in this activity.
	 */
	@Override
	public void registerScanDirectoryPreferenceChangeListener(
			IScanDirectoryPreferenceChangeListener listener) {
		ScanDirectoryPreferenceManager.instance().registerScanDirectoryPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterScanDirectoryPreferenceChangeListener(
			IScanDirectoryPreferenceChangeListener listener) {
		ScanDirectoryPreferenceManager.instance().unregisterScanDirectoryPreferenceChangeListener(listener);
	}

	@Override
	public void createScanDirectoryPreference() {
		ScanDirectoryPreferenceManager.instance().createScanDirectoryPreference();
	}

	@Override
	public IScanDirectoryPreference getScanDirectoryPreference() {
		return ScanDirectoryPreferenceManager.instance().getScanDirectoryPreference();
	}

	@Override
	public void destroyScanDirectoryPreference() {
		ScanDirectoryPreferenceManager.instance().destroyScanDirectoryPreference();
	}

	@Override
	public boolean onFolderSelectDialogFragmentOk(String path, String tag, Bundle data) {
		if      ("dlg.import".equals(tag))
			return new ImportDataDialogFragment.Model(getSupportFragmentManager()).onFolderSelectDialogFragmentOk(path, tag, data);
		else if ("dlg.export".equals(tag))
			return new ExportDataDialogFragment.Model(getSupportFragmentManager()).onFolderSelectDialogFragmentOk(path, tag, data);
		else if ("frag.scan_folder".equals(tag))
			return new ScanFolderFragment.Model(getSupportFragmentManager(), this).onFolderSelectDialogFragmentOk(path, tag, data);
		else
			return false;
	}

	@Override
	public boolean onFolderSelectDialogFragmentCancel(String path,
			String tag, Bundle data) {
		// Cancel is routed by tag the same way as OK.
		if      ("dlg.import".equals(tag))
			return new ImportDataDialogFragment.Model(getSupportFragmentManager()).onFolderSelectDialogFragmentCancel(path, tag, data);
		else if ("dlg.export".equals(tag))
			return new ExportDataDialogFragment.Model(getSupportFragmentManager()).onFolderSelectDialogFragmentCancel(path, tag, data);
		else if ("frag.scan_folder".equals(tag))
			return new ScanFolderFragment.Model(getSupportFragmentManager(), this).onFolderSelectDialogFragmentCancel(path, tag, data);
		else
			return false;
	}

	private void bindToScannerService() {
	    // BIND_AUTO_CREATE creates the service if it is not running. The result is kept so
	    // unbinding happens only after a successful bind.
	    Intent i = new Intent("fr.tea.ebookreader.decitre.books.dataholder.action.BIND_SCANNER_CLIENT_CALLBACK", null, this, ReaderDataService.class);
	    mScannerBound = bindService(i, mScannerConnection, Context.BIND_AUTO_CREATE);
	}
	private void unbindScannerService() {
		// The service is unbound only while a binding is held. Clearing the flag makes a repeated
		// call do nothing.
		if (mScannerBound) {
			mScannerBound = false;
    		unbindService(mScannerConnection);
			mScanInfoClient = null;
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Keys of nested PreferenceScreen entries pick the sub-screen to push onto the back stack;
		// other keys open dialogs or another activity, and unknown regular keys return false.
		boolean handled = false;
		if (preference instanceof PreferenceScreen)
		{
			// Handle base on PreferenceScreen key
			String key = preference.getKey();
			if        ("opds_preference"                .equals(key)) { startOpdsPreferenceScreen(true);          handled = true; }
			else if   ("backup_preference"              .equals(key)) { startBackupPreferenceScreen(true);        handled = true; }
			else if   ("sync_preference"                .equals(key)) { startDropboxSyncPreferenceScreen(true);   handled = true; }
			else if   ("readrate_preference"            .equals(key)) { startReadratePreferenceScreen(true);      handled = true; }
			else if   ("debug_preference"               .equals(key)) { startDebugPreferenceScreen(true);         handled = true; }
			else
			{
				// Any other screen key is looked up as an XML resource of the same name, so key
				// "foo_preference" opens R.xml.foo_preference; if none exists nothing opens, but
				// the click is still reported handled.
				int id = getResources().getIdentifier(key, "xml", getPackageName());
				if (id > 0)
					startPreferenceScreen(id, true);
				handled = true;
			}
		} else {
			// Handle base on regular Preference key
			String key = preference.getKey();
			if      ("pref_scan_folder_select"   .equals(key)) { handled = true; ScanDirectoryDialog.newInstance(ScanDirectoryDialog.LIST_WHITE).show(getSupportFragmentManager(), "dlg.scan_directory"); } 
			else if ("pref_export_data"          .equals(key)) {
				handled = true;
				// The export dialog starts in the saved export folder with a generated file name.
				String path = AppSettings.ExportImport.getFolder();
				String fname = Util.generateExportDataFilename();
				ExportDataDialogFragment d = ExportDataDialogFragment.newInstance(path, fname);
				d.show(getSupportFragmentManager(), "dlg.export");
			}
			else if ("pref_restore_data"         .equals(key)) {
				// Restore and import open the same import dialog on the saved folder's file list;
				// only the action string and title in the bundle differ, and that action later
				// selects the branch in onImportDataDialogFragmentOkClicked.
				handled = true;
				String path = AppSettings.ExportImport.getFolder();
				File files[] = Util.listFiles(path);
				String fnames[] = Util.cutExtensionFilenameList(files);
				Bundle data = new Bundle();
				data.putString("arg.data.import_action", "restore");
				data.putInt("arg.data.import_title", R.string.dlg_restore_data_title);
				ImportDataDialogFragment d = ImportDataDialogFragment.newInstance(path, fnames, data);
				d.show(getSupportFragmentManager(), "dlg.import");
			}
			else if ("pref_import_data"          .equals(key)) {
				handled = true;
				String path = AppSettings.ExportImport.getFolder();
				File files[] = Util.listFiles(path);
				String fnames[] = Util.cutExtensionFilenameList(files);
				Bundle data = new Bundle();
				data.putString("arg.data.import_action", "import");
				data.putInt("arg.data.import_title", R.string.dlg_import_data_title);
				ImportDataDialogFragment d = ImportDataDialogFragment.newInstance(path, fnames, data);
				d.show(getSupportFragmentManager(), "dlg.import");
			}
			else if ("pref_opds_settings"        .equals(key)) { handled = true; GlobalUtils.startOpdsSettingsActivity(getApplicationContext()); }
		}
		return handled;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Toggling the read-rate setting refreshes the sliding menu.
		if ("setting.readrate.enabled".equals(key))
			updateSlidingMenuFragment();
	}

}
