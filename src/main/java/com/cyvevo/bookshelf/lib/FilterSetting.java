/*
 * Holds one filter, a type, an operation and a string value, and moves it between components
 * through a Parcel. writeToParcel writes the two enum ordinals and then the value, and CREATOR
 * reads them back in that same order, so the enum order must be the same for writer and reader.
 */
package com.cyvevo.bookshelf.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One filter of a SortFilterState: type, operation and value. Immutable.
 */
public final class FilterSetting implements Parcelable {
	public final static Parcelable.Creator<FilterSetting> CREATOR = new Parcelable.Creator<FilterSetting>() {
		public FilterSetting createFromParcel(Parcel in) {
			// The fields are read in the order writeToParcel writes them; an ordinal outside the
			// enum's range throws on the values() index.
			return new FilterSetting(FilterType.values()[in.readInt()], FilterOp.values()[in.readInt()], in.readString());
		}

		public FilterSetting[] newArray(int size) {
			return new FilterSetting[size];
		}
	};

	final FilterType mFilterType;
	final FilterOp mFilterOp;
	final String mValue;

	public FilterSetting(FilterType filterType, FilterOp filterOp, String value) {
		this.mFilterType = filterType;
		this.mFilterOp = filterOp;
		this.mValue = value;
	}

	public FilterType getFilterType() {
		return mFilterType;
	}

	public FilterOp getFilterOp() {
		return mFilterOp;
	}

	public String getValue() {
		return mValue;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mFilterType.ordinal());
		dest.writeInt(mFilterOp.ordinal());
		dest.writeString(mValue);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FilterSetting))
			return false;
		FilterSetting f = (FilterSetting) o;
		// The value may be null, and a null value equals only another null value.
		return mFilterType == f.mFilterType && mFilterOp == f.mFilterOp
				&& (mValue == null ? f.mValue == null : mValue.equals(f.mValue));
	}

	@Override
	public int hashCode() {
		// The operation is left out of the hash, so settings that differ only in operation share a
		// hash but stay unequal; equal settings still always hash alike.
		return mFilterType.hashCode() * 31 + (mValue == null ? 0 : mValue.hashCode());
	}

	@Override
	public String toString() {
		return mFilterType + " " + mFilterOp + " '" + mValue + "'";
	}
}
