/*
 * Maps each sliding-menu entry to a view id in the menu layout, a flag, and the fully qualified
 * class name of the activity it opens. get() turns a clicked view id back into an entry, and
 * start() opens that entry's activity by class name with a fade transition, then closes the
 * calling activity.
 */
package com.cyvevo.slidingmenu;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;

import com.jeremyfeinstein.slidingmenu.lib.R;

public enum SlidingMenuItem {
    LIBRARY(R.id.menu_item_library, true, "com.cyvevo.bookstall.LibraryActivity"),
    FOLDERS(R.id.menu_item_folders, true, "com.cyvevo.bookstall.simpleandroid.FoldersActivity"),
    /**
     * The two book-store entries share one view id, and so do READRATE and READRATE_URL; get()
     * only ever returns the one declared first of each pair.
     */
    BOOK_STORE_PRIMARY(R.id.menu_item_bookstore, false, "com.cyvevo.bookland.mvc.controller.activity.StartPageActivity"),
    BOOK_STORE_SECONDARY(R.id.menu_item_bookstore, false, "com.cyvevo.bookland.mvc.controller.activity.StartPageActivity"),
    NETWORK_LIBRARIES(R.id.menu_item_networklibraries, true, "com.cyvevo.opds.OpdsActivity"),
    READRATE(R.id.menu_item_readrate, true, "com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity"),
    READRATE_URL(R.id.menu_item_readrate, false, "com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity"),
    SETTINGS(R.id.menu_item_settings, true, "com.cyvevo.bookstall.simpleandroid.settings.LibrarySettingsActivity"),
    ADOBE_DRM(R.id.menu_item_adobedrm, true, "com.cyvevo.bookstall.simpleandroid.adrm.AdobeDrmSettingsActivity"),
    ABOUT(R.id.menu_item_about, true, "com.cyvevo.bookutils.activities.AboutActivity");

    private final int viewId;
    private final boolean isStartLibrary;
    private final String className;

    SlidingMenuItem(int resource, boolean isStartLibrary, String className) {
        this.viewId = resource;
        this.isStartLibrary = isStartLibrary;
        this.className = className;
    }

    public int getViewId() {
        return viewId;
    }

    public boolean isStartLibrary() {
        return isStartLibrary;
    }

    /**
     * Scans the entries in declaration order and returns the first whose id matches, so for a
     * shared id the earlier entry wins; an id that no entry uses throws a RuntimeException.
     */
    public static SlidingMenuItem get(int viewId) {
        for (SlidingMenuItem item : values()) {
            if (viewId == item.getViewId()) {
                return item;
            }
        }
        throw new RuntimeException("Unknown resId: " + viewId);
    }

    /**
     * Builds the intent first, starts it with the fade-in/fade-out animation bundle, and only then
     * finishes the caller, so the calling activity is closed after the launch.
     */
    public static void start(Activity from, SlidingMenuItem slidingMenuItem) {
        ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(from, R.anim.fade_in, R.anim.fade_out);
        Intent intent = getIntent(from, slidingMenuItem);
        ActivityCompat.startActivity(from, intent, options.toBundle());
        from.finish();
    }

    public static Intent getIntent(Activity from, SlidingMenuItem slidingMenuItem) {
        Intent intent = new Intent();
        // The target is named only by a string, so a class name that is not present in the app
        // fails when the activity is started, not at compile time.
        intent.setClassName(from, slidingMenuItem.className);
        // With SINGLE_TOP plus CLEAR_TOP, if the target already runs in the task, the activities
        // above it are removed and the existing instance gets the intent through onNewIntent
        // instead of a new instance being created.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

}
