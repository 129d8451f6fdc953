/*
 * Runs book-database work on a background looper through the remote BooksRequest interface of
 * ReaderDataService, and hands results to the UI handler. onStart binds the service.
 * onServiceConnected links a death watcher, opens the database, publishes the interface in
 * mBooksRequest, wakes any waiting caller and replays the last book-list request. onStop and
 * onQuit close the database and drop the interface. Every handler method locks mBooksRequestSync
 * and does nothing while the interface is null. Each content context has its own book-list message
 * code, so a newer queued request for a context replaces the older one; fetched books go into the
 * UI handler's cache.
 */
package com.cyvevo.bookstall;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.util.LongSparseArray;

import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookstall.info.GetTagCallbackHandlerObject;
import com.cyvevo.bookstall.info.ObtainBook;
import com.cyvevo.bookstall.info.SetTagStruct;
import com.cyvevo.bookstall.interfaces.ContentContext;

import java.util.ArrayList;
import java.util.List;

public class RequestBooksHandler extends AnotherThreadHandler {
    /**
     * Book-list codes are this start value plus the ContentContext ordinal, so ordinals 0 to 10
     * fit the range up to MSG_GET_BOOKS_END; for example ordinal 2 gives 1012.
     */
    public static final int MSG_GET_BOOKS_START = 1010;
    public static final int MSG_GET_BOOKS_END = 1020;

    /**
     * Has no case in handleMessage here, so it is handled only by the base class;
     * clearLastRequests drops it from the queue.
     */
    public static final int MSG_GET_GROUPING = 1002;
    /**
     * изменить/сбросить у книги тег. {@link SetTagStruct}
     */
    public static final int MSG_SINGLEBOOK_SET_TAG = 1003;
    /**
     * запросить у книги тег. {@link GetTagCallbackHandlerObject}
     */
    public static final int MSG_SINGLEBOOK_GET_TAG = 1004;
    /**
     * удален файл книги. передаем путь.
     */
    public static final int MSG_SINGLEBOOK_FILE_WAS_DELETED = 1005;
    /**
     * Queued by requestBookInfo with a CheckOpeningBook payload.
     */
    public static final int MSG_CHECK_BOOK_LAUNCH_ERROR = 1006;

    /**
     * Set only in onServiceConnected after openDb succeeds and cleared by unlinkDataService;
     * always read and written under mBooksRequestSync.
     */
    private BooksRequest mBooksRequest;
    /**
     * Serves as both the lock for mBooksRequest and the monitor that getBooksRequest waits on.
     */
    private Object mBooksRequestSync = new Object ();
    /**
     * Written by onStop and onStart without the lock and read inside handleBookRequest; volatile
     * makes the new value visible across threads.
     */
    private volatile boolean mPause;
    
    public RequestBooksHandler (Looper looper, UiHandler uiHandler) {
        super (looper, uiHandler);
        // Registers with the UI handler, which uses this reference to reach this handler.
        uiHandler.setRequestBooksHandler (this);
    }

    public BooksRequest getBooksRequest () {
        // Must run on this handler's own thread, because it can block until a connection publishes
        // the interface.
        if (Looper.myLooper () != getLooper ()) {
            throw new IllegalStateException ("call getBooksRequest in RequestBooksHandler looper");
        }
        synchronized (mBooksRequestSync) {
            // The loop waits until notifyAll in onServiceConnected has set the interface; an
            // interrupt does not end the wait, the loop just checks again.
            while (mBooksRequest == null) {
                try {
                    mBooksRequestSync.wait ();
                } catch (InterruptedException e) {
                }					
            }
            return mBooksRequest;
        }
    }

    /**
     * Removing the death watcher first means a later binder death will no longer trigger a rebind;
     * nulling the field turns every handler method into a no-op.
     */
    void unlinkDataService () {
        synchronized (mBooksRequestSync) {
            if (mBooksRequest != null) {
                mBooksRequest.asBinder ().unlinkToDeath (mReaderDataDeathRecipient, 0);
            }
            mBooksRequest = null;
        }
    }
    
    /**
     * When the service process dies, binds again so that a fresh connection republishes the
     * interface.
     */
    private IBinder.DeathRecipient mReaderDataDeathRecipient = new IBinder.DeathRecipient () {
        @Override
        public void binderDied () {
            if (Log.D) Log.d ("BookStall", "--------------------------------------------binderDied");
            bindBooksDataService ();
        }
    };

	/**
	 * Builds an explicit intent for ReaderDataService with the bind action, and lets the UI
	 * handler do the binding, passing this handler along.
	 */
	private void bindBooksDataService () {
		Intent bindService = new Intent (mUiHandler.getContext (),
                ReaderDataService.class);
		bindService.setAction ("fr.tea.ebookreader.decitre.books.dataholder.action.BIND_BOOK_REQUEST");
		mUiHandler.bindService (bindService,
                mBookDataServiceConnection, this);
	}

	private ServiceConnection mBookDataServiceConnection = new ServiceConnection () {
        @Override
        public void onServiceDisconnected (ComponentName name) {
            if (Log.D) Log.d ("BookStall", "mBookDataServiceConnection onServiceDisconnected");
            unlinkDataService ();
        }

        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            if (Log.D) Log.d ("BookStall", "mBookDataServiceConnection onServiceConnected");
            synchronized (mBooksRequestSync) {
                if (service != null) {
                    try {
                        // Watches the binder before opening the database so that a crash after
                        // this point leads to a rebind; a RemoteException here means the service
                        // is already gone.
                        service.linkToDeath (mReaderDataDeathRecipient, 0);
                    } catch (RemoteException ex) {
                        // if the remote process registering the listener is already dead
                    }
                    BooksRequest booksRequest = BooksRequest.Stub.asInterface (service);
                    RpcErrorState errState = new RpcErrorState ();
                    try {
                        // The interface is published only if openDb returns; if it throws, the
                        // field keeps its old value, but waiters are still notified.
                        booksRequest.openDb (errState);
                        mBooksRequest = booksRequest;
                        // Book-list requests that arrived before a connection existed only
                        // recorded themselves in mLastObtainBook, so the latest one is queued
                        // again now.
                        if (mLastObtainBook != null) {
                            obtainBooksAsync (mLastObtainBook);
                        }
                    } catch (RemoteException rx) {
                        // the RemoteService has crashed
                    }
                    mBooksRequestSync.notifyAll ();
                }
            }
        }
    };

    @Override
    public void handleMessage (Message msg) {
        // Any code in the book-list range is a book request; a payload that is not an ObtainBook
        // is ignored.
        if (msg.what >= MSG_GET_BOOKS_START && msg.what <= MSG_GET_BOOKS_END) {
            if (msg.obj instanceof ObtainBook) {
                ObtainBook bookRequest = (ObtainBook) msg.obj;
                handleBookRequest (bookRequest);
            }
        } else {
            // Other codes reach the base class first and are then matched against the single-book
            // cases below.
            super.handleMessage (msg);
            switch (msg.what) {
                case MSG_SINGLEBOOK_SET_TAG: {
                    final SetTagStruct setTagStruct = (SetTagStruct) msg.obj;
                    handleSetTag (setTagStruct);
                    break;
                }
                case MSG_SINGLEBOOK_GET_TAG: {
                    final GetTagCallbackHandlerObject cho = (GetTagCallbackHandlerObject) msg.obj;
                    handleGetTag (cho);
                    break;
                }
                
                case MSG_SINGLEBOOK_FILE_WAS_DELETED: {
                    final String path = (String) msg.obj;
                    handleFileWasDeleted (path);
                    break;
                }
                case MSG_CHECK_BOOK_LAUNCH_ERROR: {
                    final CheckOpeningBook cob = (CheckOpeningBook) msg.obj;
                    checkBookOpening (cob);
                    break;
                }
            }
        }
    }
    
    private static class CheckOpeningBook {
        long bookId;
        boolean openWith;
        boolean launchReaderAfterRequested;
    }
    
    /**
     * Fetches one fresh copy of the book (second argument true), caches it, and posts openBook to
     * the UI thread; nothing happens unless exactly one book comes back.
     */
    private void checkBookOpening (final CheckOpeningBook cob) {
        synchronized (mBooksRequestSync) {
            if (mBooksRequest != null) {
                try {
                    BookT[] books = mBooksRequest.getRealBooks (new long [] {cob.bookId}, true, new RpcErrorState ());
                    if (books != null && books.length == 1) {
                        LongSparseArray<BookT> bookCache = mUiHandler.getBookCache ();
                        final BookT book = books[0];
                        bookCache.put (book.getId (), book);
                        mUiHandler.post (new Runnable () {
                            public void run () {
                                mUiHandler.openBook (book, cob.openWith, true);
                            }
                        });
                    }
                } catch (RemoteException ex) {
                    // The RemoteService has crashed
                }
            }
        }
    }
    
    /**
     * Forwards the deleted file path to the service; a service crash is ignored.
     */
    private void handleFileWasDeleted (String path) {
        synchronized (mBooksRequestSync) {
            if (mBooksRequest != null) {
                try {
                    mBooksRequest.fileWasDeleted (path, false, new RpcErrorState ());
                } catch (RemoteException ex) {
                    // The RemoteService has crashed
                }
            }
        }
    }

    /**
     * Updates the local BookT before the remote call, so the in-memory object holds the new value
     * even if the remote call throws.
     */
    private void handleSetTag (SetTagStruct setTagStruct) {
        synchronized (mBooksRequestSync) {
            if (mBooksRequest != null) {
                setTagStruct.book.update (setTagStruct.bookTag, setTagStruct.value);
                try {
                    mBooksRequest.setTag (setTagStruct.book.getId (),
                            setTagStruct.bookTag.getNativeOrdinal (),
                            setTagStruct.value,
                            false, new RpcErrorState ());
                } catch (RemoteException ex) {
                    Log.e ("BookStall", ex, "handleSetTag remoute exception");
                }
            }
        }
    }

    /**
     * Reloads the book from the service, refreshes the cache and sends the callback message with
     * the tag value as msgCallbackObj; no message is sent on an error, an empty result or a null
     * value.
     */
    private void handleGetTag (GetTagCallbackHandlerObject callbackHandlerObject) {
        synchronized (mBooksRequestSync) {
            if (mBooksRequest != null) {
                RpcErrorState errorState = new RpcErrorState ();
                try {
                    BookT[] books = mBooksRequest.getRealBooks (new long [] {callbackHandlerObject.book.getId ()},
                            false, errorState);
                    if (errorState.err == 0 && books.length != 0) {
                        LongSparseArray<BookT> bookCache = mUiHandler.getBookCache ();
                        bookCache.put (books[0].getId (), books[0]);

                        BookTags tag = callbackHandlerObject.tag;

                        Object obj = books[0].getTagValue (tag);
                        if (obj != null) {
                            callbackHandlerObject.msgCallbackObj = obj;
                            Message.obtain (callbackHandlerObject.handlerCallback,
                                    callbackHandlerObject.msgWhat,
                                    callbackHandlerObject).sendToTarget ();
                        }
                    }
                } catch (RemoteException ex) {
                    // The RemoteService has crashed
                }
            }
        }
    }

    /**
     * Most recent book-list request, replayed by onServiceConnected; guarded by mBooksRequestSync.
     */
    private ObtainBook mLastObtainBook;
	private void handleBookRequest (ObtainBook bookRequest) {

        synchronized (mBooksRequestSync) {
            // Recorded before the null and pause checks, so a request that is dropped here can
            // still be replayed after reconnecting.
            mLastObtainBook = bookRequest;
            if (mBooksRequest == null) {
            	if (Log.D) Log.d ("BookStall", "handleBookRequest mBooksRequest == null");
                return;
            }
            // While paused nothing is sent to the UI handler; the request survives only as
            // mLastObtainBook.
            if (mPause) {
            	if (Log.D) Log.d ("BookStall", "handleBookRequest mPause");
                return;
            }
            
            if (Log.D) Log.d ("BookStall", "$$$$$$$$$$$$$$$$$$$$$$$$$$ bookRequest=" +bookRequest);
            if (Log.D) Log.d ("BookStall", "$$$$$$$$$$$$$$$$$$$$$$$$$$ start request------- ");
            if (Log.D) Log.d ("BookStall", "$$$$$$$$$$$$$$$$$$$$$$$$$$ bookRequest.c=" +bookRequest.size);
            if (Log.D) Log.d ("BookStall", "$$$$$$$$$$$$$$$$$$$$$$$$$$ bookRequest.o=" +bookRequest.offset);
            if (Log.D) Log.d ("BookStall", "$$$$$$$$$$$$$$$$$$$$$$$$$$ bookRequest.cc=" +bookRequest.contentContext);
            if (Log.D) Log.d ("BookStall", "$$$$$$$$$$$$$$$$$$$$$$$$$$ bookRequest.sfs=" +bookRequest.sortFilterState);
            if (Log.D) Log.d ("BookStall", "$$$$$$$$$$$$$$$$$$$$$$$$$$ bookRequest.init=" +bookRequest.initialize);
            try {
                SortFilterState sortFilterState = bookRequest.sortFilterState;
                RpcErrorState errState = new RpcErrorState ();
                // dt is the start offset and c the number of books wanted.
                int dt = bookRequest.offset;
                int c = bookRequest.size;
                // On initialize the total is counted first and the window is clamped to it: with a
                // total of 25, offset 20 and size 10, c becomes 5 and size is set to 5; with
                // offset 30, c becomes 0, so nothing is fetched but the total is still reported.
                if (bookRequest.initialize) {
                    int count = mBooksRequest.getCountBooks (sortFilterState, false, errState);
                    if (Log.D) Log.d ("BookStall", "count=" +count + " err=" +errState);
                    // On a count error the request goes back as message 501 with a zero total,
                    // zero size and no ids.
                    if (errState.err != 0) {
                        bookRequest.result_total_books = 0;
                        bookRequest.size = 0;
                        bookRequest.result_books_ids = null;
                        sendMessageToUiHandler (501, 0, 0, bookRequest);
                        return;
                    }

                    bookRequest.result_total_books = count;
                    if (dt + c > bookRequest.result_total_books) {
                        c = Math.max (0, bookRequest.result_total_books - dt);
                        bookRequest.size = c;
                    }
                }

                // A negative offset or a zero count skips fetching, so result_books_ids is not set
                // by this call.
                if (dt >= 0 && c > 0) {
                    long[] ids = mBooksRequest.getBooks (dt, c, sortFilterState, false, errState);
                    if (Log.D) Log.d ("BookStall", "getBooks(%d, %d) => ids[%s] err=%s",
                            dt, c, ids != null ? "" + ids.length : "null", errState != null ? "" + errState.err : "null");
                    // A failed id query reports the request with null ids and stops.
                    if (errState.err != 0 || ids == null) {
                        bookRequest.result_books_ids = null;

                        sendMessageToUiHandler (501, 0, 0, bookRequest);
                        if (Log.D) Log.d ("BookStall", "return cccccaaa");
                        return;
                    }

                    // Collects only ids that are missing from the UI cache or marked outdated; the
                    // rest are served from the cache.
                    List<Long> idsNoCachedBooks = new ArrayList<Long> ();
                    LongSparseArray<BookT> bookCache = mUiHandler.getBookCache ();
                    for (long id : ids) {
                        BookT book = bookCache.get (id);
                        if (book == null || book.outdated) {
                            idsNoCachedBooks.add (id);
                        }
                    }

                    if (!idsNoCachedBooks.isEmpty ()) {
                        long[] needBookIds = new long[idsNoCachedBooks.size ()];
                        for (int i = 0; i < needBookIds.length; i++) {
                            needBookIds[i] = idsNoCachedBooks.get (i);
                        }
                        // Fetches the missing books together with the two named tags; the results
                        // are paired with needBookIds by position.
                        BookT[] books = mBooksRequest.getRealBooksWithRealTags (needBookIds, false,
                                new String[] {
                                        "doc.tea.book_is_sample",
                                        "tea.preinstalled",
                                },
                                errState);
                        // All or nothing: an error, a null or empty result, or a length that
                        // differs from the ids asked for rejects the whole batch with null ids.
                        if (errState.err != 0 || books == null || books.length == 0 || needBookIds.length != books.length) {
                            bookRequest.result_books_ids = null;
                            sendMessageToUiHandler (501, 0, 0, bookRequest);
                            if (Log.D) Log.d ("BookStall", "return cccccsss");
                            return;
                        }
                        // Only a non-negative waited id can match, so a negative value never
                        // causes a book to open.
                        long waitedBookId = mUiHandler.getWaitedOpenBook ();

                        for (int i = 0; i < needBookIds.length; i++) {
                            bookCache.put (needBookIds[i], books[i]);
                            if (waitedBookId >= 0 && waitedBookId == needBookIds[i]) {
                                final BookT openBook = books[i];
                                mUiHandler.post (new Runnable () {
                                    public void run () {
                                        mUiHandler.openBook (openBook, false, true);
                                    }
                                });
                            }
                        }

                    }
                    // Ids keep the order returned by getBooks; they are set only after every
                    // needed book has been cached.
                    bookRequest.result_books_ids = ids;
                }
                // If the handler quit or was paused while the remote calls ran, the result is not
                // reported.
                if (!mQuited && !mPause) { 
                    sendMessageToUiHandler (501, 0, 0, bookRequest);
                } else {
                    if (Log.D) Log.d ("BookStall", "return ccccc");
                }

            } catch (RemoteException rx) {
                // the RemoteService has crashed
                rx.printStackTrace ();
            }
        }
    }

    @Override
    public void clearLastRequests () {
        // Drops queued book-list, grouping, get-tag and launch-check messages; set-tag and
        // file-deleted messages stay queued and still run.
        for (int i = MSG_GET_BOOKS_START; i <= MSG_GET_BOOKS_END; i++) {
            removeMessages (i);
        }
        removeMessages (MSG_GET_GROUPING);
        removeMessages (MSG_SINGLEBOOK_GET_TAG);
        removeMessages (MSG_CHECK_BOOK_LAUNCH_ERROR);
    }
    
    /**
     * Clears pending requests first, so this launch check is not kept waiting behind older book
     * lists.
     */
    void requestBookInfo (long id, boolean openWith, boolean launchReaderAfterRequested) {
        clearLastRequests ();
        CheckOpeningBook cob = new CheckOpeningBook ();
        cob.bookId = id;
        cob.openWith = openWith;
        cob.launchReaderAfterRequested = launchReaderAfterRequested;
        sendMessageSelf (MSG_CHECK_BOOK_LAUNCH_ERROR, 0, 0, cob);
    }

    public void obtainBooksAsync (ObtainBook bookRequesStruct) {
        // The per-context code makes removeMessages drop only a queued request for the same
        // context; for example a context with ordinal 3 uses 1013.
        int obtainTag = MSG_GET_BOOKS_START + bookRequesStruct.contentContext.ordinal ();
        removeMessages (obtainTag);
        sendMessageSelf (obtainTag, 0, 0, bookRequesStruct);
    }

    /**
     * Reports whether a book-list request for this context is still queued, using the same code
     * mapping.
     */
    public boolean hasBookMessage (ContentContext contentContext) {
        int obtainTag = MSG_GET_BOOKS_START + contentContext.ordinal ();
        return hasMessages (obtainTag);
    }

    @Override
    protected void onQuit () {
        // Closes the database while still holding the lock, then drops the interface so later
        // messages do nothing.
        synchronized (mBooksRequestSync) {
            if (mBooksRequest != null) {
                try {
                    mBooksRequest.closeDb (new RpcErrorState ());
                } catch (RemoteException rx) {
                    // the RemoteService has crashed
                }
            }
            unlinkDataService ();
        }
    }

    @Override
    public void onStop () {
        // Pausing first keeps a request already running from reporting its result, and stops new
        // ones from running before the unbind.
        mPause = true;
        mUiHandler.unbindService (mBookDataServiceConnection);
        synchronized (mBooksRequestSync) {
            if (mBooksRequest != null) {
                try {
                    mBooksRequest.closeDb (new RpcErrorState ());
                } catch (RemoteException rx) {
                    // the RemoteService has crashed
                }
            }
        }
        // Called outside the earlier lock; unlinkDataService takes the lock itself.
        unlinkDataService ();
    }

    @Override
    public void onStart () {
        // Clears the pause before binding, so the request replayed by onServiceConnected is not
        // dropped.
        mPause = false;
        bindBooksDataService ();
    }

    @Override
    void rebindWithDataService () {
        try {
            // An IllegalStateException from binding is swallowed, so a failed rebind leaves the
            // handler without a connection.
            bindBooksDataService ();
        } catch (IllegalStateException ex) {
            // ignore
        }
    }
}
