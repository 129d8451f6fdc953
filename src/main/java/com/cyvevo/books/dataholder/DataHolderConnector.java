/*
 * Forwards analytics from this process to the data service over binder. bind() asks the system to
 * bind ReaderDataService with BIND_AUTO_CREATE, and the connection callbacks then set or clear the
 * shared service field. Each send method reads that field once and makes one remote call. Nothing
 * can reach the service until bind() has been called and the connection has come up.
 */
package com.cyvevo.books.dataholder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

/**
 * Link of a non data-holder process to ReaderDataService's IDataHolderService. Analytics sent
 * before the service is connected, or after it is lost, are dropped.
 */
public class DataHolderConnector {

    private static final String TAG = "DataHolderConnector";

    /**
     * Written by the connection callbacks and read by the senders, possibly on other threads;
     * volatile makes the latest binder, or null, visible to them.
     */
    private volatile IDataHolderService mService;

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IDataHolderService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public void bind() {
        Context context = GlobalUtils.getApplication();
        Intent intent = new Intent(ReaderDataService.ACTION_BIND_DATA_HOLDER);
        intent.setClass(context, ReaderDataService.class);
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A null value sends the event without one.
     */
    public void sendGoogleAnaliticsEvent(String category, String action, String label, Long value) {
        // Read once into a local so that a disconnect between the null check and the call cannot
        // cause a null dereference.
        IDataHolderService service = mService;
        if (service == null)
            return;
        try {
            // A null boxed value selects the three-argument call; any other value is unboxed into
            // the call that carries a value.
            if (value == null)
                service.sendGoogleAnaliticsEvent(category, action, label);
            else
                service.sendGoogleAnaliticsEvVal(category, action, label, value.longValue());
        } catch (RemoteException e) {
            // A RemoteException, for instance when the service process has died, is logged and the
            // event is lost, not rethrown.
            Log.e(TAG, e, "analytics event not sent");
        }
    }

    public void sendGoogleAnaliticsTiming(String category, String name, String label, long value) {
        IDataHolderService service = mService;
        if (service == null)
            return;
        try {
            service.sendGoogleAnaliticsTiming(category, name, label, value);
        } catch (RemoteException e) {
            Log.e(TAG, e, "analytics timing not sent");
        }
    }
}
