package com.cyvevo.bookutils.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;

import fr.tea.ebookreader.decitre.R;

/**
 * The About screen of the sliding menu and the reader: the app's name and its version, as the
 * package manager has them.
 */
public class AboutActivity extends BaseSlidingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setSlidingMenuItem(SlidingMenuItem.ABOUT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_screen);
        setActionbarTitle(R.string.slide_item_about);
        PackageManager pm = getPackageManager();
        String version;
        try {
            version = pm.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ((TextView) findViewById(android.R.id.text1)).setText(
                getString(R.string.about_text, getApplicationInfo().loadLabel(pm), version));
    }
}
