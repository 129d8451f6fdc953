package com.cyvevo.bookstall;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A worker handler on its own thread that answers the library's UiHandler. quit() drops pending
 * requests, runs onQuit on the worker thread and ends its looper.
 */
public abstract class AnotherThreadHandler extends Handler {
    private static final int MSG_QUIT = 1;

    protected final UiHandler mUiHandler;
    protected volatile boolean mQuited;

    public AnotherThreadHandler(Looper looper, UiHandler uiHandler) {
        super(looper);
        mUiHandler = uiHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_QUIT) {
            onQuit();
            getLooper().quit();
        }
    }

    protected void sendMessageToUiHandler(int what, int arg1, int arg2, Object obj) {
        Message.obtain(mUiHandler, what, arg1, arg2, obj).sendToTarget();
    }

    protected void sendMessageSelf(int what, int arg1, int arg2, Object obj) {
        Message.obtain(this, what, arg1, arg2, obj).sendToTarget();
    }

    public void quit() {
        mQuited = true;
        clearLastRequests();
        sendEmptyMessage(MSG_QUIT);
    }

    public abstract void clearLastRequests();

    protected abstract void onQuit();

    public abstract void onStop();

    public abstract void onStart();

    /**
     * Binds the service this handler works with again.
     */
    abstract void rebindWithDataService();
}
