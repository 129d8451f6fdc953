package com.cyvevo.bookstall.simpleandroid.readrate;

/**
 * The ReadRate state of the library (ReadRate is off in this app); leaving the library clears it.
 */
public class ReadRateModel {
	private static final ReadRateModel sInstance = new ReadRateModel();
	private Object mState;

	public static ReadRateModel getInstance() {
		return sInstance;
	}

	public void setState(Object state) {
		mState = state;
	}
}
