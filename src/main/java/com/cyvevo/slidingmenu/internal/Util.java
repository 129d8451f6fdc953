package com.cyvevo.slidingmenu.internal;

import android.app.Activity;
import android.os.Build;

import com.jeremyfeinstein.slidingmenu.lib.R;

import java.util.Locale;

public class Util {

    public static boolean isSurfpadDevice() {
        return Build.MODEL != null && Build.MODEL.toLowerCase(Locale.ENGLISH).startsWith("surfpad");
    }

    public static boolean isGermanLocalLanguage() {
        return "de".equals(Locale.getDefault().getLanguage());
    }

    /**
     * The store item is offered when the app is built with its store.
     */
    public static boolean isSupportBookstoreMenuItem(Activity activity) {
        return activity.getResources().getBoolean(R.bool.support_bookstore);
    }
}
