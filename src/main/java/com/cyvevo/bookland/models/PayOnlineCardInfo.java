/*
 * A saved payment card with a numeric id and a display label that can be passed between Android
 * components as a Parcelable. Two cards are equal only when their classes match exactly and both
 * the id and the label are equal, a null label matching only another null label.
 */
package com.cyvevo.bookland.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PayOnlineCardInfo implements Parcelable {
	
	private long id;
	private String label;
	
	public PayOnlineCardInfo() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by combining its high and low halves with XOR; a null
		// label adds 0.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so an instance of a subclass is never equal to a plain card.
		if (getClass() != obj.getClass())
			return false;
		PayOnlineCardInfo other = (PayOnlineCardInfo) obj;
		if (id != other.id)
			return false;
		if (label == null) {
			if (other.label != null)
				return false;
		} else if (!label.equals(other.label))
			return false;
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Writes the id and then the label; the private parcel constructor reads them in the same
		// order.
		parcel.writeLong(id);
		parcel.writeString(label);
	}
	
	private PayOnlineCardInfo(Parcel parcel) {
		id = parcel.readLong();
		label = parcel.readString();
    }

	@Override
	public String toString() {
		return "PayOnlineCardInfo [id=" + id + ", label=" + label + "]";
	}

    public static final Parcelable.Creator<PayOnlineCardInfo> CREATOR = new Parcelable.Creator<PayOnlineCardInfo>() {
        public PayOnlineCardInfo createFromParcel(Parcel in) {
            return new PayOnlineCardInfo(in);
        }
        public PayOnlineCardInfo[] newArray(int size) {
            return new PayOnlineCardInfo[size];
        }
    };

}
