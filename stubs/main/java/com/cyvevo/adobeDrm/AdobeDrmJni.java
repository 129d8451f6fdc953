/*
 * Plain stand-in for the Adobe DRM (RMSDK) licence service, whose native library can't be had.
 * No Adobe ID is ever activated here: getUserName answers none, and every fulfilment is refused
 * with the not-activated error, reported to the callback as the real service reports its errors.
 */
package com.cyvevo.adobeDrm;

import android.net.Uri;

public class AdobeDrmJni {

	private static final String ERR_USER_NOT_ACTIVATED = "E_ADEPT_CORE_USER_NOT_ACTIVATED";

	private final AdobeDrmMessageCallBack callback;

	public AdobeDrmJni(AdobeDrmMessageCallBack callback) {
		this.callback = callback;
	}

	/**
	 * The activated user's name; null as no user is activated.
	 */
	public String getUserName() {
		return null;
	}

	/**
	 * Refuses the .acsm token: the callback gets the error and false is returned.
	 */
	public boolean fulfilmentAdobeDRM(Uri acsm) {
		if (callback != null) {
			callback.stateProgressChange(StateProgress.ERROR, 0f);
			callback.errorMessageAdobeDrmCallback(ERR_USER_NOT_ACTIVATED + " " + acsm);
		}
		return false;
	}
}
