package com.cyvevo.slidingmenu;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.cyvevo.slidingmenu.internal.SlidingMenuFragment;
import com.jeremyfeinstein.slidingmenu.lib.R;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * A screen with the app's sliding menu behind it and a custom action bar (icon and title) whose
 * tap opens and closes the menu. Subclasses set their menu item before super.onCreate.
 */
public class BaseSlidingActivity extends SlidingFragmentActivity
        implements ICustomActionBarHelper, SlidingMenuFragment.MenuFragmentCallback {

    protected SlidingMenuItem slidingMenuItem;
    private View mCustomView;

    public void setSlidingMenuItem(SlidingMenuItem item) {
        slidingMenuItem = item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBehindContentView(R.layout.sliding_menu_behind);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.sliding_menu_container, SlidingMenuFragment.newInstance(
                            slidingMenuItem != null ? slidingMenuItem : SlidingMenuItem.LIBRARY))
                    .commit();
        }
        setCustomView(R.layout.custom_actionbar_home);
    }

    @Override
    public void setCustomView(int layoutResId) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        mCustomView = getLayoutInflater().inflate(layoutResId, null);
        mCustomView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                toggle();
            }
        });
        actionBar.setCustomView(mCustomView);
    }

    @Override
    public void setActionbarIcon(int drawableResId) {
        ((ImageView) mCustomView.findViewById(R.id.actionbar_icon)).setImageResource(drawableResId);
    }

    @Override
    public void setActionbarTitle(int stringResId) {
        getActionbarTitle().setText(stringResId);
    }

    public TextView getActionbarTitle() {
        return (TextView) mCustomView.findViewById(R.id.actionbar_title);
    }

    /**
     * The item of this screen only closes the menu; any other starts its screen in place of
     * this one.
     */
    @Override
    public void onMenuFragmentItemClicked(SlidingMenuItem currentItem, SlidingMenuItem clickedItem) {
        if (currentItem == clickedItem) {
            showContent();
        } else {
            SlidingMenuItem.start(this, clickedItem);
        }
    }

    /**
     * Rebuilds the sliding menu, for when the items it shows change.
     */
    public void updateSlidingMenuFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.sliding_menu_container, SlidingMenuFragment.newInstance(
                        slidingMenuItem != null ? slidingMenuItem : SlidingMenuItem.LIBRARY))
                .commit();
    }
}
