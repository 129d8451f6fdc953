/*
 * Pairs a sort type with a direction and moves them through a Parcel as two enum ordinals, written
 * and read back in the same order; equality and hash use both fields.
 */
package com.cyvevo.bookshelf.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sorting of a SortFilterState. Immutable.
 */
public final class SortingSetting implements Parcelable {
	public final static Parcelable.Creator<SortingSetting> CREATOR = new Parcelable.Creator<SortingSetting>() {
		public SortingSetting createFromParcel(Parcel in) {
			// With ordinals 2 then 0 this builds TIME_ADDED ASC, so reordering either enum changes
			// what those numbers decode to.
			return new SortingSetting(SortType.values()[in.readInt()], SortDirection.values()[in.readInt()]);
		}

		public SortingSetting[] newArray(int size) {
			return new SortingSetting[size];
		}
	};

	final SortType mSortType;
	final SortDirection mSortDirection;

	public SortingSetting(SortType sortType, SortDirection sortDirection) {
		this.mSortType = sortType;
		this.mSortDirection = sortDirection;
	}

	public SortType getSortType() {
		return mSortType;
	}

	public SortDirection getSortDirection() {
		return mSortDirection;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The type must go first, because createFromParcel reads the type ordinal before the
		// direction.
		dest.writeInt(mSortType.ordinal());
		dest.writeInt(mSortDirection.ordinal());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SortingSetting))
			return false;
		SortingSetting s = (SortingSetting) o;
		return mSortType == s.mSortType && mSortDirection == s.mSortDirection;
	}

	@Override
	public int hashCode() {
		return mSortType.hashCode() * 31 + mSortDirection.hashCode();
	}

	@Override
	public String toString() {
		return mSortType + " " + mSortDirection;
	}
}
