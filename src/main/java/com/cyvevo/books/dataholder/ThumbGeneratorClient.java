/*
 * Binds to GeneratorThumbnailService when constructed and exposes the GeneratorThumbnail interface
 * obtained from the binder. A latch with a count of one opens on the first connect, disconnect or
 * release, so prepare blocks until one of these happens. getGeneratorThumbnail may return null
 * before the connection or after a disconnect. Callers construct, call prepare, use the interface,
 * then call release with a Context.
 */
package com.cyvevo.books.dataholder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

public class ThumbGeneratorClient {

    private GeneratorThumbnail mGeneratorThumbnail;
    private boolean mBound;
    private CountDownLatch mLatch;

    /**
     * Both callbacks count the latch down. Since it starts at one, only the first event unblocks
     * prepare; later count-downs have no effect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mGeneratorThumbnail = null;
            mLatch.countDown();
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mGeneratorThumbnail = GeneratorThumbnail.Stub.asInterface(iBinder);
            mLatch.countDown();
        }
    };

    public ThumbGeneratorClient(Context ctx) {
        mLatch = new CountDownLatch(1);
        bind(ctx);
    }

    /**
     * On interrupt the stack trace is printed and prepare returns without a connection, so the
     * interface may still be null.
     */
    public void prepare() {
        try {
            mLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The count-down frees any thread still blocked in prepare, including when the service never
     * connected.
     */
    public void release(Context ctx) {
        unbind(ctx);
        mLatch.countDown();
    }

    public GeneratorThumbnail getGeneratorThumbnail() {
        return mGeneratorThumbnail;
        }

    private void bind(Context ctx) {
        Intent intent = new Intent("fr.tea.ebookreader.decitre.books.dataholder.action.BIND_THUMBNAIL_GENERATOR");
        intent.setClass(ctx, GeneratorThumbnailService.class);
        // mBound records whether bindService accepted the request. If it did not, no connect
        // callback is expected, and only release unblocks prepare.
        mBound = ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbind(Context ctx) {
        // Unbinds only while bound. Errors from unbindService are ignored.
        if (mBound) {
            try {
                mBound = false;
                ctx.unbindService(mConnection);
            } catch (Throwable err) {

            }
        }
    }

}
