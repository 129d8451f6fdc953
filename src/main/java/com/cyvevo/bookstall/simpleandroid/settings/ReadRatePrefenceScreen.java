package com.cyvevo.bookstall.simpleandroid.settings;

import com.cyvevo.widget.PreferenceListFragment;

/**
 * The ReadRate screen (readrate_preference): its switch is handled by the settings activity,
 * which rebuilds the sliding menu when it changes.
 */
public class ReadRatePrefenceScreen extends PreferenceListFragment {
}
