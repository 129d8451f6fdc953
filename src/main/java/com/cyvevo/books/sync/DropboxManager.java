/*
 * Links the app to a Dropbox account and moves files between local storage and one remote Dropbox
 * folder. A session is built from stored credentials, and after a successful login its tokens are
 * saved back to settings. Folder creation walks from the root down to the target. Downloads and
 * uploads keep their live stream or request in volatile fields, so abort() can stop them from
 * another thread. Each transfer clears that field in its finally block.
 */
package com.cyvevo.books.sync;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.DropboxInputStream;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.UploadRequest;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.cyvevo.books.Log;
import com.cyvevo.settings.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

class DropboxManager extends BaseSyncManager {

    public static final String TAG = "sync";
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    private static final String SERVER_SYNC_FOLDER = "/sync/default";

    private DropboxAPI<AndroidAuthSession> mApi;

    /**
     * Non-null only while uploadFile runs. abort() reads it to cancel the request, and the finally
     * block resets it to null.
     */
    private volatile UploadRequest mCurrentUploadRequest;
    /**
     * Non-null only while downloadFile runs. abort() closes it to break the copy loop, and the
     * finally block closes it and resets it to null.
     */
    private volatile DropboxInputStream mCurrentDropboxInputStream;

    /**
     * Builds a new session from stored credentials and replaces mApi. The force flag is not read,
     * so every call discards the previous session object.
     */
    @Override
    protected void init(boolean force) {
        AndroidAuthSession session = buildSession();
        mApi = new DropboxAPI<AndroidAuthSession>(session);
    }

    @Override
    public void startAuthentication(Context activity) {
        AndroidAuthSession session = mApi.getSession();
        session.startOAuth2Authentication(activity);
    }

    /**
     * Returns true only when the session reports a completed login and finishAuthentication does
     * not throw. In that case the tokens are also persisted through storeAuth. An
     * IllegalStateException is shown as a short toast and yields false.
     */
    @Override
    public boolean authenticationSuccessful(Context context) {
        boolean successfull = false;
        AndroidAuthSession session = mApi.getSession();
        boolean authenticationSuccessful = session.authenticationSuccessful();
        if (authenticationSuccessful) {
            try {
                session.finishAuthentication();
                storeAuth(session);
                // Resets the static result that AuthActivity holds once authentication has been
                // consumed.
                AuthActivity.result = null;
                successfull = true;
            } catch (IllegalStateException e) {
                Toast.makeText(context, "Couldn't authenticate with Dropbox:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        return successfull;
    }

    /**
     * Unlinks the session and clears both stored credentials before init(true). The rebuilt
     * session therefore finds no key in loadAuth and starts out unlinked.
     */
    @Override
    public void logOut(Context activity) {
        mApi.getSession().unlink();
        AppSettings.Dropbox.putAccessKey(null);
        AppSettings.Dropbox.putAccessSecret(null);
        init(true);
    }

    @Override
    public boolean isLinked() {
        return mApi.getSession().isLinked();
    }

    @Override
    public String getServerSyncFolder() {
        return SERVER_SYNC_FOLDER;
    }

    /**
     * Builds the chain of absolute paths from the filesystem root down to the target, parents
     * first. For "/sync/default" the chain is "/", "/sync", "/sync/default", and each missing
     * entry is created in that order. A null path returns false. Otherwise it returns true, and
     * failures from createFolder propagate as exceptions.
     */
    @Override
    public boolean createFolders(String serverFolderPath) throws Exception {
        if (serverFolderPath == null)
            return false;
        File folder = new File(serverFolderPath);
        List<String> folderTree = new ArrayList<String>();
        File currentFolder = folder;
        while (currentFolder != null) {
            // prepend so that parent folders come first
            folderTree.add(0, currentFolder.getAbsolutePath());

            currentFolder = currentFolder.getParentFile();
        }
        for(String f : folderTree) {
            if(!existFolder(f)) {
                createFolder(f);
            }
        }
        return true;
    }

    /**
     * Asks only for the entry's own metadata (list is false). Any DropboxException, not just
     * not-found, makes the folder count as absent.
     */
    private boolean existFolder(String folderPath) {
        boolean exist = false;
        try {
            mApi.metadata(folderPath, 1, null, false, null);
            exist = true;
        } catch (DropboxException e) {
        }
        return exist;
    }

    @Override
    public void createFolder(String serverFolderPath) throws Exception {
        mApi.createFolder(serverFolderPath);
    }

    /**
     * Lists the folder and returns a sorted set of the names of plain files that are not deleted
     * and that BaseSyncManager.acceptFilename accepts. Null metadata or null contents yields an
     * empty set.
     */
    @Override
    public Set<String> getServerFilenames(String serverFolderPath) throws Exception {
        Set<String> md5s = new TreeSet<String>();
        Entry dropboxMetadata = mApi.metadata(serverFolderPath, 0, null, true, null);
        if (dropboxMetadata != null && dropboxMetadata.contents != null) {
            for (Entry entry : dropboxMetadata.contents) {
                String filename = entry.fileName();
                if (!entry.isDir && !entry.isDeleted && BaseSyncManager.acceptFilename(filename)) {
                    md5s.add(filename);
                }
            }
        }
        return md5s;
    }

    /**
     * Opens the local file before the remote stream, so an unwritable destination fails before any
     * network call. The progress callback runs postAbort on every chunk. In the finally block both
     * streams are closed with IOExceptions ignored, and the partial local file is deleted if the
     * transfer was aborted.
     */
    @Override
    public void downloadFile(String servicePath, File localFile) throws Exception {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(localFile);
            postAbort();
            DropboxInputStream dropboxFileStream = mApi.getFileStream(servicePath, null);
            // Published before the copy starts, so a concurrent abort() can close the stream and
            // interrupt copyStreamToOutput.
            mCurrentDropboxInputStream = dropboxFileStream;
            assertAbort();

            dropboxFileStream.copyStreamToOutput(fos, new ProgressListener() {
                @Override
                public void onProgress(long progress, long total) {
                    BaseSyncManager.postAbort();
                }
            });

            dropboxFileStream.getFileInfo();
            assertAbort();
        } finally {
            // Takes the stream from the field, not the local variable, then nulls the field before
            // closing it. This makes a later abort() see nothing to close.
            DropboxInputStream openedStream = mCurrentDropboxInputStream;
            mCurrentDropboxInputStream = null;
            if (openedStream != null) {
                try {
                    openedStream.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (isAborted())
                localFile.delete();
        }
        if (Log.I)
            Log.i(TAG, "downloaded: " + localFile.length() + " bytes");

    }

    /**
     * Streams the local file to servicePath, passing its current length as the upload size. The
     * request is stored in mCurrentUploadRequest for the duration of upload(). The size is logged
     * only after assertAbort passes, and the input stream is always closed, with IOExceptions
     * ignored.
     */
    @Override
    public void uploadFile(File localFile, String servicePath) throws Exception {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(localFile);
            postAbort();
            UploadRequest uploadRequest = mApi.putFileRequest(servicePath,
                    fis, localFile.length(), null,
                    new ProgressListener() {
                        @Override
                        public void onProgress(long progress, long total) {
                            BaseSyncManager.postAbort();
                        }
                    });
            // Set before upload() starts blocking, so abort() on another thread can cancel this
            // request.
            mCurrentUploadRequest = uploadRequest;
            uploadRequest.upload();
            assertAbort();
            if (Log.I)
                Log.i(TAG, "uploaded: " + localFile.length() + " bytes");
        } finally {
            mCurrentUploadRequest = null;
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void removeFile(String servicePath) throws Exception {
            mApi.delete(servicePath);
    }

    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
        loadAuth(session);
        return session;
    }

    /**
     * Restores saved credentials into the session. Missing or empty key or secret leaves the
     * session unlinked. The stored key "oauth2:" marks the secret as an OAuth 2 token; any other
     * key is paired with the secret as an OAuth 1 token pair.
     */
    private void loadAuth(AndroidAuthSession session) {
        String key = AppSettings.Dropbox.getAccessKey();
        String secret = AppSettings.Dropbox.getAccessSecret();
        if (key == null || secret == null
                || key.length() == 0 || secret.length() == 0) return;

        if (key.equals("oauth2:")) {
            // If the key is set to "oauth2:", then we can assume the token is for OAuth 2.
            session.setOAuth2AccessToken(secret);
        } else {
            // Still support using old OAuth 1 tokens.
            session.setAccessTokenPair(new AccessTokenPair(key, secret));
        }
    }

    /**
     * Writes credentials in the format loadAuth reads back, preferring the OAuth 2 token. If the
     * session holds neither token, the stored settings are left unchanged.
     */
    private void storeAuth(AndroidAuthSession session) {
        // Store the OAuth 2 access token, if there is one.
        String oauth2AccessToken = session.getOAuth2AccessToken();
        if (oauth2AccessToken != null) {
            AppSettings.Dropbox.putAccessKey("oauth2:");
            AppSettings.Dropbox.putAccessSecret(oauth2AccessToken);
            return;
        }
        // Store the OAuth 1 access token, if there is one.  This is only necessary if
        // you're still using OAuth 1.
        AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
        if (oauth1AccessToken != null) {
            AppSettings.Dropbox.putAccessKey(oauth1AccessToken.key);
            AppSettings.Dropbox.putAccessSecret(oauth1AccessToken.secret);
            return;
        }
    }

    /**
     * Copies each volatile field into a local first, so a transfer's finally block nulling it
     * cannot cause a null dereference between the check and the call. The abort flag is set after
     * any cancel or close attempt.
     */
    @Override
    void abort(Handler handler) {
        UploadRequest uploadRequest = mCurrentUploadRequest;
        if (uploadRequest != null)
            uploadRequest.abort();
        DropboxInputStream dropboxInputStream = mCurrentDropboxInputStream;
        if (dropboxInputStream != null) {
            try {
                dropboxInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setAbort(true);

    }
}
