package com.cyvevo.bookstall;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrevo.store.AccountHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Purchase history from the library's menu (L15).
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryTest {

	@Test
	public void purchaseHistoryAsksToSignInFirstWhenSignedOut() throws Exception {
		LibraryHost host = new LibraryHost();
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(AccountManager.get(app)).addAuthenticator(AccountHelper.AUTH_TOKEN_TYPE);
		LibraryActivity library = host.<LibraryActivity>startLibrary(host.launcher()).get();
		shadowOf(library).clickMenuItem(R.id.menu_store_purchase_history);
		host.runUntil(() -> true, 100);
		// the store's sign-in is asked for; the purchase history does not open
		assertNotNull(shadowOf(AccountManager.get(app)).getNextAddAccountOptions());
		assertNull(shadowOf(library).getNextStartedActivity());
	}
}
