package com.cyvevo.books.sync;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file of the sync folder and what happened or must happen to it. Entries are ordered, and
 * equal, by file name alone.
 */
public class Sync implements Parcelable, Comparable<Sync> {

	public enum Operation {
		/** present here and on the server */
		NONE,
		/** deleted here because the server no longer has it */
		WAS_DELETED,
		/** fetched from the server */
		WAS_DOWNLOADED,
		/** written here by the database, to be sent to the server */
		NEED_UPLOAD,
		/** to be removed here and on the server */
		NEED_DELETE
	}

	private final String mFilepath;
	private final Operation mOperation;

	public static final Parcelable.Creator<Sync> CREATOR = new Parcelable.Creator<Sync>() {
		public Sync createFromParcel(Parcel in) {
			return new Sync(in.readString(), Operation.values()[in.readInt()]);
		}

		public Sync[] newArray(int size) {
			return new Sync[size];
		}
	};

	public Sync(String filepath, Operation operation) {
		mFilepath = filepath;
		mOperation = operation;
	}

	/**
	 * The file name inside the sync folder.
	 */
	public String getFilepath() {
		return mFilepath;
	}

	public Operation getOperation() {
		return mOperation;
	}

	@Override
	public int compareTo(Sync another) {
		return mFilepath.compareTo(another.mFilepath);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Sync && mFilepath.equals(((Sync) o).mFilepath);
	}

	@Override
	public int hashCode() {
		return mFilepath.hashCode();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFilepath);
		dest.writeInt(mOperation.ordinal());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return mFilepath + ":" + mOperation;
	}
}
