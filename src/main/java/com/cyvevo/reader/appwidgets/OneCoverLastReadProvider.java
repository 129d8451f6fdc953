/*
 * Runs a home-screen widget that shows the first stored last-read book. It asks the data service
 * for rows keyed by its own component name and reads them back from the shared content provider.
 * From the first row, it writes the cover or a text fallback, plus a tap target for the book file,
 * into one RemoteViews applied to every instance. Scanner-complete and document-loaded broadcasts
 * restart the fetch, and any other broadcast redraws. Enabling cancels the pending process
 * shutdown; disabling deletes the stored rows and re-arms it.
 */
package com.cyvevo.reader.appwidgets;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.cyvevo.appwidgets.CoverProvider;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.books.dataholder.ReaderDataService;

import java.io.File;

public class OneCoverLastReadProvider extends AppWidgetProvider {

	/**
	 * Action of the intent handed to the data service, addressed back to this provider. It matches
	 * neither action tested in onReceive, so receiving it redraws.
	 */
	private static final String ACTION_GET_DATA_FOR_ONE_COVER_APPW =
			"fr.tea.ebookreader.decitre.action.GET_DATA_FOR_ONE_COVER_APPW";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class first routes standard widget broadcasts to the callbacks below. Those
		// broadcasts then also fall through to the redraw branch.
		super.onReceive(context, intent);
		Log.d("@appw", "onReceive intent=" + intent);
		String action = intent.getAction();
		if ("fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_COMPLETE".equals(action) ||
				"fr.tea.ebookreader.decitre.action.DOCUMENT_LOADED".equals(action)) {
			startReaderDataService(context, false);
		} else {
			fillAppWidget(context);
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Utils.stopAutoShutdownLightProcess();
		fillAppWidget(context);
		// Draw from any stored row first (the placeholder when none exists), then fetch as a
		// foreground service.
		startReaderDataService(context, true);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		fillAppWidget(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Utils.removeDataCover(context, OneCoverLastReadProvider.class);
		Utils.startAutoShutdownLightProcess();
	}

	/**
	 * Same request as the stack widget, but passing 1 instead of 5 and this provider's component
	 * name. Here start failures are not caught and propagate to the caller.
	 */
	private void startReaderDataService(final Context context, boolean fg_service) {
        Intent readyIntent = new Intent (ACTION_GET_DATA_FOR_ONE_COVER_APPW);
        readyIntent.setClass(context, OneCoverLastReadProvider.class);
		int coverWidth = context.getResources()
			.getDimensionPixelSize(R.dimen.one_cover_lastreadwidget_cover_w);
		int coverHeight = context.getResources()
			.getDimensionPixelSize(R.dimen.one_cover_lastreadwidget_cover_h);

        readyIntent.setClass(context, OneCoverLastReadProvider.class);

		Intent incomingIntent = ReaderDataService.createBookInfoAppwIntent (
				context, readyIntent, Utils.getLastReadSortFilterState(),
				1, fg_service,
				new ComponentName(context, OneCoverLastReadProvider.class),
				getCoverSizes(context));
        if (Build.VERSION.SDK_INT >= 26 && fg_service) {
        	context.startForegroundService(incomingIntent);
        } else {
        	context.startService(incomingIntent);
        }
	}

	/**
	 * The same size goes into the service request and into the cover URI built in fillAppWidget.
	 */
	private CoverSizes getCoverSizes(Context context) {
		Resources res = context.getResources();
		int coverWidth = res.getDimensionPixelSize(R.dimen.one_cover_lastreadwidget_cover_w);
		int coverHeight = res.getDimensionPixelSize(R.dimen.one_cover_lastreadwidget_cover_h);
		return new CoverSizes(coverWidth, coverHeight);
	}

	/**
	 * Builds a single RemoteViews and applies it to all instances, so every copy shows the same
	 * book. A null cursor or no rows gives the placeholder that opens the library activity.
	 */
	private void fillAppWidget(Context context) {
		final RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.appwidget_one_cover_last_read);

		CoverSizes cs = getCoverSizes(context);

		ContentResolver cr = context.getContentResolver();
		ComponentName cn = new ComponentName(context, OneCoverLastReadProvider.class);
		// The query has no sort order, so moveToFirst takes whichever row the provider returns
		// first.
		Cursor c = cr.query(CoverProvider.DATA_URI, null,
				"component_name = ?",
				new String[] {cn.flattenToString()}, null);
		String author = null, title = null, coverPath = null, bookPath = null;
		boolean lastBooksExist = false;
		if (c != null) {
			if (c.moveToFirst()) {
				lastBooksExist = true;
				author = c.getString(c.getColumnIndex("author"));
				title = c.getString(c.getColumnIndex("title"));
				coverPath = c.getString(c.getColumnIndex("cover_path"));
				Log.d("appw", "coverPath=" + coverPath);
				bookPath = c.getString(c.getColumnIndex("book_filepath"));
			}
			c.close();
		}
		if (lastBooksExist) {
			// show widget
			views.setViewVisibility(R.id.one_cover_lastread_none_id, View.GONE);
			Intent noneClickIntent = new Intent("empty");
			PendingIntent noneD_clickPI = PendingIntent.getBroadcast(context, 0, noneClickIntent, 0);
			views.setOnClickPendingIntent(R.id.one_cover_lastread_none_id, noneD_clickPI);
			views.setViewVisibility(R.id.click_cover_id, View.VISIBLE);
			// A stored cover path is shown through the provider's cover URI at this widget's size.
			// Without one, a default cover drawable carries text instead.
			if (!TextUtils.isEmpty(coverPath)) {
				views.setViewVisibility(R.id.appw_book_cover_default_id, View.GONE);
				views.setViewVisibility(R.id.image_id, View.VISIBLE);
				views.setImageViewUri(R.id.image_id, CoverProvider.getUriForBookCover(cs, coverPath));
			} else {
				views.setViewVisibility(R.id.appw_book_cover_default_id, View.VISIBLE);
				views.setInt(R.id.appw_book_cover_default_id, "setBackgroundResource", R.drawable.appw_default_cover);
				views.setViewVisibility(R.id.image_id, View.GONE);
				// Author and title go on separate lines, e.g. author A and title T give "A\nT",
				// and a title alone gives just "T". If both are empty, the book's file path is
				// shown; if that is empty too, the text is empty.
				StringBuilder builder = new StringBuilder();
				if (!TextUtils.isEmpty(author) || !TextUtils.isEmpty(title)) {
					if (!TextUtils.isEmpty(author)) {
						builder.append(author);
						builder.append('\n');
					}
					if(!TextUtils.isEmpty(title)) {
						builder.append(title);
					}
				} else if (!TextUtils.isEmpty(bookPath)) {
					builder.append(bookPath);
				}
			    views.setTextViewText(R.id.appw_book_cover_default_id, builder.toString());
			}
			// With a file path, a tap sends ACTION_VIEW with a file URI to ClickAppWidgetHelper.
			// Without one, the cover gets the same "empty" broadcast as the hidden placeholder.
			if (!TextUtils.isEmpty(bookPath)) {
				Intent clickIntent = new Intent(Intent.ACTION_VIEW);
				clickIntent.setClass(context, ClickAppWidgetHelper.class);
				clickIntent.addCategory(Intent.CATEGORY_DEFAULT);
				clickIntent.setData(Uri.fromFile(new File(bookPath)));
				// Intent comparison includes the data URI, so each distinct book path yields its
				// own PendingIntent even though the request code is always 0.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
						clickIntent, 0);
				views.setOnClickPendingIntent(R.id.click_cover_id, pendingIntent);
			} else {
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
						new Intent("empty"), 0);
				views.setOnClickPendingIntent(R.id.click_cover_id, pendingIntent);
			}
		} else {
			// hide widget
			views.setViewVisibility(R.id.one_cover_lastread_none_id, View.VISIBLE);
			Intent noneClickIntent = new Intent(Intent.ACTION_MAIN);
			noneClickIntent.setClassName(context.getPackageName(), "com.cyvevo.bookstall.LibraryActivity");
			PendingIntent noneD_clickPI = PendingIntent.getActivity(context, 0, noneClickIntent, 0);
			views.setOnClickPendingIntent(R.id.one_cover_lastread_none_id, noneD_clickPI);
			views.setViewVisibility(R.id.click_cover_id, View.GONE);
		}

		final AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Every instance receives the same views in one updateAppWidget call.
		final int[] appWidgetIds = manager.getAppWidgetIds(cn);
		manager.updateAppWidget(appWidgetIds, views);
	}
}
