/*
 * Hosts the library screen and passes each lifecycle step on to the UiHandler and the fabric.
 * onCreate makes the UiHandler first, then the fabric, then starts two HandlerThreads and builds
 * one worker handler on each looper; the handlers are not kept here, since they hand themselves to
 * the UiHandler. Dialog results for deleting files come back here and trigger a reload of every
 * page.
 */
package com.cyvevo.bookstall;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.HandlerThread;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.dialog.OpenBookCorruptedAlertDialogFragment;
import com.cyvevo.bookstall.fabric.LibraryAbstractFabric;
import com.cyvevo.bookstall.info.SingleBookUpdater;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;

import java.io.File;
import java.util.ArrayList;

/**
 * The library screen. It builds the UiHandler, the look (fabric) and the two worker handlers,
 * each on its own thread: book requests and covers.
 */
public class LibraryActivity extends BaseSlidingActivity implements
        OpenBookCorruptedAlertDialogFragment.OnOpenBookCorruptedAlertDialogFragmentListener,
        BaseDialogFragment.OnBaseDialogCallback {

    /** The confirmation of deleting the selected books' files. */
    public static final int DLG_DELETE_FILES = 600;

    /**
     * Made in onCreate and passed to everything else, so it is null before onCreate runs.
     */
    private UiHandler mUiHandler;
    private LibraryAbstractFabric mFabric;
    private HandlerThread mRequestBooksThread;
    private HandlerThread mThumbnailThread;

    protected LibraryState getLibraryState() {
        return LibraryState.FULL_STATE;
    }

    public UiHandler getUiHandler() {
        return mUiHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setSlidingMenuItem(SlidingMenuItem.LIBRARY);
        super.onCreate(savedInstanceState);
        LibraryState state = getLibraryState();
        mUiHandler = new UiHandler(this, getSupportFragmentManager(), state, getIntent());
        // The fabric registers itself first; the last worker handler to register starts the
        // UiHandler's initialization.
        mFabric = LibraryAbstractFabric.create(this, new Preferences(this), mUiHandler, state);
        // The thread is started before getLooper, because a HandlerThread that has not started has
        // no looper to give.
        mRequestBooksThread = new HandlerThread("RequestBooksHandler");
        mRequestBooksThread.start();
        // No reference is kept; the handler reaches the app only through the UiHandler it is
        // given.
        new RequestBooksHandler(mRequestBooksThread.getLooper(), mUiHandler);
        mThumbnailThread = new HandlerThread("ThumbnailHandler");
        mThumbnailThread.start();
        new ThumbnailHandler(mThumbnailThread.getLooper(), mUiHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUiHandler.onResume();
        mFabric.onResume();
    }

    @Override
    protected void onPause() {
        // Pausing runs in the reverse order of onResume: the fabric stops before the UiHandler.
        mFabric.onPause();
        mUiHandler.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mUiHandler.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mUiHandler.destroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent, so later getIntent calls return it rather than the one the
        // activity started with.
        setIntent(intent);
        mFabric.onNewIntent(getSupportFragmentManager(), intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mFabric.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The fabric gets the back press first; only when it returns false does the activity
        // handle it.
        if (!mFabric.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onOpenBook(String filename, boolean openWith, BookT book) {
        mUiHandler.onOpenBook(filename, openWith, book);
    }

    /**
     * After the delete confirmation, each file is deleted and the book database is told of each
     * one that is gone, so a file that stays keeps its book; then every page reloads.
     */
    @Override
    public void onDialogResult(int code, int result, Bundle data) {
        if (code == DLG_DELETE_FILES && result == android.R.string.ok) {
            Bundle inData = (Bundle) data.getParcelable("inputData");
            ArrayList<String> paths = inData != null ? inData.getStringArrayList("filelist_to_delete") : null;
            if (paths != null) {
                SingleBookUpdater updater = mUiHandler.getSingleBookUpdater();
                for (String path : paths) {
                    File file = new File(path);
                    // A file that is already gone counts as deleted too; with paths a and b, where
                    // a is removed and b cannot be, only a is reported.
                    if (file.delete() || !file.exists()) {
                        updater.fileWasDeleted(path);
                    }
                }
                // Every content context is marked to reinit, because the deleted books may show on
                // any page.
                for (ContentContext cc : mUiHandler.getAllContentContexts()) {
                    mUiHandler.addWaitingReinitContentContext(cc);
                }
                mFabric.onHandleAction(UiHandler.Actions.UPDATE_CURRENT_LIST, null);
            }
        }
    }
}
