/*
 * Tracks which Android account the store app is signed in with and keeps that choice across
 * restarts by saving the account email through AccountHelper. The account is resolved from
 * StoreAccount by email at construction or after sign-in. Every accessor first checks that this
 * account still appears among StoreAccount's accounts and throws AccountNotLoggedException
 * otherwise. Session checks read an access token through the AccountManager; when it is not valid
 * they drop it and request a new one, logging out if that fails. Log-state changes are posted to
 * the application handler and reach the purchase model first, then weakly held listeners.
 */
package com.cyvevo.bookland.mvc.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;

import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.managers.PreferencesManager;
import com.cyvevo.bookland.models.AccessToken;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.pbdrm.PbDrmManager;
import com.cyrevo.store.AccountHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountModel {
    public static final String KEY_EMAIL 					= "BLAccountManager.email_v1";
    public static final String KEY_PASSWORD 				= "BLAccountManager.password";
    public static final String KEY_TOKEN 					= "BLAccountManager.token";
    public static final String KEY_TOKEN_EXPARATION_DATE 	= "BLAccountManager.tokenExparationDate";
    public static final String KEY_IS_LOGGED 				= "BLAccountManager.isLoged";
    
	public static final String LOG_TAG =AccountModel.class.getSimpleName();
    
    private AccountManager accountManager;
    private PreferencesManager prefsManager;
    private CommunicationManager communicationmanager;
    private Handler handler;
    /**
     * Listeners are held through weak references, so registering does not keep a listener alive.
     * Cleared references are skipped when notifying and purged by removeAccountModelListener. The
     * copy-on-write list lets removal happen while another loop iterates it.
     */
    private List<WeakReference<AccountStateListener>> listeners = new CopyOnWriteArrayList<WeakReference<AccountStateListener>>();
    /**
     * The signed-in account, or null after logout or when no email was saved. It can be non-null
     * yet not logged in if the account vanished from the AccountManager, so isLogged is the test,
     * not a null check.
     */
    private Account account;

    AccountModel() {
    	handler=ApplicationContainer.getHandler();
    	prefsManager=ManagersFactory.getPrefferencesmanager();
    	communicationmanager=ManagersFactory.getCommunicationManager();
    	
    	accountManager = AccountManager.get(GlobalUtils.getApplication());
    	
    	// Runs last because it may call logOut, which uses the handler and AccountManager assigned
    	// above.
    	restoreCurrentAccount();
    }
    
    /**
     * Called after a sign-in completes. It resolves the account for the email, saves the email so
     * restoreCurrentAccount finds it on the next start, and tells listeners whether the account is
     * actually present.
     */
    public void successSigned(String email) {
    	account = StoreAccount.getAccount(email);
    	saveCurrentAccount();
        notifyListenersLoggedStateChanged(isLogged());
    }
    
    /**
     * Failure path of sign-in: clears any current account before rethrowing as IOException, so
     * callers always see both an exception and a logged-out model.
     */
    public void abortSigned(Exception e) throws IOException {
    	setLoggedOutState();
        OSTLogger.e("caught exception while login", e);
    	throw new IOException("Could not get account info after login");
    }
    
    /**
     * Like getAccessToken and getEmail, this throws the unchecked AccountNotLoggedException when
     * the account is not present, rather than returning null.
     */
    public AccountInfo getAccountInfo() {
    	validateLoggedState();
    	return StoreAccount.getAccountInfo(accountManager, account);
    }
    
    public AccessToken getAccessToken() {
    	validateLoggedState();
    	return StoreAccount.getAccessToken(accountManager, account);
    }
    
    public String getEmail() {
    	validateLoggedState();
    	return account.name;
    }
    
    /**
     * Tears down the session in a fixed order: DRM keys and the viewer process first, then local
     * account state, the saved email and listeners, and finally AccountHelper's own logout with
     * the account that was current.
     */
    public void logOut() {
    	
        PbDrmManager.setLCPDRMUserKeys(null);
        
    	Context context = GlobalUtils.getApplication();
		ActivityManager aMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks for this package's process with the ":viewer" suffix and kills only the first
		// match; if none is running, nothing is killed.
		List<RunningAppProcessInfo> aList = aMgr.getRunningAppProcesses();
		for (RunningAppProcessInfo info : aList) {
			if (info.processName.equals(context.getPackageName() + ":viewer")) {
				Process.killProcess(info.pid);
				break;
			}
		}
		
        OSTLogger.d(LOG_TAG, "logout()");

        // Kept because setLoggedOutState nulls the field, and the later steps still need the
        // account.
        Account oldAccount=account;
        
        setLoggedOutState();

        // With account now null, this saves a null email so the next start restores nothing, and
        // it invalidates the old token once more.
        saveCurrentAccount(oldAccount);
        
           	
        notifyListenersLoggedStateChanged(false);
        
        AccountHelper.logOut(context, AccountHelper.getAccountManager(context), oldAccount);
    }
    
    /*
     * will revalidate session if needed
     */
    public void validateSessionIfNeeded() throws IOException, AccountChangedException, InterruptedException {
    	// Throws AccountNotLoggedException before any token work; revalidation runs only when the
    	// current token is null or not valid.
    	validateLoggedState();
    	if(!isSessionValid()) {
    		revalidateSession();
    	}
    }

    /**
     * Attempts to authenticate the account. 
     * Invalidates the current auth token and requests a new one.
     * @throws AccountChangedException if the new token is not valid; the account is logged out first
     */
    public void revalidateSession() throws IOException, AccountChangedException, InterruptedException{
    	OSTLogger.d(LOG_TAG, "revalidateSession()");
    	validateLoggedState();
    	// The current token is dropped before the next request, so the check below judges the
    	// token obtained afterward.
    	StoreAccount.invalidateAuthToken(accountManager, account);
    	
    	AccessToken token = StoreAccount.getAccessToken(accountManager, account);
		if (token == null || !token.isValid()) {
	    	OSTLogger.w(LOG_TAG, "revalidation failed due to accaunt changed, loging out");
			logOut();
			throw new AccountChangedException();
		}
    	// On success the email is saved again, so a restart restores this account.
    	saveCurrentAccount();
    }
    
    /**
     * True only when the current account is among StoreAccount's accounts. An account removed
     * elsewhere therefore reads as logged out even though the field still holds it.
     */
    public boolean isLogged() {
		return StoreAccount.getAccounts(accountManager).contains(account);
    }
    
    public boolean isSessionValid() {
    	validateLoggedState();
        AccessToken token = StoreAccount.getAccessToken(accountManager, account);
        boolean result=(token != null) && (token.isValid());
        OSTLogger.d(LOG_TAG, "isSessionValid() result: " + result);
    	return result;
    }
    
    public void addAccountModelListener(AccountStateListener l) {
    	listeners.add(new WeakReference<AccountModel.AccountStateListener>(l));
    }
    
    /**
     * Also drops references whose listener has been collected. Removing inside the loop works
     * because the copy-on-write iterator walks a snapshot.
     */
    public void removeAccountModelListener(AccountStateListener l) {
    	for(WeakReference<AccountStateListener> wl : listeners) {
    		if(wl.get() == null || wl.get() == l) {
    			listeners.remove(wl);
    		}
    	}
    }
    
    /**
     * Does nothing when no account is set; otherwise drops its token and stored password before
     * clearing the field.
     */
    private void setLoggedOutState() {
    	if(account!=null) {
    		StoreAccount.invalidateAuthToken(accountManager, account);
    		accountManager.clearPassword(account);
    		account = null;
    	}
    }
    
    /**
     * Posts to the handler, so listeners run later on the handler's thread rather than inside the
     * caller. The purchase model is told before the registered listeners.
     */
    private void notifyListenersLoggedStateChanged(final boolean logged) {
    	Runnable notifyListenersRunable = new Runnable(){

			public void run() {
				ModelsFactory.getPurchaseModel().onLogStateChanged(logged);
		    	for(WeakReference<AccountStateListener> wl : listeners) {
		    		AccountStateListener l = wl.get();
		    		if(l!=null) {
		    			l.onLogStateChanged(logged);
		    		}
		    	}
			}
    	};

    	handler.post(notifyListenersRunable);     
    }
    
    @SuppressWarnings("unused")
	private void notifyListenersAccountInfoUpdated(final AccountInfo accountInfo) {
    	
    	Runnable notifyListenersRunable = new Runnable() {

			public void run() {
		    	ModelsFactory.getPurchaseModel().onAccountInfoUpdated(accountInfo);
				for (WeakReference<AccountStateListener> wl : listeners) {
					AccountStateListener l = wl.get();
					if (l != null) {
						l.onAccountInfoUpdated(accountInfo);
					}
				}
			}
    	};
    	handler.post(notifyListenersRunable);  
    }
    
    
    private void notifyListenersCurrencyChanged() {
    	
    	Runnable notifyListenersRunable = new Runnable() {

			public void run() {
				ModelsFactory.getPurchaseModel().onAccountCurrencyChanged();
				for (WeakReference<AccountStateListener> wl : listeners) {
					AccountStateListener l = wl.get();
					if (l != null) {
						l.onAccountCurrencyChanged();
					}
				}
			}
    	};
    	handler.post(notifyListenersRunable);  
    }
    
    
    private void validateLoggedState() {
    	if(!isLogged()) {
    		throw new AccountNotLoggedException();
    	}
    }
    
    /**
     * Restores the account saved by the last session; an empty or null email leaves account null.
     * If the saved email no longer maps to an account present in the AccountManager, logOut runs,
     * which also saves a null email so this check does not repeat.
     */
    private void restoreCurrentAccount() {
    	String email = AccountHelper.getAccountEmail();
		if (!TextUtils.isEmpty(email)) {
			account = StoreAccount.getAccount(email);
			if (!isLogged()) {
				logOut();
			}
		}
    }
    
    private void saveCurrentAccount() {
    	AccountHelper.saveAccountEmail(account != null ? account.name : null);
    }

    private void saveCurrentAccount(Account oldAccount) {
    	AccountHelper.saveAccountEmail(account != null ? account.name : null);
		if (oldAccount != null) {
			StoreAccount.invalidateAuthToken(accountManager, oldAccount);
		}
    }
      
    /**
     * Checked exception thrown by revalidateSession after it has already logged out.
     */
    public static class AccountChangedException extends Exception {
		private static final long serialVersionUID = 5283789790238748L;
    }
    
    /**
     * Unchecked, so every accessor that calls validateLoggedState can throw it without declaring
     * it.
     */
    public static class AccountNotLoggedException extends RuntimeException {
		private static final long serialVersionUID = 1868035529751232907L;
    }
    
    /**
     * Callbacks arrive on the handler's thread through the posted runnables.
     */
    public interface AccountStateListener {
    	public void onLogStateChanged(boolean isLogged);
    	public void onAccountInfoUpdated(AccountInfo info);
    	public void onAccountCurrencyChanged();
    }  
    
    private void dumpState() {
    	OSTLogger.d(LOG_TAG, "**************************** STATE ***********************************");
    	OSTLogger.d(LOG_TAG, "account: " + account);
    	OSTLogger.d(LOG_TAG, "**********************************************************************");
    }
}
