/*
 * Runs a home-screen widget that shows a scrollable stack of recently opened books. Cover rows in
 * a shared content provider, keyed by this provider's flattened component name, decide for every
 * instance whether the stack or a placeholder is shown. A separate data service fills those rows;
 * this class starts it with an intent addressed back to itself. Scanner-complete and
 * document-loaded broadcasts restart that fetch, and any other broadcast redraws the widgets and
 * tells their collections to reload.
 */
package com.cyvevo.reader.appwidgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.cyvevo.appwidgets.CoverProvider;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.books.dataholder.ReaderDataService;

public class LastReadStackScrollableProvider extends AppWidgetProvider {

	/**
	 * Action of the intent handed to the data service, addressed back to this provider. It matches
	 * neither action tested in onReceive, so receiving it leads to a redraw with notification.
	 */
	private static final String ACTION_GET_DATA_FOR_LAST_READ_STACK_APPW =
			"fr.tea.ebookreader.decitre.action.GET_DATA_FOR_LAST_READ_STACK_APPW";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class first routes standard widget broadcasts to the callbacks below. Those
		// broadcasts then also reach the else branch and redraw once more.
		super.onReceive(context, intent);
		Log.d("@appw", "intent=" + intent);
		String action = intent.getAction();
		if ("fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_COMPLETE".equals(action) ||
				"fr.tea.ebookreader.decitre.action.DOCUMENT_LOADED".equals(action)) {
			startReaderDataService(context, false);
		} else {
			fillAppWidget(context, true);
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Cancel any pending process shutdown before starting work. Then draw from whatever rows
		// exist, which means the placeholder when there are none, and fetch fresh data as a
		// foreground service.
		Utils.stopAutoShutdownLightProcess();
		fillAppWidget(context, false);
		startReaderDataService(context, true);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		fillAppWidget(context, true);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// Delete this provider's rows so a later enable starts from the placeholder. The shutdown
		// armed next only ends the process if neither widget kind is still placed.
		Utils.removeDataCover(context, LastReadStackScrollableProvider.class);
		Utils.startAutoShutdownLightProcess();
	}

	/**
	 * One count query chooses the mode for all instances. With at least one row, each stack is
	 * bound to its own collection service. With none, the placeholder is shown and opens the
	 * library screen. When notify is true, the collections are told their data changed so they
	 * re-read the rows.
	 */
	@SuppressLint("NewApi")
	private void fillAppWidget(Context context, boolean notify) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisComponent = new ComponentName(context, LastReadStackScrollableProvider.class);
		int[] ids = appWidgetManager.getAppWidgetIds(thisComponent);
		if (ids != null) {
			boolean fillRemoteAdapter = false;
			{
				// check db
				ContentResolver cr = context.getContentResolver();
				// Only the row count matters, so just _id is projected. A null cursor counts as
				// zero rows.
				Cursor c = cr.query(CoverProvider.DATA_URI, new String[] {"_id"},
						"component_name = ?",
						new String[] {thisComponent.flattenToString()}, null);
				if (c != null) {
					if (c.getCount() > 0) {
						fillRemoteAdapter = true;
					}
					c.close();
				}
			}

			for (int appWidgetId : ids) {
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.stack_widget_last_read);
				if (fillRemoteAdapter) {
					// show widget
					views.setViewVisibility(R.id.stack_widget_lastread_none_id, View.GONE);
					Intent noneClickIntent = new Intent("empty");
					PendingIntent noneD_clickPI = PendingIntent.getBroadcast(context, 0, noneClickIntent, 0);
					views.setOnClickPendingIntent(R.id.stack_widget_lastread_none_id, noneD_clickPI);
					views.setViewVisibility(R.id.appwidget_stack_view, View.VISIBLE);
					// Set up the collection
					Intent intent = new Intent(context, LastReadScrollableWidgetService.class);
					// Add the app widget ID to the intent extras.
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// When intents are compared, the extras are ignored, so we need to embed the extras
					// into the data so that the extras will not be ignored.
					intent.setData(Uri.parse("widget://scroll_last_read/"+appWidgetId));
					views.setRemoteAdapter(appWidgetId, R.id.appwidget_stack_view, intent);
					// Items of the collection fill in this template with their own intents.
					Intent clickIntent = new Intent(context, ClickAppWidgetHelper.class);
					// Item clicks merge their fill-in intents into this template, which targets
					// ClickAppWidgetHelper. FLAG_UPDATE_CURRENT reuses the request-code-0
					// PendingIntent and refreshes it on each redraw.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
							clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setPendingIntentTemplate(R.id.appwidget_stack_view, pendingIntent);
				} else {
					// hide widget
					views.setViewVisibility(R.id.stack_widget_lastread_none_id, View.VISIBLE);
					Intent noneClickIntent = new Intent(Intent.ACTION_MAIN);
					noneClickIntent.setClassName(context.getPackageName(), "com.cyvevo.bookstall.LibraryActivity");
					PendingIntent noneD_clickPI = PendingIntent.getActivity(context, 0, noneClickIntent, 0);
					views.setOnClickPendingIntent(R.id.stack_widget_lastread_none_id, noneD_clickPI);
					views.setViewVisibility(R.id.appwidget_stack_view, View.GONE);
				}
				// After every redraw, the first item of the collection is shown on top.
				views.setInt(R.id.appwidget_stack_view, "setDisplayedChild", 0);
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
		if (notify) {
			appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.appwidget_stack_view);
		}
	}

	/**
	 * Stack cover size in pixels, sent with the service request.
	 */
	private CoverSizes getCoverSizes(Context context) {
		Resources res = context.getResources();
		int coverHeight = res.getDimensionPixelSize(R.dimen.stack_cover_height);
		int coverWidth = res.getDimensionPixelSize(R.dimen.stack_cover_width);
		return new CoverSizes(coverWidth, coverHeight);
	}

	/**
	 * Requests data with the last-read filter and sort, passing 5 where the one-cover widget
	 * passes 1. It also passes this provider's component name, the key fillAppWidget filters rows
	 * on.
	 */
	private void startReaderDataService(final Context context, boolean fg_service) {
		try {
	        Intent readyIntent = new Intent (ACTION_GET_DATA_FOR_LAST_READ_STACK_APPW);
	        readyIntent.setClass(context, LastReadStackScrollableProvider.class);

    		int coverWidth = context.getResources()
    			.getDimensionPixelSize(R.dimen.stack_cover_width);
    		int coverHeight = context.getResources()
    			.getDimensionPixelSize(R.dimen.stack_cover_height);
    		Intent incomingIntent = ReaderDataService .createBookInfoAppwIntent (
    				context, readyIntent,
    				Utils.getLastReadSortFilterState(),
    				5, fg_service,
    				new ComponentName(context, LastReadStackScrollableProvider.class),
    				getCoverSizes(context));
            // From API 26, only the enable path, which passes true, uses startForegroundService.
            // Broadcast-triggered fetches use startService.
            if (Build.VERSION.SDK_INT >= 26 && fg_service) {
            	context.startForegroundService(incomingIntent);
            } else {
            	context.startService(incomingIntent);
            }
		} catch (Exception e) {
			 // Start failures are only logged, and the widget keeps its current views.
			 Log.e("@appw", "Can't start data service", e);
		}
	}
}
