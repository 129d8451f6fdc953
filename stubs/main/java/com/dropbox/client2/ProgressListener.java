/*
 * Part of the replacement of the Dropbox v1 Android SDK (com.dropbox.client2), which no registry
 * serves: told of the bytes moved so far while a file is uploaded or downloaded.
 */
package com.dropbox.client2;

public abstract class ProgressListener {

	public abstract void onProgress(long bytes, long total);
}
