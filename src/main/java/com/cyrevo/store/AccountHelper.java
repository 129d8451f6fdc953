/*
 * Keeps the signed-in store account's email in shared preferences and connects it to accounts of
 * one fixed type held by AccountManager. isLogged reports a login only when the saved email exists
 * and AccountManager still lists an account with that name and type. addNewAccount and logOut
 * first stop any running reader activity; logOut then drops the cached token and password and
 * forgets the saved email.
 */
package com.cyrevo.store;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyvevo.books.GlobalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountHelper {
    /**
     * The same string is passed as both account type and auth token type to addAccount, and every
     * Account built here uses it as its type.
     */
    public static final String AUTH_TOKEN_TYPE = "fr.tea.ebookreader.decitre.store";

    public static final String KEY_INTENT = "key.intent";
    public static final String ARG_FROM_STORE = "from.store";

    private static final String EMAIL = "store.email_v1";

    public static void saveAccountEmail(String email) {
        SharedPreferences sp = GlobalUtils.getSharedPreference();
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(EMAIL, email);
        // commit writes synchronously; passing null, as logOut does, makes getAccountEmail return
        // null afterwards.
        ed.commit();
    }

    public static String getAccountEmail() {
        SharedPreferences sp = GlobalUtils.getSharedPreference();
        return sp.getString(EMAIL, null);
    }

    public static AccountManager getAccountManager(Context ctx) {
        return AccountManager.get(ctx);
    }

    public static AccountManagerFuture<Bundle> addNewAccount(AccountManager am, Activity avt, AccountManagerCallback<Bundle> cb, Intent initialIntent) {
    	// prevent any reader activity running
    	GlobalUtils.killViewer();

        Bundle options = new Bundle();
        options.putBoolean(ARG_FROM_STORE, true);
        options.putParcelable(KEY_INTENT, initialIntent);
        // Passing the activity lets AccountManager launch the authenticator's login screen itself;
        // the options bundle hands the authenticator the store flag and the intent to resume after
        // login, and the outcome reaches cb and the returned future.
        return am.addAccount(AUTH_TOKEN_TYPE, AUTH_TOKEN_TYPE, null, options, avt, cb, null);
    }

    public static Account getAccount(String email) {
        if (!TextUtils.isEmpty(email)) {
            return new Account(email, AUTH_TOKEN_TYPE);
        }
        // Null or empty emails give null, which isLogged and exists treat as "no account".
        return null;
    }

    public static List<Account> getAccounts(AccountManager am) {
        Account[] accounts = am.getAccountsByType(AUTH_TOKEN_TYPE);

        List<Account> list;

        if (accounts != null && accounts.length > 0) {
            list = new ArrayList<Account>(Arrays.asList(accounts));
        } else {
            list = new ArrayList<Account>();
        }

        // The result is always a new, modifiable list, empty when AccountManager returns no
        // accounts of this type.
        return list;
    }

    public static boolean exists(AccountManager am, Account account) {
        boolean response = false;

        if (account != null) {
            List<Account> accounts = getAccounts(am);
            // Account.equals compares both name and type, so an account found under another type
            // never matches.
            response = accounts.contains(account);
        }

        return response;
    }

    public static boolean isLogged(AccountManager am) {
        boolean response = false;

        String email = getAccountEmail();

        if (!TextUtils.isEmpty(email)) {
            Account account = getAccount(email);

            if (account != null) {
                response = exists(am, account);
            }
        }

        return response;
    }

    public static void logOut(Context ctx, AccountManager am, Account account) {
        // prevent any reader activity running
        GlobalUtils.killViewer();

        if (account != null) {
            SharedPreferences sp = ctx.getSharedPreferences(
                    "store_account_prefs", Context.MODE_MULTI_PROCESS);

            SharedPreferences.Editor edit = sp.edit();
            // Resets this flag in a separate preferences file so the error state does not carry
            // over into the next login.
            edit.putString("lcp_err", "");
            edit.commit();

            String authToken = am.peekAuthToken(account, account.type);
            // peekAuthToken reads only the cached token; invalidating it forces the next token
            // request to obtain a new one.
            am.invalidateAuthToken(account.type, authToken);

            // The account itself stays registered; only its stored password is removed.
            am.clearPassword(account);

            saveAccountEmail(null);
        }
    }
}
