package com.cyvevo.adobeDrm;

/**
 * Receives the outcome of an Adobe DRM fulfilment started by AdobeDrmJni.
 */
public interface AdobeDrmMessageCallBack {

	/**
	 * errMsg starts with the error code, e.g. "E_ADEPT_CORE_USER_NOT_ACTIVATED".
	 */
	void errorMessageAdobeDrmCallback(String errMsg);

	void stateProgressChange(StateProgress state, float progress);

	/**
	 * url names the fulfilled book file.
	 */
	void downloadComplete(String url);
}
