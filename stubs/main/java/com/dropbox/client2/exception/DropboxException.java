/*
 * Part of the replacement of the Dropbox v1 Android SDK (com.dropbox.client2), which no registry
 * serves: the error every call of the remote folder throws.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(String message, Throwable cause) {
		super(message, cause);
	}
}
