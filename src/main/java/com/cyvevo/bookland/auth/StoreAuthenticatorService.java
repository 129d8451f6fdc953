/*
 * A bound service that creates one StoreAuthenticator in onCreate and gives its binder to every
 * client that binds, which is how AccountManager reaches the authenticator.
 */
package com.cyvevo.bookland.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the store's authenticator to AccountManager.
 */
public class StoreAuthenticatorService extends Service {

    private StoreAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new StoreAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
