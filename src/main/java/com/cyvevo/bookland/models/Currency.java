/*
 * A parcelable wrapper of a currency id. writeToParcel writes only the id and CREATOR rebuilds the
 * object from that one string, so the two must stay in step.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A currency the store can bill in, by its ISO code.
 */
public final class Currency implements Parcelable {

	private final String id;

	public Currency(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		// Two currencies are equal only when both ids are set and match. hashCode gives 0 for a
		// null id, which keeps it consistent with this.
		return o instanceof Currency && id != null && id.equals(((Currency) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
	}

	public static final Parcelable.Creator<Currency> CREATOR = new Parcelable.Creator<Currency>() {
		@Override
		public Currency createFromParcel(Parcel source) {
			return new Currency(source.readString());
		}

		@Override
		public Currency[] newArray(int size) {
			return new Currency[size];
		}
	};
}
