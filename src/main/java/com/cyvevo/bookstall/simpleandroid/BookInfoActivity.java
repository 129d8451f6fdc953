/*
 * Starts two background HandlerThreads in onCreate and gives each worker handler the activity's
 * UiHandler; onStart and onStop resume and pause them, and onDestroy quits them. The book comes
 * from the intent; its cover is requested in onStart through the UiHandler and comes back on
 * mHandler, which stores it and passes it to the info fragment. Requester calls from the fragment
 * are answered with this one book, and a confirmed delete removes its files and then closes the
 * screen.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.sync.SyncManager;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.IBookDataRequester;
import com.cyvevo.bookstall.LibraryState;
import com.cyvevo.bookstall.LibraryUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.RequestBooksHandler;
import com.cyvevo.bookstall.ThumbnailHandler;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.dialog.OpenBookCorruptedAlertDialogFragment;
import com.cyvevo.bookstall.info.CreateShortcut;
import com.cyvevo.bookstall.info.ResponseThumbnail;
import com.cyvevo.bookstall.info.SingleBookUpdater;

import java.io.File;

/**
 * The book info screen for the book in the "book" extra. It has its own UiHandler with the two
 * worker handlers, for the book's cover, shortcuts and the deletion of its files.
 */
public class BookInfoActivity extends SherlockFragmentActivity implements IBookDataRequester,
		BaseDialogFragment.OnBaseDialogCallback,
		OpenBookCorruptedAlertDialogFragment.OnOpenBookCorruptedAlertDialogFragmentListener {

	public static final LibraryState LIB_STATE = LibraryState.FULL_STATE;
	/** The confirmation of deleting the book's files. */
	public static final int DLG_DELETE_FILES = 301;
	/**
	 * The what of the cover reply that getAsyncImage sends to mHandler.
	 */
	private static final int MSG_COVER = 1;

	private BookT mBook;
	private Bitmap mCover;
	private UiHandler mUiHandler;
	private RequestBooksHandler mRequestBooksHandler;
	private ThumbnailHandler mThumbnailHandler;
	private HandlerThread mRequestBooksThread;
	private HandlerThread mThumbnailThread;

	/**
	 * Created with the activity on the main thread, so it can touch fragments; the cover is kept
	 * even when the fragment is not there yet, and getCover returns it later.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_COVER) {
				mCover = ((ResponseThumbnail) msg.obj).image;
				BookInfoFragment fragment = (BookInfoFragment) getSupportFragmentManager().findFragmentById(R.id.book_info_content);
				if (fragment != null && mCover != null) {
					fragment.setCover(mCover);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBook = getIntent().getParcelableExtra("book");
		setContentView(R.layout.sa_book_info_activity);
		// The UiHandler must exist before the worker handlers, since each is built with it.
		mUiHandler = new UiHandler(this, getSupportFragmentManager(), LIB_STATE, getIntent());
		mRequestBooksThread = new HandlerThread("RequestBooksHandler");
		mRequestBooksThread.start();
		mRequestBooksHandler = new RequestBooksHandler(mRequestBooksThread.getLooper(), mUiHandler);
		mThumbnailThread = new HandlerThread("ThumbnailHandler");
		mThumbnailThread.start();
		mThumbnailHandler = new ThumbnailHandler(mThumbnailThread.getLooper(), mUiHandler);
		// Only on first creation; after a restore the fragment manager re-adds the saved fragment,
		// and adding again would stack a second one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.book_info_content, BookInfoFragment.newInstance()).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mRequestBooksHandler.onStart();
		mThumbnailHandler.onStart();
		// The cover is asked for once per instance: after it arrives, later starts reuse mCover.
		// Its size comes from the SimpleAndroid cover dimensions.
		if (mCover == null && mBook != null) {
			SaConfig conf = new SaConfig(getApplicationContext());
			mUiHandler.getAsyncImage(mBook, null, new com.cyvevo.books.dataholder.CoverSizes(conf.imageWidth, conf.imageHeight),
					mHandler, MSG_COVER, false);
		}
	}

	@Override
	protected void onStop() {
		// Stops in the reverse order of onStart.
		mThumbnailHandler.onStop();
		mRequestBooksHandler.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mThumbnailHandler.quit();
		mRequestBooksHandler.quit();
		super.onDestroy();
	}

	/**
	 * The sync item of the fragment's menu starts a sync, as the library's does.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.menu_sync)
			return super.onOptionsItemSelected(item);
		if (SyncManager.hasNetwork(this, false))
			SyncManager.startManualSync(this);
		else
			Toast.makeText(this, R.string.sync_err_no_internet, Toast.LENGTH_LONG).show();
		return true;
	}

	public BookT getBook() {
		return mBook;
	}

	/**
	 * The cover of this screen's book, whatever book is given; null until it is loaded.
	 */
	@Override
	public Bitmap getCover(BookT book) {
		return mCover;
	}

	@Override
	public void scanForce() {
		GlobalUtils.launchBookscannerServiceForce(this);
	}

	@Override
	public void saveWaitedInfoBookId(long bookId) {
		// books are opened from here at once, none waits
	}

	@Override
	public void requestBookInfo(long bookId, boolean openWith, boolean afterRequestNewInfo) {
		// Ignores bookId and afterRequestNewInfo and opens this screen's own book, passing
		// openWith on.
		LibraryUtils.openBook(this, mBook, getSupportFragmentManager(), openWith, true, this);
	}

	@Override
	public void openBook(Intent intent) {
		startActivity(intent);
	}

	@Override
	public void createShortcutThumb(CreateShortcut createShortcut) {
		mThumbnailHandler.createShortcut(createShortcut);
	}

	@Override
	public void setResultForActivityBeforeFinish() {
		// this screen returns no result
	}

	@Override
	public void onOpenBook(String filename, boolean openWith, BookT book) {
		LibraryUtils.handleOnOpenBook(this, filename, openWith, book, getSupportFragmentManager(), this);
	}

	/**
	 * After the delete confirmation the book's files are deleted and the book database is told of
	 * each one that is gone; the screen closes once the request thread has passed that on.
	 */
	@Override
	public void onDialogResult(int code, int result, Bundle data) {
		// Only the OK button of the delete confirmation acts; the book is read from the input data
		// the dialog was created with, not from mBook.
		if (code == DLG_DELETE_FILES && result == android.R.string.ok) {
			Bundle inData = (Bundle) data.getParcelable("inputData");
			BookT book = inData != null ? (BookT) inData.getParcelable("book") : null;
			// With no book or no paths nothing is deleted and the screen stays open.
			if (book != null && book.getPaths() != null) {
				SingleBookUpdater updater = new SingleBookUpdater(mUiHandler, mRequestBooksHandler);
				for (String path : book.getPaths()) {
					File file = new File(path);
					// A file counts as gone when deleting it succeeds or it was already missing; a
					// file that still exists is not reported.
					if (file.delete() || !file.exists())
						updater.fileWasDeleted(path);
				}
				// Posted after the fileWasDeleted messages on the same looper, so it runs once
				// they are handled; finishing is then posted back to the main thread.
				mRequestBooksHandler.post(new Runnable() {
					@Override public void run() {
						mHandler.post(new Runnable() {
							@Override public void run() {
								finish();
							}
						});
					}
				});
			}
		}
	}
}
