/*
 * Shows the sliding menu as a fragment. It inflates the menu layout, hides entries according to
 * device, locale and app settings, and sets itself as click listener on each entry's view. It
 * marks the current entry and reports clicks to the host activity. The current entry is stored in
 * the fragment arguments as its enum name and read back with valueOf in both onCreateView and
 * onClick. The host activity must implement MenuFragmentCallback.
 */
package com.cyvevo.slidingmenu.internal;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.jeremyfeinstein.slidingmenu.lib.R;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.slidingmenu.SlidingMenuItem;

public class SlidingMenuFragment extends SherlockFragment implements View.OnClickListener {

    public interface MenuFragmentCallback {
        public void onMenuFragmentItemClicked(SlidingMenuItem currentItem, SlidingMenuItem clickedItem);
    }
    /**
     * Argument key holding the current entry's enum name, not a resource id.
     */
    private static final String EXTRA_CURRENT_ITEM_RESOURCE = "currentItemResource";
    private MenuFragmentCallback mMenuFragmentCallback;
    public static SlidingMenuFragment newInstance(SlidingMenuItem menuItem) {
        SlidingMenuFragment frag = new SlidingMenuFragment();
        Bundle args = new Bundle();
        // Stores name() so that valueOf can restore the entry; the arguments bundle is kept when
        // the fragment is recreated.
        args.putString(EXTRA_CURRENT_ITEM_RESOURCE, menuItem.name());
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement MenuFragmentCallback.
        mMenuFragmentCallback = (MenuFragmentCallback) activity;
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sliding_menu_frame, null);
        // The book-store entry and its divider are hidden on a Surfpad device with German locale
        // language, or whenever Util reports the entry as unsupported for this activity.
        if((Util.isSurfpadDevice() && Util.isGermanLocalLanguage()) || !Util.isSupportBookstoreMenuItem(getSherlockActivity())) {
            v.findViewById(R.id.menu_item_bookstore).setVisibility(View.GONE);
            v.findViewById(R.id.menu_item_bookstore_divider).setVisibility(View.GONE);
        }
        if (!AppSettings.BookOpds.isEnabled()) {
            v.findViewById(R.id.menu_item_networklibraries).setVisibility(View.GONE);
        }
        if (!AppSettings.ReadRate.isEnabled()) {
            v.findViewById(R.id.menu_item_readrate).setVisibility(View.GONE);
            v.findViewById(R.id.menu_item_readrate_divider).setVisibility(View.GONE);
        }
        SlidingMenuItem curItem = SlidingMenuItem.valueOf(getArguments().getString(EXTRA_CURRENT_ITEM_RESOURCE));

        // Every entry's view id must exist in this layout, including hidden entries, or
        // findViewById returns null here. Entries that share an id get the same view, which simply
        // receives the same listener again.
        for (SlidingMenuItem item : SlidingMenuItem.values()) {
            v.findViewById(item.getViewId()).setOnClickListener(this);
        }

        updateMarks(v, curItem);

        return v;
    }

    @Override
    public void onClick(View v) {
        SlidingMenuItem curItem = SlidingMenuItem.valueOf(getArguments().getString(EXTRA_CURRENT_ITEM_RESOURCE));
        // Resolves the clicked view through SlidingMenuItem.get, so a click on the book-store view
        // is always reported as BOOK_STORE_PRIMARY.
        mMenuFragmentCallback.onMenuFragmentItemClicked(curItem, SlidingMenuItem.get(v.getId()));
    }

    /**
     * Hides the mark on every entry first and then shows it on the current one, so only the
     * current entry's mark ends up visible.
     */
    private void updateMarks(View root, SlidingMenuItem curItem) {
        for (SlidingMenuItem item : SlidingMenuItem.values()) {
            root.findViewById(item.getViewId()).findViewById(R.id.menu_item_mark).setVisibility(View.INVISIBLE);
        }
        root.findViewById(curItem.getViewId()).findViewById(R.id.menu_item_mark).setVisibility(View.VISIBLE);
    }
}
