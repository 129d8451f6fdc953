package com.cyvevo.books.dataholder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Width and height, in pixels, of the covers a view asks for.
 */
public class CoverSizes implements Parcelable {

    public final int width;
    public final int height;

    public static final Parcelable.Creator<CoverSizes> CREATOR = new Parcelable.Creator<CoverSizes>() {
        public CoverSizes createFromParcel(Parcel in) {
            return new CoverSizes(in.readInt(), in.readInt());
        }

        public CoverSizes[] newArray(int size) {
            return new CoverSizes[size];
        }
    };

    public CoverSizes(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * One path segment naming the size, such as "120x160".
     */
    public String toPartUriString() {
        return width + "x" + height;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
