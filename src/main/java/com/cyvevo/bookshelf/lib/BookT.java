package com.cyvevo.bookshelf.lib;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One book as the database returns it: its fields, its files and the free tag pairs that were
 * asked for. Times are milliseconds since the epoch; 0 means never.
 */
public class BookT implements Parcelable {
	public final static Parcelable.Creator<BookT> CREATOR = new Parcelable.Creator<BookT>() {
		public BookT createFromParcel(Parcel in) {
			return new BookT(in);
		}

		public BookT[] newArray(int size) {
			return new BookT[size];
		}
	};

	/**
	 * Set by the library when the cached copy no longer matches the database.
	 */
	public boolean outdated;

	private final long mId;
	private String mTitle;
	private String mAuthor;
	private String mAnnotation;
	private String mPublisher;
	private final String mMimeType;
	private final String[] mPaths;
	private final String mHash;
	private final long mTimeAdded;
	private long mTimeOpened;
	private boolean mFavorite;
	private boolean mHidden;
	private int mErrorCount;
	private float mComplete;
	private final Map<String, String> mRealTags;

	public BookT(long id, String title, String author, String annotation, String publisher,
			String mimeType, String[] paths, String hash, long timeAdded, long timeOpened,
			boolean favorite, boolean hidden, int errorCount, float complete, Map<String, String> realTags) {
		mId = id;
		mTitle = title;
		mAuthor = author;
		mAnnotation = annotation;
		mPublisher = publisher;
		mMimeType = mimeType;
		mPaths = paths != null ? paths : new String[0];
		mHash = hash;
		mTimeAdded = timeAdded;
		mTimeOpened = timeOpened;
		mFavorite = favorite;
		mHidden = hidden;
		mErrorCount = errorCount;
		mComplete = complete;
		mRealTags = realTags != null ? new HashMap<String, String>(realTags) : new HashMap<String, String>();
	}

	private BookT(Parcel in) {
		mId = in.readLong();
		mTitle = in.readString();
		mAuthor = in.readString();
		mAnnotation = in.readString();
		mPublisher = in.readString();
		mMimeType = in.readString();
		mPaths = in.createStringArray();
		mHash = in.readString();
		mTimeAdded = in.readLong();
		mTimeOpened = in.readLong();
		mFavorite = in.readInt() != 0;
		mHidden = in.readInt() != 0;
		mErrorCount = in.readInt();
		mComplete = in.readFloat();
		mRealTags = new HashMap<String, String>();
		Bundle b = in.readBundle(getClass().getClassLoader());
		for (String key : b.keySet())
			mRealTags.put(key, b.getString(key));
		outdated = in.readInt() != 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mTitle);
		dest.writeString(mAuthor);
		dest.writeString(mAnnotation);
		dest.writeString(mPublisher);
		dest.writeString(mMimeType);
		dest.writeStringArray(mPaths);
		dest.writeString(mHash);
		dest.writeLong(mTimeAdded);
		dest.writeLong(mTimeOpened);
		dest.writeInt(mFavorite ? 1 : 0);
		dest.writeInt(mHidden ? 1 : 0);
		dest.writeInt(mErrorCount);
		dest.writeFloat(mComplete);
		Bundle b = new Bundle();
		for (Map.Entry<String, String> e : mRealTags.entrySet())
			b.putString(e.getKey(), e.getValue());
		dest.writeBundle(b);
		dest.writeInt(outdated ? 1 : 0);
	}

	public int describeContents() {
		return 0;
	}

	public long getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public String getAnnotation() {
		return mAnnotation;
	}

	public String getPublisher() {
		return mPublisher;
	}

	/**
	 * The MIME type of the book's format, such as "application/epub+zip".
	 */
	public String getMimeType() {
		return mMimeType;
	}

	/**
	 * The files of the book, the main one first.
	 */
	public String[] getPaths() {
		return mPaths;
	}

	/**
	 * The key of the book's cover in the thumbnail cache.
	 */
	public String getHash() {
		return mHash;
	}

	public long getTimeAdded() {
		return mTimeAdded;
	}

	public long getTimeOpened() {
		return mTimeOpened;
	}

	public boolean isFavorite() {
		return mFavorite;
	}

	public boolean isHidden() {
		return mHidden;
	}

	public int getErrorCount() {
		return mErrorCount;
	}

	/**
	 * The part read, from 0 to 1.
	 */
	public float getComplete() {
		return mComplete;
	}

	/**
	 * A free tag pair value, or null when the book has none or it was not asked for.
	 */
	public String getRealTag(String key) {
		return mRealTags.get(key);
	}

	/**
	 * The value of a tag in its Java type: String, Boolean, Long, Integer or Float.
	 */
	public Object getTagValue(BookTags tag) {
		switch (tag) {
			case TAG_TITLE:
				return mTitle;
			case TAG_AUTHORS:
				return mAuthor;
			case TAG_ANNOTATION:
				return mAnnotation;
			case TAG_PUBLISHER:
				return mPublisher;
			case TAG_IS_FAVORITE:
				return Boolean.valueOf(mFavorite);
			case TAG_TIME_OPENED:
				return Long.valueOf(mTimeOpened);
			case TAG_HIDE:
				return Boolean.valueOf(mHidden);
			case TAG_ERRORS:
				return Integer.valueOf(mErrorCount);
			case TAG_COMPLETE:
				return Float.valueOf(mComplete);
		}
		return null;
	}

	/**
	 * Applies a tag value written as the database takes it, so the local copy matches what setTag
	 * stores.
	 */
	public void update(BookTags tag, String value) {
		switch (tag) {
			case TAG_TITLE:
				mTitle = value;
				break;
			case TAG_AUTHORS:
				mAuthor = value;
				break;
			case TAG_ANNOTATION:
				mAnnotation = value;
				break;
			case TAG_PUBLISHER:
				mPublisher = value;
				break;
			case TAG_IS_FAVORITE:
				mFavorite = isTrue(value);
				break;
			case TAG_TIME_OPENED:
				mTimeOpened = parseLong(value);
				break;
			case TAG_HIDE:
				mHidden = isTrue(value);
				break;
			case TAG_ERRORS:
				mErrorCount = (int) parseLong(value);
				break;
			case TAG_COMPLETE:
				try {
					mComplete = value == null ? 0 : Float.parseFloat(value);
				} catch (NumberFormatException e) {
					mComplete = 0;
				}
				break;
		}
	}

	/**
	 * "true" and "1" are true, anything else false.
	 */
	public static boolean isTrue(String value) {
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	private static long parseLong(String value) {
		try {
			return value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String toString() {
		return "BookT [id=" + mId + ", title=" + mTitle + ", author=" + mAuthor + "]";
	}
}
