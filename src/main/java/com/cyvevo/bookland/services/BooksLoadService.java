/*
 * Runs book downloads as a started, unbound service and reports their progress both as system
 * notifications and as local broadcasts. Callers use loadBookFile, which packs a CartItem and
 * format into an intent, and onStartCommand passes them to the shared BooksLoaderModel. The model
 * then calls back through the LoadsListener and FileListener methods. Each item's notification is
 * keyed by the hash of its id, so its start, progress and end updates replace one another. The
 * service stops itself once the model reports that every load is finished, or that loads were
 * cancelled.
 */
package com.cyvevo.bookland.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.CartItem;
import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.RealBookFile;

import java.io.File;

public class BooksLoadService extends Service
		implements BooksLoaderModel.LoadsListener, BooksLoaderModel.FileListener {

	/**
	 * Progress is scaled to the range 0..PROGRESS_MAX whatever the byte totals are, so receivers
	 * always see the same scale.
	 */
	private static final int PROGRESS_MAX = 1000;

	/**
	 * Receivers register for this action with LocalBroadcastManager and read the extras "item",
	 * "count" and "max" set in publishProgress.
	 */
	public static final String PROGRESS_UPDATE_ACTION =
			BooksLoadService.class.getSimpleName() + ".PROGRESS_UPDATE_ACTION";

	private static final String LOG_TAG = BooksLoadService.class.getSimpleName();

	/**
	 * Shared model from ModelsFactory; this service is added as its loads listener in onCreate and
	 * removed in onDestroy.
	 */
	BooksLoaderModel loaderModel;

	private LocalBroadcastManager mBroadcastManager;

        private static final String CHANNEL_ID = "pbload";

	private NotificationManager notificationManager;
        /**
         * Static, so the channel is created at most once per process rather than once per service
         * instance.
         */
        private static NotificationChannel channel;

	private static final String ITEM_KEY = "BooksLoadService.item";
	private static final String FORMAT_KEY = "BooksLoadService.formatKey";

	/**
	 * Time of the last progress notification actually shown; one value for all items, so the
	 * throttle is global, not per item.
	 */
	long lastProgressUpdateTime;

	/**
	 * Entry point for callers; the item travels as a Serializable extra and is cast back in
	 * onStartCommand.
	 */
	public static void loadBookFile(Context context, CartItem item, String format) {
		Intent serviceIntent = new Intent(context, BooksLoadService.class);
		serviceIntent.putExtra(ITEM_KEY, item);
		serviceIntent.putExtra(FORMAT_KEY, format);
		context.startService(serviceIntent);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification channels exist only on API 26 and above; older versions ignore the
                // channel id passed to the builder.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O &&
                        channel == null) {

                        channel = new NotificationChannel(CHANNEL_ID, "pb load book", NotificationManager.IMPORTANCE_LOW);
                        notificationManager.createNotificationChannel(channel);

                }
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		loaderModel = ModelsFactory.getBooksLoaderModel();
		loaderModel.addLoadsListener(this);

		OSTLogger.d(LOG_TAG, "service created");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		CartItem item = (CartItem) intent.getSerializableExtra(ITEM_KEY);
		String format = intent.getStringExtra(FORMAT_KEY);

		// A download starts only when item, item id and format are all present; the log line below
		// runs in either case.
		if (item != null && item.getId() != null && format != null) {
			loaderModel.downloadBook(this, item, format);
		}

		OSTLogger.d(LOG_TAG, "command received for:\n" + (item != null ? item.getId() : null) + "\nformat:\n" + format);
		// START_NOT_STICKY: after the process is killed, the service is not restarted just to
		// redeliver this intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {

                // Unfinished loads are cancelled so they do not outlive the service that displays
                // them.
                if (!loaderModel.isFinished()) loaderModel.cancelLoadings();

		loaderModel.removeLoadsListener(this);
		loaderModel.removeFileListener(this);

		OSTLogger.d(LOG_TAG, "service destroyed");

		super.onDestroy();
	}

	/*
	 * LoadsListener methods
	 */

	@Override
	public void onItemQueued(CartItem item, String format) {
	}

	@Override
	public void onStartLoading(CartItem item, String format) {

		// The per-item file listener is attached only while that item loads and is removed again
		// in onLoadFinished.
		loaderModel.addFileListener(this, item);
		notifyUserStart(item);
		publishProgress(item, 0, PROGRESS_MAX);
	}

	@Override
	public void onLoadFinished(LoadResult result, CartItem item, String format) {

		notifyUserStop(item, result);
		// A broadcast with count 0 and max 0 tells receivers this item's load has ended.
		publishProgress(item, 0, 0);

		loaderModel.removeFileListener(this, item);

		// Other items may still be queued, so the service stops only when the model reports that
		// nothing is left.
		if (loaderModel.isFinished()) {
			OSTLogger.d(LOG_TAG, "all item files loaded, stopping service");
			stopSelf();
		}
	}

	@Override
	public void onLoadsCancelled() {
                OSTLogger.d(LOG_TAG, "loading cancelled, stopping service");
		stopSelf();
	}

	@Override
	public void onProgress(long loaded, long total, CartItem item, String format) {

		// For example, 3500 of 10000 bytes becomes a count of 350 out of 1000.
		int count = getCount(loaded, total);
		notifyUserProgress(item, count, PROGRESS_MAX);
		publishProgress(item, count, PROGRESS_MAX);
	}

	private void notifyUserStart(CartItem item) {
		// A max of 0 makes setProgress show an indeterminate bar.
		notifyUserProgress(item, 0, 0);
	}

	/*
	 * Progress notifications are throttled to one per 400 ms.
	 */

	private void notifyUserProgress(CartItem item, int progress, int max) {

		long currentTime = System.currentTimeMillis();
		// For example, if the last notification was at 1000 ms, a call at 1300 is dropped and one
		// at 1400 is shown. Because the start notification passes through here too, progress
		// within 400 ms after it is skipped, while broadcasts are never throttled.
		if (currentTime - lastProgressUpdateTime < 400) {
			return;
		} else {
			lastProgressUpdateTime = currentTime;
		}

		Intent intent = BookDetailsActivity.getStartIntent(this, item.getTitle(), item.getId(), false);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The request code is the item's, so each item's notification opens its own book.
		PendingIntent pi = PendingIntent.getActivity(this, item.getId().hashCode(), intent, 0);

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, CHANNEL_ID)
						.setSmallIcon(R.drawable.download_icon)
						.setContentTitle(Html.fromHtml(item.getTitle()))
						.setContentText(getString(R.string.loading))
						.setProgress(max, progress, max == 0)
						.setAutoCancel(false)
						.setContentIntent(pi);

		// The end notification in notifyUserStop reuses this id, so it replaces the progress one.
		notificationManager.notify(item.getId().hashCode(), notificationBuilder.build());
	}

	/*
	 * Intent opening the loaded file in the reader, or null if the file is missing.
	 */

	private PendingIntent getFromFilePath(String filePath) {

		if (!TextUtils.isEmpty(filePath)) {

			File file = new File(filePath);

			if (file.exists()) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Targets a reader activity by explicit class name, with the file passed as a file
				// Uri.
				intent.setClassName(this, "com.cyvevo.reader.StartActivity");
				intent.setData(Uri.fromFile(file));

				return PendingIntent.getActivity(this, 0, intent, 0);
			}
		}

		return null;
	}

	private void notifyUserStop(CartItem item, LoadResult result) {

		// The full book is preferred; the sample is tried only when no full file exists on disk.
		// If neither exists, the notification has no content intent.
		String filePath = item.getFilePath(RealBookFile.FileType.FULL);
		PendingIntent pi = getFromFilePath(filePath);

		if (pi == null) {
			filePath = item.getFilePath(RealBookFile.FileType.SAMPLE);
			pi = getFromFilePath(filePath);
		}

		String statusText;

		// On failure the model's own status text is shown, and the generic error string is used
		// only if that text is empty.
		if (LoadResult.LoadStatus.SUCCESS.equals(result.getStatus())) {
			statusText = getString(R.string.download_book_notif_success);
		} else {
			statusText = result.getStatusText();
		}

		if (TextUtils.isEmpty(statusText)) {
			statusText = getString(R.string.download_book_notif_error);
		}

		// Unlike the progress notification, this one is auto-cancelled when the user taps it.
		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, CHANNEL_ID)
						.setSmallIcon(R.drawable.download_icon)
						.setContentTitle(Html.fromHtml(item.getTitle()))
						.setContentText(statusText)
						.setAutoCancel(true)
						.setContentIntent(pi);

		notificationManager.notify(item.getId().hashCode(), notificationBuilder.build());
	}

	private int getCount(long loaded, long total) {
		// The multiplication is done in long before dividing, and a total of 0 or less gives 0.
		return (int) (total > 0 ? (loaded * PROGRESS_MAX) / total : 0);
	}


	private void publishProgress(CartItem item, int count, int max) {

		Intent intent = new Intent();
		intent.setAction(PROGRESS_UPDATE_ACTION);
		intent.putExtra("item", item);
		intent.putExtra("count", count);
		intent.putExtra("max", max);
		mBroadcastManager.sendBroadcast(intent);
	}
}
