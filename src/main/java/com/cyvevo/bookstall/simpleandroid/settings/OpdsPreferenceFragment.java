package com.cyvevo.bookstall.simpleandroid.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.TextUtils;

import com.cyvevo.opds.db.data.DataProvider;
import com.cyvevo.opds.db.data.DataTables.Feed;
import com.cyvevo.widget.PreferenceListFragment;

/**
 * The network library (OPDS) settings. The catalogues are the feeds of DataProvider that belong
 * to no page; "opds_pref_catalog_add" takes the address of a new one, which is listed under
 * "opds_pref_catalogs" with its host as title.
 */
public class OpdsPreferenceFragment extends PreferenceListFragment {

	private static final String KEY_CATALOGS = "opds_pref_catalogs";
	private static final String KEY_CATALOG_ADD = "opds_pref_catalog_add";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fillCatalogs();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (KEY_CATALOG_ADD.equals(preference.getKey())) {
			String url = newValue != null ? newValue.toString().trim() : null;
			if (!TextUtils.isEmpty(url)) {
				String host = Uri.parse(url).getHost();
				ContentValues cv = new ContentValues();
				cv.put(Feed.URL, url);
				cv.put(Feed.TITLE, TextUtils.isEmpty(host) ? url : host);
				cv.put(DataProvider.TRANSACTION, true);
				getActivity().getContentResolver().insert(Feed.CONTENT_URI, cv);
				fillCatalogs();
			}
			// The address is kept in DataProvider, not in the settings.
			return false;
		}
		return super.onPreferenceChange(preference, newValue);
	}

	private void fillCatalogs() {
		PreferenceGroup group = (PreferenceGroup) findPreference(KEY_CATALOGS);
		if (group == null)
			return;
		group.removeAll();
		Cursor c = getActivity().getContentResolver().query(Feed.CONTENT_URI,
				new String[] { Feed.ID, Feed.TITLE, Feed.URL }, Feed._PAGE_ID + " = -1", null, Feed.ID);
		if (c == null)
			return;
		try {
			while (c.moveToNext()) {
				Preference p = new Preference(getActivity());
				p.setKey("opds_catalog_" + c.getLong(0));
				p.setPersistent(false);
				p.setTitle(c.getString(1));
				p.setSummary(c.getString(2));
				group.addPreference(p);
			}
		} finally {
			c.close();
		}
	}
}
