package com.cyvevo.bookstall;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.GeneratorThumbnail;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.ThumbGeneratorClient;
import com.cyvevo.books.dataholder.ThumbnailStorage;
import com.cyvevo.bookstall.info.CreateShortcut;
import com.cyvevo.bookstall.info.ObtainThumbnail;
import com.cyvevo.bookstall.info.ResponseThumbnail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads covers from the thumbnail storage of ReaderDataService on its own thread, by book hash,
 * and hands them to the UiHandler: list covers to its cache, others to the handler that asked.
 * A cover missing from the storage is rendered by GeneratorThumbnailService, in its own process,
 * at the size asked for, and stored.
 */
public class ThumbnailHandler extends AnotherThreadHandler {
    private static final String TAG = "BookStall";
    private static final int MSG_OBTAIN_THUMB = 2001;

    private final Object mStorageSync = new Object();
    private ThumbnailStorage mStorage;
    /** Bound on the first cover to render, released on stop. */
    private ThumbGeneratorClient mGenerator;
    /** Requests that came while the storage was not connected; sent again on connect. */
    private final List<ObtainThumbnail> mDeferred = new ArrayList<ObtainThumbnail>();
    /** Books with a list cover request queued, so a redraw does not queue them again. */
    private final Set<Long> mPending = new HashSet<Long>();
    private volatile boolean mPause = true;
    private volatile boolean mBusy;
    private volatile boolean mNotifyWhenIdle;

    public ThumbnailHandler(Looper looper, UiHandler uiHandler) {
        super(looper, uiHandler);
        uiHandler.setThumbnailHandler(this);
    }

    private final ServiceConnection mStorageConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            List<ObtainThumbnail> deferred;
            synchronized (mStorageSync) {
                mStorage = ThumbnailStorage.Stub.asInterface(service);
                deferred = new ArrayList<ObtainThumbnail>(mDeferred);
                mDeferred.clear();
            }
            for (ObtainThumbnail o : deferred) {
                sendMessageSelf(MSG_OBTAIN_THUMB, 0, 0, o);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mStorageSync) {
                mStorage = null;
            }
        }
    };

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == MSG_OBTAIN_THUMB) {
            mBusy = true;
            try {
                handleObtainThumb((ObtainThumbnail) msg.obj);
            } finally {
                boolean notify;
                synchronized (mStorageSync) {
                    mBusy = false;
                    notify = mNotifyWhenIdle;
                    mNotifyWhenIdle = false;
                }
                if (notify) {
                    mUiHandler.post(new Runnable() {
                        @Override public void run() {
                            mUiHandler.onThumbnailThreadWaited();
                        }
                    });
                }
            }
        }
    }

    private void handleObtainThumb(ObtainThumbnail o) {
        try {
            if (mPause || mQuited) {
                return;
            }
            // A list cover whose row left the screen is not loaded; the row asks again when shown.
            if (o.position >= 0 && !mUiHandler.isThumbnailWaiting(o.position, o.contentContext)) {
                return;
            }
            byte[] data = null;
            ThumbnailStorage storage;
            synchronized (mStorageSync) {
                if (mStorage == null) {
                    mDeferred.add(o);
                    return;
                }
                storage = mStorage;
            }
            try {
                if (o.book != null && o.book.getHash() != null) {
                    String hash = o.book.getHash();
                    data = storage.getCover(hash);
                    if (data == null && o.coverSizes != null && !storage.coverExist(new String[]{hash})[0]) {
                        data = generateCover(storage, o);
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, e, "getCover");
            }
            // Empty data is a file that failed to render.
            Bitmap image = data != null && data.length > 0 ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
            ResponseThumbnail response = new ResponseThumbnail(o, image);
            if (o.createShortcut != null) {
                sendMessageToUiHandler(10001, 0, 0, response);
            } else if (o.toHandler != null) {
                Message.obtain(o.toHandler, o.toHandlerWhat, response).sendToTarget();
                if (o.addToCache) {
                    postResponse(response);
                }
            } else {
                postResponse(response);
            }
        } finally {
            if (o.position >= 0 && o.book != null) {
                synchronized (mPending) {
                    mPending.remove(o.book.getId());
                }
            }
        }
    }

    /**
     * Renders the cover and stores it. A file that fails to render is stored as empty data, so
     * it is not rendered again on the next draw. Null while the generator is not bound.
     */
    private byte[] generateCover(ThumbnailStorage storage, ObtainThumbnail o) throws RemoteException {
        ThumbGeneratorClient client;
        synchronized (mStorageSync) {
            if (mGenerator == null) {
                mGenerator = new ThumbGeneratorClient(mUiHandler.getContext());
            }
            client = mGenerator;
        }
        client.prepare();
        GeneratorThumbnail generator = client.getGeneratorThumbnail();
        if (generator == null) {
            return null;
        }
        byte[] data = null;
        try {
            data = generator.generate(o.book.getPaths()[0], o.coverSizes.width, o.coverSizes.height);
        } catch (RemoteException e) {
            Log.e(TAG, e, "generate");
        }
        if (data == null) {
            data = new byte[0];
        }
        storage.setCover(o.book.getHash(), data, 0);
        return data;
    }

    private void postResponse(final ResponseThumbnail response) {
        mUiHandler.post(new Runnable() {
            @Override public void run() {
                mUiHandler.responseForRequestThumbnail(response);
            }
        });
    }

    public void obtainThumb(ObtainThumbnail obtainThumbnail) {
        if (obtainThumbnail.position >= 0 && obtainThumbnail.book != null) {
            synchronized (mPending) {
                if (!mPending.add(obtainThumbnail.book.getId())) {
                    return;
                }
            }
        }
        sendMessageSelf(MSG_OBTAIN_THUMB, 0, 0, obtainThumbnail);
    }

    public void createShortcut(CreateShortcut createShortcut) {
        ObtainThumbnail o = new ObtainThumbnail(null, false);
        o.book = createShortcut.book;
        o.createShortcut = createShortcut;
        sendMessageSelf(MSG_OBTAIN_THUMB, 0, 0, o);
    }

    /**
     * Books were reloaded, so list covers may be asked for again.
     */
    public void bookCacheChange() {
        synchronized (mPending) {
            mPending.clear();
        }
    }

    public boolean isStateIdle() {
        synchronized (mStorageSync) {
            if (mBusy) {
                mNotifyWhenIdle = true;
            }
            return !mBusy;
        }
    }

    public void onResume() {
        bookCacheChange();
    }

    @Override
    public void clearLastRequests() {
        removeMessages(MSG_OBTAIN_THUMB);
        synchronized (mStorageSync) {
            mDeferred.clear();
        }
        bookCacheChange();
    }

    @Override
    protected void onQuit() {
        synchronized (mStorageSync) {
            mStorage = null;
        }
    }

    /**
     * Drops pending covers and unbinds. If a cover is being loaded, the UiHandler hears of it
     * through onThumbnailThreadWaited once it is done.
     */
    @Override
    public void onStop() {
        mPause = true;
        synchronized (mStorageSync) {
            if (mBusy) {
                mNotifyWhenIdle = true;
            }
        }
        clearLastRequests();
        mUiHandler.unbindService(mStorageConnection);
        synchronized (mStorageSync) {
            mStorage = null;
            if (mGenerator != null) {
                mGenerator.release(mUiHandler.getContext());
                mGenerator = null;
            }
        }
    }

    @Override
    public void onStart() {
        mPause = false;
        bindStorage();
    }

    private void bindStorage() {
        Intent intent = new Intent(mUiHandler.getContext(), ReaderDataService.class);
        intent.setAction(ReaderDataService.ACTION_BIND_THUMBNAIL_STORAGE);
        mUiHandler.bindService(intent, mStorageConnection, this);
    }

    @Override
    void rebindWithDataService() {
        bindStorage();
    }
}
