package com.cyvevo.pbdrm;

/**
 * Error codes the reader reports under the "PBDRM" error source.
 */
public enum DrmStatus {
	DRM_OK,
	DRM_KEYS_NOT_FOUND,
	DRM_USER_LOGIN_NEEDED,
	DRM_IO_ERR,
	DRM_LICENSE_ERR,
	DRM_KEY_EXPIRED,
	DRM_UNKNOWN;

	/**
	 * Null or unknown codes give DRM_UNKNOWN.
	 */
	public static DrmStatus getDrmStatus(String code) {
		if (code != null) {
			for (DrmStatus s : values()) {
				if (s.name().equalsIgnoreCase(code)) {
					return s;
				}
			}
		}
		return DRM_UNKNOWN;
	}
}
