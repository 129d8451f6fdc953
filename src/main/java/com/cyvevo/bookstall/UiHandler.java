/*
 * Coordinates the library screen on the thread that constructs it: it keeps per-content-context
 * state (id cache, sort and filter, adapter, visibility and reinit flags) in static arrays, shares
 * one static id-to-book cache, and holds an LRU cover cache sized to a sixth of the heap. Book
 * pages are fetched through the request-books handler; each request also schedules a delayed
 * verify message that re-requests while cached ids still lack books, and replies come back as
 * messages that update the id cache and notify adapters. Scanner broadcasts and a bound scanner
 * service mark contexts for reinit or books as outdated. Setup finishes only once the request
 * handler, the thumbnail handler and the fabric are all set. onStart and onStop pair service
 * binding with starting and stopping both worker handlers, and openBook stops all work before the
 * reader is launched.
 */
package com.cyvevo.bookstall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.LruCache;
import android.widget.BaseAdapter;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.books.dataholder.IScanInfoClient;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.ScannerState;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookstall.cache.BookCacheIds;
import com.cyvevo.bookstall.dialog.OpenBookCorruptedAlertDialogFragment;
import com.cyvevo.bookstall.fabric.LibraryAbstractFabric;
import com.cyvevo.bookstall.info.CreateShortcut;
import com.cyvevo.bookstall.info.ObtainBook;
import com.cyvevo.bookstall.info.ObtainThumbnail;
import com.cyvevo.bookstall.info.ResponseThumbnail;
import com.cyvevo.bookstall.info.SingleBookUpdater;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.OnFilterSortingChangeListeners;
import com.cyvevo.bookstall.interfaces.TypeDisplay;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.util.SyncLongSparceArray;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UiHandler extends Handler implements IBookDataRequester, OnFilterSortingChangeListeners, ContentContext.IReineterContentContextChangeListener,
        OpenBookCorruptedAlertDialogFragment.OnOpenBookCorruptedAlertDialogFragmentListener  {

    private static final String TAG = "BookStall";

    /**
     * Delay in milliseconds before a verify message checks whether a book request filled the
     * cache; it is also the retry period while the cache stays incomplete.
     */
    private final static int BOOK_REQUEST_TIMEOUT = 2000;

    /**
     * Message codes for handleMessage. Code 10001, handled there as a literal, carries a shortcut
     * thumbnail.
     */
    public static final int MSG_RESPONSE_BOOKT_INFO = 501;
    public static final int MSG_VERIFY_BOOKT_INFO = 502;
    public static final int MSG_BIND_SERVICE = 503;
    public static final int MSG_UNBIND_SERVICE = 504;
    public static final int MSG_DATA_SET_CHANGED = 505;
    
    /**
     * Action codes passed to the fabric's onHandleAction.
     */
    public static class Actions {
        public static final int SCAN_FORCE_STARTED = 1;
        public static final int SCAN_FORCE_COMPLETED = 2;
        public static final int SCAN_WORK = 3;
        public static final int UPDATE_CURRENT_LIST = 4;
        /**
         * Bundle key sent with SCAN_FORCE_COMPLETED, telling whether the finished scan was started
         * through scanForce.
         */
        public static final String KEY_SCAN_FORCE_USER = "isScanForceUser";
    }

    /**
     * Static, so it is shared by every instance; createAndSetContentContexts fills it only while
     * it is empty, so a later instance reuses the contexts set up by an earlier one.
     */
    private static EnumSet<ContentContext> mContentContexts = EnumSet.noneOf(ContentContext.class);
    /**
     * Indexed by ContentContext ordinal. Slots for contexts the fabric doesn't support stay null,
     * which is why most loops skip null entries.
     */
    private static ContentContextInside[] mContentInsides = new ContentContextInside[ContentContext.VALUES.length];
    /**
     * Books keyed by id and shared by all contexts; a context's BookCacheIds only holds ids, and
     * this cache resolves them to books.
     */
    private static SyncLongSparceArray<BookT> mBookCache = new SyncLongSparceArray<>();

    private TypeDisplay mTypeDisplay = TypeDisplay.COLOR;

    private LibraryAbstractFabric mLibraryAbstractFabric;
    /**
     * Starts true, so the first onResume goes through onStart and binds the scanner service.
     */
    private boolean mStopped = true;
    private ThumbnailHandler mThumbnailHandler;
    private RequestBooksHandler mRequestBooksHandler;
    private FragmentManager mFragmentManager;
    private Activity mActivity;
    /**
     * Copy-on-write lets destroy iterate this list while unbindServiceInternally removes entries
     * from it without a concurrent modification error.
     */
    private List<BindStruct> mServiceConnections = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the BookT object itself, so a lookup succeeds only when BookT's equality matches
     * the stored key; the weight of each entry is set by sizeOf in the constructor.
     */
    private LruCache<BookT, Bitmap> mBitmapCache;
    /**
     * Set by scanForce, reported in the completion bundle and then cleared, so only the scan the
     * user started is flagged as forced.
     */
    private boolean mIsScanForce;
    private IScanInfoClient mScanInfoClient;
    private LibraryState mLibraryState;
    private boolean mSetResultForActivityBeforeFinish;
    private SingleBookUpdater mSingleBookUpdater;

    /**
     * A scan start is forwarded to the fabric. A new book re-requests visible contexts from
     * scratch, while hidden ones are reset and flagged to reload later. Scan completion marks
     * every cached book outdated, reports the forced flag and flags contexts for reinit. Any other
     * action only flags contexts.
     */
    private BroadcastReceiver mScannerCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_START")) {
                mLibraryAbstractFabric.onHandleAction(Actions.SCAN_FORCE_STARTED, null);
            }else if(action.equals("fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_ADD_NEW_BOOK")){
                for (ContentContextInside cci : mContentInsides) {
                    if(cci != null){
                        if(cci.isVisible){
                            doInitialBookRequest(cci);
                        }else{
                            cci.clearResources();
                            cci.needReinit = true;
                        }
                    }
                }
            }else if(action.equals("fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_COMPLETE")){
                // Holds the cache's lock while walking it by index, so code that locks the same
                // object can't change its size between size() and valueAt().
                synchronized (mBookCache) {
                    for(int i = 0; i < mBookCache.size(); i++){
                        BookT bt = mBookCache.valueAt(i);
                        bt.outdated = true;
                    }
                }
                Bundle data = new Bundle();
                data.putBoolean(Actions.KEY_SCAN_FORCE_USER, mIsScanForce);
                mLibraryAbstractFabric.onHandleAction(Actions.SCAN_FORCE_COMPLETED, data);
                // Cleared only after the bundle is built, so the completion report still carries
                // the value.
                mIsScanForce = false;
                reinitContent();
            }else{
                reinitContent();
            }
        }
    };

    public ThumbnailHandler getThumbnailHandler() {
        return mThumbnailHandler;
    }
    public RequestBooksHandler getRequestBooksHandler() {
        return mRequestBooksHandler;
    }

    /**
     * -1 means no book id has been saved through saveWaitedInfoBookId.
     */
    private long mWaitedLaunchedBookId = -1;

    long getWaitedOpenBook() {
        return mWaitedLaunchedBookId;
    }

    /**
     * The same receiver is registered under two filters because the new-book action also needs the
     * default category; one unregisterReceiver call in onPause drops both registrations.
     */
    private void registerScannerReceiver(Context ctx) {
        IntentFilter filter = new IntentFilter("fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_COMPLETE");
        filter.addAction("fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_START");
        ctx.registerReceiver(mScannerCompleteReceiver, filter);

        IntentFilter newBookfilter = new IntentFilter("fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_ADD_NEW_BOOK");
        newBookfilter.addCategory(Intent.CATEGORY_DEFAULT);
        ctx.registerReceiver(mScannerCompleteReceiver, newBookfilter);
    }
    /**
     * Must follow an onResume, which is where the receiver is registered.
     */
    void onPause() {
        mActivity.unregisterReceiver(mScannerCompleteReceiver);
    }
    /**
     * Registers the receiver first, so broadcasts during the rest of the resume are seen, flags
     * the loaded contexts for reinit, and restarts workers only if onStop ran.
     */
    void onResume() {
        registerScannerReceiver(mActivity);
        reinitContent();
        mThumbnailHandler.onResume();
        if (mStopped) {
            onStart();
        }
    }
    /**
     * Only contexts that already have a sort and filter state are flagged, since a context that
     * never received one has made no book request yet.
     */
    private void reinitContent(){
        for (ContentContextInside cci : mContentInsides) {
            if(cci != null){
                if(cci.sortFilterState != null){
                    cci.needReinit = true;
                }
            }
        }
    }

    /**
     * Sets the reinit flag for a created context; an unsupported context, whose slot is null, is
     * ignored.
     */
    public void addWaitingReinitContentContext(ContentContext cc) {
        ContentContextInside cci = mContentInsides[cc.ordinal()];
        if (cci != null) {
            cci.needReinit = true;
        }
    }

    /**
     * Reports false for a context that was never created.
     */
    public boolean isNeedToReinitContentContext(ContentContext cc) {
        ContentContextInside cci = mContentInsides[cc.ordinal()];
        return cci != null ? cci.needReinit : false;
    }

    public void removeWaitingReinitContentContext(ContentContext cc) {
        ContentContextInside cci = mContentInsides[cc.ordinal()];
        if (cci != null) {
            cci.needReinit = false;
        }
    }

    /**
     * Runs on this handler's thread. Messages posted by other threads (book replies, verify, bind
     * and unbind, delayed notify) all end up here, so the per-context state is changed on one
     * thread.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // Shortcut thumbnail: a null image stays null, otherwise it is scaled to the launcher icon
        // size. The requester's handler, if any, is told first, then the shortcut is built with
        // the scaled bitmap.
        case 10001:
            ResponseThumbnail responseThumb = (ResponseThumbnail)msg.obj;
            Bitmap bitmap =
                responseThumb.image == null ? null :
                    LibraryUtils.getScaledIconBitmap(responseThumb.image,
                        GlobalUtils.getLauncherIconSize(mActivity));
            ObtainThumbnail obtainThumbnail = responseThumb.obtainThumbnail;
            final CreateShortcut createShortcut = obtainThumbnail.createShortcut;
            if(createShortcut.handler != null) {
                Message.obtain(createShortcut.handler, createShortcut.msgHandlerResultShortcut).sendToTarget();
            }
            LibraryUtils.createShortcut(new CreateShortcut(createShortcut, bitmap), mActivity, this);
            break;
        // Only ObtainBook replies update the id cache, but the thumbnail handler is told of a
        // cache change for any reply object.
        case MSG_RESPONSE_BOOKT_INFO:
            if (Log.D) {
                Log.d(TAG, "MSG_RESPONSE_BOOKT_INFO obj=[%s]",msg.obj);
            }
            if (msg.obj instanceof ObtainBook) {
                onBooksObtained((ObtainBook) msg.obj);
            }
            mThumbnailHandler.bookCacheChange();
            break;
        // Skipped while a request for this context is still queued. Otherwise the cache counts as
        // complete only when the total is known and every id in the data snapshot resolves in
        // mBookCache.
        case MSG_VERIFY_BOOKT_INFO: {
            ContentContextInside cci = (ContentContextInside) msg.obj;
            if (Log.D) {
                Log.d(TAG, "MSG_VERIFY_BOOKT_INFO %s (%s) with %d books",
                        cci.contentContext, cci.isVisible ? "visible" : "invisible",
                        cci.bookCacheIds.getBookTotal());
            }
            if (!mRequestBooksHandler.hasBookMessage(cci.contentContext)) {
                // A negative total means the context never got its initial reply, which alone
                // makes the check fail.
                boolean ok = cci.bookCacheIds.getBookTotal() >= 0;
                long[] ids = cci.bookCacheIds.getSnapshotBooksIds(BookCacheIds.DATA_IDS);
                if (ids != null) {
                    for (long id : ids) {
                        if (mBookCache.get(id) == null) {
                            ok = false;
                            break;
                        }
                    }
                }
                // While stopped, an incomplete cache is left alone. Otherwise a forced request is
                // sent with a fresh verify, so the check repeats every 2000 ms until the cache is
                // complete, the handler stops, or no request can be built.
                if (!ok && !mStopped) {
                    if (Log.D) {
                        Log.d(TAG, "book cache of %d items is not complete, forcing request", ids != null ? ids.length : 0);
                    }
                    ObtainBook rqst = cci.bookCacheIds.makeForcedBookRequest(cci.sortFilterState);
                    if (rqst != null) {
                        // The verify is scheduled before the request is sent, so the check still
                        // runs if no reply ever arrives.
                        sendMessageDelayed(Message.obtain(this, MSG_VERIFY_BOOKT_INFO, 0, 0, cci), BOOK_REQUEST_TIMEOUT);
                        mRequestBooksHandler.obtainBooksAsync(rqst);
                    }
                } else {
                    if (Log.D) {
                        Log.d(TAG, "book cache of %d items is complete", ids != null ? ids.length : 0);
                    }
                }
            } else {
                if (Log.D) Log.d(TAG, "request book handler already has request pending");
            }
            break;
        }
        // Bind and unbind calls made off this handler's thread are replayed here.
        case MSG_BIND_SERVICE: {
            BindStruct bs = (BindStruct) msg.obj;
            bindServiceInternally(bs);
            break;
        }
        case MSG_UNBIND_SERVICE: {
            BindStruct bs = (BindStruct) msg.obj;
            unbindServiceInternally(bs);
            break;
        }
        // A null object means every visible context; see notifyDataChangedInternally.
        case MSG_DATA_SET_CHANGED:
            notifyDataChangedInternally((ContentContext) msg.obj);
            break;
        }
    }

    public IScanInfoClient getScanInfoClient() {
        return mScanInfoClient;
    }

    public LibraryState getLibraryState() {
        return mLibraryState;
    }

    /**
     * Exposes the shared static cache itself, so callers see and change the same map this class
     * uses.
     */
    LongSparseArray<BookT> getBookCache()
    {
        return mBookCache;
    }

    /**
     * No null check: these accessors expect a context that createAndSetContentContexts has already
     * created.
     */
    int getStartVisiblePosition(ContentContext cc) {
        ContentContextInside cci = mContentInsides[cc.ordinal()];
        return cci.bookCacheIds.getStartVisible();
    }
    int getEndVisiblePosition(ContentContext cc) {
        ContentContextInside cci = mContentInsides[cc.ordinal()];
        return cci.bookCacheIds.getEndVisible();
    }
    BookCacheIds getBookCache(ContentContext cc) {
        return mContentInsides[cc.ordinal()].bookCacheIds;
    }

    public SingleBookUpdater getSingleBookUpdater() {
        return mSingleBookUpdater;
    }

    /**
     * The position argument is not used; only the book is looked up.
     */
    public Bitmap getCoverFromCache(int position, BookT book) {
        return book != null ? mBitmapCache.get(book) : null;
    }

    @Override
    public Bitmap getCover(BookT book) {
        return mBitmapCache.get(book);
    }

    public boolean isThumbnailExist(BookT book) {
        return mBitmapCache.get(book) != null;
    }

    /**
     * An existing cover is kept; use responseForRequestThumbnail to replace one.
     */
    public void addCoverToCache(BookT book, Bitmap cover) {
        if (!isThumbnailExist(book)) {
            mBitmapCache.put(book, cover);
        }
    }

    /**
     * The row position and addToCache=true go with the request, so the reply is cached and linked
     * to a list row.
     */
    public void addWaitingImage(int position, ContentContext cc, CoverSizes coverSize, BookT book) {
        ObtainThumbnail obtainThumb = new ObtainThumbnail(cc, true);
        obtainThumb.book = book;
        obtainThumb.position = position;
        obtainThumb.coverSizes = coverSize;
        mThumbnailHandler.obtainThumb(obtainThumb);
    }

    /**
     * Position -1 marks a request that isn't tied to a list row; the target handler and message
     * code travel with the request.
     */
    public void getAsyncImage(BookT book, ContentContext cc, CoverSizes coverSizes, Handler toHandler,
            int toHandlerWhat, boolean addToCache) {
        ObtainThumbnail obtainThumb = new ObtainThumbnail(cc, addToCache);
        obtainThumb.book = book;
        obtainThumb.position = -1;
        obtainThumb.coverSizes = coverSizes;
        obtainThumb.toHandler = toHandler;
        obtainThumb.toHandlerWhat = toHandlerWhat;
        mThumbnailHandler.obtainThumb(obtainThumb);
    }

    public void setTypeDisplay(TypeDisplay typeDisplay) {
        mTypeDisplay = typeDisplay;
    }

    public TypeDisplay getTypeDisplay() {
        return mTypeDisplay;
    }
    public void clearContetContextResources(ContentContext cc) {
        ContentContextInside cci = mContentInsides[cc.ordinal()];
        cci.clearResources();
    }

    /**
     * Any cached cover for the book is dropped first. A reply with no image therefore leaves the
     * book with no cached cover and sends no notify.
     */
    public void responseForRequestThumbnail(ResponseThumbnail responseThumbnail) {
        BookT book = responseThumbnail.obtainThumbnail.book;
        if (book != null) {
            Bitmap bm = mBitmapCache.get(book);
            if(bm != null){
                mBitmapCache.remove(book);
            }
            if (responseThumbnail.image != null) {
                this.mBitmapCache.put(responseThumbnail.obtainThumbnail.book, responseThumbnail.image);
                final ContentContext contentContext = responseThumbnail.obtainThumbnail.contentContext;
                // Coalesces refreshes: many thumbnails arriving within 100 ms for one context
                // cause one adapter notify. The check matches the enum constant by identity.
                if (!hasMessages(MSG_DATA_SET_CHANGED, contentContext)) {
                    sendMessageDelayed(obtainMessage(MSG_DATA_SET_CHANGED, contentContext), 100);
                }
            }
        }
    }

    /**
     * Each of the three setters calls the check, so setup finishes after whichever of them runs
     * last.
     */
    public void setRequestBooksHandler(RequestBooksHandler requestBooksHandler) {
        this.mRequestBooksHandler = requestBooksHandler;
        checkFullSettingNeedMembersAndSetupListeners();
    }

    public void setThumbnailHandler(ThumbnailHandler searchHandler) {
        this.mThumbnailHandler = searchHandler;
        checkFullSettingNeedMembersAndSetupListeners();
    }

    public void setLibraryFabric(LibraryAbstractFabric libraryAbstractFabric) {
        this.mLibraryAbstractFabric = libraryAbstractFabric;
        checkFullSettingNeedMembersAndSetupListeners();
    }

    public Context getContext() {
        return mActivity;
    }

    /**
     * An unsupported context yields null. When the id at this position has no cached book, a
     * forced request and a verify are issued, but only from the main looper and only when no
     * request for this context is queued, so repeated lookups from drawing rows don't flood the
     * request thread.
     */
    public BookT getBookFromCache(ContentContext cc, int position) {
        BookT book = null;
        ContentContextInside cci = mContentInsides[cc.ordinal()];
        if(cci == null){
            if (Log.D) {
                Log.d(TAG, "sssss cci == null cci position=" + position);
            }
        }else{
            long id = cci.bookCacheIds.get(position);
            book = mBookCache.get(id);
            // Compares against the main looper, not this handler's looper.
            if (book == null && !mRequestBooksHandler.hasBookMessage(cc) &&
                    Looper.myLooper() == Looper.getMainLooper()){
                if (Log.D) {
                    Log.d(TAG, "missing books[id:%d] for position:%d of %s", id, position, cc);
                }
                ObtainBook rqst = cci.bookCacheIds.makeForcedBookRequest(cci.sortFilterState);
                if (rqst != null) {
                    sendMessageDelayed(Message.obtain(this, MSG_VERIFY_BOOKT_INFO, 0, 0, cci), BOOK_REQUEST_TIMEOUT);
                    this.mRequestBooksHandler.obtainBooksAsync(rqst);
                }
            }
        }
            
        return book;
    }

    public BookT getBookFromCache(long id) {
        return mBookCache.get(id);
    }

    /**
     * Records the adapter so replies can notify it.
     */
    public void setVisiblePositions(int startVisiblePosition, int endVisiblePosition, ContentContext cc, BaseAdapter adapter) {
        ContentContextInside cci = mContentInsides[cc.ordinal()];
        if (cci.adapter != adapter) {
            cci.adapter = adapter;
        }
        BookCacheIds bookCache = cci.bookCacheIds;
        // A request is built only when setVisibleRange returns true and nothing is queued for this
        // context; makeBookRequest may still return null, in which case neither the verify nor the
        // request is sent.
        if (bookCache.setVisibleRange(startVisiblePosition, endVisiblePosition)) {
            if (!mRequestBooksHandler.hasBookMessage(cc)) {
                if (Log.D) {
                    Log.d(TAG, "make request s=" + startVisiblePosition + " e=" + endVisiblePosition);
                }
                ObtainBook rqst = bookCache.makeBookRequest(cci.sortFilterState);
                if (rqst != null) {
                    sendMessageDelayed(Message.obtain(this, MSG_VERIFY_BOOKT_INFO, 0, 0, cci), BOOK_REQUEST_TIMEOUT);
                    this.mRequestBooksHandler.obtainBooksAsync(rqst);
                }
            }
        }
    }
    
    /**
     * Synchronized because the setters may be called from different threads; when all three
     * members are set, setup runs on this handler's thread, directly or through post.
     */
    private synchronized void checkFullSettingNeedMembersAndSetupListeners() {
        if(this.mRequestBooksHandler != null && this.mThumbnailHandler != null && this.mLibraryAbstractFabric != null) {
            if(inMainThread()) {
                endViewsInitialization();
            } else {
                post(new Runnable() {
                    @Override public void run() {
                        endViewsInitialization();
                    }
                });
            }
        }
    }

    private boolean inMainThread() {
        return getLooper() == Looper.myLooper();
    }

    /**
     * SingleBookUpdater exists only after this runs, so openBook's error-count tagging needs setup
     * to have finished.
     */
    private void endViewsInitialization() {
        mSingleBookUpdater = new SingleBookUpdater(this, mRequestBooksHandler);

        createAndSetContentContexts();
        mLibraryAbstractFabric.endInitialization();
    }

    /**
     * Runs only while the static set is empty and the fabric is known; each supported context gets
     * fresh state, and the fabric's start context is then made visible.
     */
    private void createAndSetContentContexts() {
        if (mContentContexts.isEmpty() && mLibraryAbstractFabric != null) {
            ContentContext[] ccarray = mLibraryAbstractFabric.getContentContextSupport();
            for (ContentContext cc : ccarray) {
                mContentContexts.add(cc);
                ContentContextInside cci = new ContentContextInside(cc);
                mContentInsides[cc.ordinal()] = cci;
            }
            setCurrentContentContext(mLibraryAbstractFabric.getStartedContentContext());
        }
    }

    public Set<ContentContext> getAllContentContexts() {
        return mContentContexts;
    }

    /**
     * Builds a new set on each call from the isVisible flags, so callers may change it freely.
     */
    public Set<ContentContext> getVisibleContentContexts() {
        EnumSet<ContentContext> vis = EnumSet.<ContentContext>noneOf(ContentContext.class);
        for (ContentContextInside cci : mContentInsides) {
            if(cci != null){
                if (cci.isVisible) {
                    vis.add(cci.contentContext);
                }
            }
        }
        return vis;
    }
    /**
     * Exactly one created context ends visible. Hidden ones lose their adapter, so replies don't
     * notify lists that are not shown.
     */
    private void setCurrentContentContext(ContentContext cc) {
        boolean anyVisible = false;
        for (ContentContextInside cci : mContentInsides) {
            if(cci != null){
                cci.isVisible = (cc == cci.contentContext);
                if (!cci.isVisible) {
                    cci.adapter = null;
                }
                anyVisible |= cci.isVisible;
            }
        }
        // When cc has no created slot (unsupported or null), the fabric's start context is shown
        // instead.
        if (!anyVisible) {
            cc = mLibraryAbstractFabric.getStartedContentContext();
            mContentInsides[cc.ordinal()].isVisible = true;
        }
    }

    /**
     * False for a book whose cover is already cached. Otherwise true for positions within one row
     * outside the visible range. With a visible range of 10..20, positions 9..21 qualify.
     */
    boolean isThumbnailWaiting(int pos, ContentContext cc) {
        boolean result = false;
        ContentContextInside cci = mContentInsides[cc.ordinal()];
        if (cci != null && cci.bookCacheIds != null) {
            long id = cci.bookCacheIds.get(pos);
            // An invalid id, or a book not yet in mBookCache, falls through to the range check.
            if (id != BookCacheIds.INVALIDE_ID) {
                BookT bt = mBookCache.get(id);
                if (bt != null && mBitmapCache.get(bt) != null) {
                    return result;
                }
            }
            result = (pos >= cci.bookCacheIds.getStartVisible()-1) && (pos <= cci.bookCacheIds.getEndVisible()+1);
        }
        return result;
    }

    /**
     * Creates the contexts on demand if the fabric path hasn't done so yet, then switches
     * visibility to cc.
     */
    @Override
    public void reinitContentContext(ContentContext cc) {
        if (mContentContexts.isEmpty()) {
            createAndSetContentContexts();
        }
        setCurrentContentContext(cc);
    }

    /**
     * Needs the fabric; makes sure the contexts exist, then makes the thumbnail handler forget its
     * last requests for the new view type.
     */
    public void onTypeViewContentChange(ContentContext contentContext,
            TypeViewContent typeViewContent) {
        if( mLibraryAbstractFabric != null ) {
            ContentContextInside cci = mContentInsides[contentContext.ordinal()];
            if (cci == null) {
                createAndSetContentContexts();
                cci = mContentInsides[contentContext.ordinal()];
            }
            mThumbnailHandler.clearLastRequests();
        }
    }
    
    @Override
    public void onFilterOrSortingChange(SortFilterState sortFilterState, ContentContext contentContext, boolean forse) {
        if (Log.D) Log.d(TAG, "onFilterOrSortingChange contentContext=" + contentContext);
        if (mStopped)
            return;
        if(sortFilterState == null || contentContext == null || mRequestBooksHandler == null || mThumbnailHandler == null) {
            return;
        }

        // create content contexts if forgot to do this
        if (mContentContexts.isEmpty()) {
            createAndSetContentContexts();
        }
        ContentContextInside cci = mContentInsides[contentContext.ordinal()];
        if(cci != null) {
            // Reloads when no state has been set yet, when forced, when the state differs by
            // equals, or when the context has never loaded a total; an identical state on a loaded
            // context does nothing.
            if( (cci.sortFilterState == null || forse || !sortFilterState.equals(cci.sortFilterState)) || cci.bookCacheIds.getBookTotal() < 0 ) {
                filterChange(cci, sortFilterState);
            } else {
                if (Log.D) Log.d(TAG, "xxx");
            }
        }
    }
    private void filterChange(ContentContextInside cci, SortFilterState sortFilterState) {
        if (cci != null && sortFilterState != null) {
            cci.sortFilterState = sortFilterState;
            doInitialBookRequest(cci);
        } else {
            if (Log.D) Log.d(TAG, "cci == null || sortFilterState == null");
        }
    }
    /**
     * makeInitialBookRequest may return null, in which case no verify is scheduled and nothing is
     * sent.
     */
    private void doInitialBookRequest(ContentContextInside cci) {
        if (cci != null) {
            ObtainBook rqst = cci.bookCacheIds.makeInitialBookRequest(cci.sortFilterState);
            if (rqst != null) {
                sendMessageDelayed(Message.obtain(this, MSG_VERIFY_BOOKT_INFO, 0, 0, cci), BOOK_REQUEST_TIMEOUT);
                mRequestBooksHandler.obtainBooksAsync(rqst);
            }
        }
    }
    /**
     * Replies are applied on this handler's thread, in the order their messages arrive.
     */
    private void onBooksObtained(ObtainBook rqst) {
        if (Log.D) Log.d(TAG, "onBooksObtained");
        ContentContextInside cci = mContentInsides[rqst.contentContext.ordinal()];
        // A reply built before the id cache's version changed (after a reset or a new filter) is
        // dropped, so stale pages never overwrite newer ones.
        if (cci.bookCacheIds.getVersion() != rqst.version) {
            if (Log.D) Log.d(TAG, "bookCache.getVersion() != rqst.version");
            return; // outdated version, ignore this results
        }
        if (Log.D) Log.d(TAG, "rqst.result_total_books=" + rqst.result_total_books + " rqst.initialize=" + rqst.initialize);
        // Only the initial reply resizes the adapter, using the total that came back with it.
        if (rqst.initialize) {
            mLibraryAbstractFabric.setSizeAdapter(rqst.result_total_books, rqst.contentContext, true);
        }
        cci.bookCacheIds.setBooks(rqst);
        notifyDataChangedInternally(rqst.contentContext);
    }


    /**
     * Stops both worker handlers before emptying the cover cache, so no thumbnail refills it
     * afterwards; every tracked service binding is then released.
     */
    public void destroy() {
        mThumbnailHandler.quit();
        mRequestBooksHandler.quit();
        mBitmapCache.evictAll();
        mLibraryAbstractFabric.onQuit();
        for (BindStruct bs : mServiceConnections) {
            unbindServiceInternally(bs);
        }
    }

    /**
     * The intent argument is not stored.
     */
    public UiHandler(Activity activity, FragmentManager fm, LibraryState libState, Intent intent) {
        super();
        this.mActivity = activity;
        mSetResultForActivityBeforeFinish = false;
        this.mFragmentManager = fm;
        mLibraryState = libState;

        // The cache budget is in kilobytes: with a 196608 KB heap limit the cache holds 32768 KB
        // of covers.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 6;
        this.mBitmapCache = new LruCache<BookT, Bitmap>(cacheSize) {
            // Weighs a cover in kilobytes with a floor of 1, and null or recycled bitmaps weigh 1.
            // A 100x150 ARGB_8888 cover has 400 row bytes, 400*150 = 60000 bytes, so it counts as
            // 58.
            protected int sizeOf(BookT book, Bitmap bitmap) {
                int size = 1;
                if (bitmap != null && !bitmap.isRecycled()) {
                    int len = bitmap.getRowBytes() * bitmap.getHeight();
                    size = len / 1024;
                    if (size == 0) {
                        size = 1;
                    }
                }
                return size;
            }
        };
    }

    public LibraryAbstractFabric getFabric(){
        return mLibraryAbstractFabric;
    }

    @Override
    public void onOpenBook(String bookFile, boolean isOpenWith, BookT book) {
        LibraryUtils.handleOnOpenBook(mActivity, bookFile, isOpenWith, book, mFragmentManager, this);
    }

    /**
     * Records the tap, starts the scanner service and tells the fabric at once, without waiting
     * for the scanner's start broadcast.
     */
    @Override
    public void scanForce() {
        GA_TrackerCommands.buttonPress(GA_TrackerName.LibraryScan);
        GlobalUtils.launchBookscannerServiceForce(mActivity);
        // Lets the completion broadcast report that the user started this scan.
        mIsScanForce = true;
        mLibraryAbstractFabric.onHandleAction(Actions.SCAN_FORCE_STARTED, null);
    }

    @Override
    public void saveWaitedInfoBookId(long bookId) {
        mWaitedLaunchedBookId = bookId;
    }

    @Override
    public void requestBookInfo(long bookId, boolean openWith,
            boolean afterRequestNewInfo) {
        mRequestBooksHandler.requestBookInfo(bookId, openWith, afterRequestNewInfo);
    }

    public boolean isScanForce() {
        return mIsScanForce;
    }

    /**
     * Does nothing when the scanner service isn't connected; a RemoteException from the call is
     * swallowed.
     */
    public void stopScan() {
        if(mScanInfoClient != null) {
            try {
                mScanInfoClient.stopScan();
            } catch (RemoteException e) { }
        }
    }

    /**
     * Stops all work first. The reader starts now if the thumbnail thread is already idle.
     * Otherwise onThumbnailThreadWaited starts it later. For intents aimed at this app's own
     * components, the book's error count is stored first: the stop waits until the request thread
     * has passed it to the book data service, which onStop unbinds. For example, a count of 2 is
     * saved as the tag "3".
     */
    @Override
    public void openBook(Intent intent) {
        mOpenBookIntent = intent;
        // check if intent is to open reader with explicit file - and increase error count for the file
        ComponentName cn = intent.getComponent();
        if (cn != null && cn.getPackageName().equals(mActivity.getPackageName())) {
            BookT bt = intent.getParcelableExtra("book");
            if (bt != null) {
                int errorCount = bt.getErrorCount();
                // Pre-increment stores the new count, one more than the book reported.
                mSingleBookUpdater.setTag(bt, BookTags.TAG_ERRORS, Integer.toString(++errorCount));
            }
        }
        // Posting to the request thread first lets its already queued work run before the hop back
        // here stops everything.
        mRequestBooksHandler.post(new Runnable() {
            @Override public void run() {
                UiHandler.this.post(new Runnable() {
                    @Override public void run() {
                        onStop();
                        if (mThumbnailHandler.isStateIdle()) {
                            realOpenBook();
                        }
                    }
                });
            }
        });
    }
    /**
     * Removes every pending data-set message, including per-context ones, and replaces them with
     * one refresh of all visible contexts 50 ms later.
     */
    public void notifyDataChanged() {
        removeMessages(MSG_DATA_SET_CHANGED);
        sendMessageDelayed(obtainMessage(MSG_DATA_SET_CHANGED, null), 50);
    }
    /**
     * A null context refreshes every visible context that has an adapter; a named one refreshes
     * only that context.
     */
    private void notifyDataChangedInternally(ContentContext ccc) {
        if (ccc == null) {
            Set<ContentContext> visible = getVisibleContentContexts();
            for (ContentContext cc : visible) {
                ContentContextInside cci = mContentInsides[cc.ordinal()];
                if (cci.adapter != null) {
                    cci.adapter.notifyDataSetChanged();
                }
            }
        } else {
            ContentContextInside cci = mContentInsides[ccc.ordinal()];
            if (cci.adapter != null) {
                cci.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Set by openBook and held until realOpenBook starts the activity.
     */
    private Intent mOpenBookIntent;

    public void openBook(BookT book, boolean openWith, boolean afterRequestNewInfo) {
        LibraryUtils.openBook(mActivity, book, mFragmentManager, openWith, afterRequestNewInfo, this);
    }

    /**
     * The intent is cleared afterwards, so a later wait callback opens nothing.
     */
    private void realOpenBook() {
        // Because openBook has already stopped all work, a missing reader activity restarts the
        // library instead of leaving it stopped.
        if (mOpenBookIntent != null) try {
            // start reader
            mActivity.startActivity(mOpenBookIntent);
        } catch (ActivityNotFoundException ex) {
            // can't open reader, resume library work
            onStart();
        }
        // Cleared after the launch attempt, so a later onThumbnailThreadWaited callback opens
        // nothing.
        mOpenBookIntent = null;
    }

    void onThumbnailThreadWaited() {
        realOpenBook();
    }

    public void restart() {
        onStop();
        onStart();
    }

    /**
     * Runs once per start; the cover cache is emptied and the book cache trimmed to visible books
     * before the service is unbound and the workers are stopped.
     */
    void onStop() {
        if (mStopped == false) {
            mStopped = true;
            if (Log.D) Log.d(TAG, "===== onStop");
            mBitmapCache.evictAll();
            clearBookCache();

            // Any exception from unbinding (for example when the bind never connected) is ignored,
            // and the client is cleared only when the unbind call returns normally.
            try {
                mActivity.unbindService(mScannerServiceConnection);
                mScanInfoClient = null;
            } catch (Exception ex) {
                // ignore
            }
            if (mThumbnailHandler != null) {
                mThumbnailHandler.onStop();
            }
            if (mRequestBooksHandler != null) {
                mRequestBooksHandler.onStop();
            }
        }
    }
    /**
     * Runs once per stop: binds the scanner service with BIND_AUTO_CREATE and restarts the worker
     * handlers that are set.
     */
    void onStart() {
        if (mStopped) {
            mStopped = false;
            final Intent scannerServiceIntent = new Intent("fr.tea.ebookreader.decitre.books.dataholder.action.BIND_SCANNER_CLIENT_CALLBACK",
                    null, mActivity, ReaderDataService.class);
            mActivity.bindService(scannerServiceIntent, mScannerServiceConnection, Context.BIND_AUTO_CREATE);
            if (mThumbnailHandler != null) {
                mThumbnailHandler.onStart();
            }
            if (mRequestBooksHandler != null) {
                mRequestBooksHandler.onStart();
            }
        }
    }
    /**
     * The client is kept only between connect and disconnect, which is why stopScan checks it for
     * null.
     */
    private ServiceConnection mScannerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mScanInfoClient = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (Log.D) Log.d(TAG, "onServiceConnected");
            mScanInfoClient = IScanInfoClient.Stub.asInterface(service);
            try {
                ScannerState scannerState = ScannerState.valueOf(mScanInfoClient.getScannerState());
                // A running scanner is reported to the fabric unless its state is WORK_FILE_SCAN;
                // the report is posted so the fabric sees it after this callback returns.
                boolean isScannerWork = mScanInfoClient.isScannerWork() && scannerState != ScannerState.WORK_FILE_SCAN;
                if(isScannerWork) {
                    post(new Runnable() { @Override public void run() {
                        mLibraryAbstractFabric.onHandleAction(Actions.SCAN_WORK, null);
                    }});
                }
            } catch (RemoteException e) {
                Log.w(TAG, e, "RemoteException");
            }
        }
    };
    /**
     * Keeps only books listed in the visible contexts' visible-id snapshots, marked outdated, and
     * drops adapters in every context, so replies reach no list until setVisiblePositions sets one
     * again.
     */
    public void clearBookCache() {
        ArrayList<BookT> list = new ArrayList<BookT>(60);
        for (ContentContextInside cci : mContentInsides) {
            if(cci != null){
                cci.adapter = null; // release adapter
                if (cci.isVisible) {
                    // save ones from visible contexts
                    long[] ids = cci.bookCacheIds.getSnapshotBooksIds(BookCacheIds.VISIBLE_IDS);
                    if (ids != null && ids.length != 0) {
                        for (int i = 0; i < ids.length; ++i) {
                            BookT bt = mBookCache.get(ids[i]);
                            if (bt != null) {
                                bt.outdated = true;
                                list.add(bt);
                            }
                        }
                    }
                }
            }
        }
        // The kept books are written back after the clear, so they survive and later lookups can
        // still show them while fresh data loads.
        mBookCache.clear();
        for (BookT bt : list) {
            mBookCache.append(bt.getId(), bt);
        }
    }

    public boolean isSetResultForActivityBeforeFinish() {
        return mSetResultForActivityBeforeFinish;
    }

    @Override
    public void createShortcutThumb(CreateShortcut createShortcut) {
        mThumbnailHandler.createShortcut(createShortcut);
    }

    /**
     * Per-context state. bookCacheIds is created once and never replaced; clearResources resets it
     * in place.
     */
    private static class ContentContextInside {
        final ContentContext contentContext;
        final BookCacheIds bookCacheIds;
        SortFilterState sortFilterState;
        BaseAdapter adapter;
        boolean isVisible;
        boolean needReinit;
        ContentContextInside(ContentContext _contentContext) {
            contentContext = _contentContext;
            bookCacheIds = new BookCacheIds(contentContext);
        }
        void clearResources() {
            bookCacheIds.reset();
        }
    }

    /**
     * Identifies one binding by intent, connection and target handler, so the same triple is bound
     * only once.
     */
    private static class BindStruct {
        final Intent intent;
        final ServiceConnection serviceConnection;
        final AnotherThreadHandler threadHandler;
        final int hashCode;
        BindStruct(Intent i, ServiceConnection sc, AnotherThreadHandler th) {
            this.intent = i;
            this.serviceConnection = sc;
            this.threadHandler = th;
            // Computed once in the constructor from the three final fields, which stay consistent
            // with equals.
            hashCode = ((((i.hashCode() + 31) * 31) + sc.hashCode()) * 31) + th.hashCode();
        }
        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            BindStruct other = (BindStruct) obj;
            if (!intent.equals(other.intent))
                return false;
            if (!serviceConnection.equals(other.serviceConnection))
                return false;
            if (!threadHandler.equals(other.threadHandler))
                return false;
            return true;
        }
    }

    /**
     * The membership test is repeated in bindServiceInternally because a posted bind may arrive
     * after another bind for the same triple.
     */
    void bindService(Intent intent, ServiceConnection sc, AnotherThreadHandler threadHandler) {
        BindStruct bs = new BindStruct(intent, sc, threadHandler);
        // Bindings already tracked are skipped; others bind now on this handler's thread, or are
        // posted here from another thread.
        if (!mServiceConnections.contains(bs)) {
            if(inMainThread()) {
                bindServiceInternally(bs);
            } else {
                Message.obtain(this, MSG_BIND_SERVICE, 0, 0, bs).sendToTarget();
            }
        }
    }
    /**
     * Matches on the connection alone and takes the first entry that matches; nothing happens when
     * no entry matches.
     */
    void unbindService(ServiceConnection sc) {
        BindStruct bs = null;
        for (BindStruct bindStruct : mServiceConnections) {
            if(bindStruct.serviceConnection.equals(sc)) {
                bs = bindStruct;
                break;
            }
        }
        if (bs != null) {
            if(inMainThread()) {
                unbindServiceInternally(bs);
            } else {
                Message.obtain(this, MSG_UNBIND_SERVICE, 0, 0, bs).sendToTarget();
            }
        }
    }

    /**
     * An exception from bindService counts as a failure, like a false return.
     */
    private void bindServiceInternally(BindStruct bs) {
        if (!mServiceConnections.contains(bs)) {
            boolean ok = false;
            try {
                ok = mActivity.bindService(bs.intent, bs.serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            }
            // Only successful binds are tracked, so a failed one can be retried and is never
            // unbound.
            if (ok) {
                mServiceConnections.add(bs);
            } else {
                Log.e(TAG, "Error bindServiceInternally to %s", bs.intent);
            }
        }
    }
    /**
     * Entries not in the list are ignored, so unbinding twice is harmless.
     */
    private void unbindServiceInternally(BindStruct bs) {
        if (mServiceConnections.contains(bs)) {
            // Removed before unbinding, so the entry is gone even if unbindService throws
            // IllegalArgumentException, which is ignored.
            mServiceConnections.remove(bs);
            try {
                mActivity.unbindService(bs.serviceConnection);
            } catch (IllegalArgumentException ignore) {
            }
        }
    }

    /**
     * Only sets the flag; the caller checks it before finishing.
     */
    @Override
    public void setResultForActivityBeforeFinish() {
        mSetResultForActivityBeforeFinish = true;
    }

}
