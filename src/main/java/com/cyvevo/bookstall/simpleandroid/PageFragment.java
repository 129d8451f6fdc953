/*
 * Shows one page of the book library as a list or a grid, with search, sorting, switching between
 * view types, multi-select actions, favourite toggles, purchase history and sync. User events
 * (query text, sort choice, view type, long click) update either this page's SortFilterState or
 * the search state shared by every instance, then call handleFilterOrSorting, which rebuilds the
 * view and asks the activity's UiHandler to reload. Results come back through setSize, which
 * switches between the empty, progress and content panels. The required order is onAttach (prefs,
 * UiHandler, sync receiver), onCreate (content context, fabric), onCreateView (panels), then
 * onActivityCreated (adapter and pending size). Search input is debounced through a Handler, and
 * sort settings are saved per content context in onStop.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.sync.SyncManager;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterSetting;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.LibraryState;
import com.cyvevo.bookstall.LibraryUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.adapters.BaseLibraryAdapter;
import com.cyvevo.bookstall.adapters.GridAdapterHelper;
import com.cyvevo.bookstall.adapters.IAdapterHelper;
import com.cyvevo.bookstall.adapters.ListAdapterHelper;
import com.cyvevo.bookstall.adapters.SimpleAndroidLibraryAdapter;
import com.cyvevo.bookstall.dialog.ProgressDialog;
import com.cyvevo.bookstall.dialog.SyncProgressDialog;
import com.cyvevo.bookstall.dialog.ToastDialog;
import com.cyvevo.bookstall.fabric.SimpleAndroidLibraryFabric;
import com.cyvevo.bookstall.info.SingleBookUpdater;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.bookstall.widget.SaCustomMenuView;
import com.cyvevo.bookstall.widget.refresh.IRefreshController;
import com.cyvevo.slidingmenu.ICustomActionBarHelper;
import com.cyvevo.util.Utils;
import com.cyrevo.store.AccountHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Serves as its own listener for search text, item clicks, the custom menu's view and sort
 * choices, keyboard actions and the page operations the pager calls.
 */
public class PageFragment extends SherlockFragment implements SearchView.OnQueryTextListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		SaCustomMenuView.OnTypeViewChangeListener,
		SaCustomMenuView.OnSortingChangeListener,
		IPageFragmentOperation,
		TextView.OnEditorActionListener {

	/**
	 * What mHandler handles: MSG_SEARCH carries the query text in obj and is sent with a delay;
	 * MSG_SHORTCUT_CREATED is passed to LibraryUtils.createShortcut and dismisses the shortcut
	 * progress dialog.
	 */
	private static final int MSG_SEARCH             = 3000;
	private static final int MSG_SHORTCUT_CREATED   = 3001;
	/**
	 * Argument key read in onCreateView for the empty-page text; R.string.empty is used when it is
	 * absent.
	 */
	public static final String KEY_EMPTY_TEXT_RESOURCE = "emptyTextResource";

	/**
	 * Preference key holding the TypeViewContent name; getTypeViewFromPrefs falls back to LIST
	 * when it is missing.
	 */
	private static final String  KEY_TYPE_VIEW_CONTENT = "TypeViewContent";
	private        static final String TAG = "BookStall";
	/**
	 * Created in onActivityCreated and null before that, so setSize, notifyDataSetChange and
	 * onConfigurationChanged check it first.
	 */
	private SimpleAndroidLibraryAdapter mAdapter;

	/**
	 * The activity's private preferences, taken in onAttach; they hold the view type and the
	 * per-context sort settings.
	 */
	private SharedPreferences mPrefs;
	private TypeViewContent mTypeViewContent;
	private ICustomActionBarHelper mActionBarHelper;
	private ContentContext mContentContext;

	/**
	 * Non-null while contextual multi-select mode is active; onItemClick uses it to choose between
	 * opening a book and toggling its check.
	 */
	private ActionMode mActionMode;

	/**
	 * Set once the firstPage argument has caused the initial load in resume, so the load happens
	 * only once.
	 */
	private boolean mFirstPage;

	private View mProgressView;
	private FrameLayout mContentFrame;
	private View mEmptyView;

	/**
	 * Remembers that purchase history was asked for while logged out and the account flow was
	 * started; onResume retries once and clears it.
	 */
	private boolean mStartAddNewAccountPurchaseHistoryClicked;

	static public enum ContentState {
		EMPTY, PROGRESS, CONTENT
	}

	/**
	 * Stays null until setContentState runs with views present; the refresh controller treats null
	 * as not ready.
	 */
	private ContentState mContentState;

	private UiHandler mUiHandler;
	private MenuItem mSyncItem;
	/**
	 * This page's own sort and filter, used whenever no search is active; its sort part is saved
	 * in onStop and restored in onActivityCreated.
	 */
	private SortFilterState mSortFilterState;
	/**
	 * True while the query text is non-empty; getCurrentSortFilterState then returns the shared
	 * search state instead of mSortFilterState.
	 */
	private boolean isSearching;
	/**
	 * Static, so every PageFragment shares one search state; a search starts sorted by title,
	 * ascending.
	 */
	private static SortFilterState sSearchSortFilter;
	static {
		SortingSetting sortingSetting = new SortingSetting(SortType.TITLE, SortDirection.ASC);
		sSearchSortFilter = new SortFilterState().add(sortingSetting);
	}
	private SimpleAndroidLibraryFabric mFabric;

	/**
	 * The last size passed to setSize, replayed in onActivityCreated. A negative value means
	 * loading, and -2 starts the page in PROGRESS. For example, setSize(12) before the adapter
	 * exists shows PROGRESS and stores 12; onActivityCreated then calls setSize(12) and shows
	 * CONTENT.
	 */
	private int mTempSize = -2;
	/**
	 * Last count reported for this page; onSearchStateChanged shows a result line only when it is
	 * zero or more.
	 */
	private int mSearchResultCount;
	private ProgressDialog mProgressDialog;

	/* ShareActionProvider for sa_menu_book_context.xml */
	private ShareActionProvider mShareActionProvider;

	/**
	 * Callbacks for the multi-select contextual bar started by a long click.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the field sends later item clicks back to opening books, and the adapter
			// leaves multiple-choice mode.
			mActionMode = null;
			mAdapter.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.sa_menu_book_context, menu);
			// "Delete from recents" is shown only on the recent page.
			menu.findItem(R.id.menu_delete_from_recents).setVisible(ContentContext.SIMPLE_PAGE_RECENT == mContentContext);

			mShareActionProvider = (ShareActionProvider)menu.findItem(R.id.menu_share).getActionProvider();
			// Picking a share target closes the selection.
			mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
				@Override
				public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
					if (mActionMode != null)
						mActionMode.finish();
					return false;
				}
			});
			setActionModeTitle(mode);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Runs again after every invalidate, which setActionModeTitle calls on each check
			// change, so the share intent and favourite icon follow the current selection; book
			// info needs exactly one checked item.
			menu.findItem(R.id.menu_bookinfo).setVisible(mAdapter.getCheckedItemCount() == 1);
			ArrayList<Uri> booksUris = new ArrayList<Uri>();
			boolean toFavorite = false;
			String mimeType = null;
			// Only books found in the cache count. The MIME type comes from the first such book,
			// and only the first path of each book is shared, as a content URI from the fixed
			// FileProvider authority.
			for (Long book_id : mAdapter.getCheckedItemSet()) {
				BookT book = mUiHandler.getBookFromCache(book_id);
				if (book != null) {
					// toFavorite becomes true when any checked book is not a favourite. For
					// example, with three checked books of which two are favourites, it is true
					// and the gray icon is shown.
					if (!book.isFavorite() && !toFavorite) {
						toFavorite = true;
					}
					if (mimeType == null)
						mimeType = GlobalUtils.getMimeTypeFromHumanFrendly(book.getMimeType());
					String[] paths = book.getPaths();
					if (paths != null && paths.length > 0)
						booksUris.add(FileProvider.getUriForFile(getContext(),
								"fr.tea.ebookreader.decitre.file", new File(paths[0])));
				}
			}

			// A null share intent is set when no checked book has a file.
			if (booksUris.size() == 0) {
				mShareActionProvider.setShareIntent(null);
			} else {
				Intent shareIntent = new Intent();
				shareIntent.setType(mimeType);
				// One file is sent with ACTION_SEND and a single stream; two or more with
				// ACTION_SEND_MULTIPLE and a list.
				if (booksUris.size() == 1) {
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.putExtra(Intent.EXTRA_STREAM, booksUris.get(0));
				} else {
					shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, booksUris);
				}
				mShareActionProvider.setShareIntent(shareIntent);
			}
			menu.findItem(R.id.menu_favorite).setIcon(toFavorite ? R.drawable.sa_ic_menu_favorite_gray : R.drawable.sa_ic_menu_favorite_green);

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			final int id = item.getItemId();
			// Opens info for the first checked book found in the cache, but not while a shortcut
			// is being created; the mode is closed either way.
			if (R.id.menu_bookinfo == id) {
				if (mUiHandler.getLibraryState() != LibraryState.CREATE_SHORTCUT) {
					for (Long book_id : mAdapter.getCheckedItemSet()) {
						GA_TrackerCommands.buttonPress(GA_TrackerName.Library_BookCard);
						BookT book = mUiHandler.getBookFromCache(book_id);
						if (book != null) {
							Intent intent = new Intent(getActivity(), BookInfoActivity.class);
							intent.putExtra("book", book);
							getActivity().startActivity(intent);
							break;
						}
					}
				}
				mode.finish();
			}
			else if (R.id.menu_favorite == id) {
				// If any checked book is not a favourite, all of them become favourites, otherwise
				// all are removed. For example, two checked books that are both favourites are
				// both removed, and the toast reports 2.
				SingleBookUpdater bookUpdater = mUiHandler.getSingleBookUpdater();
				Set<Long> bookIds = mAdapter.getCheckedItemSet();
				ArrayList<BookT> books = new ArrayList<BookT>(bookIds.size());
				boolean toFavorite = false;
				for (Long book_id : bookIds) {
					BookT book = mUiHandler.getBookFromCache(book_id);
					if (book != null) {
						if (!book.isFavorite() && !toFavorite) {
							toFavorite = true;
						}
						books.add(book);
					}
				}
				GA_TrackerCommands.buttonPress(toFavorite ? GA_TrackerName.Library_AddToFavorites : GA_TrackerName.Library_DeleteFromFavorites);
				for (BookT book : books) {
					bookUpdater.setBookFavorite(book, toFavorite);
				}
				// Other content contexts are only marked for reinit, so they reload when next
				// shown; this page reloads at once with force.
				for (ContentContext cc : ContentContext.VALUES) {
					if (cc != mContentContext)
						mUiHandler.addWaitingReinitContentContext(cc);
				}
				handleFilterOrSorting(true);
				mode.finish();
				Toast.makeText(getSherlockActivity(), getString(toFavorite ? R.string.toast_added_to_favorite : R.string.toast_removed_from_favorite, books.size()), Toast.LENGTH_SHORT).show();
			}
			else if (R.id.menu_delete == id) {
				// Nothing is deleted here. Every path of each cached checked book goes into the
				// dialog's bundle under "filelist_to_delete", and the confirmation dialog with id
				// 600 carries it on.
				Set<Long> book_ids = mAdapter.getCheckedItemSet();
				ArrayList<String> bookpathes = new ArrayList<String>();
				for (Long book_id : book_ids) {
					BookT book = mUiHandler.getBookFromCache(book_id);
					if (book != null) {
						String[] pathes = book.getPaths();
						if (pathes != null) {
							for (String path : pathes)
								bookpathes.add(path);
						}
					}
				}

				Bundle inData = new Bundle();
				inData.putStringArrayList("filelist_to_delete", bookpathes);

				ToastDialog.newInstance(600,
										getString(R.string.menu_delete_title),
										getString(R.string.delete_selected_books),
										android.R.string.cancel, android.R.string.ok,
										0, inData)
						.show(getFragmentManager(), "filelist_to_delete");
				mode.finish();
			}
			else if (R.id.menu_hide_books == id) {
				// Hiding sets the hide tag to "1" on each cached checked book, then marks the
				// other contexts and reloads this page as for favourites.
				Set<Long> book_ids = mAdapter.getCheckedItemSet();
				SingleBookUpdater bookUpdater = mUiHandler.getSingleBookUpdater();
				for (Long book_id : book_ids) {
					BookT book = mUiHandler.getBookFromCache(book_id);
					if (book != null) {
						bookUpdater.setTag(book, BookTags.TAG_HIDE, "1");
					}
				}
				for (ContentContext cc : ContentContext.VALUES) {
					if (cc != mContentContext)
						mUiHandler.addWaitingReinitContentContext(cc);
				}
				handleFilterOrSorting(true);
				mode.finish();
			}
			else if (R.id.menu_delete_from_recents == id) {
				// Resetting the time-opened tag to "0" drops the books from the recent list; only
				// this page is reloaded, and the other contexts are not marked.
				Set<Long> book_ids = mAdapter.getCheckedItemSet();
				SingleBookUpdater bookUpdater = mUiHandler.getSingleBookUpdater();
				for (Long book_id : book_ids) {
					BookT book = mUiHandler.getBookFromCache(book_id);
					if (book != null) {
						bookUpdater.setTag(book, BookTags.TAG_TIME_OPENED, "0");
					}
				}
				handleFilterOrSorting(true);
				mode.finish();
			}
			return true;
		}
	};

	/**
	 * With no checked items the title is null; invalidate makes onPrepareActionMode rebuild the
	 * menu for the new selection.
	 */
	private void setActionModeTitle(ActionMode mode) {
		int checkedCount = mAdapter.getCheckedItemCount();
		mode.setTitle(checkedCount > 0 ? getString(R.string.items_selected, checkedCount) : null);
		mode.invalidate();
	}

	/**
	 * Arguments read later are contentContext, emptyTextResource, firstPage, sortType and
	 * sortDirection, plus filterType, filterOp and filterValue when filterType is present.
	 */
	public static PageFragment newInstance(Bundle args) {
		PageFragment frag = new PageFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mPrefs = activity.getPreferences(Context.MODE_PRIVATE);
		mUiHandler = ((LibraryActivity) getActivity()).getUiHandler();
		mActionBarHelper = (ICustomActionBarHelper) activity;
		IntentFilter intentFilter = new IntentFilter("fr.tea.ebookreader.decitre.intent.action.SYNC_STATE");
		activity.registerReceiver(mSyncReceiver, intentFilter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// The contentContext argument must name a ContentContext constant; a missing or unknown
		// name makes valueOf throw.
		mContentContext = ContentContext.valueOf(getArguments().getString("contentContext"));
		mFabric = (SimpleAndroidLibraryFabric)mUiHandler.getFabric();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the empty view, progress view and content frame are the three
		// panels switched by setContentState.
		View v = inflater.inflate(R.layout.sa_page_fragment, null);

		mEmptyView = v.findViewById(android.R.id.empty);
		((TextView) mEmptyView).setText(getArguments().getInt(KEY_EMPTY_TEXT_RESOURCE, R.string.empty));
		mProgressView = v.findViewById(android.R.id.progress);
		mContentFrame = (FrameLayout)v.findViewById(android.R.id.content);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (Log.D) Log.d(TAG, "onActivityCreated cc=" + mContentContext);

		// The sort state is read before the adapter is built, because setTypeViewContent asks it
		// for the sort type.
		mSortFilterState = readSortFilterState(mPrefs, mContentContext, getArguments());

		SaConfig conf = new SaConfig(getActivity().getApplicationContext());
		mAdapter = new SimpleAndroidLibraryAdapter(
				getActivity(),
				mTypeViewContent,
				mContentContext,
				conf);
		mAdapter.setUiHandler(mUiHandler);
		// Needs both mAdapter and mContentFrame, so it must come after the adapter is created here
		// and after onCreateView.
		setTypeViewContent(getTypeViewFromPrefs());

		mAdapter.setOrientation(getResources().getConfiguration().orientation);
		// Replays the last size, which may have arrived while mAdapter was still null.
		setSize(mTempSize, mContentContext, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		resume(true);
		// After coming back from the account flow, purchase history is tried again once.
		if (mStartAddNewAccountPurchaseHistoryClicked) {
			openPurchaseHistory();
			mStartAddNewAccountPurchaseHistoryClicked = false;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().unregisterReceiver(mSyncReceiver);
	}

	/**
	 * LIST gets a list helper, every other type a grid helper, and a null type gets no helper.
	 */
	private IAdapterHelper getAdapterHelper(TypeViewContent ttc) {
		IAdapterHelper helper = null;
		if (ttc != null) {
			switch (ttc) {
				case LIST:
					helper = new ListAdapterHelper(getActivity(), mFavoriteClickListener);
					break;
				default:
					helper = new GridAdapterHelper(
							mAdapter,
							new SaConfig(getActivity().getApplicationContext()),
							getResources().getConfiguration().orientation,
							mFavoriteClickListener);
					break;
			}
		}
		return helper;
	}

	/**
	 * Every search start is tracked; onSearchStateChanged runs only when the searching flag
	 * actually changes.
	 */
	private void setSearchState(boolean isSearching1) {
		if (isSearching1)
			GA_TrackerCommands.buttonPress(GA_TrackerName.Library_Search);
		if (isSearching1 != isSearching) {
			isSearching = isSearching1;
			onSearchStateChanged();
		}
	}

	/**
	 * The fabric shows the result-count line while searching and hides it afterwards, but only
	 * once a count of zero or more is known.
	 */
	private void onSearchStateChanged() {
		if (mSearchResultCount >= 0) {
			if (isSearching)
				mFabric.onSearchStateChanged(true, getResources().getQuantityString(R.plurals.result_found, mSearchResultCount, mSearchResultCount));
			else
				mFabric.onSearchStateChanged(false, null);
		}
	}

	private SortFilterState getCurrentSortFilterState() {
		return isSearching ? sSearchSortFilter : mSortFilterState;
	}

	TypeViewContent getTypeViewFromPrefs() {
		return TypeViewContent.valueOf(mPrefs.getString(KEY_TYPE_VIEW_CONTENT, TypeViewContent.LIST.name()));
	}

	@Override
	public void onStop() {
		// Only the first sorting setting is saved; the filter and search text are not.
		writeSortFilterState(mPrefs, mContentContext, mSortFilterState);
		super.onStop();
	}

	/**
	 * Returns false and does nothing when the type is unchanged and a view is already in place.
	 * handleFilterOrSorting calls this on every reload, so that call is usually a no-op.
	 */
	public boolean setTypeViewContent(TypeViewContent type) {
		if (mTypeViewContent == type && mContentFrame.getChildCount() > 0)
			return false;

		mTypeViewContent = type;
		// commit writes the preference synchronously, so getTypeViewFromPrefs right after sees the
		// new type.
		mPrefs.edit().putString(KEY_TYPE_VIEW_CONTENT, type.name()).commit();

		mContentFrame.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		IAdapterHelper helper = getAdapterHelper(type);
		// List rows show the time added only while the current sort is TIME_ADDED.
		if (helper != null && helper instanceof ListAdapterHelper)
			((ListAdapterHelper)helper).setShowTimeAdded(SortType.TIME_ADDED.equals(getCurrentSortFilterState().getSortingSettings().get(0).getSortType()));
		mAdapter.setAdapterHelper(getSherlockActivity(), helper);

		BaseAdapter adapter = mAdapter;
		// LIST inflates a ListView and SKETCH a GridView; any other type throws.
		switch (type) {
			case LIST:
				mAbsListContent = (AbsListView) inflater.inflate(R.layout.sa_list, null);
				((ListView) mAbsListContent).setAdapter(adapter);
				break;
			case SKETCH:
				mAbsListContent = (AbsListView) inflater.inflate(R.layout.sa_grid, null);
				initGridView(mAbsListContent);
				((GridView) mAbsListContent).setAdapter(adapter);
				break;
			default:
				throw new RuntimeException("Incorrect type argument. type: " + type);
		}

		mAbsListContent.setFastScrollEnabled(true);
		mAbsListContent.setOnItemClickListener(this);
		mAbsListContent.setOnItemLongClickListener(this);
		mAdapter.onTypeViewContentChange(mTypeViewContent);
		mContentFrame.addView(mAbsListContent);
		mFabric.onTypeViewContentChanged();
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getActivity().supportInvalidateOptionsMenu();

		// Child 0 of the content frame is the current list or grid; initGridView ignores anything
		// that is not a grid.
		initGridView(mContentFrame.getChildAt(0));

		if (mAdapter != null)
			mAdapter.setOrientation(newConfig.orientation);
	}

	/**
	 * Saves and restores the grid's instance state around the column change, so the scroll
	 * position survives rotation.
	 */
	private void initGridView(View view) {
		if (view != null && view instanceof GridView) {
			SaConfig conf = new SaConfig(getActivity().getApplicationContext());
			GridView gv = (GridView) view;
			Parcelable state = gv.onSaveInstanceState();
			gv.setNumColumns(conf.getNumColumns(getActivity().getApplicationContext()));
			gv.setColumnWidth(-1);
			gv.onRestoreInstanceState(state);
		}
	}

	/**
	 * Ignored before onCreateView has found the panels, and the state is not recorded then either.
	 */
	public void setContentState(ContentState state) {
		if (mEmptyView != null) {
			mContentState = state;
			switch (state) {
				case EMPTY:
					mEmptyView.setVisibility(View.VISIBLE);
					mProgressView.setVisibility(View.GONE);
					mContentFrame.setVisibility(View.GONE);
					break;
				case PROGRESS:
					mEmptyView.setVisibility(View.GONE);
					mProgressView.setVisibility(View.VISIBLE);
					mContentFrame.setVisibility(View.GONE);
					break;
				case CONTENT:
					mEmptyView.setVisibility(View.GONE);
					mProgressView.setVisibility(View.GONE);
					mContentFrame.setVisibility(View.VISIBLE);
					break;
			}
		}
	}

	public ContentState getContentState() {
		return mContentState;
	}

	public BaseLibraryAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Building the menu also reloads a page that was marked for reinit and rebuilds the bottom
		// custom menu.
		mUiHandler.notifyDataChanged();
		if (mUiHandler.isNeedToReinitContentContext(mContentContext)) {
			handleFilterOrSorting(true);
		}
		updateCustomMenu();

		inflater.inflate(R.menu.sa_menu, menu);

		// The sync item exists only when sync is enabled; otherwise mSyncItem is null for the
		// receiver and later calls.
		if (SyncManager.isSyncEnabled()) {
			mSyncItem = menu.findItem(R.id.menu_sync);
			mSyncItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			SimpleUtils.updateSyncItem(false, mSyncItem, getSherlockActivity(), getFragmentManager());
			SyncManager.checkSyncState(getActivity());
		} else {
			menu.removeItem(R.id.menu_sync);
			mSyncItem = null;
		}

		MenuItem searchItem = menu.findItem(R.id.menu_search);
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		SearchView searchView = (SearchView) searchItem.getActionView();
		if (searchView == null) {
			searchView = new SearchView(getActivity());
			searchItem.setActionView(searchView);
		}
		// Every TextView inside the search view gets the editor listener, so the search key hides
		// the keyboard.
		List<TextView> tvs = Utils.getTextViews(searchView);
		for (TextView tv : tvs)
			tv.setOnEditorActionListener(this);
		searchView.setQueryHint(getText(R.string.search_books_hint));
		searchView.setOnQueryTextListener(this);
		// A stored search text reopens the search field with it, without submitting it again.
		if (!TextUtils.isEmpty(getCurrentSortFilterState().getSearchCriteria())) {
			searchItem.expandActionView();
			searchView.setQuery(getCurrentSortFilterState().getSearchCriteria(), false);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// Manual sync needs network access; otherwise a toast explains why.
		if (R.id.menu_sync == itemId) {
			if (SyncManager.hasNetwork(getActivity(), false))
				SyncManager.startManualSync(getActivity());
			else
				Toast.makeText(getActivity(), R.string.sync_err_no_internet, Toast.LENGTH_LONG).show();
		} else if (R.id.menu_store_purchase_history == itemId) {
			openPurchaseHistory();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Without internet a toast is shown. When logged out, the account flow is started once,
	 * guarded by the flag. When logged in, the owned-books activity is started by class name, and
	 * any failure to start it is only printed.
	 */
	private void openPurchaseHistory() {
		if (!GlobalUtils.isInternetAvailable()) {
			Toast.makeText(getActivity(), R.string.error_no_internet_window, Toast.LENGTH_LONG).show();
		} else if (!AccountHelper.isLogged(AccountHelper.getAccountManager(getActivity()))) {
			if (!mStartAddNewAccountPurchaseHistoryClicked) {
				mStartAddNewAccountPurchaseHistoryClicked = true;
				AccountHelper.addNewAccount(AccountManager.get(getActivity()), getActivity(), null, null);
			}
		} else {
			Intent startIntent = new Intent();
			startIntent.setClassName(getActivity(),
									 "com.cyvevo.bookland.mvc.controller.activity.OwnedBooksActivity");
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			try {
				getActivity().startActivity(startIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Acts only when the sort type changes. It builds a new state that copies the filters and
	 * search text and adds the new type with its default direction, then stores it in whichever
	 * state is active. For example, TITLE to TIME_ADDED gives DES.
	 */
	private void handleChangeSortType(SortType sortType) {
		GA_TrackerCommands.selectItem(GA_TrackerName.Library_SelectedSorting, sortType.name(), null);
		SortType oldSortType = getCurrentSortFilterState().getSortingSettings().get(0).getSortType();
		if (oldSortType != sortType) {
			SortFilterState sfs =  new SortFilterState();
			for (FilterSetting filterSetting : getCurrentSortFilterState().getFilterSettings())
				sfs = sfs.add(filterSetting);
			sfs = sfs.add(new SortingSetting(sortType, getSortDirectionFromSortType(sortType)));
			sfs = sfs.setSearchCriteria(getCurrentSortFilterState().getSearchCriteria());
			if (!isSearching)
				mSortFilterState = sfs;
			else
				sSearchSortFilter = sfs;

			IAdapterHelper helper = mAdapter.getAdapterHelper();
			if (SortType.TIME_ADDED.equals(sortType)) {
				if (helper != null && helper instanceof ListAdapterHelper)
					((ListAdapterHelper) helper).setShowTimeAdded(true);
			} else {
				if (helper != null && helper instanceof ListAdapterHelper)
					((ListAdapterHelper) helper).setShowTimeAdded(false);
			}

			getActivity().supportInvalidateOptionsMenu();
			handleFilterOrSorting(false);
		}
	}

	/**
	 * TIME_ADDED and TIME_OPENED sort newest first, TITLE and AUTHOR ascending; null or any other
	 * type throws.
	 */
	private SortDirection getSortDirectionFromSortType(SortType sortType) {
		if (sortType == null)
			throw new IllegalArgumentException("BookStall.getSortDirectionFromSortType - sortType: " + sortType);
		switch (sortType) {
			case TIME_ADDED:
			case TIME_OPENED:
				return SortDirection.DES;
			case TITLE:
			case AUTHOR:
				return SortDirection.ASC;
		}
		throw new RuntimeException("BookStall.getSortDirectionFromSortType - sortType: " + sortType);
	}

	@Override
	public boolean setSize(int size, ContentContext contentContext, boolean relative) {
		if (contentContext != mContentContext)
			return false;
		if (Log.D) Log.d(TAG, "set size = " + size + " contentContext="+contentContext + " mAdapter="+mAdapter);
		if (mAdapter != null) {
			mAdapter.setSize(size, relative);
			mSearchResultCount = size;
			onSearchStateChanged();
			if (size == 0) {
				setContentState(PageFragment.ContentState.EMPTY);
			} else if (size > 0) {
				setContentState(PageFragment.ContentState.CONTENT);
			} else {
				setContentState(PageFragment.ContentState.PROGRESS);
			}
		} else {
			setContentState(PageFragment.ContentState.PROGRESS);
		}
		mTempSize = size;
		return true;
	}

	@Override
	public void handleFilterOrSorting(boolean force) {
		setTypeViewContent(getTypeViewFromPrefs());
		boolean isNeedToReinitContentContext = force || mUiHandler.isNeedToReinitContentContext(mContentContext);
		mUiHandler.onFilterOrSortingChange(getCurrentSortFilterState(), mContentContext, isNeedToReinitContentContext);
		mUiHandler.removeWaitingReinitContentContext(mContentContext);
	}

	/**
	 * A filter is built only when filterType is in the arguments, and then filterOp and
	 * filterValue must be valid too. The sort comes from preferences keyed by the context name,
	 * such as "<name>.sortType", with the arguments as fallback.
	 */
	private SortFilterState readSortFilterState(SharedPreferences prefs, ContentContext contentContext, Bundle args) {
		FilterType filterType = null;
		FilterOp filterOp = null;
		String filterValue = null;
		FilterSetting filterSetting = null;

		if (args.containsKey("filterType")) {
			filterType = FilterType.valueOf(args.getString("filterType"));
			filterOp = FilterOp.valueOf(args.getString("filterOp"));
			filterValue = args.getString("filterValue");
			filterSetting = new FilterSetting(filterType, filterOp, filterValue);
		}

		String cc_name = contentContext.name();

		SortType sortType = SortType.valueOf(prefs.getString(cc_name + ".sortType", args.getString("sortType")));
		SortDirection sortDirection = SortDirection.valueOf(prefs.getString(cc_name + ".sortDirection", args.getString("sortDirection")));
		SortingSetting sortingSetting = new SortingSetting(sortType, sortDirection);
		SortFilterState sfs = new SortFilterState().add(filterSetting).add(sortingSetting);
		return sfs;
	}

	/**
	 * Keys match readSortFilterState, so each content context keeps its own sort across restarts.
	 */
	private void writeSortFilterState(SharedPreferences prefs, ContentContext contentContext, SortFilterState sortFilterState) {
		String cc_name = contentContext.name();
		SharedPreferences.Editor edit = prefs.edit();
		SortingSetting sortingSetting = sortFilterState.getSortingSettings().get(0);
		edit.putString(cc_name + ".sortType", sortingSetting.getSortType().name());
		edit.putString(cc_name + ".sortDirection", sortingSetting.getSortDirection().name());
		edit.commit();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		handleSearch(query);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		handleSearch(newText);
		return false;
	}

	/**
	 * Each call cancels the pending message, so typing "abc" quickly runs one search for "abc" 400
	 * ms after the last key.
	 */
	private void handleSearch(String newText) {
		// run the search 400 ms after the last change only
		mHandler.removeMessages(MSG_SEARCH);
		Message msgSearch = mHandler.obtainMessage(MSG_SEARCH);
		msgSearch.obj = newText;
		mHandler.sendMessageDelayed(msgSearch, 400L);
	}

	private void internalHandleSearch(String newText) {
		if (getCurrentSortFilterState() == null)
			throw new RuntimeException("handleSearch.RuntimeException - isSearching: " + isSearching);
		boolean isSearching1 = !TextUtils.isEmpty(newText);

		// Runs when searching starts or stops, on every empty query, or when the text differs from
		// the stored criteria; repeating the same non-empty text does nothing.
		if (isSearching1 != isSearching || !isSearching1 || !newText.equals(getCurrentSortFilterState().getSearchCriteria())) {
			setSearchState(isSearching1);
			// The text is stored only in the shared search state, even when it is empty on
			// clearing.
			sSearchSortFilter = sSearchSortFilter.setSearchCriteria(newText);
			updateCustomMenu();
			handleFilterOrSorting(false);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SEARCH:
					internalHandleSearch((String)msg.obj);
					break;
				case MSG_SHORTCUT_CREATED:
					// Allows state loss because the message may arrive after the activity has
					// saved its state.
					if (mProgressDialog != null)
						mProgressDialog.dismissAllowingStateLoss();
					mProgressDialog = null;
					break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Outside contextual mode a tap opens the book, or in shortcut-creation state creates a
		// shortcut; inside contextual mode it toggles the check.
		if (mActionMode == null) {
			BookT book = mUiHandler.getBookFromCache(mContentContext, position);
			if (mUiHandler.getLibraryState() == LibraryState.CREATE_SHORTCUT && book != null) {
				// When createShortcut returns false, a progress dialog that cannot be cancelled is
				// shown until MSG_SHORTCUT_CREATED dismisses it.
				boolean needAsync = LibraryUtils.createShortcut(getActivity(), book, null, mHandler, MSG_SHORTCUT_CREATED, mUiHandler.getLibraryState(), mUiHandler);
				if (!needAsync) {
					mProgressDialog = ProgressDialog.newInstance(400, -1);
					mProgressDialog.setCancelable(false);
					mProgressDialog.show(getFragmentManager(), "progress_dlg_in_list");
				}
			} else {
				mUiHandler.openBook(book, false, false);
			}
		} else {
			performItemClick(position, id);
		}
	}

	/**
	 * A long click starts multi-select with the pressed item checked; during the mode it changes
	 * nothing but is still consumed.
	 */
	@Override public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (mActionMode == null) {
			mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
			mAdapter.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			performItemClick(position, id);
		}
		return true;
	}

	/**
	 * Unchecking the last item ends the mode; otherwise the title count is updated.
	 */
	private boolean performItemClick(int position, long id) {
		boolean res = mAdapter.performItemClick(position, id);
		if (mActionMode != null) {
			if (mAdapter.getCheckedItemCount() == 0) {
				mActionMode.finish();
			} else {
				setActionModeTitle(mActionMode);
			}
		}
		return res;
	}

	public void notifyDataSetChange() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	/**
	 * A null or empty path gives an empty string.
	 */
	public static String getFileName(String path) {
		return !TextUtils.isEmpty(path) ? new File(path).getName() : "";
	}

	@Override
	public void onTypeViewChanged(TypeViewContent typeViewContent) {
		// Flips between LIST and SKETCH according to the stored preference, then reloads and
		// rebuilds the menu.
		mUiHandler.onTypeViewContentChange(mContentContext, mTypeViewContent);
		setTypeViewContent(getTypeViewFromPrefs() == TypeViewContent.LIST ? TypeViewContent.SKETCH : TypeViewContent.LIST);
		handleFilterOrSorting(false);
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onSortingChanged(SortType sortType) {
		handleChangeSortType(sortType);
	}

	/**
	 * Logs any failure, so a menu rebuild error does not break its callers.
	 */
	private void updateCustomMenu() {
		try {
			updateCustomMenu1();
		} catch (Exception e) {
			Log.e(TAG, e, "updateCustomMenu - e: " + e.getMessage());
		}
	}

	private void updateCustomMenu1() throws Exception {
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			SaCustomMenuView customMenuView = new SaCustomMenuView(activity);
			customMenuView.setTypeView(mTypeViewContent, this);
			// The recent page hides the sort chooser unless a search with text is active; other
			// pages always show it with the current sort.
			if (mContentContext == ContentContext.SIMPLE_PAGE_RECENT && (!isSearching || sSearchSortFilter.getSearchCriteria() == null)) {
				customMenuView.setWithSorting(false);
			} else {
				customMenuView.setWithSorting(true);
				customMenuView.setSortType(getCurrentSortFilterState().getSortingSettings().get(0).getSortType(), this);
			}
			activity.getSupportActionBar();
			ViewGroup bottomCustomMenuPanel = mFabric.getBottomCustomMenuPanel();
			mActionBarHelper.setCustomView(R.layout.custom_actionbar_home);
			mActionBarHelper.setActionbarIcon(R.drawable.ic_actionbar_library);
			// The bottom panel is emptied first, so repeated calls leave a single custom menu.
			bottomCustomMenuPanel.removeAllViews();
			bottomCustomMenuPanel.addView(customMenuView);
			bottomCustomMenuPanel.setVisibility(View.VISIBLE);
			mActionBarHelper.setActionbarTitle(R.string.slide_item_books);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Hides the keyboard on the search key and always reports the action as handled.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		return true;
	}

	/**
	 * The list or grid currently in the content frame; setTypeViewContent replaces it.
	 */
	private AbsListView mAbsListContent = null;

	/**
	 * The row's position must be stored as an Integer in the star's tag. The icon changes at once,
	 * other supported contexts are marked for reinit, and the favourites page reloads so a removed
	 * favourite disappears.
	 */
	private View.OnClickListener mFavoriteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int position = (Integer)view.getTag();
			BookT book = mUiHandler.getBookFromCache(mContentContext, position);
			if (book != null) {
				boolean toFavorite = !book.isFavorite();
				if (toFavorite) {
					GA_TrackerCommands.buttonPress(GA_TrackerName.Library_AddToFavorites);
					((ImageView)view).setImageResource(R.drawable.sa_favorite_on);
				} else {
					GA_TrackerCommands.buttonPress(GA_TrackerName.Library_DeleteFromFavorites);
					((ImageView)view).setImageResource(mTypeViewContent == TypeViewContent.SKETCH ? R.drawable.sa_favorite_off_grid : R.drawable.sa_favorite_off);
				}
				SingleBookUpdater bookUpdater = mUiHandler.getSingleBookUpdater();
				bookUpdater.setBookFavorite(book, toFavorite);
			}
			for (ContentContext cc : mFabric.getContentContextSupport())
				if (cc != mContentContext)
					mUiHandler.addWaitingReinitContentContext(cc);
			if (mContentContext == ContentContext.SIMPLE_PAGE_FAVORITES)
				handleFilterOrSorting(true);
		}
	};

	@Override
	public IRefreshController getRefreshController() {
		return mPageRefreshController;
	}

	@Override
	public void closeActionMode() {
		if (mActionMode != null)
			mActionMode.finish();
	}

	/**
	 * Not ready while loading, while searching or before any state is known. An empty page is
	 * always ready. Otherwise it is ready only when the first row is at or above position 0 and
	 * its top is not above the list's top, for example position 0 with both tops equal.
	 */
	private IRefreshController mPageRefreshController = new IRefreshController() {
		@Override
		public boolean isReadyToRefresh() {
			boolean res = false;
			if (mContentState != null && ContentState.PROGRESS != mContentState && !isSearching) {
				if (ContentState.EMPTY == mContentState) {
					res = true;
				} else if (mAbsListContent != null && mAbsListContent.getFirstVisiblePosition() <= 0) {
					View child = mAbsListContent.getChildAt(0);
					res = child == null || child.getTop() >= mAbsListContent.getTop();
				}
			}
			return res;
		}
	};

	/**
	 * Every sync-state broadcast passes its error to toastError and updates the sync item. A
	 * finished sync also clears this context's resources and the book cache, then forces a reload.
	 */
	private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context ctx, Intent intent) {
			if ("fr.tea.ebookreader.decitre.intent.action.SYNC_STATE".equals(intent.getAction())) {
				String err = intent.getStringExtra("fr.tea.ebookreader.decitre.intent.extra.ERROR");
				SyncManager.toastError(getActivity(), err);

				// SYNC_RESULT - synchronized, SYNC_IS_RUNNING - synchronizing
				int res = intent.getIntExtra("fr.tea.ebookreader.decitre.intent.extra.INFO", SyncManager.SYNC_IS_IDLE);
				// An intent without the info extra gets SYNC_IS_IDLE, which is neither value: the
				// item shows as not syncing and nothing is reloaded.
				SimpleUtils.updateSyncItem(res == SyncManager.SYNC_IS_RUNNING, mSyncItem, getSherlockActivity(), getFragmentManager());
				if (res == SyncManager.SYNC_RESULT) {
					mUiHandler.clearContetContextResources(mContentContext);
					mUiHandler.clearBookCache();
					handleFilterOrSorting(true);
				}
			}
		}
	};

	/**
	 * Back is never consumed by this page.
	 */
	@Override public boolean onBackPressed() { return false; }

	/**
	 * The firstPage argument triggers one initial load. After that, a resume reloads only when
	 * this context is marked, while fragment selection (fromResume false) always reloads;
	 * fromResume is also passed on as the force flag.
	 */
	private void resume(boolean fromResume) {
		if (Log.D) Log.d(TAG, "resume fromResume=" + fromResume);
		mUiHandler.notifyDataChanged();
		if (getArguments().getBoolean("firstPage") && !mFirstPage) {
			mFirstPage = true;
			getActivity().supportInvalidateOptionsMenu();
			handleFilterOrSorting(fromResume);
		} else if (mUiHandler.isNeedToReinitContentContext(mContentContext) || !fromResume) {
			getActivity().supportInvalidateOptionsMenu();
			handleFilterOrSorting(fromResume);
		}
	}

	@Override
	public void onFragmentSelected() {
		resume(false);
	}

	/**
	 * While syncing, the item is disabled and shows an animated icon; afterwards it gets the
	 * static icon back and any sync progress dialog is dismissed.
	 */
	private void updateSyncItem(boolean syncNow) {
		if (mSyncItem != null) {
			mSyncItem.setEnabled(!syncNow);
			if (!syncNow) {
				mSyncItem.setIcon(R.drawable.sa_ic_menu_sync_off);
				handleSyncProgressDialog();
			} else {
				AnimationDrawable ic = (AnimationDrawable) getResources().getDrawable(R.drawable.sa_ic_menu_sync_progress);
				mSyncItem.setIcon(ic);
				ic.start();
			}
		}
	}

	/**
	 * Finds the dialog by its fragment tag and dismisses it only if it is showing.
	 */
	private void handleSyncProgressDialog() {
		SyncProgressDialog d = (SyncProgressDialog)getFragmentManager().findFragmentByTag("sync_progress_dialog");
		if (d != null)
			d.dismiss();
	}
}
