/*
 * Builds the library screen: up to three tabbed book lists (all, recently read, favorites) in a
 * view pager, placed under a pull-to-refresh layout whose sublabel mirrors a background scanner's
 * progress. The constructor restores the last page index from activity preferences and clamps it
 * to the adapter's count. It then builds one argument bundle per page, inflates and wires the
 * pager, tab strip and refresh listener, and handles any DRM error extras on the launching intent.
 * Selecting a page saves the index, resets the UI handler's content context, closes action modes
 * and hands the selected fragment's refresh controller to the refresh layout. While resumed, scan
 * progress is polled by a Handler message that reposts itself every 200 ms until pause, scan
 * completion or an idle scanner removes it.
 */
package com.cyvevo.bookstall.fabric;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.adobeDrm.AdobeDrmError;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.IScanInfoClient;
import com.cyvevo.books.dataholder.ScannerState;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookstall.LibraryState;
import com.cyvevo.bookstall.Preferences;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.behavior.BaseEventBehaviorHandler;
import com.cyvevo.bookstall.behavior.SimpleAndroidBehaviorHandler;
import com.cyvevo.bookstall.configs.Config;
import com.cyvevo.bookstall.configs.SimpleAndroidConfig;
import com.cyvevo.bookstall.dialog.ToastDialog;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.bookstall.simpleandroid.IPageFragmentOperation;
import com.cyvevo.bookstall.simpleandroid.PageFragment;
import com.cyvevo.bookstall.simpleandroid.readrate.ReadRateModel;
import com.cyvevo.bookstall.widget.NoSwipeViewPager;
import com.cyvevo.bookstall.widget.PagerSlidingTabStrip;
import com.cyvevo.bookstall.widget.refresh.IRefreshController;
import com.cyvevo.bookstall.widget.refresh.RefreshLayout;
import com.cyvevo.pbdrm.DrmStatus;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyrevo.store.AccountHelper;

import java.util.Locale;

/**
 * Acts as its own pager listener and refresh listener. mCurrentPageIndex, mPaused and mHandler are
 * the state shared by the lifecycle callbacks, page selection and scan polling.
 */
@SuppressWarnings("unused")
public class SimpleAndroidLibraryFabric extends LibraryAbstractFabric implements ViewPager.OnPageChangeListener, RefreshLayout.OnRefreshListener {

	private static final String TAG = "BookStall";
	/**
	 * A single static config shared by every instance and returned from getConfig.
	 */
	private final static SimpleAndroidConfig sConfig = new SimpleAndroidConfig();

	/**
	 * Index-aligned with PAGE_TITLES and mDefArgs: pager position i uses sContentContexts[i],
	 * title PAGE_TITLES[i] and bundle mDefArgs[i].
	 */
	public static final ContentContext[] sContentContexts = {
		ContentContext.SIMPLE_PAGE_ALL,
		ContentContext.SIMPLE_PAGE_RECENT,
		ContentContext.SIMPLE_PAGE_FAVORITES
	};
	private static final int PAGE_TITLES[] = {
		R.string.all_books,
		R.string.recent_read_title,
		R.string.favorites,
	};

	/**
	 * Key in the activity-private preferences under which the selected page is saved on every
	 * selection and read back by the constructor.
	 */
	private static final String KEY_CURRENT_PAGE_INDEX = "currentPageIndex";
	/**
	 * Start of the time spent on the current tab; onPageSelected and onQuit report the elapsed
	 * whole seconds, so 95,400 ms becomes 95.
	 */
	private long mTime = System.currentTimeMillis();
	private int mCurrentPageIndex;
	private SharedPreferences mPrefs;
	private RefreshLayout mRefreshLayout;
	private ViewGroup mBottomCustomMenuPanel;
	private static final int MSG_UPDATE_SCAN_PANEL = 1001;
	/**
	 * Starts true so that the polling message does not reschedule itself before onResume has run.
	 */
	private boolean mPaused = true;

	private SimpleAndroidBehaviorHandler mBehaviorHandler;
	/**
	 * Each MSG_UPDATE_SCAN_PANEL refreshes the sublabel and, while not paused, posts the next one
	 * 200 ms later, so polling runs until onPause or a removeMessages call breaks the chain.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_UPDATE_SCAN_PANEL:
					updateShowingScanPanel();
					if (!mPaused) {
						sendEmptyMessageDelayed(MSG_UPDATE_SCAN_PANEL, 200);
					}
					break;
			}
		}
	};
	/**
	 * Filled by initDefaultBundles before the adapter can create any fragment; getItem passes the
	 * entry for its position to PageFragment.newInstance.
	 */
	private Bundle[] mDefArgs = new Bundle[PAGE_TITLES.length];

	private SimplePageAdapter mPageAdapter;
	private NoSwipeViewPager mViewPager;
	private PagerSlidingTabStrip mPagerTab;
	private TextView mSearchResultText;

	protected SimpleAndroidLibraryFabric(Activity activity,
										 Preferences preferences,
										 UiHandler handler,
										 LibraryState libraryState) {
		super(activity, preferences, handler, libraryState);
		// Mode 0 is MODE_PRIVATE, giving a preferences file private to this activity.
		mPrefs = activity.getPreferences(0);
		mCurrentPageIndex = mPrefs.getInt(KEY_CURRENT_PAGE_INDEX, 0);
		mPageAdapter = new SimplePageAdapter(((SherlockFragmentActivity) activity).getSupportFragmentManager());
		// In any state other than FULL_STATE the adapter shows only one page, so a saved index
		// such as 2 against a count of 1 is reset to 0 and written back.
		if (mCurrentPageIndex >= mPageAdapter.getCount()) {
			mCurrentPageIndex = 0;
			mPrefs.edit().putInt(KEY_CURRENT_PAGE_INDEX, mCurrentPageIndex).commit();
		}
		// Must follow the clamp, because getStartedContentContext indexes sContentContexts with
		// mCurrentPageIndex.
		mBehaviorHandler = new SimpleAndroidBehaviorHandler(activity, getStartedContentContext());
		// Also must follow the clamp, because it marks mDefArgs[mCurrentPageIndex] as the first
		// page.
		initDefaultBundles();

		View root = mInflater.inflate(R.layout.sa_main, null);
		mRefreshLayout = (RefreshLayout) root.findViewById(R.id.sa_refresher);
		mRefreshLayout.setOnRefreshListener(this);
		mBottomCustomMenuPanel = (ViewGroup) root.findViewById(R.id.sa_bottom_custom_menu);

		mViewPager = (NoSwipeViewPager) root.findViewById(R.id.pager);
		mViewPager.setAdapter(mPageAdapter);

		mPagerTab = (PagerSlidingTabStrip) root.findViewById(R.id.pager_tab);
		mPagerTab.setViewPager(mViewPager);
		mPagerTab.setOnPageChangeListener(this);

		mSearchResultText = (TextView) root.findViewById(R.id.search_result_title);

		// The sliding menu touch mode depends on whether the first page is shown; onPageSelected
		// applies the same rule on each change.
		mViewPager.setCurrentItem(mCurrentPageIndex);
		((BaseSlidingActivity) mActivity).getSlidingMenu().setTouchModeAbove(mCurrentPageIndex > 0 ? 0 : 1);
		mActivity.setContentView(root);

		// Runs after setContentView so that error extras on the launching intent are handled once
		// the screen exists.
		onNewIntent(((BaseSlidingActivity) mActivity).getSupportFragmentManager(), activity.getIntent());
	}

	@Override
	public void onPause() {
		mPaused = true;
		// Drops a pending poll so that no update runs while paused.
		mHandler.removeMessages(MSG_UPDATE_SCAN_PANEL);

	}

	@Override
	public void onResume() {
		mPaused = false;
		boolean scannerWork;
		IScanInfoClient scanClient;

		ScannerState ss;
		scanClient = mUiHandler.getScanInfoClient();
		// Without a scan client the panel and polling are left as they are.
		if (scanClient != null) {
			try {
				ss = ScannerState.valueOf(scanClient.getScannerState());
				if (Log.D) {
					Log.d(TAG, "ss=" + ss);
				}
				// The panel is shown only while the scanner works in a state other than
				// WORK_FILE_SCAN; otherwise it is hidden and polling stops.
				scannerWork = scanClient.isScannerWork() && ss != ScannerState.WORK_FILE_SCAN;
				if (!scannerWork) {
					hideScanPanel();
					mHandler.removeMessages(MSG_UPDATE_SCAN_PANEL);
				} else {
					showScanPanel();
					mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SCAN_PANEL, 200);
				}
			} catch (RemoteException e) {
				Log.e("CyvevoBookScannerService", e, "onResume hideScanPanel RemoteException");
				hideScanPanel();
				mHandler.removeMessages(MSG_UPDATE_SCAN_PANEL);
			}
		}
	}

	@Override
	public BaseEventBehaviorHandler getBehaviorHandler() {
		return mBehaviorHandler;
	}

	@Override
	public Config getConfig() {
		return sConfig;
	}

	@Override
	public void endInitialization() {
		if (Log.D) {
			Log.d(TAG, "fab endInitialization");
		}
		// Replays selection for the restored page so that its content context, refresh controller
		// and analytics event are set up.
		onPageSelected(mCurrentPageIndex);
	}

	@Override
	public ContentContext[] getContentContextSupport() {
		return sContentContexts;
	}

	@Override
	public ContentContext getStartedContentContext() {
		return sContentContexts[mCurrentPageIndex];
	}

	@Override
	public void onTypeViewContentChange(TypeViewContent typeViewContent) {
		// Saves the view type for the current content context, then lets the UI handler apply it.
		mPreferences.setTypeViewContent(typeViewContent, mContentContext);
		mUiHandler.onTypeViewContentChange(mContentContext, typeViewContent);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		if (Log.D) {
			Log.d(TAG, "onPageSelected position=" + position);
		}
		// Reports the time on the previous tab before mCurrentPageIndex is overwritten; moving
		// this below the assignment would credit the new tab.
		GA_TrackerCommands.selectItem(GA_TrackerName.Library_SelectedTab, getPageNameForPosition(mCurrentPageIndex),
									  (System.currentTimeMillis() - mTime) / 1000);
		mTime = System.currentTimeMillis();
		this.mCurrentPageIndex = position;
		// Any page change ends search mode, restoring the tab strip and swiping.
		onSearchStateChanged(false, null);
		mPrefs.edit().putInt(KEY_CURRENT_PAGE_INDEX, position).commit();
		int curItem = mViewPager.getCurrentItem();
		// Looked up from the pager's current item rather than from position, and it stays null
		// until the adapter has created that fragment.
		IPageFragmentOperation frag = mPageAdapter.getFragment(curItem);
		mUiHandler.reinitContentContext(sContentContexts[mCurrentPageIndex]);

		int pageCount = mPageAdapter.getCount();
		// Closes the action mode on every page already created and calls onFragmentSelected only
		// on the selected one; pages not yet created are null and skipped.
		for (int i = pageCount - 1; i >= 0; i--) {
			IPageFragmentOperation page = mPageAdapter.getFragment(i);
			if (page != null) {
				page.closeActionMode();
			}
			if (position == i && page != null) {
				page.onFragmentSelected();
			}
		}
		IRefreshController refreshController = null;
		if (frag != null) {
			refreshController = frag.getRefreshController();
		}
		// A null controller is passed through when the current fragment does not exist yet.
		mRefreshLayout.setRefreshController(refreshController);
		((BaseSlidingActivity) mActivity).getSlidingMenu().setTouchModeAbove(position > 0 ? 0 : 1);
		sendGA(position);
	}

	/**
	 * Positions other than 0, 1 and 2 send no event.
	 */
	private void sendGA(int pagePosition) {
		switch (pagePosition) {
			case 0:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Library_All_Books);
				break;
			case 1:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Library_Recent_Read);
				break;
			case 2:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Library_Favorites);
				break;
		}
	}

	private String getPageNameForPosition(int position) {
		switch (position) {
			case 0:
				return "all";
			case 1:
				return "recent";
			case 2:
				return "favorites";

			default:
				// For example, position 5 yields "undefined5".
				return "undefined" + position;
		}
	}

	/**
	 * Page 0 has no filter and sorts by title ascending. Page 1 keeps books that were opened,
	 * newest open first. Page 2 keeps favorites, newest added first, with its own empty-list text.
	 */
	private void initDefaultBundles() {
		Bundle args = new Bundle();
		args.putString("contentContext", ContentContext.SIMPLE_PAGE_ALL.name());
		args.putString("sortType", SortType.TITLE.name());
		args.putString("sortDirection", SortDirection.ASC.name());
		mDefArgs[0] = args;

		args = new Bundle();
		args.putString("contentContext", ContentContext.SIMPLE_PAGE_RECENT.name());
		args.putString("filterType", FilterType.WAS_OPEND.name());
		args.putString("filterOp", FilterOp.MATCHES.name());
		args.putString("filterValue", "");
		args.putString("sortType", SortType.TIME_OPENED.name());
		args.putString("sortDirection", SortDirection.DES.name());
		mDefArgs[1] = args;

		args = new Bundle();
		args.putString("contentContext", ContentContext.SIMPLE_PAGE_FAVORITES.name());
		args.putString("filterType", FilterType.FAVORITE.name());
		args.putString("filterOp", FilterOp.MATCHES.name());
		args.putString("filterValue", "");
		args.putString("sortType", SortType.TIME_ADDED.name());
		args.putString("sortDirection", SortDirection.DES.name());
		args.putInt("emptyTextResource", R.string.empty_favorite);
		mDefArgs[2] = args;

		// Only the starting page carries the firstPage flag.
		mDefArgs[mCurrentPageIndex].putBoolean("firstPage", true);
	}

	class SimplePageAdapter extends FragmentPagerAdapter {
		/**
		 * References are recorded only when getItem creates a fragment, so every entry can be null
		 * and each caller of getFragment checks for it.
		 */
		private IPageFragmentOperation[] mPages = new IPageFragmentOperation[PAGE_TITLES.length];

		public SimplePageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment
			// for this position.
			mPages[position] = PageFragment.newInstance(mDefArgs[position]);
			return (Fragment) mPages[position];
		}

		@Override
		public int getCount() {
			// Only FULL_STATE exposes all three pages; any other state exposes the all-books page
			// alone.
			return mLibraryState == LibraryState.FULL_STATE ? PAGE_TITLES.length : 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the device's default locale.
			return mActivity.getText(PAGE_TITLES[position]).toString().toUpperCase(Locale.getDefault());
		}

		public IPageFragmentOperation getFragment(int position) {
			return mPages[position];
		}
	}

	@Override
	public boolean setSizeAdapter(int size, ContentContext contentContext, boolean invalidate) {
		if (Log.D) {
			Log.d(TAG, "fab set size = " + size + " contentContext=" + contentContext);
		}
		for (int i = 0; i < PAGE_TITLES.length; i++) {
			IPageFragmentOperation frag = mPageAdapter.getFragment(i);
			if (frag != null) {
				frag.setSize(size, contentContext, invalidate);
			}
		}
		return false;
	}

	public ViewGroup getBottomCustomMenuPanel() {
		return mBottomCustomMenuPanel;
	}

	private void showScanPanel() {
		// Starts the refresh indicator and blanks the sublabel, then fills it at once from the
		// scanner's current state.
		mRefreshLayout.startRefresh();
		mRefreshLayout.setUpdatingSublabel("");
		updateShowingScanPanel();
	}

	/**
	 * WORK_FS_SCAN shows the found-file count and WORK_BOOKS_SCAN shows scanned against total.
	 * SCAN_ERROR shows error text, and any other state leaves the label blank. An exception from
	 * the client also blanks it.
	 */
	private void updateShowingScanPanel() {
		int scannedFiles;
		ScannerState ss;
		int totalFiles;
		int fsFiles;
		IScanInfoClient scanClient = mUiHandler.getScanInfoClient();
		if (scanClient == null) {
			mRefreshLayout.setUpdatingSublabel("");
			return;
		}
		try {
			String scanStateStr = scanClient.getScannerState();
			ss = ScannerState.valueOf(scanStateStr);
			if (ss == ScannerState.WORK_FS_SCAN) {
				fsFiles = scanClient.getNumFoundFiles();
				updateScanPanelFoundFiles(fsFiles);
			} else if (ss == ScannerState.WORK_BOOKS_SCAN) {
				totalFiles = scanClient.getTotalFiles();
				scannedFiles = scanClient.getScannedFilesCount();
				updateScanPanel(totalFiles, scannedFiles);
			} else if (ss == ScannerState.SCAN_ERROR) {
				// -78: scan was canceled by cloud synchronization
				if (scanClient.getErrCode() == -78) {
					mRefreshLayout.setUpdatingSublabel("Scan canceled: cloud synchronization");
				} else {
                    mRefreshLayout.setUpdatingSublabel("Error");
				}
			} else {
				mRefreshLayout.setUpdatingSublabel("");
			}
		} catch (Exception e) {
			Log.e(TAG, e, "showScanPanel");
			mRefreshLayout.setUpdatingSublabel("");
		}
	}

	private void hideScanPanel() {
		mRefreshLayout.completeRefresh(500);
	}

	private void updateScanPanel(int total, int current) {
		// The format receives current first and total second, for example 12 then 40.
		mRefreshLayout.setUpdatingSublabel(mActivity.getString(R.string.scan_panel_message,
															   Integer.valueOf(current), Integer.valueOf(total)));
	}

	private void updateScanPanelFoundFiles(int total) {
		mRefreshLayout.setUpdatingSublabel(mActivity.getString(R.string.scan_panel_message_found,
															   Integer.valueOf(total)));
	}

	@Override
	public void onHandleAction(int action, Bundle data) {
		switch (action) {
			// SCAN_FORCE_STARTED and SCAN_WORK show the panel and start polling.
			// SCAN_FORCE_COMPLETED stops both and shows a toast only when the scan was forced by
			// the user. UPDATE_CURRENT_LIST reapplies filter and sorting on the current page.
			case UiHandler.Actions.SCAN_FORCE_STARTED:
				showScanPanel();
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SCAN_PANEL, 200);
				break;
			case UiHandler.Actions.SCAN_FORCE_COMPLETED:
				hideScanPanel();
				mHandler.removeMessages(MSG_UPDATE_SCAN_PANEL);
				// Missing data or an absent flag means the scan was not forced by the user, so no
				// toast is shown.
				if (data != null && data.getBoolean("isScanForceUser")) {
					Toast.makeText(mActivity.getApplicationContext(), mActivity.getText(R.string.scan_complete), Toast.LENGTH_SHORT).show();
				}
				break;
			case UiHandler.Actions.SCAN_WORK:
				showScanPanel();
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SCAN_PANEL, 200);
				break;
			case UiHandler.Actions.UPDATE_CURRENT_LIST:
				int curItem = mViewPager.getCurrentItem();
				IPageFragmentOperation frag = mPageAdapter.getFragment(curItem);
				if (frag != null) {
					frag.handleFilterOrSorting(true);
				}
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onQuit() {
		// Sends the final time-on-tab report for the page open on quit.
		GA_TrackerCommands.selectItem(GA_TrackerName.Library_SelectedTab, getPageNameForPosition(mCurrentPageIndex),
									  (System.currentTimeMillis() - mTime) / 1000);
	}

	@Override
	public void onStartRefresh(boolean isManualStartRefresh) {
		// When the flag is false a forced scan is requested; in both cases the options menu is
		// rebuilt.
		if (!isManualStartRefresh) {
			mUiHandler.scanForce();
		}
		((SherlockFragmentActivity) mActivity).supportInvalidateOptionsMenu();
	}

	@Override
	public void onCancelRefreshClick() {
		mUiHandler.stopScan();
	}

	public boolean isScanPanelShown() {
		// Guarded against a null layout so it returns false rather than throwing.
		return mRefreshLayout != null && mRefreshLayout.isRefreshing();
	}

	public void onTypeViewContentChanged() {
		if (mViewPager != null && mPageAdapter != null) {
			int curItem = mViewPager.getCurrentItem();
			IPageFragmentOperation frag = mPageAdapter.getFragment(curItem);
			IRefreshController controller = null;
			if (frag != null) {
				controller = frag.getRefreshController();
			}
			// Rebinds the refresh layout to the current fragment's controller after a view type
			// change, passing null if that fragment has not been created.
			mRefreshLayout.setRefreshController(controller);
		}
	}

	@Override
	public void onRefreshCompleted() {
		// Any exception from rebuilding the menu is ignored.
		try {
			((SherlockFragmentActivity) mActivity).supportInvalidateOptionsMenu();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onBackPressed() {
		int item = mViewPager.getCurrentItem();
		IPageFragmentOperation frag = mPageAdapter.getFragment(item);
		// Back goes to the current page first; if it is unhandled, the ReadRateModel state is
		// cleared and false is returned for the caller to act on.
		boolean result = frag != null && frag.onBackPressed();
		if (!result) {
			ReadRateModel.getInstance().setState(null);
		}
		return result;
	}

	public void onSearchStateChanged(boolean isSearching, String message) {
		// Searching hides the tab strip, shows the result text and disables swiping; a null
		// message keeps the text already shown. Otherwise all three are restored and the text is
		// cleared.
		if (isSearching && mCurrentPageIndex < 3) {
			mPagerTab.setVisibility(View.GONE);
			mSearchResultText.setVisibility(View.VISIBLE);
			if (message != null) {
				mSearchResultText.setText(message);
			}
			mViewPager.setSwipeEnabled(false);
		} else {
			mPagerTab.setVisibility(View.VISIBLE);
			mSearchResultText.setVisibility(View.GONE);
			mSearchResultText.setText(null);
			mViewPager.setSwipeEnabled(true);
		}
	}

	private boolean checkLcpError() {
		boolean z = true;
		// Reads the stored error from shared preferences opened in multi-process mode; an empty or
		// missing value returns false without a toast.
		String lcpErr = mActivity.getSharedPreferences("store_account_prefs", Context.MODE_MULTI_PROCESS).getString("lcp_err", "");
		if (!TextUtils.isEmpty(lcpErr)) {
			// The value "103" selects a separate message; any other non-empty value shows the
			// missing-keys message. Both cases return true.
			if (lcpErr.equals("103")) {
				Toast.makeText(mActivity, mActivity.getString(R.string.lcp_max_device2), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mActivity, mActivity.getString(R.string.error_no_lcp_keys), Toast.LENGTH_LONG).show();
			}
		} else {
			z = false;
		}
		return z;
	}

	@Override
	public void onNewIntent(FragmentManager manager, Intent intent) {
		if (intent != null) {
			String errSrc = intent.getStringExtra("error-source");
			String errMsg = intent.getStringExtra("error-message");
			if ("PBDRM".equals(errSrc)) {
				DrmStatus status = DrmStatus.getDrmStatus(errMsg);
				switch (status) {
					case DRM_KEYS_NOT_FOUND:
						GlobalUtils.killViewer();
						showErrToastDialog(manager, errMsg);
						break;
					case DRM_USER_LOGIN_NEEDED: {
						GlobalUtils.killViewer();
						// For a logged-in user a stored LCP error ends handling after its toast;
						// otherwise the account is logged out before the add-account prompt.
						if (AccountHelper.isLogged(AccountManager.get(mActivity))) {
							//  next checks if there is an error during fetching of lcp keys
							if (checkLcpError()) {
								break;
							}
							AccountHelper.logOut(mActivity, AccountHelper.getAccountManager(mActivity), AccountHelper.getAccount(AccountHelper.getAccountEmail()));
						}

						// Built before the asynchronous prompt so the callback can reopen the
						// reader on the same data, but only if a login then exists.
						final Intent cpy = new Intent(Intent.ACTION_VIEW);
						cpy.setClassName(mActivity.getPackageName(), "com.cyvevo.bookviewer.ReaderActivity");
						cpy.setData(intent.getData());

						AccountManagerCallback<Bundle> c = new AccountManagerCallback<Bundle>() {
							@Override
							public void run(AccountManagerFuture future) {
								if (AccountHelper.isLogged(AccountManager.get(mActivity))) {
									mActivity.startActivity(cpy);
								}
							}
						};
						AccountHelper.addNewAccount(AccountManager.get(mActivity), mActivity, c, null);
					}
					break;
					case DRM_IO_ERR:
					case DRM_LICENSE_ERR:
						ToastDialog.newInstance(1000,
											mActivity.getString(R.string.pbdrm_e_title),
											mActivity.getString(R.string.pbdrm_e_corrupt_or_protected),
											android.R.string.ok, 0, 0).
								show(manager, "dlg.err.pbdrm");
						break;
					// Unknown DRM status is ignored without any message.
					case DRM_UNKNOWN:
						break;
					default:
						showErrToastDialog(manager, errMsg);
						break;
				}
			} else if ("ADOBE_RMSDK".equals(errSrc)) {
				AdobeDrmError.toastErrorMessage(mActivity, errMsg);
            }
			// Removing the extras keeps a later call with the same intent from showing the error
			// again.
			intent.removeExtra("error-source");
			intent.removeExtra("error-message");
		}
	}

	private void showErrToastDialog(FragmentManager manager, String errMsg) {
		if (!TextUtils.isEmpty(errMsg)) {
			// The message is mapped to a string resource name, for example "SOME_CODE" to
			// "pbdrm_some_code"; getIdentifier returns 0 when no such resource exists, so no
			// dialog is shown.
			String errTxt = "pbdrm_" + errMsg.toLowerCase(Locale.ENGLISH);
			int resId = mActivity.getResources().getIdentifier(errTxt, "string", mActivity.getPackageName());
			if (resId > 0) {
				ToastDialog.newInstance(1000,
											mActivity.getString(R.string.pbdrm_e_title),
											mActivity.getString(resId),
											android.R.string.ok, 0, 0).
						show(manager, "dlg.err.pbdrm");
			}
		}
	}


}
