/*
 * Wraps Android's AccountManager for the store account. It delegates account lookup and adding to
 * AccountHelper, and it stores the auth token, its expiry and the user's first and last name as
 * account data. getAccessToken reads the cached token and rebuilds an AccessToken with the stored
 * expiry. If that token is not valid, it re-authorizes with the stored password and saves the new
 * token and names through setAccessToken and setAccountInfo. Expiry is stored as a decimal string
 * and parsed back with toLong, so missing or bad values become 0.
 */
package com.cyvevo.bookland.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccessToken;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.AuthorizationResponse;
import com.cyrevo.store.AccountHelper;

import java.io.IOException;
import java.util.List;

public class StoreAccount {
    /**
     * Token type used for every store, peek and lookup of the auth token below.
     */
    public static final String AUTH_TOKEN_TYPE = "fr.tea.ebookreader.decitre.store";
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    public static final String ARG_ACCOUNT_INFO = "ACCOUNT_INFO";
    public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
    public static final String ARG_AUTH_TOKEN_EXPIRATION_DATE = "AUTH_TOKEN_EXPIRATION_DATE";

    public static AccountManager getAccountManager(Context context) {
        return AccountHelper.getAccountManager(context);
    }

    public static Account getAccount(String name) {
        return AccountHelper.getAccount(name);
    }

    public static List<Account> getAccounts(AccountManager accountManager) {
        return AccountHelper.getAccounts(accountManager);
    }

    public static AccountManagerFuture<Bundle> addNewAccount(AccountManager accountManager, Activity activity, 
            AccountManagerCallback<Bundle> callback) {
        return AccountHelper.addNewAccount(accountManager, activity, callback, null);
    }

    /**
     * peekAuthToken returns only the cached token without asking the authenticator; clearing the
     * stored expiry makes a later getAccessToken read it as 0.
     */
    public static void invalidateAuthToken(AccountManager accountManager, Account account) {
        if(account != null) {
            String token = accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE);
            accountManager.invalidateAuthToken(account.type, token);
            accountManager.setUserData(account, ARG_AUTH_TOKEN_EXPIRATION_DATE, null);
        }
    }

    /**
     * Blocks on the future's getResult, so it must not run on the main thread; every exception is
     * logged and swallowed, returning whatever AccessToken was built so far, which is an empty one
     * if the token fetch failed.
     */
    public static AccessToken getAccessToken(AccountManager accountManager, Account account) {
        AccessToken accessToken = new AccessToken();

        try {
            AccountManagerFuture<Bundle> callback = getAuthToken(accountManager, account);
            Bundle result = callback.getResult();
            
            if(result != null) {
                String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                String exparationDateStr = accountManager.getUserData(account, ARG_AUTH_TOKEN_EXPIRATION_DATE);
                // A missing or non-numeric stored expiry is read as 0.
                long exparationDate = toLong(exparationDateStr);
                
                accessToken.setToken(token);
                accessToken.setExparationDate(exparationDate);
                // When the cached token is not valid, an authorize call with the account's stored
                // password replaces it; with no stored password, the invalid token is returned as
                // is.
                if(!accessToken.isValid()) {
                    String password = accountManager.getPassword(account);
                    if(password != null) {
                        try {
                            AuthorizationResponse response = ManagersFactory.getCommunicationManager().authorize(account.name, password);
                            
                            // The returned token replaces the local one even when invalid, but it
                            // and the account info are saved only when valid.
                            accessToken = response.getAccessToken();
                            if(accessToken.isValid()) {
                                StoreAccount.setAccessToken(accountManager, account, accessToken);
                                StoreAccount.setAccountInfo(accountManager, account, response.getAccountInfo());
                            }
                        } catch(Exception e) {e.printStackTrace();}
                    }
                }
            }                
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return accessToken;
    }

    /**
     * API 14 and later use the overload with a Bundle of options, and older versions use the
     * boolean-only one; false means no notification is posted when credentials are needed, and
     * with no callback or handler the caller reads the result by blocking.
     */
    private static AccountManagerFuture<Bundle> getAuthToken(AccountManager accountManager, Account account) {
        AccountManagerFuture<Bundle> res;
        if(Build.VERSION.SDK_INT >= 14) {
            res = accountManager.getAuthToken(account, AUTH_TOKEN_TYPE, null, false, null, null);
        } else {
            res = accountManager.getAuthToken(account, AUTH_TOKEN_TYPE, false, null, null);
        }

        return res;
    }

    /**
     * A null or invalid token clears the stored one through invalidateAuthToken instead of being
     * saved; a valid token is saved with its expiry as a decimal string, for example 12345 becomes
     * "12345".
     */
    public static void setAccessToken(AccountManager am, Account account, AccessToken accessToken) {
        if(account != null) {
            if(accessToken == null || !accessToken.isValid()) {
                invalidateAuthToken(am, account);
            } else {
                am.setAuthToken(account, AUTH_TOKEN_TYPE, accessToken.getToken());
                am.setUserData(account, ARG_AUTH_TOKEN_EXPIRATION_DATE, toString(accessToken.getExparationDate()));
            }
        }
    }

    /**
     * Returns null only for a null account; otherwise it returns a new AccountInfo whose names may
     * be null if never stored.
     */
    public static AccountInfo getAccountInfo(AccountManager am, Account account) {
        AccountInfo accountInfo = null;
        if(account != null) {
            String firstName = am.getUserData(account, "AccountInfo.userFirstName");
            String lastName = am.getUserData(account, "AccountInfo.userLastName");

            accountInfo = new AccountInfo();
            accountInfo.setFirstName(firstName);
            accountInfo.setLastname(lastName);
        }

        return accountInfo;
    }

    /**
     * A null accountInfo writes null to both keys, which clears the stored names.
     */
    public static void setAccountInfo(AccountManager am, Account account, AccountInfo accountInfo) {
        if(account != null) {
            String firstName = null, lastName = null;
            if(accountInfo != null) {
                firstName = accountInfo.getFirstname();
                lastName = accountInfo.getLastname();
            }
            am.setUserData(account, "AccountInfo.userFirstName", firstName);
            am.setUserData(account, "AccountInfo.userLastName", lastName);
        }
    }

    /**
     * Returns 0 for null, empty or non-numeric input, so "12x" gives 0 while "42" gives 42.
     */
    public static long toLong(String s) {
        long res = 0;
        try {
            res = Long.valueOf(s);
        } catch(Exception e) { }
        return res;
    }

    /**
     * Same fallback as toLong: any input Float.valueOf rejects, including null, yields 0.
     */
    public static float toFloat(String s) {
        float res = 0;
        try {
            res = Float.valueOf(s);
        } catch(Exception e) { }
        return res;
    }

    public static String toString(long value) {
        return String.valueOf(value);
    }
}
