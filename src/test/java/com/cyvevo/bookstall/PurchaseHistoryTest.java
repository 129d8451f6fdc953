/*
 * Checks that choosing purchase history from the library's menu while signed out starts the
 * account manager's add-account flow and starts no activity. The network is set up and the store's
 * authenticator registered before the library starts.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;

import com.cyrevo.store.AccountHelper;
import com.cyvevo.bookland.StoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Purchase history from the library's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryTest {

	@Test
	public void purchaseHistoryAsksToSignInFirstWhenSignedOut() throws Exception {
		LibraryHost host = new LibraryHost();
		Application app = RuntimeEnvironment.getApplication();
		StoreHost.setNetwork(app, true);
		// The store's authenticator is registered but no account is added, which is what leaves
		// the user signed out.
		shadowOf(AccountManager.get(app)).addAuthenticator(AccountHelper.AUTH_TOKEN_TYPE);
		LibraryActivity library = host.<LibraryActivity>startLibrary(host.launcher()).get();
		shadowOf(library).clickMenuItem(R.id.menu_store_purchase_history);
		// The condition holds at once, so this gives the host a single pass to handle the menu
		// click before the checks.
		host.runUntil(() -> true, 100);
		// the store's sign-in is asked for; the purchase history does not open
		assertNotNull(shadowOf(AccountManager.get(app)).getNextAddAccountOptions());
		assertNull(shadowOf(library).getNextStartedActivity());
	}
}
