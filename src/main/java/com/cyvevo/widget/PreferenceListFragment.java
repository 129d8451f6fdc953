/*
 * Hosts a preference screen from an xml resource in a support-library fragment. It builds the
 * framework PreferenceManager and inflates through the manager's hidden members by reflection.
 * onCreate must run first: it creates the manager, points it at the app's settings file, inflates
 * the screen and wires every preference to this fragment. onCreateView then binds the screen to a
 * plain ListView. Clicks, value changes and settings changes made while resumed reach the listener
 * methods, which forward them to the activity when it implements the matching interface.
 */
package com.cyvevo.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvevo.books.AppConst;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support-library fragment that shows the preference screen of an xml resource in a list. The
 * values are kept in the app's settings. Clicks, changes and
 * settings changes go to the methods below, which hand them on to the activity when it listens
 * for them; subclasses override them for their own keys.
 */
public class PreferenceListFragment extends Fragment
		implements Preference.OnPreferenceClickListener
		         , Preference.OnPreferenceChangeListener
		         , SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Argument key under which newInstance stores the xml id and onCreate reads it back.
	 */
	private static final String ARG_XML_ID = "xml";

	private PreferenceManager mPreferenceManager;
	private PreferenceScreen mPreferenceScreen;
	private ListView mListView;

	/**
	 * Fragment.instantiate makes cls with its no-argument constructor and attaches the arguments,
	 * so the xml id survives re-creation by the system.
	 */
	public static Fragment newInstance(Context context, Class<? extends PreferenceListFragment> cls, int xmlId) {
		Bundle args = new Bundle();
		args.putInt(ARG_XML_ID, xmlId);
		return Fragment.instantiate(context, cls.getName(), args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferenceManager = createPreferenceManager(getActivity());
		// The file AppSettings reads.
		mPreferenceManager.setSharedPreferencesName(AppConst.SHARED_PREF_NAME);
		// Name and mode are set before inflating, because the inflated preferences read and store
		// their values through this manager.
		mPreferenceManager.setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
		mPreferenceScreen = inflate(getArguments().getInt(ARG_XML_ID));
		setListeners(mPreferenceScreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = new ListView(getActivity());
		// The standard list id lets code that looks the list up by android.R.id.list find it.
		mListView.setId(android.R.id.list);
		// Without a screen the list stays empty.
		if (mPreferenceScreen != null)
			mPreferenceScreen.bind(mListView);
		return mListView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed; onPause removes it, so changes made while paused are not
		// forwarded.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	public PreferenceManager getPreferenceManager() {
		return mPreferenceManager;
	}

	public PreferenceScreen getPreferenceScreen() {
		return mPreferenceScreen;
	}

	public Preference findPreference(CharSequence key) {
		return mPreferenceManager.findPreference(key);
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * Shows the stored text of an edit preference (or the default when none is stored) as its
	 * summary.
	 */
	protected void updateEditPreferenceSummary(SharedPreferences prefs, String key, String defValue) {
		Preference pref = findPreference(key);
		if (pref != null)
			pref.setSummary(prefs.getString(key, defValue));
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Activity activity = getActivity();
		if (activity instanceof Preference.OnPreferenceClickListener)
			return ((Preference.OnPreferenceClickListener) activity).onPreferenceClick(preference);
		// False leaves the click unhandled, so the preference's default action runs.
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Activity activity = getActivity();
		if (activity instanceof Preference.OnPreferenceChangeListener)
			return ((Preference.OnPreferenceChangeListener) activity).onPreferenceChange(preference, newValue);
		// True accepts the new value so it is stored.
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Activity activity = getActivity();
		if (activity instanceof SharedPreferences.OnSharedPreferenceChangeListener)
			((SharedPreferences.OnSharedPreferenceChangeListener) activity).onSharedPreferenceChanged(sharedPreferences, key);
	}

	private void setListeners(PreferenceGroup group) {
		if (group == null)
			return;
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			// Every preference, groups included, gets both listeners, and the recursion reaches
			// groups nested at any depth.
			pref.setOnPreferenceClickListener(this);
			pref.setOnPreferenceChangeListener(this);
			if (pref instanceof PreferenceGroup)
				setListeners((PreferenceGroup) pref);
		}
	}

	// The framework gives these members to its own PreferenceActivity and PreferenceFragment
	// only; a support fragment reaches them by reflection.

	private static PreferenceManager createPreferenceManager(Activity activity) {
		try {
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			c.setAccessible(true);
			return c.newInstance(activity, 100);
		} catch (Exception e) {
			// Any reflection failure becomes an IllegalStateException, so onCreate fails rather
			// than run without a manager or screen.
			throw new IllegalStateException(e);
		}
	}

	private PreferenceScreen inflate(int xmlId) {
		try {
			Method m = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
			m.setAccessible(true);
			// A null root screen makes the call build a new screen from the resource.
			PreferenceScreen screen = (PreferenceScreen) m.invoke(mPreferenceManager, getActivity(), xmlId, null);
			Method set = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
			set.setAccessible(true);
			// Registers the screen with the manager, which findPreference searches.
			set.invoke(mPreferenceManager, screen);
			return screen;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
