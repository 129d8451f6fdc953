/*
 * Downloads purchased books and free samples one at a time on a background thread and reports
 * their progress to listeners on the main thread. downloadBook puts the item in the queued map and
 * submits a BookLoadTask. When the task runs, postLoadStarted moves the item into the loading map.
 * The task then fetches LCP keys, picks a download URL and streams the HTTP body into the download
 * folder. Plain books are then media-scanned; ACSM tokens are handed to the DRM JNI layer for
 * fulfilment. Any login state change calls cancelLoadings, which clears both maps and interrupts
 * the running task through shutdownNow.
 */
package com.cyvevo.bookland.mvc.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvevo.adobeDrm.AdobeDrmJni;
import com.cyvevo.adobeDrm.AdobeDrmMessageCallBack;
import com.cyvevo.adobeDrm.StateProgress;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.managers.PreferencesManager;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.CartItem;
import com.cyvevo.bookland.models.DownloadItem;
import com.cyvevo.bookland.mvc.model.AccountModel.AccountChangedException;
import com.cyvevo.bookland.mvc.model.AccountModel.AccountStateListener;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel.LoadsListener.LoadResult;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel.LoadsListener.LoadResult.LoadStatus;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.network.CommunicationManager.LcpInfo;
import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.RealBookFile.FileType;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.pbdrm.PbDrmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * Model to load books.
 * Uses single thread executor.
 * If account state is changed, cancels all loadings.
 * */
public class BooksLoaderModel implements AccountStateListener {

	/**
	 * Notified with the folder path whenever getDownloadFolder or setDownloadFolder detects that
	 * the download folder changed.
	 */
	public static interface SettingsListener {
		public void onDownloadFolderUpdated(String folder);
	}

	/**
	 * onStartLoading and onLoadFinished arrive through Runnables posted to the main looper;
	 * onItemQueued and onLoadsCancelled are called directly on the thread that calls downloadBook
	 * or cancelLoadings.
	 */
	public static interface LoadsListener {
		public static class LoadResult {
			/**
			 * Defaults to ERROR, so a result that is posted without being filled in, such as on
			 * the null-response path, reports a failure.
			 */
			private LoadStatus status = LoadStatus.ERROR;
			private Exception e;
			/**
			 * String resource id of the user-facing message; formResultModel resolves statusText
			 * only when this is positive.
			 */
			private int descriptiveMessageId;
			private String statusText;

			public LoadStatus getStatus() {
				return status;
			}

			public Exception getE() {
				return e;
			}

			public int getDescriptiveMessageId() {
				return descriptiveMessageId;
			}

			public String getStatusText() {
				return statusText;
			}

			public static enum LoadStatus {
				ERROR, SUCCESS;
			}
		}

		public void onItemQueued(CartItem item, String format);

		public void onStartLoading(CartItem item, String format);

		public void onLoadsCancelled();

		public void onLoadFinished(LoadResult loadResult, CartItem item, String format);
	}

	/**
	 * Progress is given in units of MAX_PROGRESS (0 to 1000), not in bytes, and only for the item
	 * the listener was registered for.
	 */
	public static interface FileListener {
		public abstract void onProgress(long current, long outOf, CartItem item, String format);
	}

	/**
	 * Runs one download; it also serves as the AdobeDrmMessageCallBack, so DRM errors, progress
	 * and completion come back through the three overridden methods at the end.
	 */
	private class BookLoadTask implements Runnable , AdobeDrmMessageCallBack {

		private static final String HEADER_CONTENT_DISPOSITION = "content-disposition";
		private static final String HEADER_ATTACHMENT = "attachement";
		private static final String HEADER_FILENAME = "filename";

		private final CartItem item;
		/**
		 * Not final because run replaces it with the format of the DownloadItem the server
		 * returns, and every later callback uses the replaced value.
		 */
		private String format;

		private Context context;
		/**
		 * Set by errorMessageAdobeDrmCallback so that run does not add a generic network error
		 * after fulfilment has already reported its own error.
		 */
		private boolean wasAdobeDrmError;

		/**
		 * Bound to the main looper so toast can show messages from the executor thread.
		 */
		private Handler handler = new Handler(Looper.getMainLooper());

		private BookLoadTask(Context context, final CartItem item, String format) {
			this.context = context;
			this.format = format;
			this.item = item;
		}

		private void toast(final String msg) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				}
			});

		}

		/**
		 * Returns the first item whose format matches case-insensitively, or null, which lets
		 * getDownloadItem try its next fallback.
		 */
		private DownloadItem getDownloadItemForFormat(List<DownloadItem> items, String format) {
			for (DownloadItem item : items) {
				if (item.format.equalsIgnoreCase(format))
					return item;
			}
			return null;
		}
		/**
		 * Fills the given result and posts it at once; statusText is resolved only for a positive
		 * message id, so an id of 0 leaves it null.
		 */
		private void formResultModel(LoadResult loadResult,LoadStatus status,Exception e,int descriptiveMessageId,CartItem item, String format){
			loadResult.status = status;
            loadResult.e = e;
            loadResult.descriptiveMessageId = descriptiveMessageId;
            if (descriptiveMessageId > 0) {
                loadResult.statusText = context.getString(descriptiveMessageId);
            }
            postLoadFinished(loadResult, item, format);
		}
		
		@Override
		public void run() {
			// The interrupt flag is set when cancelLoadings calls shutdownNow; a task that was
			// dequeued after cancellation stops here before it posts anything.
			if (isTerminated())
				return;

			// Must be posted before any finish callback, since postLoadFinished only notifies for
			// items in the loading map, and main-looper posts run in order.
			postLoadStarted(item, format);

			CommunicationManager communicationManager = ManagersFactory.getCommunicationManager();

			final LoadResult loadResult = new LoadResult();

			// Stays "" when the keys arrive or the user is not logged in; it is stored in
			// preferences below in every case.
			String lcp_err_code = "";
			// LCP keys are refreshed on every load while logged in; a failure here only shows a
			// toast and does not stop the download.
			if (ModelsFactory.getAccountModel().isLogged()) {
				try {
			        LcpInfo lcpInfo = communicationManager.getLcpKeys(ModelsFactory.getAccountModel()
			            .getAccessToken().getToken());
			        String[] lcpKeys = lcpInfo.lcpKeys;
					if (lcpKeys != null) {
						PbDrmManager.setLCPDRMUserKeys(lcpKeys);
					} else {
						lcp_err_code = (lcpInfo.responseLcpKeys.message != null) ? lcpInfo.responseLcpKeys.message.code : "";
						// Code "103" is stored as it is and gets its own message; any other code,
						// or a missing message, shows the generic no-keys toast and is stored as
						// "unknown_error".
						if ("103".equals(lcp_err_code))
							toast(context.getString(R.string.lcp_max_device));
						else {
							toast(context.getString(R.string.error_no_lcp_keys));
							lcp_err_code = "unknown_error";
						}
					}
				} catch (Exception e) {
					OSTLogger.e(LOG_TAG, "Can't get LCP keys", e);
					toast(context.getString(R.string.error_no_lcp_keys));
					if (lcp_err_code == null)
						lcp_err_code = "exc_err";
				}
			}
			// Writes the outcome of this attempt under "lcp_err"; commit is synchronous, which is
			// acceptable here because this runs on the worker thread.
			SharedPreferences prefs = context.getSharedPreferences("store_account_prefs", Context.MODE_MULTI_PROCESS);
			prefs.edit().putString("lcp_err", lcp_err_code).commit();
			
			final String itemId = item.getId();
			OSTLogger.d(LOG_TAG, "start loading item " + itemId + ", file format " + format);
			HttpResponse response = null;
			// Full books need a logged-in account, a purchased item and an authenticated URL;
			// samples are fetched anonymously from the sample URI.
			if (!item.isSample()) {
				try {
					if (ModelsFactory.getAccountModel().isLogged()) {
						PurchaseModel purchaseModel = ModelsFactory.getPurchaseModel();
						if (!purchaseModel.isItemPurchased(itemId)) {
							return;
						}

						// Checks again after the purchase lookup, so a cancellation during that
						// network call stops before the next request.
						if (isTerminated())
							return;

						DownloadItem downloadItem = getDownloadItem(itemId);
						if (downloadItem == null || StringUtils.isEmpty(downloadItem.getUrl())) {
							OSTLogger.e(LOG_TAG, "No url to download item for authenticated user");
						} else {
							// Adopts the server's format so that the default file name and all
							// later callbacks describe the file that is actually delivered.
							format = downloadItem.getFormat();
							response = communicationManager.getAuthDownloadResponse(downloadItem.getUrl());
						}

					} else {
						OSTLogger.e(LOG_TAG, "not able to download file");

						loadResult.status = LoadStatus.ERROR;
						loadResult.e = new IllegalStateException();
						loadResult.descriptiveMessageId = R.string.error_logged_state_changed;
						loadResult.statusText = context.getString(R.string.error_logged_state_changed);

						postLoadFinished(loadResult, item, format);
					}
				} catch (AccountChangedException e1) {
					OSTLogger.e(LOG_TAG, "account state changed!", e1);
					loadResult.status = LoadStatus.ERROR;
					loadResult.e = e1;
					loadResult.descriptiveMessageId = R.string.error_logged_state_changed;
					loadResult.statusText = context.getString(R.string.error_logged_state_changed);

					postLoadFinished(loadResult, item, format);
				} catch (Exception e) {
					OSTLogger.e(LOG_TAG, "could not get download response from server", e);

					loadResult.status = LoadStatus.ERROR;
					loadResult.e = e;
					loadResult.descriptiveMessageId = R.string.error_network_error;
					loadResult.statusText = context.getString(R.string.error_network_error);
					postLoadFinished(loadResult, item, format);
				}
			} else {
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpParams httpParams = httpClient.getParams();
					// Redirects are followed so a sample URI that forwards to another location
					// still yields the file.
					HttpClientParams.setRedirecting(httpParams, true);
					String url = item.getSampleUri();
					HttpGet downloadRequest = new HttpGet(url);
					response = httpClient.execute(downloadRequest);
				} catch (IOException e) {
					OSTLogger.e(LOG_TAG, "could not get download response from server", e);
					loadResult.status = LoadStatus.ERROR;
					loadResult.e = e;
					loadResult.descriptiveMessageId = R.string.error_network_error;
					loadResult.statusText = context.getString(R.string.error_network_error);
					postLoadFinished(loadResult, item, format);
					return;
				}
			}

			// The response is null when no download URL was found, when the user is not logged in,
			// or after a caught exception; loadResult then still holds its default ERROR status.
			if (response == null) {
				OSTLogger.e(LOG_TAG, "could not open connection to load book");
				if (!isTerminated())
					postLoadFinished(loadResult, item, format);
				return;
			}
			OSTLogger.d(LOG_TAG, "got response from server");

			// HttpClient splits Content-Type into elements whose names exclude parameters, so
			// "application/vnd.adobe.adept+xml; charset=utf-8" is still detected as ACSM.
			boolean isAdobeDrm = false;
			Header contentType = response.getEntity().getContentType();
			if (contentType != null) {
				HeaderElement[] headerElements = contentType.getElements();
				for (HeaderElement headerElement : headerElements) {
					if (ACSM_MIME_TYPE.equals(headerElement.getName())) {
						isAdobeDrm = true;
						break;
					}
				}
			}

			InputStream inputNetStream = null;
			OutputStream fileOutputStream = null;
			try {
				// Only the first element named HEADER_ATTACHMENT is checked for a filename
				// parameter; FileUtils.getItemFileName derives the local name from it and the item
				// id.
				Header header = response.getFirstHeader(HEADER_CONTENT_DISPOSITION);

				String fileName = null;

				if (header == null)
					fileName = null;
				else {
					HeaderElement[] headerElements = header.getElements();
					for (HeaderElement headerElement : headerElements) {

						String type = headerElement.getName();
						if (HEADER_ATTACHMENT.equals(type)) {
							NameValuePair nvp = headerElement.getParameterByName(HEADER_FILENAME);
							if (nvp != null) {

								String headerFilename = nvp.getValue();
								if ((headerFilename != null) && (headerFilename.length() > 0))
									fileName = FileUtils.getItemFileName(itemId, headerFilename);
							}
							break;
						}
					}
				}

				// For example, item id "123" with format "EPUB" gives "123.epub".
				if (fileName == null)
					fileName = generateDefaultFilename(itemId, format);

				// ACSM tokens are always saved with the .acsm suffix: "123.epub" becomes
				// "123.epub.acsm", while "Book.ACSM" is kept as it is because the check lowercases
				// the name.
				if (isAdobeDrm) {
					if (TextUtils.isEmpty(fileName) || !fileName.toLowerCase(Locale.US).endsWith(ACSM_EXT)) {
						if (TextUtils.isEmpty(fileName))
							fileName = generateDefaultFilename(itemId, format);
						fileName = fileName + ACSM_EXT;
					}
				}

				// The folder is read once here, so a later setDownloadFolder call does not move a
				// download that is already in progress.
				File file = new File(downloadFolderPath);
				file.mkdirs();
				// Keeps the written file directly inside the download folder, whatever name the
				// server supplied.
				file = resolveDownloadFile(file, fileName, itemId);

				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Only a 200 response is written to disk; any other status is reported as an
				// error.
				if (statusCode == HttpStatus.SC_OK) {
					OSTLogger.d(LOG_TAG, "writing to file " + fileName);

					long totalSize = response.getEntity().getContentLength();
					OSTLogger.d(LOG_TAG, "total size : " + totalSize / 1024 + " KB");

					// Maps bytes to the 0 to 1000 progress scale: for a 2,000,000-byte body the
					// ratio is 0.0005, so 1,000,000 bytes read gives a progress of 500.
					double progressTotalRatio = 1.0 * MAX_PROGRESS / totalSize;

					postProgress(0, MAX_PROGRESS, item, format);

					// The threshold is 0.33 percent of the body: 2,000,000 × 0.33 = 660,000, and
					// 660,000 / 100 = 6,600 bytes between updates.
					long progressTreshold = (int) (totalSize * LOAD_PROGRESS_PERCENT_TRESHOLD) / 100;
					long lastTimeCheck = 0;
					long lastProgress = 0;
					try {
						// Removes any earlier copy and its database entry so that a stale file is
						// not left indexed while the new one is written.
						file.delete();
						FileUtils.deleteFileFromDB(file);

						fileOutputStream = new FileOutputStream(file);
						inputNetStream = response.getEntity().getContent();
						byte[] buf = new byte[1024];

						int bytesCount;
						long totalBytes = 0;
						// Interruption is checked after each read of up to 1 KB, and the partial
						// file is deleted when a load is cancelled.
						while ((bytesCount = inputNetStream.read(buf)) > 0) {
							if (isTerminated()) {
								file.delete();
								return;
							}
							fileOutputStream.write(buf, 0, bytesCount);
							totalBytes += bytesCount;

							long time = System.currentTimeMillis();
							boolean timeTresholdPass = time - lastTimeCheck > LOAD_PROGRESS_TIME_TRESHOLD_MS;
							boolean progressTresholdPass = (totalBytes - lastProgress) > progressTreshold;
							boolean finalPass = totalBytes == totalSize;
							// An update is posted only when more than 40 ms and more than the byte
							// threshold have passed since the last one, or when the byte count
							// reaches the declared length; ACSM downloads post none here because
							// fulfilment reports its own progress through stateProgressChange.
							if ((timeTresholdPass && progressTresholdPass) || finalPass) {
								lastTimeCheck = time;
								lastProgress = totalBytes;
								if (!isAdobeDrm)
									postProgress((long) (totalBytes * progressTotalRatio), MAX_PROGRESS, item, format);
							}
						}
						
						OSTLogger.d(LOG_TAG, "file created!");

						// The token file is deleted whether fulfilment succeeds or fails, and the
						// return skips the final post, so the outcome comes from the DRM callbacks
						// or from the generic error posted here.
						if (isAdobeDrm) {
						    if(!downloadAcsm(file)){
						        if(!wasAdobeDrmError){
						            formResultModel(new LoadResult() , LoadStatus.ERROR, null , R.string.error_network_error,item, format);
						        }
						    }
							file.delete();
							return;
						}

						// These tags tie the scanned file to the book id and mark whether it is a
						// sample.
						HashMap<String, String> tags = new HashMap<String, String>();
						tags.put("doc.bookland.book_id", itemId);
						tags.put("doc.tea.book_is_sample", Boolean.toString(item.isSample()));
						GlobalUtils.scanFile(GlobalUtils.getApplication(),file.getAbsolutePath(), tags, null);

						item.setFilePath(file.getAbsolutePath(), item.isSample() ? FileType.SAMPLE : FileType.FULL);
						loadResult.status = LoadStatus.SUCCESS;

					} catch (Exception e) {
						file.delete();
						FileUtils.deleteFileFromDB(file);
						int descriptiveMessageId;

						// Full storage is detected only by this exact IOException message; every
						// other failure is reported as a network error.
						if (e instanceof IOException && "There is not enough space on the disk".equals(e.getMessage()))
							descriptiveMessageId = R.string.error_insufficient_storage;
						else
							descriptiveMessageId = R.string.error_network_error;

						formResultModel(loadResult, LoadStatus.ERROR, e, descriptiveMessageId,item, format);
					}

				} else {
					String statusText = statusLine.getReasonPhrase();

					OSTLogger.e(LOG_TAG, "request error");

					// The result is posted first and its statusText is then replaced on the same
					// object with the HTTP reason phrase.
					formResultModel(loadResult, LoadStatus.ERROR, new IOException("server error"), R.string.error_network_error, item, format);
					loadResult.statusText = statusText;
				}
			} finally {
				// Runs on every exit from the try block, including the early returns for
				// cancellation and ACSM.
				FileUtils.safeClose(inputNetStream);
				FileUtils.safeClose(fileOutputStream);
			}

			// After an error posted earlier, this second post does nothing, because
			// postLoadFinished notifies only while the item is still in the loading map.
			if (!isTerminated()) {
				postLoadFinished(loadResult, item, format);
			}
		}

		/**
		 * Reads the flag without clearing it, so every later check in the same run also sees the
		 * cancellation.
		 */
		private boolean isTerminated() {
			return Thread.currentThread().isInterrupted();
		}

		private String generateDefaultFilename(String itemId, String format) {
			return itemId + "." + format.toLowerCase();
		}

		/**
		 * Tries the name as given, then only its last path segment, then the default name; for
		 * "../x.epub", the first try resolves outside the folder and is rejected, and "x.epub" is
		 * accepted.
		 */
		private File resolveDownloadFile(File folder, String fileName, String itemId) {
			File target = new File(folder, fileName);
			if (isDirectChild(folder, target))
				return target;
			target = new File(folder, new File(fileName).getName());
			if (isDirectChild(folder, target))
				return target;
			return new File(folder, new File(generateDefaultFilename(itemId, format)).getName());
		}

		private boolean isDirectChild(File folder, File target) {
			try {
				// The folder is canonicalised through a dummy child so that its parent is compared
				// in the same resolved form as the target's parent; an IOException counts as not a
				// direct child.
				File base = new File(folder, "x").getCanonicalFile().getParentFile();
				File parent = target.getCanonicalFile().getParentFile();
				return base != null && base.equals(parent);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Prefers the requested format, then epub, then pdf, then the first listed item; it
		 * returns null for an empty list, and any exception it throws reaches run's error
		 * handling.
		 */
		private DownloadItem getDownloadItem(String itemId) throws InterruptedException, IOException, AccountChangedException {
			List<DownloadItem> downloadItems = ManagersFactory.getCommunicationManager().getDirectDownloadUrls(itemId);
			DownloadItem downloadItem = null;
			if (!downloadItems.isEmpty()) {
				downloadItem = getDownloadItemForFormat(downloadItems, format);
				if (downloadItem == null)
					downloadItem = getDownloadItemForFormat(downloadItems, "epub");
				if (downloadItem == null)
					downloadItem = getDownloadItemForFormat(downloadItems, "pdf");
				if (downloadItem == null)
					downloadItem = downloadItems.get(0);
			}
			return downloadItem;
		}
		
		/**
		 * When no activated DRM user exists, this posts a not-activated error itself and returns
		 * true, so run does not add a second, generic error; otherwise it returns the fulfilment
		 * result.
		 */
		private boolean downloadAcsm(File acsmFile) {
		    AdobeDrmJni adobeDrmJni = new AdobeDrmJni(this);   
		    boolean validaton = true;
			String userName = adobeDrmJni.getUserName();
			if (TextUtils.isEmpty(userName)) {
				formResultModel(new LoadResult() , LoadStatus.ERROR, null , R.string.e_adept_core_user_not_activated,item, format);
				validaton = true;
			}
			else validaton = adobeDrmJni.fulfilmentAdobeDRM(Uri.fromFile(acsmFile));
			
			return validaton;
		}

        /**
         * Looks up the first word of the message, lowercased, as a string resource; "E_SOME_ERROR
         * detail" tries "e_some_error" and then "some_error". The raw message is shown when
         * neither exists, and the error flag stops run from posting again.
         */
        @Override
        public void errorMessageAdobeDrmCallback(final String errMsg) {
            wasAdobeDrmError = true;
            LoadResult loadResult = new LoadResult();
            loadResult.status = LoadStatus.ERROR;
            if (!TextUtils.isEmpty(errMsg)) {
                try {
                    String ostErrorKey = errMsg.split(" ")[0].toLowerCase(Locale.ENGLISH);
                    int descriptId = context.getResources().getIdentifier(ostErrorKey, STRING, context.getPackageName());
                    if(descriptId == 0 && (ostErrorKey.startsWith("e_") || ostErrorKey.startsWith("w_"))){
                    	descriptId = context.getResources().getIdentifier(ostErrorKey.substring(2), STRING, context.getPackageName());
                    }
                    if (descriptId > 0) {
                        loadResult.statusText = context.getString(descriptId);
                    } else {
                        loadResult.statusText = errMsg;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            postLoadFinished(loadResult,item, format);
        }

        /**
         * Scales the fraction reported by fulfilment to the 0 to 1000 range, so 0.25 becomes 250;
         * any other state is ignored.
         */
        @Override
        public void stateProgressChange(StateProgress state, float progress) {
            switch (state) {
            case IN_PROGRESS:
                postProgress((long) (MAX_PROGRESS * progress), MAX_PROGRESS, item, format);
                break;
            case FINISHED:
                postProgress((long) (MAX_PROGRESS * progress), MAX_PROGRESS, item, format);
                break;

            default:
                break;
            }
        }

        /**
         * The path of the returned URL is taken as the local book file; it is tagged and scanned
         * like a plain download, then success is posted.
         */
        @Override
        public void downloadComplete(String url) {
            HashMap<String, String> tags = new HashMap<String, String>();
            tags.put("doc.bookland.book_id", item.getId());
            tags.put("doc.tea.book_is_sample", Boolean.toString(item.isSample()));
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            GlobalUtils.scanFile(GlobalUtils.getApplication(), path, tags, null);
            item.setFilePath(path, item.isSample() ? FileType.SAMPLE : FileType.FULL);
            LoadResult loadResult = new LoadResult();
            loadResult.status = LoadStatus.SUCCESS;
            postLoadFinished(loadResult, item, format);
        }
	}


	private static final String LOG_TAG = BooksLoaderModel.class.getSimpleName();
	/**
	 * A percentage of the total size, not a fraction: 0.33 means one update per 0.33 percent of
	 * the bytes at most.
	 */
	private static final float LOAD_PROGRESS_PERCENT_TRESHOLD = 0.33f;
	/**
	 * Minimum gap between progress updates; it must pass together with the byte threshold.
	 */
	private static final int LOAD_PROGRESS_TIME_TRESHOLD_MS = 40;
	
	/**
	 * Full scale for every progress value sent to FileListener.
	 */
	private static final long MAX_PROGRESS = 1000;
	/**
	 * One thread, so loads run one after another in the order they were submitted.
	 */
	private static final int CORE_POOLS_SIZE = 1;
	private static final String ACSM_EXT = ".acsm";
	private static final String ACSM_MIME_TYPE = "application/vnd.adobe.adept+xml";
	/**
	 * Resource type passed to getIdentifier when DRM error keys are mapped to strings.
	 */
	private static final String STRING = "string";

	@SuppressWarnings("unused")
	private static final boolean DIRECT_DOWNLOAD_ACSM = true;

	/**
	 * Null until the first download and again after cancelLoadings; downloadBook recreates it when
	 * needed.
	 */
	private ThreadPoolExecutor executor;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Maps each item to its requested format; an item moves from this map into the loading map
	 * when its task starts.
	 */
	private final HashMap<CartItem, String> queuedItemFiles = new HashMap<CartItem, String>();
	private final HashMap<CartItem, String> currentlyLoadingItemsFiles = new HashMap<CartItem, String>();
	private final ArrayList<LoadsListener> loadsListeners = new ArrayList<LoadsListener>();
	private final ArrayList<SettingsListener> modelSettingsListeners = new ArrayList<SettingsListener>();
	/**
	 * Concurrent because postProgress reads it on the worker thread while listeners are added and
	 * removed elsewhere.
	 */
	private ConcurrentHashMap<CartItem, ArrayList<FileListener>> fileLoadsListeners = new ConcurrentHashMap<CartItem, ArrayList<FileListener>>();
	private PreferencesManager prefsManager = ManagersFactory.getPrefferencesmanager();

	/**
	 * Volatile because worker threads read it in run while the main thread may change it.
	 */
	private volatile String downloadFolderPath = prefsManager.getDownloadDirecory();

	BooksLoaderModel() {
	}

	/**
	 * Re-reads preferences on every call, updates the folder used by later tasks and notifies
	 * settings listeners when it changed.
	 */
	public String getDownloadFolder() {
		String downloadDirectory = prefsManager.getDownloadDirecory();
		if (downloadFolderPath != downloadDirectory) {
			downloadFolderPath = downloadDirectory;
			for (SettingsListener listener : modelSettingsListeners) {
				listener.onDownloadFolderUpdated(downloadFolderPath);
			}
		}
		return downloadFolderPath;
	}

	public void setDownloadFolder(String downloadFolderPath) {
		// Updates the cache and the stored preference together so that getDownloadFolder does not
		// report a second change for the same value.
		if (this.downloadFolderPath != downloadFolderPath) {
			this.downloadFolderPath = downloadFolderPath;
			prefsManager.setDownloadDirecory(downloadFolderPath);
			for (SettingsListener listener : modelSettingsListeners)
				listener.onDownloadFolderUpdated(downloadFolderPath);
		}
	}

	/**
	 * Add given item to loading queue.
	 * */
	public void downloadBook(Context context, final CartItem item, final String format) {
		// Needed after cancelLoadings, which discards the old executor.
		if (executor == null) {
			createExecutor();
		}

		// A repeated request for an item already queued or loading is dropped, even when it asks
		// for a different format.
		if (isQueuedOrLoading(item))
			return;

		// Put in the map before the task is submitted, so postLoadStarted finds the item queued.
		queuedItemFiles.put(item, format);
		for (LoadsListener listener : loadsListeners) {
			listener.onItemQueued(item, format);
		}

		BookLoadTask bookLoadTask = new BookLoadTask(context, item, format);
		executor.execute(bookLoadTask);
	}

	public boolean isQueuedOrLoading(CartItem item) {
		return isQueued(item) || isLoading(item);
	}

	public boolean isQueued(CartItem item) {
		return queuedItemFiles.containsKey(item);
	}

	public boolean isLoading(CartItem item) {
		return currentlyLoadingItemsFiles.containsKey(item);
	}

	public String getItemFormat(CartItem item) {
		// The queued map is checked first; in normal flow an item is in only one of the two maps.
		if (isQueued(item))
			return queuedItemFiles.get(item);
		else if (isLoading(item))
			return currentlyLoadingItemsFiles.get(item);
		else
			return null;
	}

	public void addLoadsListener(LoadsListener loadsListener) {
		this.loadsListeners.add(loadsListener);
	}

	public void removeLoadsListener(LoadsListener loadsListener) {
		this.loadsListeners.remove(loadsListener);
	}

	public void addSettingsListener(SettingsListener settingsListener) {
		this.modelSettingsListeners.add(settingsListener);
	}

	public void removeSettingsListener(SettingsListener settingsListener) {
		this.modelSettingsListeners.remove(settingsListener);
	}

	public void addFileListener(FileListener fileListener, CartItem item) {
		// Lists are created per item on first use.
		if (!fileLoadsListeners.containsKey(item))
			fileLoadsListeners.put(item, new ArrayList<FileListener>());
		fileLoadsListeners.get(item).add(fileListener);
	}

	/**
	 * Removes the listener from the first item's list that holds it; a list left empty stays in
	 * the map.
	 */
	public boolean removeFileListener(FileListener fileListener) {
		boolean removed = false;
		for (CartItem item : fileLoadsListeners.keySet()) {
			removed = fileLoadsListeners.get(item).remove(fileListener);
			if (removed)
				break;
		}
		return removed;
	}
	
	public boolean removeFileListener(FileListener fileListener, CartItem item) {
        boolean removed = false;
        if (fileLoadsListeners.containsKey(item) && fileLoadsListeners.get(item) != null) {
            List<FileListener> list = fileLoadsListeners.get(item);
            removed = list.remove(fileListener);
            // Dropping an empty list makes postProgress skip posting for that item.
            if(list.isEmpty())
                fileLoadsListeners.remove(item);
        }
        return removed;
    }

	public boolean isFinished() {
		return currentlyLoadingItemsFiles.isEmpty() && queuedItemFiles.isEmpty();
	}

	public int getLoadsCount() {
		return currentlyLoadingItemsFiles.size() + queuedItemFiles.size();
	}

	@Override
	public void onLogStateChanged(boolean isLogged) {
		// Any login or logout cancels every queued and running load.
		cancelLoadings();
	}

	@Override
	public void onAccountCurrencyChanged() {
	}

	@Override
	public void onAccountInfoUpdated(AccountInfo accountInfo) {
	}

	/**
	 * clear queue, interrupts thread in executor
	 * */
	public void cancelLoadings() {
		OSTLogger.d(LOG_TAG, "canceling loadings");
		// The maps are cleared before shutdown so that start, progress and finish posts still
		// pending for old items find nothing and deliver nothing.
		queuedItemFiles.clear();
		currentlyLoadingItemsFiles.clear();

		if (executor != null) {
			// Interrupts the running task and discards queued ones; the field is nulled so the
			// next downloadBook builds a fresh executor.
			executor.shutdownNow();
			executor = null;
			OSTLogger.d(LOG_TAG, "executor terminated");
		}

		for (LoadsListener listener : loadsListeners) {
			listener.onLoadsCancelled();
		}
	}

	@SuppressLint("NewApi")
	private ThreadPoolExecutor createExecutor() {
		// A single core and maximum thread with an unbounded queue; when core timeout is allowed,
		// the idle thread exits after 10 seconds.
		executor = new ThreadPoolExecutor(CORE_POOLS_SIZE, CORE_POOLS_SIZE, 10L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		// allowCoreThreadTimeOut exists only from API 9, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			executor.allowCoreThreadTimeOut(true);

		return executor;
	}

	private void postLoadStarted(final CartItem item, final String format) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Moves the item only if it is still queued, so a task started after
				// cancelLoadings produces no start callback.
				if (queuedItemFiles.remove(item) != null) {
					currentlyLoadingItemsFiles.put(item, format);
					for (LoadsListener loadsListener : loadsListeners) {
						loadsListener.onStartLoading(item, format);
					}
				}
			}
		});
	}

	private void postProgress(final long count, final long totalCount, final CartItem item, final String format) {
		// Nothing is posted when the item has no file listeners; an existing loading entry is
		// updated if the task switched formats.
		if (fileLoadsListeners.containsKey(item) && fileLoadsListeners.get(item).size() != 0) {
			final String old_fmt = currentlyLoadingItemsFiles.get(item);
			if (format != null && old_fmt != null && !format.equals(old_fmt))
				currentlyLoadingItemsFiles.put(item, format);
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Delivers only while the item is still loading and still has listeners when
					// the Runnable runs.
					if (fileLoadsListeners.containsKey(item) && currentlyLoadingItemsFiles.containsKey(item)) {
						for (FileListener fileListener : fileLoadsListeners.get(item)) {
							fileListener.onProgress(count, totalCount, item, format);
						}
					}
				}
			});
		}
	}

	private void postLoadFinished(final LoadResult loadResult, final CartItem item, final String format) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Removing the entry makes this the only finish callback delivered for the load;
				// later posts for the same item find nothing.
				if (currentlyLoadingItemsFiles.remove(item) != null) {
					for (LoadsListener loadsListener : loadsListeners) {
						loadsListener.onLoadFinished(loadResult, item, format);
					}
				}
			}
		});
	}

}
