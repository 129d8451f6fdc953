package com.cyvevo.pbdrm;

/**
 * The LCP licence part. This stand-in keeps the user keys it is given and unlocks no book with
 * them: an LCP licence service can't be had here.
 */
public class PbDrmManager {

	private static volatile String[] lcpUserKeys;

	/**
	 * The signed-in user's LCP keys; null when no one is signed in.
	 */
	public static void setLCPDRMUserKeys(String[] keys) {
		lcpUserKeys = keys;
	}
}
