/*
 * Holds an immutable sort and filter configuration: sort settings, filter settings, search text
 * and a tag map. Every modifier returns a new instance, or this when nothing changes, so a shared
 * instance is never altered. The Parcelable code writes the sort array, filter array, search
 * string and tag bundle in that order, and the Parcel constructor reads them back in the same
 * order.
 */
package com.cyvevo.bookshelf.lib;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SortFilterState implements Parcelable {
	/**
	 * Android uses this factory to rebuild instances from a Parcel.
	 */
	public final static Parcelable.Creator<SortFilterState> CREATOR = new Parcelable.Creator<SortFilterState>() {
		public SortFilterState createFromParcel(Parcel in) {
			return new SortFilterState(in);
		}

		public SortFilterState[] newArray(int size) {
			return new SortFilterState[size];
		}
	};

	public final List<SortingSetting> mSortingSettings;
	public final List<FilterSetting> mFilterSettings;
	public final String mSearchCriteria;
	public final Map<String, String> mTagMap;

	public SortFilterState() {
		mSortingSettings = Collections.emptyList();
		mFilterSettings = Collections.emptyList();
		mSearchCriteria = "";
		mTagMap = Collections.emptyMap();
	}

	/**
	 * Lists are stored as passed, so callers hand in unmodifiable or shared unmodified lists; the
	 * tag map is copied into an unmodifiable map, with null becoming empty.
	 */
	private SortFilterState(List<SortingSetting> sorting,
			List<FilterSetting> filter, String search, Map<String, String> tagMap) {
		if (sorting == null || filter == null || search == null) {
			throw new NullPointerException(
					"sorting and filter lists may be empty, but no can equals NULL");
		}
		this.mSortingSettings = sorting;
		this.mFilterSettings = filter;
		this.mSearchCriteria = search;
		if (tagMap != null)
			this.mTagMap = Collections.unmodifiableMap(new HashMap<String, String>(tagMap));
		else
			this.mTagMap = Collections.emptyMap();
	}

	/**
	 * Read order must match writeToParcel exactly, or fields would be read from the wrong
	 * positions.
	 */
	private SortFilterState(Parcel in) {
		List<SortingSetting> sorting = new ArrayList<SortingSetting>();
		for (Parcelable p : in.readParcelableArray(getClass().getClassLoader())) {
			sorting.add((SortingSetting) p);
		}
		this.mSortingSettings = Collections.unmodifiableList(sorting);
		List<FilterSetting> filter = new ArrayList<FilterSetting>();
		for (Parcelable p : in.readParcelableArray(getClass().getClassLoader())) {
			filter.add((FilterSetting) p);
		}
		this.mFilterSettings = Collections.unmodifiableList(filter);
		this.mSearchCriteria = in.readString();
		this.mTagMap = Collections.unmodifiableMap(readMap(in));
	}

	public SortFilterState setSearchCriteria(String searchCriteria) {
		if (searchCriteria == null)
			searchCriteria = "";
		// Null counts as ""; unchanged text returns the same instance.
		return searchCriteria.equals(mSearchCriteria) ? this : new SortFilterState(mSortingSettings,
				mFilterSettings, searchCriteria, mTagMap);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Lists are copied into arrays because writeParcelableArray takes an array.
		SortingSetting[] sss = new SortingSetting[mSortingSettings.size()];
		for (int i = 0; i < mSortingSettings.size(); i++) {
			sss[i] = mSortingSettings.get(i);
		}
		dest.writeParcelableArray(sss, 0);
		FilterSetting[] sfs = new FilterSetting[mFilterSettings.size()];
		for (int i = 0; i < mFilterSettings.size(); i++) {
			sfs[i] = mFilterSettings.get(i);
		}
		dest.writeParcelableArray(sfs, 0);
		dest.writeString(mSearchCriteria);
		writeMap(mTagMap, dest);
	}

	public SortFilterState setGroupingState(
			GroupingConfigState groupingConfigState) {
		// implementation for grouping elements not exist yet
		throw new IllegalStateException("not implemented");
	}

	public boolean isGroupingStateExist() {
		// implementation for grouping elements not exist yet
		throw new IllegalStateException("not implemented");
	}

	public GroupingConfigState getGroupingConfigState() {
		// implementation for grouping elements not exist yet
		throw new IllegalStateException("not implemented");
	}

	public String getSearchCriteria() {
		return mSearchCriteria;
	}

	/**
	 * Any earlier setting with the same mSortType is dropped and the new one is appended last. For
	 * example, types [A, B] plus a new B give [A, B'].
	 */
	public SortFilterState add(SortingSetting sortingSetting) {
		if (sortingSetting != null) {
			ArrayList<SortingSetting> setting = new ArrayList<SortingSetting>();
			for (SortingSetting ss : mSortingSettings) {
				if (ss.mSortType != sortingSetting.mSortType)
					setting.add(ss);
			}
			setting.add(sortingSetting);
			return new SortFilterState(Collections.unmodifiableList(setting),
					mFilterSettings, mSearchCriteria, mTagMap);
		} else {
			return this;
		}
	}

	/**
	 * An equal filter already present is removed and the new one appended, so re-adding a filter
	 * moves it to the end.
	 */
	public SortFilterState add(FilterSetting filterSetting) {
		if (filterSetting != null) {
			ArrayList<FilterSetting> filter = new ArrayList<FilterSetting>();
			for (FilterSetting fs : mFilterSettings) {
				if (!fs.equals(filterSetting))
					filter.add(fs);
			}
			filter.add(filterSetting);
			return new SortFilterState(mSortingSettings,
					Collections.unmodifiableList(filter), mSearchCriteria, mTagMap);
		}
		return this;
	}

	/**
	 * Merges the other state's sort and filter settings into this one in order; this state's
	 * search text and tag map are kept.
	 */
	public SortFilterState add(SortFilterState sortFilterState) {
		SortFilterState ret = this;
		for (SortingSetting ss : sortFilterState.mSortingSettings) {
			ret = ret.add(ss);
		}
		for (FilterSetting fs : sortFilterState.mFilterSettings) {
			ret = ret.add(fs);
		}
		return ret;
	}
	
	/**
	 * Replaces the tag map outright; null gives an empty map.
	 */
	public SortFilterState addTagMap(Map<String, String> tagMap) {
		return new SortFilterState(mSortingSettings, mFilterSettings, mSearchCriteria, tagMap);
	}

	public List<SortingSetting> getSortingSettings() {
		return this.mSortingSettings;
	}

	public List<FilterSetting> getFilterSettings() {
		return this.mFilterSettings;
	}
	
	public Map<String, String> getTagMap() {
		return mTagMap;
	}

	public boolean equals(Object o) {
		if (o == null || !(o instanceof SortFilterState))
			return false;
		SortFilterState s = (SortFilterState) o;
		boolean equalsGroupingConfigStates = true;
		boolean equalsSearchCriteria = (mSearchCriteria == null && s.mSearchCriteria == null)
				|| mSearchCriteria.equals(s.mSearchCriteria);
		return equalsGroupingConfigStates && equalsSearchCriteria
				&& mSortingSettings.equals(s.mSortingSettings)
				&& mFilterSettings.equals(s.mFilterSettings) && mTagMap.equals(s.mTagMap);
	}

	@Override
	public int hashCode() {
		// Hashes only list sizes, not contents; equal states have equal lists and so equal sizes,
		// which keeps this consistent with equals.
		int h = mSearchCriteria.hashCode();
		h = 31 * h + mSortingSettings.size();
		h = 31 * h + mFilterSettings.size();
		h = 31 * h + mTagMap.hashCode();
		return h;
	}

	private Map<String, String> readMap(Parcel in) {
		Map<String, String> map = new HashMap<String, String>();
		if (in != null) {
			// Every value is read back as a String, matching how writeMap stores them.
			Bundle b = in.readBundle(String.class.getClassLoader());
			for (String key : b.keySet()) {
				map.put(key, b.getString(key));
			}
		}
		return map;
	}

	private void writeMap(Map<String, String> map, Parcel out) {
		// A null or empty map is written as an empty bundle, so readMap always finds a bundle at
		// this position.
		if (map == null || map.size() <= 0) {
			out.writeBundle(Bundle.EMPTY);
		} else {
			Set<String> keys = map.keySet();
			Bundle b = new Bundle();
			for (String key : keys) {
				b.putString(key, map.get(key));
			}
			out.writeBundle(b);
		}
	}

	@Override
	public String toString() {
		return "SortFilterState [\nsorting=" + mSortingSettings
				+ "\nfilters=" + mFilterSettings
				+ "\nsearchCriteria=" + mSearchCriteria + "\ntags=" + mTagMap + "]";
	}
}
