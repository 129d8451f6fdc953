/*
 * Stores the library's view choices in a private SharedPreferences file.
 */
package com.cyvevo.bookstall;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

/**
 * The library's own stored choices.
 */
public class Preferences {
    private static final String PREFS_NAME = "library";
    private final SharedPreferences mPrefs;

    public Preferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setTypeViewContent(TypeViewContent typeViewContent, ContentContext contentContext) {
        // The key is the content context's string form plus ".typeViewContent" and the value is
        // the enum name; commit writes at once on the calling thread.
        mPrefs.edit().putString(contentContext + ".typeViewContent", typeViewContent.name()).commit();
    }
}
