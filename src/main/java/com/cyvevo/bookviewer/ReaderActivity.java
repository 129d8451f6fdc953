/*
 * Runs the reader screen: opens the book named by the current intent in the native engine reached
 * through JniWrapper, builds the primary view in ReaderFrame once the frame has a size, and turns
 * keys, menus, theme events, notification buttons and command intents into Cmd values for one
 * onAction switch. Much state lives in ReaderContext statics shared with the rest of the app.
 * Steps that must wait for the database socket, for layout or for a document load go through
 * ReaderActivityHandler messages, re-queued every 50 ms until ready. checkScreenProps caches
 * display preferences in prf_ fields and applies them to the window.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.ImageMedia;
import com.cyvevo.books.Log;
import com.cyvevo.books.TextMedia;
import com.cyvevo.books.sync.SyncManager;
import com.cyvevo.bookviewer.dialog.TranslateDialog;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrSearch;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.ScrTTS;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.SelectionType;
import com.cyvevo.bookviewer.lib.StateChange;
import com.cyvevo.bookviewer.lib.TTSEngineInfo;
import com.cyvevo.bookviewer.lib.TTSState;
import com.cyvevo.readrate.RRBookIdRequest;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.lanlelin.ui.theme.android.ProxyResources;
import net.lanlelin.ui.theme.control.AppsEventListener;
import net.lanlelin.ui.theme.control.Event;
import net.lanlelin.ui.theme.model.PropertyType;

/**
 * Implementing AppsEventListener lets the theme layer send its action events to onAppsEvent, and
 * lets it read or write the reader values answered by getAppsPropertyValue and
 * setAppsPropertyValue.
 */
public class ReaderActivity extends StateActivity implements AppsEventListener {

	/**
	 * Besides tagging log lines, TAG is also the notification tag, so TAG together with
	 * TTS_NOTIFICATION_ID names the single TTS notification that each notify replaces and that
	 * cancel removes.
	 */
	private static final String TAG = "PBRD ACT";

	/**
	 * Callback for runCommandAssigner: it receives the Cmd the user picks in the command list,
	 * just before that dialog is dismissed.
	 */
	public static abstract interface OnCommandAssign {
		public void onAssign(Cmd cmd);
	}

	/**
	 * Message codes for ReaderActivityHandler.handleMessage; a code with no case in its switch is
	 * dropped without effect.
	 */
	public static final int MSG_AUTO_OPEN_BOOK			= 1;
	public static final int MSG_PURGE_VIEWS 			= 2;
	public static final int MSG_CREATE_PRIMARY_VIEW_IF_NONE = 3;
	public static final int MSG_CREATE_VIEW_WITH_PARAMS = 4;
	public static final int MSG_UPATE_ALL_GUI			= 5;
	public static final int MSG_UPDATE_PROGRESS			= 6;
	public static final int MSG_UPDATE_CONTROLS         = 7;
	public static final int MSG_WIDGET_LONG_CLICK       = 8;
	public static final int MSG_UPDATE_ALL_DIALOSG     	= 9;
	public static final int MSG_SEARCH_UPDATE          	= 10;
	public static final int MSG_SEARCH_COMPLETE       	= 11;
	public static final int MSG_TOC_CHANGED          	= 12;
	public static final int MSG_SWITCH_BACKLIGHT_OFF	= 15;
	public static final int MSG_SMGR_REMOVED			= 16;
	public static final int MSG_HELP_SHOW_ONCE			= 17;
	public static final int MSG_TURN_ON_COVER			= 18;
	public static final int MSG_TURN_OFF_COVER      	= 19;
	public static final int MSG_SHOW_ON_COVER       	= 20;
	public static final int MSG_MAKE_SCREENSHOT     	= 21;
	public static final int MSG_TRANSLATE_TEXT      	= 22;
	public static final int MSG_HIDE_SELECTION      	= 23;
	/**
	 * Queued 3000 ms after SC_DOCUMENT_LOADED, so the document-loaded broadcast goes out well
	 * after the primary view has been requested.
	 */
	public static final int MSG_DELAYED_DOCUMENT_LOADED = 27;
	public static final int TTS_NOTIFICATION_ID 		= 1974;
	/**
	 * onActivityResult treats request codes from 1000 up to 1099 as voice-data check results and
	 * takes the TTS engine ordinal from the offset.
	 */
	public static final int TTS_DATA_REQUEST_START		= 1000;
	public static final int TTS_PENDING_INTENT_START	= 85950;

	/**
	 * The handler keeps only a WeakReference to the activity, so delayed messages still queued
	 * after the activity is gone do not hold it in memory; such messages are then ignored.
	 */
	@SuppressLint("HandlerLeak")
	public static class ReaderActivityHandler extends Handler {
		WeakReference<ReaderActivity> ract;
		ReaderActivityHandler(ReaderActivity act) {
			ract = new WeakReference<ReaderActivity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			// Once the activity has been collected, any message still arriving is dropped here.
			ReaderActivity ract = this.ract.get();
			if (ract == null)
				return;
			// The frame is read once per message; many cases test it for null, since a message can
			// arrive while no frame exists.
			ReaderFrame frame = ract.frame;
			// Every case runs inside this try, so an exception in one message is logged and the
			// handler keeps running for later messages.
			try {
				switch (msg.what) {
				case MSG_AUTO_OPEN_BOOK:
					if(Log.V)
						Log.v(TAG, "msg MSG_AUTO_OPEN_BOOK, socket state = " + ReaderContext.getDbSocketState());
					// The socket state picks the path: below zero the activity finishes, above
					// zero the book opens, and at zero the check is polled again every 50 ms.
					if (ReaderContext.getDbSocketState() < 0) {
						ract.finish(); break;
					}
					if (ReaderContext.getDbSocketState() > 0) {
						ract.autoOpenBook();
					} else {
						// resendMessageDelayed removes the pending copy first, so only one poll is
						// ever queued at a time.
						resendMessageDelayed(MSG_AUTO_OPEN_BOOK, null, 50);
					}
					break;

				case MSG_PURGE_VIEWS:
					if(frame != null)	frame.purgeReaderViews();
					break;
				case MSG_CREATE_PRIMARY_VIEW_IF_NONE:
					// Until the frame has been laid out with a nonzero width and height, the
					// request is re-queued every 50 ms instead of building a view of size zero.
					if (frame.getWidth() == 0 || frame.getHeight() == 0)
						resendMessageDelayed(MSG_CREATE_PRIMARY_VIEW_IF_NONE, 0, 50);
					else
						ract.createPrimaryView();
					break;
				case MSG_CREATE_VIEW_WITH_PARAMS:
					if (frame.getWidth() == 0 || frame.getHeight() == 0) {
						// The DisplayParams travel in msg.obj, so each retry carries the same
						// parameters forward.
						resendMessageDelayed(MSG_CREATE_VIEW_WITH_PARAMS, msg.obj, 50);
					} else {
						DisplayParams params = (DisplayParams)msg.obj;
						ReaderView rw = frame.createReaderView(params);
						// In test runs the test listener is told whether the primary view was
						// actually created.
						if (ract.isRunningTests() && JniWrapper.testsListener != null) {
							JniWrapper.testsListener.notifyPrimaryView(params, rw != null);
						}
					}
					break;

				case MSG_UPATE_ALL_GUI:
					ract.dmgr.updateAll();
					break;

				case MSG_UPDATE_PROGRESS:
					if (frame != null)
						frame.drawBusyState();
					break;
				case MSG_UPDATE_CONTROLS:
					if (frame != null)
						frame.drawControls();
					break;
				case MSG_UPDATE_ALL_DIALOSG:
					if (ract != null)
						ract.dmgr.updateAll();
					break;

				case MSG_SEARCH_UPDATE:
					if (frame != null)
						frame.searchUpdate();
					break;
				case MSG_SEARCH_COMPLETE:
					if (frame != null)
						frame.searchComplete();
					break;
				case MSG_TOC_CHANGED:
					if(ract != null)
						ract.dmgr.upateDialog("toc_dialog");
					break;
				case MSG_SWITCH_BACKLIGHT_OFF:
					// While any screen view is auto-scrolling, the backlight check comes back in
					// 10 s instead of letting the screen sleep; otherwise keep-screen-on is
					// cleared so the system timeout applies again.
					if (frame != null) {
						ScrView sviews[] = frame.jdev.getAllScrViews();
						for (ScrView sw : sviews)
							if (frame.isAutoScrolling(sw)) {
								resendMessageDelayed(MSG_SWITCH_BACKLIGHT_OFF, null, 10000);
								return;
							}
						frame.setKeepScreenOn(false);
					} break;
				case MSG_SMGR_REMOVED:
					if(frame != null)
						frame.onReaderRemoved();
					break;
				case MSG_HELP_SHOW_ONCE:
					if(msg.obj != null) {
						HelpOnceInfo info = (HelpOnceInfo)msg.obj;
						info.show(ract);
					} break;

				case MSG_TURN_ON_COVER:
					ract.coverDisplayOn();
					break;
				case MSG_TURN_OFF_COVER:
					ract.coverDisplayOff();
					break;
				case MSG_SHOW_ON_COVER:
					// A null screenshot is retried every 100 ms, with arg2 counting attempts;
					// retries stop once arg2 reaches 10, so a message that starts at arg2 0 gets
					// at most 11 attempts.
					if(ReaderContext.useCoverDisplay)
						try {
								Bitmap bitmap = ract.frame.book_surface.takeScreenshot(1000L);
								if (bitmap != null) {
									ReaderContext.coverMonitor.showImage(bitmap);
								} else if (msg.arg2 < 10){
									Message newmsg = obtainMessage(MSG_SHOW_ON_COVER, 0, msg.arg2+1);
									sendMessageDelayed(newmsg, 100);
								}
						} catch (Exception e) {
							Log.e(TAG, e, "Error showing cover");
						}
					break;
				// A screenshot series: arg1 is the index of this shot, arg2 the total count and
				// obj the target directory or file. After each saved shot, if arg1+1 < arg2, the
				// reader pages down and the next shot follows 4 s later; with a count of 3, shots
				// 0, 1 and 2 are taken.
				case MSG_MAKE_SCREENSHOT: try {
					Bitmap bitmap = frame.book_surface.takeScreenshot(1000L);
					if(bitmap != null) {
						File fout = (File)msg.obj;
						// For a directory the file name comes from the shot index, so arg1 3 gives
						// "03.png" inside it.
						if(fout.isDirectory())
							fout = new File(fout, String.format("%02d.png", msg.arg1));

						// The bitmap is compressed to PNG in memory first and then written with
						// one write call; the finally block closes the file even if the write
						// throws.
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

						FileOutputStream fos = new FileOutputStream(fout);
						try {
							fos.write(bos.toByteArray());
						} finally {
							fos.close();
						}

						ract.dmgr.showToast(String.format("ScreenShot stored in: "+fout.getPath()));
						if(msg.arg1+1 < msg.arg2) {
							ract.onAction(Cmd.GoPageDn);
							Message m = obtainMessage(MSG_MAKE_SCREENSHOT, msg.arg1+1, msg.arg2, msg.obj);
							sendMessageDelayed(m, 4000);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e, "Error making screenshot");
				} break;
				case MSG_TRANSLATE_TEXT:
					// The instanceof test also rejects a null obj, so only real text is passed to
					// showTranslation.
					if(ract != null && msg.obj instanceof String) {
						ract.showTranslation((String) msg.obj);
					} break;
				case MSG_HIDE_SELECTION:
					// The selection is cleared only while no context dialog is open and a
					// selection is still held; onResume queues this message 2000 ms ahead.
					if (ract != null && !ReaderContext.ctx_dlg && ReaderContext.ctx_dlg_ssel != null)	{
						ReaderContext.cleanScrContext();
						ract.frame.requestRepaint(false);
					} break;
				case MSG_DELAYED_DOCUMENT_LOADED:
					// setPackage limits the broadcast to receivers inside this application.
					final Intent intent = new Intent(GlobalUtils.ACTION_DOCUMENT_LOADED);
					intent.setPackage(GlobalUtils.getApplication().getPackageName());
					GlobalUtils.getApplication().sendBroadcast(intent);
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, e, "Error in handler");
			}
		}

		/**
		 * Debounces a message: any pending one with the same what and obj is removed before the
		 * new one is queued, so calls at t=0 and t=30 with a 50 ms delay give a single delivery at
		 * t=80.
		 */
		public void resendMessageDelayed(int what, Object obj, long delayMillis) {
			removeMessages(what, obj);
			Message msg = obtainMessage(what, obj);
			sendMessageDelayed(msg, delayMillis);
		}
		/**
		 * Same debounce for a Runnable: a pending post of the same Runnable is removed before it
		 * is posted again.
		 */
		public void repostDelayed(Runnable runnable, long delayMillis) {
			removeCallbacks(runnable);
			postDelayed(runnable, delayMillis);
		}
	};
	
	// Message processor class
	public final ReaderActivityHandler handler = new ReaderActivityHandler(this);

	/**
	 * Fling limits in pixels, set in onCreate from ViewConfiguration; ALIGN_VELOCITY is two thirds
	 * of the maximum and ACCELERATION a quarter, so a maximum of 8000 gives 5333 and 2000 with
	 * integer division.
	 */
	public int MIN_VELOCITY;
	public int MAX_VELOCITY;
	public int ALIGN_VELOCITY;
	public int ACCELERATION;
	/**
	 * Static, so the auto-scroll speed outlives a single activity; it starts at 0, onCreate raises
	 * any value below 1 to MIN_VELOCITY, and the faster and slower commands scale it by 1.25.
	 */
	public static float auto_scroll_speed;

	/**
	 * Set on an older instance when a new one replaces it, so the old instance's onDestroy leaves
	 * the shared ReaderContext state, which the new instance now owns, untouched.
	 */
	private boolean do_not_reset_on_destroy;
	/**
	 * True from the moment a VIEW intent closes the current book until autoOpenBook runs; while it
	 * is true, notifyStateChange does not finish the activity on document close.
	 */
	private boolean try_open_from_new_intent;
	/**
	 * Set when the image picker returns, so that onResume opens the bookmark note editor again.
	 */
	private boolean open_bookmark_editor_on_resume;
	/**
	 * Created before closing a book for a new VIEW intent; notifyStateChange counts it down on
	 * SC_EXT_LIB_STOP, and onNewIntent waits up to 1000 ms for that.
	 */
	private CountDownLatch book_close_latch;

	/**
	 * The prf_ fields cache engine properties; checkScreenProps refreshes them, and onCreate reads
	 * the three immersive ones early, before the window is configured.
	 */
	private boolean prf_display_immersive;
	private boolean prf_display_immersive_statusbar;
	private boolean prf_display_immersive_navigation;
	public boolean prf_display_sbar_show;
	public boolean prf_display_sbar_bottom;
	public int prf_display_sbar_y_top;
	/**
	 * Empty until updateBackgroundColor runs; after that it is null for the night, invert and
	 * newspaper presets, and the prf.background.file value for the user preset.
	 */
	public String prf_texture_background = "";
	public int prf_color_background;
	public boolean prf_gui_anim_align;
	public String prf_gui_anim_type;
	private boolean prf_input_skip_volume_keys;
	private boolean prf_input_swap_volume_keys;
	private boolean prf_gui_readrate_show;

	// Fields
	private boolean prf_display_orientation_lock;
	private boolean prf_display_backlight_lock;
	private boolean prf_display_backlight_manual;
	/**
	 * Manual brightness as a fraction from 0 to 1, re-read from the property by checkScreenProps.
	 */
	private float prf_display_backlight_value;
	/**
	 * Minutes before the backlight may switch off: notifyUserActivity multiplies 60000 ms by the
	 * min value when unlocked and by the max value when locked.
	 */
	private float prf_display_backlight_min_timeout;
	private float prf_display_backlight_max_timeout;
	public static final float BACKLITE_CHANGE_POW = 1.25f;
	/**
	 * Lowest brightness applied in manual mode; checkScreenProps raises smaller values to it, and
	 * setBacklightManual repaints when the requested value is at or below it.
	 */
	public static final float BACKLITE_SYSTEM_MIN = 0.10f;

	/**
	 * Only stored here and read through the getters; setDrawingPageMargins repaints so the new
	 * value shows at once.
	 */
	private boolean draw_page_margins;
	private int draw_page_margins_points;
	public static final float MARGINS_CHANGE_POW = 2.00f;

	/**
	 * Request codes for startActivityForResult; they stay clear of the TTS voice-check range that
	 * starts at TTS_DATA_REQUEST_START.
	 */
	public static final int IMAGE_PICKER_SELECT = 2; 
	public static final int READRATE_SHARE = 3;

	/**
	 * Auto-repeat state for onKey: the key now held and how many actions it has fired since it
	 * went down.
	 */
	private int autorepeat_key_code;
	private int autorepeat_key_count;
	/**
	 * Start of the current reading session in ms; onPause reports the elapsed time and resets it
	 * to 0, which means no session is running.
	 */
	long reading_start_time;

	private boolean running_tests;
	/**
	 * Lazily wrapped resources, built on the first getResources call and reused after that;
	 * onTTSStatusChange loads its notification icons from it.
	 */
	private ProxyResources myResources;

	public static boolean reported_3d_animation_off;
	/**
	 * Static, so the start-menu countdown in createPrimaryView is checked only once per process,
	 * not once per activity.
	 */
	public static boolean toolbars_shown;

	public boolean isRunningTests() {
		return running_tests;
	}

	/** Called when the activity is first created. */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle saved) {
		if(Log.I)
			Log.i(TAG, "onCreate");		
		// Init app
		{
			// Test runs are recognised by the action of the launch intent alone.
			running_tests = "com.example.reader.test.intent.action.MAIN".equals(getIntent().getAction());
			// The immersive flags are read before super.onCreate, because window features and
			// fullscreen flags have to be requested before the content is created.
			prf_display_immersive = ReaderContext.getJniWrapper().getPropertyBool("prf.gui.immersive", false);
			prf_display_immersive_statusbar = ReaderContext.getJniWrapper().getPropertyBool("prf.gui.immersive-statusbar", false);
			prf_display_immersive_navigation = ReaderContext.getJniWrapper().getPropertyBool("prf.gui.immersive-navigation", false);
			ViewConfiguration configuration = ViewConfiguration.get(this);
			MIN_VELOCITY = configuration.getScaledMinimumFlingVelocity();
			MAX_VELOCITY = configuration.getScaledMaximumFlingVelocity();
			ALIGN_VELOCITY = MAX_VELOCITY * 2 / 3;
			ACCELERATION = MAX_VELOCITY / 4;
			// Only the first instance in a process sets the default speed; later instances keep
			// the speed the user adjusted.
			if (auto_scroll_speed < 1.0f)
				auto_scroll_speed = MIN_VELOCITY;

			// A second reader instance replaces the first: the old one is reset now while it is
			// still registered, then flagged so its own onDestroy does not reset again, then
			// finished.
			if (ReaderContext.getReaderActivity() != null) {
				ReaderActivity old = ReaderContext.getReaderActivity();
				if (old != null) {
					old.resetOnDestroy();
					old.do_not_reset_on_destroy = true;
					old.finish();
				}
			}
			ReaderContext.setActivityTheme(this);
			getWindow().setBackgroundDrawable(null);
			getSherlock().requestFeature(Window.FEATURE_NO_TITLE);
			// Below API 16 the status bar is hidden with window flags; from API 16 on,
			// setSystemUiVisibility handles it.
			if (Build.VERSION.SDK_INT < 16) {
				if (prf_display_immersive && !prf_display_immersive_statusbar)
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				else if (Build.VERSION.SDK_INT < 16)
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			}
			View decor = getWindow().getDecorView();
			decor.setBackgroundDrawable(null);
			// The visibility listener is installed only on Honeycomb and later, where this View
			// API exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				initOnSystemUiVisibilityChangeListener(decor);
		}
		// Create GUI
		super.onCreate(saved);
		// Setup GUI
		{
			// Applies the system UI flags without relayout, since no reader view has been built
			// yet.
			setSystemUiVisibility(false);
		}
		// Setup controller
		{
			// The activity registers itself before handling the launch intent, so the intent
			// handling already sees it as the current reader.
			ReaderContext.setReaderActivity(this);
			onNewIntent(getIntent());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initOnSystemUiVisibilityChangeListener(View decorView) {
		decorView.setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						ReaderActivity.this.onSystemUiVisibilityChange(visibility);
					}
				});
	}

	/**
	 * Builds the flags from the immersive preferences: immersive adds low profile, hides
	 * navigation on API 19+ unless the navigation preference is set, and hides the status bar
	 * unless the status-bar preference is set. Immersive alone on API 19 thus yields layout
	 * stable, low profile, sticky immersive, hide navigation and fullscreen with their layout
	 * flags.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setSystemUiVisibility(boolean relayout) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int mode = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			if (prf_display_immersive) {
				mode |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
				if (!prf_display_immersive_navigation && Build.VERSION.SDK_INT >= 19)
					mode |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				if (!prf_display_immersive_statusbar)
					mode |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			View decorView = getWindow().getDecorView();
			// With relayout the frame is paused, destroyed and resumed so it takes the new window
			// size, and the primary view is rebuilt 50 ms later once the frame has a nonzero size.
			if(relayout) {
				decorView.setSystemUiVisibility(mode);
				frame.onPause();
				frame.onDestroy();
				frame.onResume();
				decorView.setSystemUiVisibility(mode | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
				handler.resendMessageDelayed(MSG_CREATE_PRIMARY_VIEW_IF_NONE, 0, 50);
			} else {
				decorView.setSystemUiVisibility(mode | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The flags are applied again each time the window regains focus.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && hasFocus) {
			setSystemUiVisibility(false);
		}
	}

	private void onSystemUiVisibilityChange(int visibility) {
		if (!prf_display_immersive)
			return;
	}

	@Override
	public Resources getResources() {
		if (myResources != null)
			return myResources;
		myResources = ReaderContext.wrapResources(super.getResources());
		return myResources;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// The picked image becomes the picture of the first bookmark being edited, but only when a
		// JPEG was produced and at least one bookmark is in the edit set; the note editor is
		// reopened whatever the result code.
		if (requestCode == IMAGE_PICKER_SELECT) {
			if (resultCode == RESULT_OK) {
				byte []jpeg = GlobalUtils.takeJPEG(this, data.getData(), 480000);
				BookmarkEditInfo bei = ReaderContext.bookmarkEditInfo;
				if (jpeg != null && bei != null && bei.bookmarks.size() >= 1) {
					final ImageMedia imedia = new ImageMedia(null, "image/jpeg", jpeg);
					bei.bookmarks.first().setBookmarkImage(null, imedia);
					dmgr.showToast(getString(R.string.msg_bookmark_shot_added));
				}
			}
			open_bookmark_editor_on_resume = true;
			dmgr.showDialog(dmgr.getDialogConfig("edit_bookmark_note_dialog"));
		} else if (requestCode == READRATE_SHARE) {
			if (resultCode == RESULT_OK && data != null) {
				Document doc = ReaderContext.getDocument();
				if (doc != null) {
					final String anchor = data.getStringExtra("bookmark.anchor");
					if (!TextUtils.isEmpty(anchor)) {
						final String sel_start = data.getStringExtra("bookmark.sel_start");
						if (!TextUtils.isEmpty(sel_start)) {
							final String sel_end = data.getStringExtra("bookmark.sel_end");
							if (!TextUtils.isEmpty(sel_end)) {
								final BookmarkItem bm = doc.newBookmark(anchor, sel_start, sel_end);
								if (bm != null) {
									final String text = data.getStringExtra("text");
									bm.setText(text);
									final String comment = data.getStringExtra("comment");
									if (!TextUtils.isEmpty(comment)) {
										final TextMedia note = TextMedia.fromString(null, "text/plain", comment);
										bm.setBookmarkNote(null, note);
									}
									bm.setTime(System.currentTimeMillis());
									bm.setColor(BookmarkColor.RED);
									bm.save();
									bm.updateSelections();
								}
							}
						}
					}
				}
			}
		} else if (requestCode >= TTS_DATA_REQUEST_START && requestCode < TTS_DATA_REQUEST_START + 100) {
			// Voice lists are taken only when the engine reports CHECK_VOICE_DATA_PASS.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				ArrayList<String> voices = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
				// The 100 request codes from TTS_DATA_REQUEST_START on carry a TTS engine ordinal,
				// for example TTS_DATA_REQUEST_START + 3 gives engine 3.
				TTSEngineInfo eng = TTSEngineInfo.findEngineByOrd(requestCode - TTS_DATA_REQUEST_START);
				if (eng != null) {
					eng.setVoices(voices);
					Log.i(TAG, "tts %s voices: %s", eng.packageName, eng.getVoices());
				}
				/* Refresh all voices list */
				eng = TTSEngineInfo.findEngineByOrd(0);
				Set<Locale> all_locales = new HashSet<Locale>(eng.getVoices());
				for (String v : voices)
					all_locales.add(Utils.getLocaleFromString(v));
				ArrayList<String> all_voices = new ArrayList<String>(all_locales.size());
				for (Locale l : all_locales)
					all_voices.add(l.toString());
				Collections.sort(all_voices);
				eng.setVoices(all_voices);
				Log.i(TAG, "all tts voices: %s", eng.getVoices());
				dmgr.updateAll();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		/* Preprocess command line intents */
		final String old_path = ReaderContext.getDocPath();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			ReaderContext.drmActivationRequested = false;
			// A document that is no longer open is closed outright; a VIEW intent for the path
			// already open becomes ACTION_MAIN, so the second pass keeps the book and only scrolls
			// to a new launch location.
			if (old_path != null && ReaderContext.getDocument() != null) {
				Document doc = ReaderContext.getDocument();
				if (!doc.isOpen()) {
					ReaderContext.getJniWrapper().resetScreen();
					ReaderContext.getJniWrapper().closeDocument();
				} else if (intent.getData() != null && old_path.equals(intent.getData().getPath())) {
					intent.setAction(Intent.ACTION_MAIN);
					ReaderView rw = frame.getPrimaryReader();
					if (rw != null) {
						String new_loc = intent.getStringExtra("launch.reader.location");
						String cur_loc = rw.smgr.getCurrentLocation(false);
			            // The extra is removed so createPrimaryView does not apply the same
			            // location again later.
			            intent.removeExtra("launch.reader.location");
						if (!TextUtils.isEmpty(new_loc) && !new_loc.equals(cur_loc)) {
							rw.smgr.scrollToUriAndSetCurrent(new_loc, true);
						}
					}
				}
			}
		}
		/* Handle intents */
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			ReaderContext.drmActivationRequested = false;
            setIntent(intent);
            ReaderContext.startCurrActivity(this);
			try_open_from_new_intent = true;
			if (ReaderContext.getJniWrapper().getDocument() != null) {
				book_close_latch = new CountDownLatch(1);
				ReaderView rw = frame.getPrimaryReader();
				if (rw != null) {
					rw.smgr.saveIntoDocProps();
					frame.clearReaderViewState(rw);
				}
				ReaderContext.getJniWrapper().resetScreen();
				ReaderContext.getJniWrapper().closeDocument();
				try {
					book_close_latch.await(1000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException ex) { }
				if(book_close_latch.getCount() > 0);
					/* Cannot close book in 1 second */
			}
		} else if (intent.getAction() != null
				&& intent.getAction().startsWith("com.cyvevo.bookviewer.cmd.")) {
			// Actions built by makeActivityIntent arrive here. The text after the prefix is passed
			// to Cmd.valueOfString, so "com.cyvevo.bookviewer.cmd.TTSStop" yields the TTSStop
			// suffix.
			Cmd cmd = Cmd.valueOfString(intent.getAction().substring("com.cyvevo.bookviewer.cmd.".length()));
			onAction(cmd);
		} else {
	        // Any other action simply becomes the current intent.
	        setIntent(intent);
			ReaderContext.startCurrActivity(this);
		}
	}

	/**
	 * Clearing the reopen flag and the latch first means a later document close finishes the
	 * activity again. With no path outside tests the bookshelf opens; otherwise the document is
	 * opened if none is loaded, and a failed open also falls back to the bookshelf.
	 */
	private void autoOpenBook() {
		try_open_from_new_intent = false;
		book_close_latch = null;
		if (ReaderContext.getDocPath() == null && !isRunningTests() && JniWrapper.testsListener == null) {
			ReaderContext.runBookshelfActivity(this, true);
		} else {
			if (!isRunningTests() && ReaderContext.getDocPath() != null) {
				GlobalUtils.recordStartActivity("reader", Uri.fromFile(new File(ReaderContext.getDocPath())).toString());
			}
			JniWrapper jdev = ReaderContext.getJniWrapper();
			if (jdev.getDocument() == null && !isRunningTests() && JniWrapper.testsListener == null) {
				if (Log.I)
					Log.i(TAG, "opening book '" + ReaderContext.getDocPath() + "'");
				if (!jdev.openDocument(ReaderContext.getDocPath())) {
					ReaderContext.runBookshelfActivity(this, true);
					return; /* Cannot open book */
				}
				// Cloud sync, when enabled, starts only after a successful open.
				if (SyncManager.isSyncEnabled())
					SyncManager.startAutoSync(this, SyncManager.REQUEST_BOOK_OPEN);
			}
			// The view is built here only when the frame is already laid out; otherwise
			// SC_DOCUMENT_LOADED or a later create-view message builds it.
			if (frame.getWidth() != 0 && frame.getHeight() != 0) {
				createPrimaryView();
			}
		}
	}

	/**
	 * Acts only when this process is the one hosting ReaderActivity; it then kills every other
	 * process of this package except the main process and the ":appwidgets" one, and a null
	 * process list is skipped.
	 */
	private void autoKillOthers() {
		String myProcessName = GlobalUtils.getMyProcessName();
		String viewerProcessName = GlobalUtils
				.getActivityProcessName(ReaderActivity.class);
		if (myProcessName.equals(viewerProcessName)) {
			int myPid = android.os.Process.myPid();
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am
					.getRunningAppProcesses();
			if (runningAppProcesses != null)
				for (ActivityManager.RunningAppProcessInfo rapi : runningAppProcesses) {
					// kill other reader processes
					if (rapi.pid != myPid
							&& !rapi.processName.equals(getPackageName())
							&& !rapi.processName.equals(getPackageName() + ":appwidgets")
							&& rapi.processName.startsWith(getPackageName())) {
						Log.e("reader app", "Non-finished reader process id: "
								+ rapi.pid + "; name: " + rapi.processName);
						android.os.Process.killProcess(rapi.pid);
					}
				}
		}
	}

	/** Called when the activity becomes visible. */
	@Override
	protected void onStart() {
		if(Log.I)
			Log.i(TAG, "onStart");
		// The activity is registered as current before super.onStart runs.
		ReaderContext.startCurrActivity(this);
		super.onStart();
		SyncManager.checkSyncState(this);
	}

	/** Called when the activity starts interacting with the user. */
	@SuppressLint("InlinedApi")
	@Override
	protected void onResume() {
		if(Log.I)
			Log.i(TAG, "onResume");
		super.onResume();
		ReaderContext.readerActivityResumed = true;
		/* BOOK OR COVER */
		if(!ReaderContext.useCoverDisplay) {
			checkScreenProps();
			handler.resendMessageDelayed(MSG_AUTO_OPEN_BOOK, null, 50);
		} else {
			if(Log.I)
				Log.i(TAG, "useCoverDisplay=true");
			if(!ReaderContext.coverWaitingScreenUnlock) {
				if(Log.I)
					Log.i(TAG, "waitingScreenUnlock=false");
				coverDisplayOff();
				handler.resendMessageDelayed(MSG_AUTO_OPEN_BOOK, null, 50);
			}
		}
		/* FLEX */
		handler.resendMessageDelayed(MSG_AUTO_OPEN_BOOK, null, 50);
		/* COMMON */
		if (open_bookmark_editor_on_resume) {
			open_bookmark_editor_on_resume = false;
			dmgr.showDialog(dmgr.getDialogConfig("edit_bookmark_note_dialog"));
		} else if (!ReaderContext.ctx_dlg && ReaderContext.ctx_dlg_ssel != null) {
			handler.resendMessageDelayed(MSG_HIDE_SELECTION, null, 2000);
		}
		frame.onResume();
		// A live TTS session gets its control dialog back on resume.
		if (frame.jdev.getTTS() != null)
			dmgr.showDialog("tts_control_dialog");
		// Starts timing a reading session that onPause reports and ends.
		reading_start_time = System.currentTimeMillis();
		JniWrapper jdev = ReaderContext.getJniWrapper();
		if(jdev != null) jdev.updateBookOpenTime();
	}

	/** Called when the system is about to start resuming a previous activity. */
	@Override
	protected void onPause() {
		if(Log.I)
			Log.i(TAG, "onPause");
		super.onPause();
		/* BOOK OR COVER */
		if (!ReaderContext.useCoverDisplay) {
			frame.onPause();
		}
		/* COMMON */
		ReaderContext.readerActivityResumed = false;
		// The elapsed reading time is reported once per session with the document format as label,
		// and the reset to 0 keeps a second pause from reporting again.
		if (reading_start_time != 0) {
	        long reading_time = System.currentTimeMillis() - reading_start_time;
	    	String label = frame.jdev.getPropertyValue("doc.format");
	    	GA_TrackerCommands.applicationTiming(GA_TrackerName.ReaderReadingTime, label, reading_time);
			reading_start_time = 0;
		}
	}

	/** Called when the activity is no longer visible. */
	@Override
	protected void onStop() {
		if(Log.I)
			Log.i(TAG, "onStop");
		super.onStop();
		/* BOOK OR COVER */
		if (!ReaderContext.useCoverDisplay) {
			// In cover mode the activity stays registered as current even when stopped.
			ReaderContext.stopCurrActivity(this);
		}
		/* COMMON */
		ReaderContext.readerActivityResumed = false;
	}

	/** Called before the activity is destroyed. */
	@Override
	protected void onDestroy() {
		if(Log.I)
			Log.i(TAG, "onDestroy");
		{
			resetOnDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Skipped on an instance already replaced by a newer one; otherwise destroys the frame (unless
	 * in cover mode) and clears the shared activity pointer and screen context.
	 */
	private void resetOnDestroy() {
		if (!do_not_reset_on_destroy) {
			/* BOOK OR COVER */
			if (!ReaderContext.useCoverDisplay) {
				frame.onDestroy();
			}
			/* COMMON */
			ReaderContext.setReaderActivity(null);
			ReaderContext.cleanScrContext();
		}
	}

	/**
	 * Returns without an open document or while the crop editor exists; otherwise builds the
	 * primary view from the document's saved display parameters when none exists and the frame has
	 * a size.
	 */
	void createPrimaryView() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		Document doc = jdev.getDocument();
		if (doc == null || !doc.isOpen())
			return;
		if (frame.getCropEditor() != null)
			return;
		/* Create new primary view if needed */
		if(frame.getPrimaryReader() == null
				&& frame.getWidth() != 0 && frame.getHeight() != 0) {
			DisplayParams params = new DisplayParams();
			params.loadFromDocProps();
			params.displayRole = DisplayRole.PRIMARY;
			// The launch location extra is used once, overriding the saved start location, and
			// then removed from the intent.
			if (getIntent().hasExtra("launch.reader.location")) {
				String new_loc = getIntent().getStringExtra("launch.reader.location");
	            getIntent().removeExtra("launch.reader.location");
				if (!TextUtils.isEmpty(new_loc) && !new_loc.equals(params.init_location)) {
					params.init_location = new_loc;
				}
			}
			frame.createReaderView(params);
			frame.requestRepaint(true);	/* Use native screen copy */
		}
		/* Show the start menu a limited number of times */
		if (!toolbars_shown && !isRunningTests()) {
			int count = jdev.getPropertyInt("prf.gui.start_menu_count", 0);
			if(count > 0) {
				jdev.setPropertyValue("prf.gui.start_menu_count", Integer.toString(count-1), true);
				dmgr.showToolbars();
				// The disk bar is skipped while an error is being shown.
				if(!ReaderContext.isShowingError())
					dmgr.showDiskbar();
			} toolbars_shown = true;
		}
	}

	public void notifyPageChange() {
		if(frame != null)
			frame.requestRepaint(true);	/* Use native screen copy */
	}

	public void busyStatusChanged() {
		if(frame != null)
			frame.busyStatusChanged();
	}

	// Process state change
	public void notifyStateChange(StateChange sc) {
		// Reader library stop always finishes. Document close or external library stop finishes
		// too unless a new book is being opened, in which case the external stop releases the
		// latch onNewIntent waits on. TOC changes and document loads are handed to the handler.
		switch (sc) {
		case SC_READER_LIB_STOP:
			finish();
			break;
		case SC_EXT_LIB_STOP:
		case SC_DOCUMENT_CLOSED:
			if (!try_open_from_new_intent) {
				finish();
			} else {
				if (sc == StateChange.SC_EXT_LIB_STOP && book_close_latch != null)
					book_close_latch.countDown();
			} break;
		case SC_TOC_CHANGED:
			handler.resendMessageDelayed(MSG_TOC_CHANGED, null, 0);
			break;
		case SC_DOCUMENT_LOADED:
			handler.resendMessageDelayed(MSG_DELAYED_DOCUMENT_LOADED, 0, 3000);
			handler.resendMessageDelayed(MSG_CREATE_PRIMARY_VIEW_IF_NONE, 0, 50);
			break;
		}
	}

	// Full screen mode
	public boolean isFullscreenMode() {
		// Fullscreen means immersive with the status bar hidden as well.
		return prf_display_immersive & !prf_display_immersive_statusbar;
	}
	public boolean isImmersiveMode() {
		return prf_display_immersive;
	}

	@SuppressWarnings("deprecation")
	public void setImmersiveMode(boolean immersive) {
		// Acts only on a real change: the new value is saved, checkScreenProps re-reads it with
		// the other flags, and on ICS and later the frame is relaid out and the dialogs refreshed.
		if (prf_display_immersive != immersive) {
			prf_display_immersive = immersive;
			ReaderContext.getJniWrapper().setPropertyValue("prf.gui.immersive", Boolean.toString(immersive), true);
			dmgr.showToast(getString(!immersive ? R.string.msg_immersive_off : R.string.msg_immersive_on));
			checkScreenProps();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				setSystemUiVisibility(true);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
			}
		}
	}

	/**
	 * Derives the page background and status-bar look from a color preset; a null or empty preset
	 * means the one stored in prf.css.color_preset.
	 */
	public void updateBackgroundColor(String backplate) {
		/* Init mode */
		if (backplate == null || backplate.length() == 0)
			backplate = frame.jdev.getPropertyValue("prf.css.color_preset");
		
		/* Init colors */
		int color_background = Color.WHITE;
		String texture_background = "";
		// Night and invert use black, newspaper a fixed warm tint, and both clear the texture; any
		// other preset keeps white with an empty texture.
		if ("night".equals(backplate) || "gray_invert".equals(backplate)) {
			color_background = Color.BLACK;
			texture_background = null;
		} else if("newspaper".equals(backplate)) {
			color_background = 0xFFFCF7E5;
			texture_background = null;
		} else if("user_setup".equals(backplate)) {
			// The user color is parsed, and each channel is OR-ed with 0x17 when below it, so pure
			// black 0xFF000000 becomes 0xFF171717; a color that fails to parse leaves white.
			try {
				color_background = Color.parseColor(frame.jdev.getPropertyValue("prf.css.color_background"));
				if((color_background >> 0 & 0xFF) < 0x17) color_background |= 0x17;
				if((color_background >> 8 & 0xFF) < 0x17) color_background |= 0x1700;
				if((color_background >> 16 & 0xFF) < 0x17) color_background |= 0x170000;
			} catch (Exception ex) { }

			texture_background = frame.jdev.getPropertyValue("prf.background.file");
			if (texture_background.equals(prf_texture_background))
				texture_background = prf_texture_background;
		}
		prf_color_background = color_background;
		prf_texture_background = texture_background;

		/* Setup status bar */
		int sbar_fontsize_8pt = 6 * 8;
		try {
			float pt = frame.jdev.getPropertyFloat("prf.display.sbar.text_size", 6);
			if (pt < 3) pt = 3; else if(pt > 18) pt = 18;
			sbar_fontsize_8pt = (int)(8 * pt);
		} catch (Exception ex) {}
		// The status format and screen size are rebuilt when the bar's shown state changes, or
		// when its background, text size or top/bottom position no longer match.
		boolean status_drawn = frame.getStatusBarFormat() != null;
		if (status_drawn != prf_display_sbar_show) {
			frame.setupStatusFormat();
			frame.setupScreenSize(frame.getWidth(), frame.getHeight());
		} else {
			ReaderFrame.StatusFormat sbfmt = frame.getStatusBarFormat();
			if (sbfmt != null) {
				if (sbfmt.background != color_background
						|| sbfmt.text_size_8pt != sbar_fontsize_8pt
						|| sbfmt.bottom != prf_display_sbar_bottom) {
					frame.setupStatusFormat();
					frame.setupScreenSize(frame.getWidth(), frame.getHeight());
				}
			}
		}
	}

	/**
	 * Unknown kinds fall back to "day"; the preset is saved, the background recomputed, and the
	 * dialogs refreshed so their images follow the new colors.
	 */
	public void setColorTheme(String kind) {
		if ("newspaper".equals(kind))
			dmgr.showToast(getString(R.string.msg_color_preset_paper));
		else if ("user_setup".equals(kind))
			dmgr.showToast(getString(R.string.msg_color_preset_user));
		else if ("night".equals(kind))
			dmgr.showToast(getString(R.string.msg_color_preset_night));
		else if ("gray_invert".equals(kind))
			dmgr.showToast(getString(R.string.msg_color_preset_invert));
		else {
			kind = "day";
			dmgr.showToast(getString(R.string.msg_color_preset_day));
		}
		frame.jdev.setPropertyValue("prf.css.color_preset", kind, true);
		updateBackgroundColor(kind);
		/* Force refresh of dialog' images */
		handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
	}

	public void setFontStyle(String kind) {
		// "next-style" cycles unset, serif, sans, mono, and any other current style, mono
		// included, goes back to unset.
		if (kind == "next-style") {
			kind = "unset";
			String curr_style = frame.jdev.getPropertyValue("prf.css.font_style");
			if (curr_style.equals("unset")) {
				kind = "serif";
			} else if (curr_style.equals("serif")) {
				kind = "sans";
			} else if (curr_style.equals("sans")) {
				kind = "mono";
			}
		}
		// "next-serif" cycles unset, serif, sans and back to unset; any other current style also
		// gives unset.
		if (kind == "next-serif") {
			kind = "unset";
			String curr_style = frame.jdev.getPropertyValue("prf.css.font_style");
			if (curr_style.equals("unset")) {
				kind = "serif";
			} else if (curr_style.equals("serif")) {
				kind = "sans";
			} else if (curr_style.equals("sans")) {
				kind = "unset";
			}
		}
		frame.jdev.setPropertyValue("prf.css.font_style", kind, true);
		/* Force refresh of dialog's images */
		handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
		if ("unset".equals(kind))
			dmgr.showToast(getString(R.string.msg_font_style_unset));
		if ("serif".equals(kind))
			dmgr.showToast(getString(R.string.msg_font_style_serif));
		if ("sans".equals(kind))
			dmgr.showToast(getString(R.string.msg_font_style_sans));
		if ("mono".equals(kind))
			dmgr.showToast(getString(R.string.msg_font_style_mono));
	}

	/**
	 * Acts only on a change: saves the property, shows a toast and relays out the frame, so the
	 * primary view is rebuilt with the new setting.
	 */
	public void setBorderCropMode(boolean on) {
		boolean cropping = ReaderContext.getJniWrapper().getPropertyBool("doc.cropping_enable", false);
		if(cropping != on) {
			ReaderContext.getJniWrapper().setPropertyValue("doc.cropping_enable", Boolean.toString(on), true);
			if (on)
				dmgr.showToast(getString(R.string.msg_crop_margins_on));
			else
				dmgr.showToast(getString(R.string.msg_crop_margins_off));
			setSystemUiVisibility(true);
			handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
		}
	}

	/**
	 * Same pattern as setBorderCropMode, for the doc.cut_in_two_enable property.
	 */
	public void setCutInTwineMode(boolean on) {
		boolean cropping = ReaderContext.getJniWrapper().getPropertyBool("doc.cut_in_two_enable", false);
		if(cropping != on) {
			ReaderContext.getJniWrapper().setPropertyValue("doc.cut_in_two_enable", Boolean.toString(on), true);
			if(on) dmgr.showToast(getString(R.string.msg_cut_in_twine_on));
			else   dmgr.showToast(getString(R.string.msg_cut_in_twine_off));
			setSystemUiVisibility(true);
			handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
		}
	}
	
	/**
	 * Same pattern again, for the doc.pdf_reflow property.
	 */
	public void setReflowMode(boolean on) {
		boolean reflow_is_on = ReaderContext.getJniWrapper().getPropertyBool("doc.pdf_reflow", false);
		if(reflow_is_on != on) {
			ReaderContext.getJniWrapper().setPropertyValue("doc.pdf_reflow", Boolean.toString(on), true);
			if(on) dmgr.showToast(getString(R.string.msg_pdf_reflow_on));
			else   dmgr.showToast(getString(R.string.msg_pdf_reflow_off));
			setSystemUiVisibility(true);
			handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
		}
	}
	public boolean isOrientationLocked() {
		return prf_display_orientation_lock;
	}

	/**
	 * The lock is saved and then applied by checkScreenProps, which calls disableRotation or
	 * enableRotation.
	 */
	public void setOrientationLocked(boolean on) {
		prf_display_orientation_lock = on;
		JniWrapper jdev = ReaderContext.getJniWrapper();
		jdev.setPropertyValue("prf.display.orientation-lock", Boolean.toString(on), true);
		checkScreenProps();
		if (on)
			dmgr.showToast(getString(R.string.msg_orientation_locked));
		else
			dmgr.showToast(getString(R.string.msg_orientation_unlocked));
	}

	/**
	 * The toast names the timeout that applies from now on: the max timeout when locked, the min
	 * timeout when unlocked.
	 */
	public void setBacklightLocked(boolean on) {
		prf_display_backlight_lock = on;
		ReaderContext.getJniWrapper().setPropertyValue("prf.display.backlight-lock", Boolean.toString(on), true);
		checkScreenProps();
		if (on)
			dmgr.showToast(getString(R.string.msg_backlight_locked, prf_display_backlight_max_timeout));
		else
			dmgr.showToast(getString(R.string.msg_backlight_unlocked, prf_display_backlight_min_timeout));
	}

	public boolean isBacklightManual() {
		return prf_display_backlight_manual;
	}

	public float getBacklightValue() {
		return prf_display_backlight_value;
	}

	/**
	 * The change test runs before clamping. The value is clamped to 0..1 and stored with two
	 * decimals in English format so the separator is always '.'; the two writes are saved once
	 * together, and checkScreenProps reads the value back and applies it, raising anything below
	 * 0.10 to 0.10.
	 */
	public void setBacklightManual(boolean manual, float value) {
		if (prf_display_backlight_manual != manual
				|| prf_display_backlight_value != value) {
			prf_display_backlight_manual = manual;
			if (value < 0) value = 0.0f;
			else if(value > 1) value = 1.0f;
			JniWrapper jdev = ReaderContext.getJniWrapper();
			jdev.setPropertyValue("prf.display.backlight-manual", Boolean.toString(manual), false);
			jdev.setPropertyValue("prf.display.backlight-value", String.format(Locale.ENGLISH, "%.2f", value), false);
			jdev.saveSettings("prf");
			checkScreenProps();
			dmgr.updateAll();
			if (value <= ReaderActivity.BACKLITE_SYSTEM_MIN)
				frame.requestRepaint(true);	/* Use native screen copy */
		}
	}
	public boolean isDrawingPageMargins() {
		return draw_page_margins;
	}

	public int getDrawingPageMarginsPoints() {
		return draw_page_margins_points;
	}

	public void setDrawingPageMargins(boolean on, int points) {
		draw_page_margins = on;
		draw_page_margins_points = points;
		frame.requestRepaint(true);	/* Use native screen copy */
	}

	@SuppressLint("NewApi")
	private int getDisplayRotation() {
		// Before Froyo the rotation comes from the older getOrientation call.
		boolean FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
		return !FROYO ? getWindowManager().getDefaultDisplay().getOrientation()
				: getWindowManager().getDefaultDisplay().getRotation();
	}

	/**
	 * Fixes the orientation from prf.display.orientation-mode. Before Froyo the reverse modes map
	 * to plain portrait or landscape; from Froyo on each mode maps exactly, and an unknown mode
	 * locks the current orientation on API 18+ or falls back to no sensor below that.
	 */
	@SuppressLint("NewApi")
	private void disableRotation() {
		/* Disable rotation setting */
		if (Log.V)
			Log.v(TAG, "Set rotation OFF");
		String mode = ReaderContext.getJniWrapper().getPropertyValue("prf.display.orientation-mode");
		int orientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			if ("port".equals(mode) || "revport".equals(mode)) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if ("land".equals(mode) || "revland".equals(mode)) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		} else if ("port".equals(mode)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if ("revport".equals(mode)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		} else if ("land".equals(mode)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else if ("revland".equals(mode)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
		}
		setRequestedOrientation(orientation);
	}

	@SuppressLint("InlinedApi")
	private void enableRotation() {
		/* Enable rotation setting */
		if (Log.V)
			Log.v(TAG, "Set rotation ON");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Each user action keeps the screen on and re-arms the backlight-off message; the timeout is
	 * in minutes, so the default 5 gives 300000 ms unlocked, and 60 gives 3600000 ms locked.
	 */
	public void notifyUserActivity() {
		/* Change brightness with timeout */
		if (frame != null)
			frame.setKeepScreenOn(true);
		long timeout = 60000;
		if (prf_display_backlight_lock)
			timeout *= prf_display_backlight_max_timeout;
		else
			timeout *= prf_display_backlight_min_timeout;
		handler.resendMessageDelayed(MSG_SWITCH_BACKLIGHT_OFF, null, timeout);
	}

	/**
	 * Re-reads every screen preference from the engine, then applies background, orientation,
	 * backlight timeout and brightness in that order.
	 */
	void checkScreenProps() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		prf_display_immersive = jdev.getPropertyBool("prf.gui.immersive", false);
		prf_display_immersive_statusbar = jdev.getPropertyBool("prf.gui.immersive-statusbar", false);
		prf_display_immersive_navigation = jdev.getPropertyBool("prf.gui.immersive-navigation", false);
		prf_display_sbar_show = jdev.getPropertyBool("prf.display.sbar.show", false);
		prf_display_sbar_bottom = jdev.getPropertyBool("prf.display.sbar.bottom", false);
		prf_input_swap_volume_keys  = jdev.getPropertyBool("prf.gui.input.swap_volume_keys", false);
		prf_gui_readrate_show = AppSettings.ReadRate.isEnabled();
		prf_gui_anim_align = jdev.getPropertyBool("prf.gui.anim.align", true);
		prf_gui_anim_type = jdev.getPropertyValue("prf.gui.anim.type").intern();
		updateBackgroundColor(null);

		/* Check skip keys */
		String volume_keys = jdev.getPropertyValue("prf.gui.input.volume_keys");
		prf_input_skip_volume_keys = "bypass".equals(volume_keys);
		prf_input_swap_volume_keys = "useswap".equals(volume_keys);

		/* Check keyguard props */
		prf_display_orientation_lock = jdev.getPropertyBool("prf.display.orientation-lock", false);
		if (prf_display_orientation_lock)
			disableRotation();
		else
			enableRotation();
		prf_display_backlight_lock = jdev.getPropertyBool("prf.display.backlight-lock", false);
		prf_display_backlight_manual = jdev.getPropertyBool("prf.display.backlight-manual", false);
		prf_display_backlight_value = jdev.getPropertyFloat("prf.display.backlight-value", 0.50f);
		prf_display_backlight_min_timeout = jdev.getPropertyFloat("prf.display.backlight-min-timeout", 5.0f);
		prf_display_backlight_max_timeout = jdev.getPropertyFloat("prf.display.backlight-max-timeout", 60.0f);

		/* Set backlight required */
		notifyUserActivity();
		float backlight_value = prf_display_backlight_value;
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// Outside manual mode BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system; manual
		// values are clamped to 0.10..1.0.
		if (!prf_display_backlight_manual) {
			backlight_value = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		} else {
			if (backlight_value < BACKLITE_SYSTEM_MIN)
				backlight_value = BACKLITE_SYSTEM_MIN; // Minimal possible backlight
			else if (backlight_value > 1.0f)
				backlight_value = 1.0f;
		}
		/* Apply brightness */
		if (backlight_value != layout.screenBrightness) {
			if (Log.V)
				Log.v(TAG, "Set brightness value %.2f (for requested %.2f)", backlight_value, prf_display_backlight_value);
			layout.screenBrightness = backlight_value;
			getWindow().setAttributes(layout);
		}
	}

	/**
	 * Cancelled or already processed events are ignored; otherwise each Cmd name is compared with
	 * the action command using ==, and the first hit goes to onAction.
	 */
	@Override
	public void onAppsEvent(Event event) {
		if (!event.cancelled && !event.processed) {
			String act = event.action.getActionCommand();
			if (!act.isEmpty()) {
				for (Cmd c : Cmd.VALUES)
					if (c.name() == act) {
						onAction(null, c);
						break;
					}
			}
		}
	}
	/**
	 * Names are compared with == against Cmd names; when none matches, the frame is only
	 * repainted.
	 */
	public void onAction(String act) {
		if (act == null) {
			/* Do nothing */
		} else {
			for (Cmd c : Cmd.VALUES)
				if (c.name() == act) {
					onAction(null, c);
					return;
				}
			if (frame != null)
				frame.requestRepaint(false);
		}
	}
	public void onAction(Cmd act) {
		onAction(null, act);
	}
	/**
	 * Central command switch. The frame is repainted first; when no view is given, the primary
	 * reader is used, then one found by searchPrimaryReader, and rw can still be null, so most
	 * cases test it.
	 */
	public void onAction(ReaderView rw, Cmd act) {
		if (act == null) {
			/* Do nothing */
		} else {
			frame.requestRepaint(false);
			if (rw == null)
				rw = frame.getPrimaryReader();
			if (rw == null)
				rw = frame.searchPrimaryReader();
			JniWrapper jdev = ReaderContext.getJniWrapper();
			switch (act) {
			// The six paging commands all refresh the view's down state and then pass the command
			// to the view, which does the move.
			case GoScrollUp:
				if (Log.I)
					Log.i(TAG, "scroll up");
				if (rw != null) {
					rw.updateOnDownState();
					rw.onGotoAction(act);
				} break;
			case GoScreenUp:
				if (Log.I)
					Log.i(TAG, "screen up");
				if (rw != null) {
					rw.updateOnDownState();
					rw.onGotoAction(act);
				} break;
			case GoPageUp:
				if (Log.I)
					Log.i(TAG, "page up");
				if (rw != null) {
					rw.updateOnDownState();
					rw.onGotoAction(act);
				} break;
			case GoScrollDn:
				if (Log.I)
					Log.i(TAG, "scroll down");
				if (rw != null) {
					rw.updateOnDownState();
					rw.onGotoAction(act);
				} break;
			case GoScreenDn:
				if (Log.I)
					Log.i(TAG, "screen down");
				if (rw != null) {
					rw.updateOnDownState();
					rw.onGotoAction(act);
				} break;
			case GoPageDn:
				if (Log.I)
					Log.i(TAG, "page down");
				if (rw != null) {
					rw.updateOnDownState();
					rw.onGotoAction(act);
				} break;
			// Jumps to the document start; the jump-back dialog appears unless the bottom toolbar
			// is active.
			case GoDocBegin:
				if (Log.I)
					Log.i(TAG, "doc begin");
				if (rw != null) {
					String uri = jdev.getDocument().getBeginLocation();
					rw.smgr.scrollToUri(uri, true);
					if (!dmgr.hasActiveDialog("bottom_toolbar")) {
						/* Begin of book: Jump back */
						dmgr.showDialog("jump_back_dialog");
					}
				} break;
			case GoDocEnd:
				if (Log.I)
					Log.i(TAG, "doc end");
				if (rw != null) {
					String uri = jdev.getDocument().getEndLocation();
					rw.smgr.scrollToUri(uri, true);
					if (!dmgr.hasActiveDialog("bottom_toolbar")) {
						/* Final of book: Jump forward */
						dmgr.showDialog("jump_back_dialog");
					}
				} break;
			// Pops the saved position behind the current one; the stealth variants skip the
			// jump-back dialog, and an empty history shows a toast instead.
			case NavBackStealth:
			case NavBack:
				if (Log.I)
					Log.i(TAG, "jump back");
				if (rw != null) {
					GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_PageBackTo);
					String uri = ReaderContext
							.popNavBackUri(rw.smgr.getCurrentLocation(false));
					if (uri != null) {
						rw.smgr.scrollToUri(uri, false);
						if (act == Cmd.NavBack && !dmgr.hasActiveDialog("bottom_toolbar")) {
							dmgr.showDialog("jump_back_dialog");
						}
					} else {
						dmgr.showToast(getString(R.string.msg_no_prev_position));
					}
				} break;
			case NavForwardStealth:
			case NavForward:
				if (Log.I)
					Log.i(TAG, "jump forward");
				if (rw != null) {
					GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_PageForwardTo);
					String uri = ReaderContext
							.popNavForwUri(rw.smgr.getCurrentLocation(false));
					if (uri != null) {
						rw.smgr.scrollToUri(uri, false);
						if (act == Cmd.NavForward && !dmgr.hasActiveDialog("bottom_toolbar")) {
							dmgr.showDialog("jump_back_dialog");
						}
					} else {
						dmgr.showToast(getString(R.string.msg_no_next_position));
					}
				} break;
			case DocOpen:
				if (Log.I)
					Log.i(TAG, "opening book...");
				break;
			// The position is saved before closing; the close then reaches notifyStateChange,
			// which finishes the activity unless a new book is being opened.
			case DocClose:
				if (Log.I)
					Log.i(TAG, "closing book...");
				if (rw != null)
					rw.smgr.saveIntoDocProps();
				if (jdev != null)
					jdev.closeDocument();
				break;
			case DocBrowse:
				if (Log.I)
					Log.i(TAG, "browseing book...");
				if (ReaderContext.getDocPath() != null)
					startActivity(new Intent(this, WebViewActivity.class).setData(Uri.fromFile(new File(ReaderContext.getDocPath()))));
				break;
			case SaveState:
				if (Log.I)
					Log.i(TAG, "saving book state...");
				if (jdev != null && rw != null) {
					rw.smgr.saveIntoDocProps();
					dmgr.showToast(getString(R.string.msg_state_saved));
				} break;
			// The export folder is named from the document file name minus its extension:
			// "/books/My.Book.epub" gives "My.Book", and "/books/README", with no dot after the
			// last separator, keeps the whole name.
			case ScreenShot:
				if (Log.I)
					Log.i(TAG, "making screenshots...");
				if (jdev != null && rw != null) {
					final String path = ReaderContext.getDocPath();
					int name_idx = path.lastIndexOf(File.separatorChar) + 1;
					int ext_idx = path.lastIndexOf('.');
					if (name_idx < 0) name_idx = 0;
					if (ext_idx <= name_idx) ext_idx = path.length();
					String fname = path.substring(name_idx, ext_idx);
					final File dir = new File(frame.jdev.getPropertyValue("prf.export.dir"), fname);
					dir.mkdirs();
					// Shots are numbered from 0 in arg1, with the total count, by default 1, in
					// arg2.
					final int count = jdev.getPropertyInt("prf.export.shots_count", 1);
					handler.obtainMessage(MSG_MAKE_SCREENSHOT,0,count, dir).sendToTarget();
				} break;
			// The position and all settings are saved before a manual sync, so the sync sees the
			// current state.
			case SyncWithCloud:
				if (Log.I)
					Log.i(TAG, "sync with cloud...");

				if (SyncManager.isSyncEnabled()) {
					if (rw != null)
						rw.smgr.saveIntoDocProps();
					if (jdev != null)
						jdev.saveSettings("all");
					SyncManager.startManualSync(this);
				} else {
					getDlgMgr().showToast(getString(R.string.msg_cloud_sync_not_enabled));
				}

				break;
			// Toggles the cover display; the position is saved before switching it on.
			case DisplayUsingCover:
				if (Log.I)
					Log.i(TAG, "showing in eInk cover...");
				if (ReaderContext.useCoverDisplay) {
					coverDisplayOff();
				} else {
					if (rw != null)
						rw.smgr.saveIntoDocProps();
					coverDisplayOn();
				} break;
			// The current position is passed as a native location, or null when there is no view.
			case OpenOnReaderFlex:
				if (Log.I)
					Log.i(TAG, "showing in Flex reader...");
				if (ReaderContext.readerFlex != null) {
					String loc = null;
					if (rw != null)
						loc = rw.smgr.getNativeLocation(rw.smgr.getCurrPos());
					ReaderContext.readerFlex.openBook(ReaderContext.getDocPath(), loc);
				} break;
			case ShowAbout:
				if (Log.I)
					Log.i(TAG, "opening about dialog...");
				if (rw != null)
					rw.smgr.saveIntoDocProps();
				GlobalUtils.startAboutActivity(this);
				break;
			case OpenBookshelf:
				if (Log.I)
					Log.i(TAG, "opening bookshelf...");
				if (rw != null)
					rw.smgr.saveIntoDocProps();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_LibraryBack);
				ReaderContext.runBookshelfActivity(this, false);
				break;
			// With a document open, a book request is built from title, authors, file name and
			// ISBN; the stamp is "MD5:" plus the hash only when the hash property is non-empty.
			case OpenReadRate:
				if (Log.I)
					Log.i(TAG, "opening readrate...");
				if (rw != null)
					rw.smgr.saveIntoDocProps();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_ReadRate);
				if (jdev.getDocument() != null) {
					final Document doc = jdev.getDocument();
					final String title = jdev.getPropertyValue("doc.book-title");
					final String authors = doc.getAllAuthorsString("|");
					final String file = new File(ReaderContext.getDocPath()).getName();
					final String isbn = jdev.getPropertyValue("doc.isbn");
					final String md5 = jdev.getPropertyValue("doc.hash128");
					final String stamp = !TextUtils.isEmpty(md5) ? "MD5:"+md5 : null;
					final RRBookIdRequest rr_book_request = new RRBookIdRequest(title, authors, file, isbn, stamp);
					GlobalUtils.launchReadRateBook(this, rr_book_request);
				} else {
					GlobalUtils.startReadRateActivity(this);
				} break;
			case ConfigApplication:
				if (Log.I)
					Log.i(TAG, "config application");
				if (rw != null)
					rw.smgr.saveIntoDocProps();
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_AdvancedSettings);
				Intent intent = new Intent(this, OptionsActivity.class);
				startActivity(intent);
				break;
			case RotationLockOn:
			GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuOrientationLock);
				setOrientationLocked(true);
				break;
			case RotationLockOff:
			GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuOrientationUnLock);
				setOrientationLocked(false);
				break;
			// The analytics event names the state being switched to.
			case RotationLockToggle:
				GA_TrackerCommands.buttonPress(prf_display_orientation_lock
						? GA_TrackerName.Reader_MenuOrientationUnLock
						: GA_TrackerName.Reader_MenuOrientationLock);
				setOrientationLocked(!prf_display_orientation_lock);
				break;
			case BacklightLockOn:
				setBacklightLocked(true);
				break;
			case BacklightLockOff:
				setBacklightLocked(false);
				break;
			case BacklightLockToggle:
				setBacklightLocked(!prf_display_backlight_lock);
				break;
			case BacklightSystem:
				setBacklightManual(false, prf_display_backlight_value);
				break;
			// Each step moves brightness by 0.31, so 0.50 gives 0.81 brighter or 0.19 darker, and
			// setBacklightManual clamps the result to 0..1.
			case BacklightBrighter:
				setBacklightManual(true, prf_display_backlight_value + 0.31f);
			break;
			case BacklightDarker:
				setBacklightManual(true, prf_display_backlight_value - 0.31f);
			break;
			case FullscreenOn:
			case ImmersiveOn:
				setImmersiveMode(true);
			break;
			case FullscreenOff:
			case ImmersiveOff:
				setImmersiveMode(false);
			break;
			case FullscreenToggle:
			case ImmersiveToggle:
				setImmersiveMode(!prf_display_immersive);
			break;
			// The touchless commands show feedback, including the optional touchless dialog.
			case InputTouchlessOn:
				setTouchlessMode("on", true);
				break;
			case InputTouchlessOff:
				setTouchlessMode("off", true);
				break;
			case InputTouchlessToggle:
				setTouchlessMode("toggle", true);
				break;
			// The four input features each take "on", "off", "once" or "toggle"; setInputMode
			// saves on and off per display mode.
			case InputGesturingOn:
				setInputMode(rw, GestureDetector.Feature.GESTURE, "on");
				break;
			case InputGesturingOff:
				setInputMode(rw, GestureDetector.Feature.GESTURE, "off");
				break;
			case InputGesturingOnce:
				setInputMode(rw, GestureDetector.Feature.GESTURE, "once");
				break;
			case InputGesturingToggle:
				setInputMode(rw, GestureDetector.Feature.GESTURE, "toggle");
				break;
			case InputScalingOn:
				setInputMode(rw, GestureDetector.Feature.SCALE, "on");
				break;
			case InputScalingOff:
				setInputMode(rw, GestureDetector.Feature.SCALE, "off");
				break;
			case InputScalingOnce:
				setInputMode(rw, GestureDetector.Feature.SCALE, "once");
				break;
			case InputScalingToggle:
				setInputMode(rw, GestureDetector.Feature.SCALE, "toggle");
				break;
			case InputScrollingOn:
				setInputMode(rw, GestureDetector.Feature.SCROLL, "on");
				break;
			case InputScrollingOff:
				setInputMode(rw, GestureDetector.Feature.SCROLL, "off");
				break;
			case InputScrollingOnce:
				setInputMode(rw, GestureDetector.Feature.SCROLL, "once");
				break;
			case InputScrollingToggle:
				setInputMode(rw, GestureDetector.Feature.SCROLL, "toggle");
				break;
			case InputSelectingOn:
				setInputMode(rw, GestureDetector.Feature.SELECT_TXT, "on");
				break;
			case InputSelectingOff:
				setInputMode(rw, GestureDetector.Feature.SELECT_TXT, "off");
				break;
			case InputSelectingOnce:
				setInputMode(rw, GestureDetector.Feature.SELECT_TXT, "once");
				break;
			case InputSelectingToggle:
				setInputMode(rw, GestureDetector.Feature.SELECT_TXT, "toggle");
				break;
			// Auto-scroll starts or stops only in scroll mode; faster and slower need it already
			// running and scale the shared speed by 1.25, so 100 becomes 125, then 156.25.
			case AutoScrollOn:
				if (rw != null && rw.smgr.dmode == DisplayMode.SCROLL) {
					frame.startAutoScrolling(rw, auto_scroll_speed);
					dmgr.showToast(getString(R.string.msg_scrolling_on));
				} break;
			case AutoScrollFaster:
				if (frame.isAutoScrolling(rw)) {
					auto_scroll_speed *= 1.25f;
					frame.speedupAutoScrolling(rw, auto_scroll_speed);
					dmgr.showToast(getString(R.string.msg_scrolling_faster));
				} break;
			case AutoScrollSlower:
				if (frame.isAutoScrolling(rw)) {
					auto_scroll_speed /= 1.25f;
					frame.speedupAutoScrolling(rw, auto_scroll_speed);
					dmgr.showToast(getString(R.string.msg_scrolling_slower));
				} break;
			case AutoScrollOff:
				if (rw != null && rw.smgr.dmode == DisplayMode.SCROLL) {
					frame.stopAutoScrolling(rw, false);
					dmgr.showToast(getString(R.string.msg_scrolling_off));
				} break;
			case AutoScrollToggle:
				if (rw != null && rw.smgr.dmode == DisplayMode.SCROLL) {
					if (frame.isAutoScrolling(rw)) {
						frame.stopAutoScrolling(rw, false);
						dmgr.showToast(getString(R.string.msg_scrolling_off));
					} else {
						frame.startAutoScrolling(rw, auto_scroll_speed);
						dmgr.showToast(getString(R.string.msg_scrolling_on));
					}
				} break;
			// Reflow changes are made only while a reader view exists.
			case PDFReflowOn:
				if (rw != null)
					setReflowMode(true);
				break;
			case PDFReflowOff:
				if (rw != null)
					setReflowMode(false);
				break;
			case PDFReflowToggle:
				if (rw != null)
					setReflowMode(!jdev.getPropertyBool("doc.pdf_reflow", false));
				break;
			case DlgSearch:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_Search);
				if (rw != null)
					dmgr.showSearchDialog(null);
				break;
			// A fresh edit set in stick mode is created before the bookmark editor opens.
			case DlgEditMarks:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuNotes);
				ReaderContext.bookmarkEditInfo = new BookmarkEditInfo();
				ReaderContext.bookmarkEditInfo.stick_mode = true;
				dmgr.showEditBookmarkDialog();
				break;
			case DlgDisplayModes:
				if (frame != null)
					dmgr.showDisplayModesDialog();
				break;
			case DlgSelectFont:
				if (frame != null)
					dmgr.showSelectFontDialog();
				break;
			// Each scale or mode command rebuilds the primary view and refreshes the dialogs 50 ms
			// later.
			case DscaleOrigScale:
				showDisplayScale(DisplayScale.ORIGINAL);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case DscaleFitWidth:
				showDisplayScale(DisplayScale.FIT_WIDTH);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case DscaleFitHeight:
				showDisplayScale(DisplayScale.FIT_HEIGHT);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case DscaleFitScreen:
				showDisplayScale(DisplayScale.FIT_PAGE);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case DmodeScreen:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuPageModes_Page);
				showDisplayMode(DisplayMode.SCREEN);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case DmodeBook:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuPageModes_2Page);
				showDisplayMode(DisplayMode.BOOK);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case DmodeScroll:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuPageModes_Scroll);
				showDisplayMode(DisplayMode.SCROLL);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case DmodeScrollAuto:
				if (rw != null && rw.smgr.dmode == DisplayMode.SCROLL) {
					if (frame.isAutoScrolling(rw)) {
						frame.stopAutoScrolling(rw, false);
					} else {
						frame.startAutoScrolling(rw, -100.0f);
					}
				} break;
			case DzoomAuto:
				frame.toggleAutoZoom(null, null);
				frame.requestRepaint(false);
				break;
			// The column overlay toggles only in paginated mode; in other modes it is forced off.
			case ShowColumns:
				if (rw != null) {
					if (rw.smgr.pagination == DisplayPagination.PAGINATED) {
						frame.show_autodetected_culumns = !frame.show_autodetected_culumns;
					} else {
						frame.show_autodetected_culumns = false;
					}
					frame.requestRepaint(false);
				} break;
			case ShowToolbars:
				if (frame != null)	dmgr.showToolbars();
				break;
			case ShowDashbar:
				if (frame != null)	dmgr.showDashbar();
				break;
			case ShowDiskbar:
				if (frame != null)	dmgr.showDiskbar();
				break;
			case ShowAllBars:
				if (frame != null) {
					dmgr.showToolbars();
					dmgr.showDiskbar();
				} break;
			case ShowCropEditor:
				if (frame != null) {
					// The crop editor works on the last drawn page; its view is created only once,
					// at that page, and then loaded with the book's crop rectangle and the "all"
					// target.
					ReaderContext.crop_dlg_pgno = ReaderContext.last_drawn_vpage;
					// The editor shows the page read whole, with the crop frame on it (all of the
					// page until a crop is set).
					if (frame.getCropEditor() == null) {
						DisplayParams params = new DisplayParams();
						params.displayRole = DisplayRole.CROP_EDITOR;
						params.init_location = "pbr:/visual?page=" + ReaderContext.crop_dlg_pgno;
						frame.createReaderView(params);
					}
					if (frame.getCropEditor() != null)
						toCropEditor(frame.getCropEditor().smgr, ReaderContext.book_crop_rect.isEmpty() ? new RectF(0, 0, 1, 1)
								: ReaderContext.book_crop_rect, "all", ReaderContext.crop_dlg_pgno);
					dmgr.showCropEditor();
				} break;
			case BorderCropOn:
				setBorderCropMode(true);
				break;
			case BorderCropOff:
				setBorderCropMode(false);
				break;
			case BorderCropToggle:
				setBorderCropMode(!frame.jdev.getPropertyBool("doc.cropping_enable", false));
				break;
			case CutInTwineOn:
				setCutInTwineMode(true);
				break;
			case CutInTwineOff:
				setCutInTwineMode(false);
				break;
			case CutInTwineToggle:
				setCutInTwineMode(!frame.jdev.getPropertyBool("doc.cut_in_two_enable", false));
				break;
			case EditXGUI:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case EditThemes:
				break;
			// startTOCAnimation gets index 0 for book info, 1 for the TOC, 2 for notes and 3 for
			// bookmarks; DlgTOC passes -1.
			case ShowBookInfo:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_BookCard);
				startTOCAnimation(0,0,0,true,false);
				break;
			case ShowTOC:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_TOC);
				startTOCAnimation(1,0,0,true,false);
				break;
			case ShowNotes:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesList);
				startTOCAnimation(2,0,0,true,false);
				break;
			case ShowBookmarks:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesList);
				startTOCAnimation(3,0,0,true,false);
				break;
			case BookmarkOn:
				setScreenBookmark("on");
				break;
			case BookmarkOff:
				setScreenBookmark("off");
				break;
			case BookmarkToggle:
				setScreenBookmark("toggle");
				break;
			case DlgTOC:
				startTOCAnimation(-1,0,0,true,false);
				break;
			// The control dialog is shown first, then TTS is initialized through the TTSInitialize
			// case.
			case DlgTTS:
				if (frame != null) {
					dmgr.showDialog("tts_control_dialog");
					onAction(rw, Cmd.TTSInitialize);
				}
				break;
			case TTSInitialize:
				// A DRM copy limit of exactly 0 blocks TTS and closes its dialog; the default -1,
				// used when the property is absent, does not block.
				if(jdev.getPropertyInt("doc.drm.copy_chars",-1)==0) {
					getDlgMgr().showToast(getString(R.string.txt_not_allowed_by_drm));
					dmgr.closeDialog("tts_control_dialog");
					break;
				}

				// The engine list is refreshed before opening TTS, which binds to the current
				// view's screen manager.
				if (jdev.getTTS() == null) {
					TTSEngineInfo.updateTTSEngines(this, null, false);
					if (rw != null)
						jdev.openTTS(this, rw.smgr);
				} break;
			case TTSPlay:
			case TTSPlayTo:
				if (jdev.getTTS() != null) {
					ScrTTS tts = jdev.getTTS();
					final ScrSelection ssel = ReaderContext.ctx_dlg_ssel;
					// A live selection sets the play range; a generic selection is marked deleted
					// once used, and TTSPlayTo passes true to playActor.
					if (ssel != null && !ssel.is_deleted && !ssel.isNativeReleased()) {
						tts.playFromUri = ssel.getStartUri();
						tts.playUptoUri = ssel.getStopUri();
						if (ssel.type == SelectionType.GENERIC)
							ssel.is_deleted = true;
					} tts.playActor(act == Cmd.TTSPlayTo);
				} break;
			case TTSPause:
				if (jdev.getTTS() != null)
					jdev.getTTS().pauseActor(false);
				break;
			case TTSResume:
				if (jdev.getTTS() != null)
					jdev.getTTS().resumeActor();
				break;
			case TTSStop:
				if (jdev.getTTS() != null)
					jdev.getTTS().stopActor();
				break;
			case TTSShutdown:
				if (jdev.getTTS() != null)
					jdev.closeTTS();
				break;
			// From ICS on the system TTS settings are opened by action, earlier by explicit
			// component; if the start fails, a toast says so.
			case TTSSystemSettings:
				intent = new Intent();
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						intent.setAction("com.android.settings.TTS_SETTINGS");
					} else {
						intent.setAction(Intent.ACTION_MAIN);
						intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings"));
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (Exception e) {
					Log.e(TAG, e, "Cannot start system TTS settings");
					dmgr.showToast("Cannot start system TTS settings for your version of android");
				} break;
			case TTSScanEngines:
				TTSEngineInfo.updateTTSEngines(this, ( rw == null ? null : rw.smgr ), true);
				break;
			case ColorPresetDay:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuColorMode_Day);
				setColorTheme("day");
				break;
			case ColorPresetNight:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuColorMode_Night);
				setColorTheme("night");
				break;
			case ColorPresetPaper:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuColorMode_Serpia);
				setColorTheme("newspaper");
				break;
			case ColorPresetUser:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuColorMode_Grey);
				setColorTheme("user_setup");
				break;
			case ColorPresetInvert:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuColorMode_Invert);
				setColorTheme("gray_invert");
				break;
			case FontStyleSerif:
				setFontStyle("serif");
				break;
			case FontStyleSans:
				setFontStyle("sans");
				break;
			case FontStyleToggle:
				setFontStyle("next-style");
				break;
			case FontSerifToggle:
				setFontStyle("next-serif");
				break;
			// The crop target changes only while the crop editor is the current mode, but the
			// dialogs are refreshed in every case.
			case CropTargetWholeDoc:
				if(ReaderContext.getMode() == ReaderMode.CROP_EDITOR)
					ReaderContext.crop_dlg_mode = "all";
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case CropTargetInterlaced:
				if(ReaderContext.getMode() == ReaderMode.CROP_EDITOR)
					ReaderContext.crop_dlg_mode = "interlaced";
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case CropTargetCurrPage:
				if(ReaderContext.getMode() == ReaderMode.CROP_EDITOR)
					ReaderContext.crop_dlg_mode = "curr";
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case CropTargetAuto:
				if(ReaderContext.getMode() == ReaderMode.CROP_EDITOR)
					ReaderContext.crop_dlg_mode = "auto";
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case CropTargetReset:
				if(ReaderContext.getMode() == ReaderMode.CROP_EDITOR)
					ReaderContext.crop_dlg_mode = "reset";
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case CropTargetNone:
				if(ReaderContext.getMode() == ReaderMode.CROP_EDITOR)
					ReaderContext.crop_dlg_mode = "none";
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			default:
				Log.e(TAG, "unimplemented command %s", act);
				break;
			}
		}
	}

	/**
	 * Builds a broadcast for a command: the action is the command prefix plus the Cmd name,
	 * limited to this package, and the Cmd ordinal as request code keeps one PendingIntent per
	 * command.
	 */
	private PendingIntent makeBroadcastIntent(Cmd cmd) {
		Intent cmdintent = new Intent("com.cyvevo.bookviewer.cmd." + cmd.name());
		cmdintent.setPackage(getPackageName());
		return PendingIntent.getBroadcast(ReaderActivity.this, cmd.ordinal(), cmdintent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The activity variant reaches onNewIntent, whose command branch strips the prefix and runs
	 * the Cmd.
	 */
	private PendingIntent makeActivityIntent(Cmd cmd) {
		Intent cmdintent = new Intent(ReaderActivity.this, getClass());
		cmdintent.setAction("com.cyvevo.bookviewer.cmd." + cmd.name());
		cmdintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(ReaderActivity.this, cmd.ordinal(), cmdintent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Registered for media-button broadcasts together with the TTS command receiver while TTS is
	 * initialized.
	 */
	public final MediaButtonReceiver mediaButtonReceiver = new MediaButtonReceiver();

	/** Runs the commands that the TTS notification's buttons broadcast. */
	private final BroadcastReceiver ttsCmdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action suffix after the command prefix is mapped back to a Cmd, as in
			// onNewIntent.
			onAction(Cmd.valueOfString(intent.getAction().substring("com.cyvevo.bookviewer.cmd.".length())));
		}
	};
	/**
	 * Guards against registering both receivers twice; it is cleared when they are unregistered.
	 */
	private boolean tts_controls_registered;

	/**
	 * Keeps the TTS notification in step with the player: paused offers Resume and Stop, playing
	 * offers Pause and Stop, and initialized but idle offers Play and Exit. Every variant uses the
	 * same tag and id, so each replaces the last; tapping its body opens the reader with NoOp.
	 */
	public void onTTSStatusChange() {
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		final JniWrapper jdev = ReaderContext.getJniWrapper();
		final ScrTTS tts = jdev.getTTS();

		if (tts != null && tts.isInitialized()) {
			if (!tts_controls_registered) {
				IntentFilter cmds = new IntentFilter();
				for (Cmd c : new Cmd[] { Cmd.TTSPlay, Cmd.TTSPause, Cmd.TTSResume, Cmd.TTSStop, Cmd.TTSShutdown })
					cmds.addAction("com.cyvevo.bookviewer.cmd." + c.name());
				registerReceiver(ttsCmdReceiver, cmds);
				registerReceiver(mediaButtonReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
				tts_controls_registered = true;
			}
			// The channel is created before any notify, as required on Android 8 and later.
			NotificationHelper.createNotificationChannel();
			if (tts.isStarted() && tts.isPaused()) {
				Bitmap icon = ((BitmapDrawable)myResources.getDrawable(R.drawable.icon_media_pause_on)).getBitmap();
				NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new NotificationCompat.Builder(ReaderActivity.this, "pbplay")
						.setSmallIcon(R.drawable.sa_ic_statusbar_sync_error)
						.setLargeIcon(icon)
						.setContentTitle("Reader TTS")
						.setContentIntent(makeActivityIntent(Cmd.NoOp))
						.setAutoCancel(false)
						.setOngoing(true)
						.addAction(R.drawable.icon_media_resume_on, "Resume", makeBroadcastIntent(Cmd.TTSResume))
						.addAction(R.drawable.icon_media_stop_on, "Stop", makeBroadcastIntent(Cmd.TTSStop))
						.build();
				notificationManager.notify(TAG, TTS_NOTIFICATION_ID, notification);
			} else if (tts.isStarted()) {
				Bitmap icon = ((BitmapDrawable)myResources.getDrawable(R.drawable.icon_media_play_on)).getBitmap();
				NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new NotificationCompat.Builder(ReaderActivity.this, "pbplay")
						.setSmallIcon(R.drawable.sa_ic_statusbar_sync_error)
						.setLargeIcon(icon)
						.setContentTitle("Reader TTS")
						.setContentIntent(makeActivityIntent(Cmd.NoOp))
						.setAutoCancel(false)
						.setOngoing(true)
						.addAction(R.drawable.icon_media_pause_on, "Pause", makeBroadcastIntent(Cmd.TTSPause))
						.addAction(R.drawable.icon_media_stop_on, "Stop", makeBroadcastIntent(Cmd.TTSStop))
						.build();
				notificationManager.notify(TAG, TTS_NOTIFICATION_ID, notification);
			} else {
				Bitmap icon = ((BitmapDrawable)myResources.getDrawable(R.drawable.icon_media_volume)).getBitmap();
				NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new NotificationCompat.Builder(ReaderActivity.this, "pbplay")
						.setSmallIcon(R.drawable.sa_ic_statusbar_sync_error)
						.setLargeIcon(icon)
						.setContentTitle("Reader TTS")
						.setContentIntent(makeActivityIntent(Cmd.NoOp))
						.setAutoCancel(false)
						.setOngoing(true)
						.addAction(R.drawable.icon_media_play_on, "Play", makeBroadcastIntent(Cmd.TTSPlay))
						.addAction(R.drawable.icon_abort, "Exit", makeBroadcastIntent(Cmd.TTSShutdown))
						.build();
				notificationManager.notify(TAG, TTS_NOTIFICATION_ID, notification);
			}
		} else {
			/* Unregister controls */
			try { unregisterReceiver(mediaButtonReceiver); }
			catch(IllegalArgumentException ex) { }
			try { unregisterReceiver(ttsCmdReceiver); }
			catch(IllegalArgumentException ex) { }
			tts_controls_registered = false;
			dmgr.closeDialog("tts_control_dialog");
			ReaderContext.cleanScrContext();
			nm.cancel(TAG, TTS_NOTIFICATION_ID);
		}
	}

	/**
	 * has_marks is true when any visible mark selection is on the primary view. "toggle" resolves
	 * against it, and a request that matches the current state does nothing.
	 */
	public void setScreenBookmark(String act) {
		if (frame == null)
			return;
		ReaderView rw = frame.getPrimaryReader();
		if (rw == null)
			return;

		boolean has_marks = false;
		for (ScrSelection ss : rw.smgr.getAllSelections()) {
			if (ss.is_mark && ss.is_visible) {
				has_marks = true;
				break;
			}
		}

		if (act == "toggle") {
			act = has_marks ? "off" : "on";
		}

		if (act == "on" == has_marks) {
			/* Nothing to do */
		} else if (act == "on") {
			// A new mark is placed at the current location unless a mark bookmark already has that
			// exact URI; it gets no color and no text.
			String anchor = rw.smgr.getCurrentLocation(false);
			if (anchor != null && anchor.length() != 0) {
				Document doc = ReaderContext.getDocument();
				for (BookmarkItem bm : doc.getBookmarks()) {
					if (bm.isMark() && anchor.equals(bm.getUri())) {
						dmgr.showToast(getString(R.string.msg_bookmark_already_set));
						return;
					}
				}
				BookmarkItem bm = doc.newBookmark(anchor, null, null);
				bm.setAnchorUri(anchor);
				bm.setText(null);
				bm.setTime(System.currentTimeMillis());
				bm.setColor(BookmarkColor.NONE);
				bm.setMark(true);
				bm.save();
				bm.updateSelections();
				dmgr.updateAll();
				dmgr.updateAll();
				dmgr.requestRepaint(true);
			}
		} else { /* off */
			// Each visible mark is removed: a bookmark with text or elements only loses its mark
			// flag, one without is deleted, and a selection with no live bookmark is released.
			Document doc = ReaderContext.getDocument();
			for (ScrSelection ss : rw.smgr.getAllSelections()) {
				if (ss.is_mark && ss.is_visible) {
					BookmarkItem bm = doc.getBookmark(ss.getIndex());
					if (bm != null && !bm.isDeleted()) {
						if (bm.hasText() || bm.getElements().length > 0) {
							bm.setMark(false);
							bm.save();
							bm.updateSelections();
						} else {
							bm.setDeleted(true);
							bm.updateSelections();
							doc.delBookmark(bm);
						}
					} else {
						ss.release();
					}
				}
			}
			dmgr.updateAll();
			dmgr.requestRepaint(true);
		}
	}

	/**
	 * Cover mode uses a fixed 480x800 or 800x480 screen, chosen by the current configuration
	 * orientation, and pins the orientation to match the display rotation.
	 */
	private void coverDisplayOn() {
		if (ReaderContext.useCoverDisplay)
			return;
		boolean coverDisplayPortrait;
		Configuration cfg = getResources().getConfiguration();
		coverDisplayPortrait = (cfg.orientation == Configuration.ORIENTATION_PORTRAIT);
		if (coverDisplayPortrait) {
			/* 480x800 */
			ReaderContext.coverDisplayPortrait = true;
			ReaderContext.coverDisplayWidth = 480;
			ReaderContext.coverDisplayHeight = 800;
		} else {
			/* 800x480 */
			ReaderContext.coverDisplayPortrait = false;
			ReaderContext.coverDisplayWidth = 800;
			ReaderContext.coverDisplayHeight = 480;
		}
		ReaderContext.useCoverDisplay = true;
		ReaderContext.coverWaitingScreenUnlock = true;

		int rotation = getDisplayRotation();
		ReaderContext.coverMonitor.coverMonitorOn(rotation);

		if (coverDisplayPortrait) {
			// Portrait pins reverse portrait at ROTATION_90 or ROTATION_180; landscape pins plain
			// landscape at ROTATION_0 or ROTATION_90 and reverse landscape otherwise.
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		if (Log.D)
			Log.d(TAG, "coverDisplayOn()");
		/* Screen size changed */
		frame.onPause();
		frame.onDestroy();
		frame.setupScreenSize(
				ReaderContext.coverDisplayWidth,
				ReaderContext.coverDisplayHeight);
		frame.onResume();
	}

	/**
	 * Leaves cover mode: the frame is rebuilt at its own size, checkScreenProps restores
	 * orientation and brightness, and the primary view is created again.
	 */
	private void coverDisplayOff() {
		if (!ReaderContext.useCoverDisplay)
			return;
		ReaderContext.useCoverDisplay = false;
		ReaderContext.coverMonitor.coverMonitorOff();

		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		if (Log.D)
			Log.d(TAG, "coverDisplayOff()");
		/* Screen size changed */
		frame.onPause();
		frame.onDestroy();
		frame.setupScreenSize(frame.getWidth(), frame.getHeight());
		checkScreenProps();
		frame.onResume();
		createPrimaryView();
	}

	/**
	 * "toggle" reads the current touchless state and recurses with the opposite value; the dialog
	 * appears only with with_dialog and prf.gui.touchless.dialog set, which defaults to true.
	 */
	public void setTouchlessMode(String act, boolean with_dialog) {
		if (frame == null || frame.gesture_detector == null)
			return;
		if (act == "toggle") {
			boolean on = frame.gesture_detector.isFeatureEnabled(GestureDetector.Feature.TOUCHLESS);
			setTouchlessMode(on ? "off" : "on", with_dialog);
		} else if (act == "on") {
			frame.gesture_detector.setFeature(GestureDetector.Feature.TOUCHLESS, true);
			if (with_dialog) {
				dmgr.showToast(getString(R.string.msg_touchscreen_off));
				if (frame.jdev.getPropertyBool("prf.gui.touchless.dialog", true))
					dmgr.showDialog("touchless_mode_dialog");
			}
		} else if (act == "off") {
			frame.gesture_detector.setFeature(GestureDetector.Feature.TOUCHLESS, false);
			if (with_dialog) {
				dmgr.showToast(getString(R.string.msg_touchscreen_on));
				dmgr.closeDialog("touchless_mode_dialog");
			}
		}
	}

	/**
	 * "once" forces the feature without saving it; "toggle" recurses. On and off are saved under
	 * prf.gui.input plus a display-mode part plus the feature, so scaling on in scroll mode stores
	 * "true" in prf.gui.input.scrl.scaling.
	 */
	private void setInputMode(ReaderView rw, GestureDetector.Feature feature, String act) {
		if (frame == null || frame.gesture_detector == null) {
			return;
		} else if (act == "once") {
			frame.gesture_detector.setFeatureForced(feature, true);
			dmgr.showToast(feature + " ONCE");
			return;
		} else if (act == "toggle") {
			boolean on = frame.gesture_detector.isFeatureEnabled(feature);
			setInputMode(rw, feature, on ? "off" : "on");
			return;
		} else if (act == "on") {
			frame.gesture_detector.setFeature(feature, true);
			if (feature == GestureDetector.Feature.TOUCHLESS) {
				dmgr.showToast(getString(R.string.msg_touchscreen_off));
				if (frame.jdev.getPropertyBool("prf.gui.touchless.dialog", true))
					dmgr.showDialog("touchless_mode_dialog");
			} else dmgr.showToast(feature + " ON");
		} else if (act == "off") {
			frame.gesture_detector.setFeature(feature, false);
			if (feature == GestureDetector.Feature.TOUCHLESS) {
				dmgr.showToast(getString(R.string.msg_touchscreen_on));
				dmgr.closeDialog("touchless_mode_dialog");
			} else dmgr.showToast(feature + " OFF");
		} else return; /* Unsupported argument */
		/* Common propery saving code */
		String prop = "prf.gui.input.";
		// Page mode at FIT_PAGE shares the screen prefix; in DEFAULT mode nothing is saved, and
		// with no view the mode part is left out.
		if (rw != null) {
			switch (rw.smgr.dmode) {
			case SCROLL: prop += "scrl."; break;
			case PAGE:   prop += rw.smgr.dscale == DisplayScale.FIT_PAGE?"scrn.":"page."; break;
			case SCREEN:
			case BOOK:   prop += "scrn."; break;
			case DEFAULT:return;
			}
		} switch (feature) {
		case GESTURE:  	prop += "gesturing"; break;
		case SCALE:  	prop += "scaling"; break;
		case SCROLL:  	prop += "scrolling"; break;
		case SELECT_TXT:prop += "selecting"; break;
		default: return;
		}
		JniWrapper jdev = ReaderContext.getJniWrapper();
		jdev.setPropertyValue(prop, (act=="on"?"true":"false"), true);
	}

	/**
	 * Returns false only when no search exists. Moving within 10 hits of the end of the found
	 * results resumes the search: with 50 forward hits, index 41 does, and backward uses the
	 * negated index the same way.
	 */
	public boolean searchAdvance(boolean forward) {
		boolean advance = false;
		ScrSearch srch = frame.getScrSearch();
		if (srch == null) { /* Cannot search */ }
		else if (forward) {
			advance = true;
			srch.showNextSelection();
			if (srch.getSelectionIndex() > srch.getForwardCount() - 10)
				srch.searchResume();
		} else {
			advance = true;
			srch.showPrevSelection();
			if (-srch.getSelectionIndex() > srch.getBackwardCount() - 10)
				srch.searchResume();
		}
		return advance;
	}

	/** Called on the "Back" key. */
	@Override
	public void onBackPressed() {
		try {
			if (frame != null) {
				// The frame handles back first; if it does not, the position is saved, the
				// document closed and the bookshelf opened.
				if(!frame.onBackPressed()) {
					ReaderView rw = frame.getPrimaryReader();
					if (rw != null) {
						rw.smgr.saveIntoDocProps();
					}
					ReaderContext.getJniWrapper().closeDocument();
					ReaderContext.runBookshelfActivity(this, true);
				}
			} else {
				super.onBackPressed();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex, "Error in onBackPressed");
		}
	}

	/**
	 * Volume keys are left to default handling when set to bypass, when they come from virtual
	 * hard keys, or while TTS is active.
	 */
	private boolean ignoreVolumeKeys(KeyEvent event) {
		return prf_input_skip_volume_keys
				|| 0 != (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY)
				|| ReaderContext.getJniWrapper().getTTS() != null;
	}

	/* Implements common part of onKeyDown and disptchKeyEvent. */
	public final boolean onKey(int keyCode, KeyEvent event) {
		// Shared key handler; any key counts as user activity, and actions fire only on a
		// non-cancelled ACTION_DOWN.
		boolean ret = false;
		notifyUserActivity();
		boolean process = event.getAction() == KeyEvent.ACTION_DOWN
				&& 0 == (event.getFlags() & KeyEvent.FLAG_CANCELED);
		boolean autorepeat_process = true;
		if(Log.V)
			Log.v(TAG, "onKey " + keyCode + " down at "+event.getDownTime()
					+ "; time delta " + (event.getEventTime() - event.getDownTime()));
		// For a held key the down time in 500 ms steps must reach the number of actions already
		// fired: the first fires at once, the next at 500 ms, the third at 1000 ms, so a held key
		// pages about twice a second.
		if (autorepeat_key_code == keyCode) {
			/* Check autorepeat for up-keys counting cutrend event delta */
			if (event.getAction() == KeyEvent.ACTION_UP) {
				autorepeat_key_code = 0;
				autorepeat_process = true;
			} else {
				long delta = event.getEventTime() - event.getDownTime();
				long cnt = (int) (delta / 500);
				autorepeat_process = (cnt >= autorepeat_key_count);
			}
		}
//Common keys
		if (keyCode == KeyEvent.KEYCODE_SEARCH
				&& !ReaderContext.useCoverDisplay) {
			if (process) onAction(Cmd.DlgSearch);
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU
				&& !ReaderContext.useCoverDisplay) {
			if (process) onAction(Cmd.ShowAllBars);
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			// A new key restarts the repeat count; while the search results dialog is open, the
			// arrows step through hits instead of paging.
			if (autorepeat_key_code != keyCode) {
				autorepeat_key_code = keyCode;
				autorepeat_key_count = 0;
			}
			if (process && autorepeat_process) {
				if(isFragmentStarted("search_more_dialog"))
					searchAdvance(true);
				else
					onAction(Cmd.GoScreenDn);
				autorepeat_key_count++;
			}
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (autorepeat_key_code != keyCode) {
				autorepeat_key_code = keyCode;
				autorepeat_key_count = 0;
			}
			if (process && autorepeat_process) {
				if(isFragmentStarted("search_more_dialog"))
					searchAdvance(false);
				else
					onAction(Cmd.GoScreenUp);
				autorepeat_key_count++;
			}
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Volume up pages down and volume down pages up unless swapped.
			ret = !ignoreVolumeKeys(event);
			if(ret) {
				if (autorepeat_key_code != keyCode) {
					autorepeat_key_code = keyCode;
					autorepeat_key_count = 0;
				}
				if (process && autorepeat_process) {
					if(isFragmentStarted("search_more_dialog"))
						searchAdvance(!prf_input_swap_volume_keys);
					else
						onAction(prf_input_swap_volume_keys?Cmd.GoScreenUp:Cmd.GoScreenDn);
					frame.requestRepaint(true);	/* Use native screen copy */
					autorepeat_key_count++;
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			ret = !ignoreVolumeKeys(event);
			if(ret) {
				if (autorepeat_key_code != keyCode) {
					autorepeat_key_code = keyCode;
					autorepeat_key_count = 0;
				}
				if (process && autorepeat_process) {
					if(isFragmentStarted("search_more_dialog"))
						searchAdvance(prf_input_swap_volume_keys);
					else
						onAction(prf_input_swap_volume_keys?Cmd.GoScreenDn:Cmd.GoScreenUp);
					frame.requestRepaint(true);	/* Use native screen copy */
					autorepeat_key_count++;
				}
			}
		} else {
			if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
				ScrTTS tts = ReaderContext.getJniWrapper().getTTS();
				if (tts != null) onAction(Cmd.TTSStop);
			}
			if (keyCode == KeyEvent.KEYCODE_MEDIA_EJECT) {
				ScrTTS tts = ReaderContext.getJniWrapper().getTTS();
				if (tts != null) onAction(Cmd.TTSShutdown);
			}
			// Other keys are consumed only in cover mode; media stop and eject control TTS when a
			// session exists.
			ret = ReaderContext.useCoverDisplay;
		}
		return ret;
	}

	/* From android.app.Activity */
	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		// A key that onKey consumes never reaches the default dispatch.
		if(onKey(event.getKeyCode(), event)) return true;
		else return super.dispatchKeyEvent(event);
	}
	/* From android.app.Activity */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(onKey(keyCode, event)) return true;
		else return super.onKeyDown(keyCode, event);
	}
	/* From android.app.Activity */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(onKey(keyCode, event)) return true;
		else return super.onKeyUp(keyCode, event);
	}

	public static void runCommandAssigner(Context context,
			String sel_name,	OnCommandAssign assigner) {
 		// Preselects the command whose name equals sel_name, if any; choosing a child passes its
 		// Cmd to the assigner and dismisses the dialog.
 		Cmd selected = null;
		if(sel_name != null)
			for(Cmd c : Cmd.VALUES)
				if(c.name().equals(sel_name)) {
					selected = c;
					break;
				}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Select command");
		ExpandableListView myList = new ExpandableListView(context);
		final CmdListAdapter myAdapter = new CmdListAdapter(context, selected);
		myList.setAdapter(myAdapter);
		builder.setView(myList);
		final AlertDialog dialog = builder.create();
		myList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Cmd cmd = (Cmd)myAdapter.getChild(groupPosition, childPosition);
				assigner.onAssign(cmd);
				dialog.dismiss();
				return false;
			}
		});
		dialog.show();
	}

	void showDisplayScale(DisplayScale scale) {
		if (frame == null) return;
		ReaderView rw = frame.getPrimaryReader();
		// The view is rebuilt when none exists, the scale differs, or the page zoom is not 1;
		// FIT_WIDTH turns default or screen mode into page mode, and FIT_PAGE turns default or
		// page mode into screen mode.
		if (rw == null || scale != rw.smgr.dscale || rw.smgr.getScalePage() != 1.0f) {
			DisplayParams params = new DisplayParams();
			params.displayRole = DisplayRole.PRIMARY;
			DisplayMode dmode = (rw == null ? DisplayMode.DEFAULT : rw.smgr.dmode);
			if( (dmode == DisplayMode.DEFAULT || dmode == DisplayMode.SCREEN)
					&& scale == DisplayScale.FIT_WIDTH ) dmode = DisplayMode.PAGE;
			else if( (dmode == DisplayMode.DEFAULT || dmode == DisplayMode.PAGE)
					&& scale == DisplayScale.FIT_PAGE )  dmode = DisplayMode.SCREEN;
			params.displayMode = dmode;
			params.displayScale = scale;
			params.scalePage = 1.0f;
			// Zoom is reset to 1 and the font size kept, 12 with no view; the new view starts at
			// the last read position.
			params.font_size = rw == null ? 12.0f : rw.smgr.getFontSize();
			params.init_location = frame.jdev.getPropertyValue("doc.last_read_position");
			frame.createReaderView(params);
		}
	}

	void showDisplayMode(DisplayMode dmode) {
		if (frame == null) return;
		ReaderView rw = frame.getPrimaryReader();
		// Only a different mode rebuilds the view, carrying over scale, zoom and font size; the
		// parameters are saved to the document afterwards.
		if (rw == null || dmode != rw.smgr.dmode) {
			DisplayParams params = new DisplayParams();
			params.displayRole = DisplayRole.PRIMARY;
			params.displayMode = dmode;
			if(rw != null) {
				params.displayScale = rw.smgr.dscale;
				params.scalePage = rw.smgr.getScalePage();
				params.font_size = rw.smgr.getFontSize();
			}
			params.init_location = frame.jdev.getPropertyValue("doc.last_read_position");
			frame.createReaderView(params);
			params.saveIntoDocProps(frame.jdev);
		}
	}

	/**
	 * Queued 100 ms ahead and only while that help has not been shown.
	 */
	public void showHelpOnce(int help_id) {
		HelpOnceInfo info = HelpOnceInfo.getHelpInfo(help_id);
		if (info != null && !info.isShown())
			handler.resendMessageDelayed(MSG_HELP_SHOW_ONCE, info, 100);
	}

	/**
	 * Asks whether to install the dictionary app; Yes opens its store page, through the store
	 * app's own scheme when the store package is installed and a web page otherwise.
	 */
	private void showGoldenDictInstallDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.install_goldendict_q);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String link_to_app;
				PackageManager pm = getPackageManager();
				List<ApplicationInfo> packages = pm.getInstalledApplications(0);
				boolean installed_google_market = false;
				for (ApplicationInfo ai : packages)
					if (ai.packageName.equals("com.android.vending")) {
						installed_google_market = true;
						break;
					}
				if (installed_google_market)
					link_to_app = "market://details?id=mobi.goldendict.android.free";
				else
					link_to_app = "https://play.google.com/store/apps/details?id=mobi.goldendict.android.free";
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				browserIntent.addCategory(Intent.CATEGORY_DEFAULT);
				browserIntent.setData(Uri.parse(link_to_app));
				try {
					startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "not found app for golden dict installation", e);
				} dialog.dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}

	private boolean isInstalledGoldenDict() {
		String goldenFree = "mobi.goldendict.android.free";
		String goldenPay  = "mobi.goldendict.android";
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (ApplicationInfo ai : packages) {
			if (ai.packageName.equals(goldenFree))	return true;
			if (ai.packageName.equals(goldenPay))	return true;
		}
		return false;
	}  

	/**
	 * The target comes from the intent URI in prf.gui.translate.intent; an unparsable URI or one
	 * naming no component falls back to the dictionary search action, so the SEND and SEARCH
	 * branches run only for intents that name a component.
	 */
	public void showTranslation(String text) {
		String uri = frame.jdev.getPropertyValue("prf.gui.translate.intent");
		Intent intent = null;
		try {
			intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
		} String pkg = "";
		if (intent != null && intent.getComponent() != null)
			pkg = intent.getComponent().getPackageName();
		if (intent == null || intent.getComponent() == null)
			intent = new Intent("goldendict.intent.action.SEARCH");
		pkg = intent.getPackage();
		if (intent.getComponent() != null)
			pkg = intent.getComponent().getPackageName();
		// The dictionary search offers installation when no app handles it and the dictionary
		// packages are missing; otherwise it starts with the query in full screen.
		if ("goldendict.intent.action.SEARCH".equals(intent.getAction())) {
			if (!GlobalUtils.isAppAvailable(null, "goldendict.intent.action.SEARCH")) {
				if (!isInstalledGoldenDict())
					showGoldenDictInstallDialog();
			} else {
				intent.putExtra("EXTRA_QUERY",	text);
				intent.putExtra("EXTRA_FULLSCREEN",	true);
				try {
					startActivity(intent);
				} catch (Exception e) {
					dmgr.showToast(getString(R.string.err_dictionary_exception));
					Log.e("translation", e, "Cannot open translation activity");
				}
			}
		} else if (Intent.ACTION_SEND.equals(intent.getAction())
				&& GlobalUtils.isAppAvailable(intent)) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.setType("text/plain");
			try {
				startActivity(intent);
			} catch (Exception e) {
				dmgr.showToast(getString(R.string.err_dictionary_exception));
				Log.e(TAG, e, "Cannot open translation activity (by SEND)");
			}
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())
				&& GlobalUtils.isAppAvailable(intent)) {
			intent.putExtra(SearchManager.QUERY, text);
			try {
				startActivity(intent);
			} catch (Exception e) {
				dmgr.showToast(getString(R.string.err_dictionary_exception));
				Log.e(TAG, e, "Cannot open translation activity (by SEARCH)");
			}
		} else if ("com.abbyy.mobile.lingvo.market".equals(pkg)) {
			TranslateDialog tdlg = (TranslateDialog)dmgr.showDialog("translate_dialog");
			if (tdlg != null && text != null) {
				tdlg.setTranslationText(text, true);
			}
		} else {
			intent = new Intent(this, OptionsActivity.class);
			intent.putExtra("EXTRA_SUBSET", "context menu");
			startActivity(intent);

			Toast toast = Toast.makeText(this, R.string.msg_setup_dictionary, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	@Override
	public String getAppsPropertyValue(String act) {
		// Page numbers are 1-based from last_drawn_vpage, so page 0 reads "1".
		if (act == "bookviewer.pageno") {
			int page = ReaderContext.last_drawn_vpage + 1;
			return Integer.toString(page);
		} else if (act == "bookviewer.docpages") {
			Document doc = ReaderContext.getDocument();
			if (doc == null) {
				return "?";
			} else {
				int pages = doc.getPageCount();
				return Integer.toString(pages);
			}
		} else if (act == "bookviewer.pageback" || act == "bookviewer.pageback?") {
			// "?" means no valid target; the variants ending in "?" return "" when one exists, and
			// others return the whole page, so 12.7 gives "12".
			float page = ReaderContext.getNavBackPage();
			if (Float.isNaN(page) || page < 1)
				return "?";
			return act.endsWith("?") ? "" : Integer.toString((int) page);
		} else if (act == "bookviewer.pageforw" || act == "bookviewer.pageforw?") {
			float page = ReaderContext.getNavForwPage();
			if (Float.isNaN(page) || page < 1)
				return "?";
			return act.endsWith("?") ? "" : Integer.toString((int) page);
		} else if (act == "bookviewer.pageoddeven") {
			// Parity uses the 1-based number, so view page 0 counts as odd.
			int page = ReaderContext.last_drawn_vpage + 1;
			return ((page & 1) == 0) 
					?	getString(R.string.txt_interlaced_even)
					:	getString(R.string.txt_interlaced_odd);
		} else if (act == "bookviewer.cropmode") {
			// Outside the crop editor the mode is null, which shows the whole-document label.
			String mode = null;
			if(ReaderContext.getMode() == ReaderMode.CROP_EDITOR)
				mode = ReaderContext.crop_dlg_mode;
			return "interlaced".equals(mode)	?	getString(R.string.txt_crop_kind_interlaced)
					:	"curr".equals(mode)		?	getString(R.string.txt_crop_kind_curr)
					:	"auto".equals(mode)		?	getString(R.string.txt_crop_kind_auto)
					:	"reset".equals(mode)	?	getString(R.string.txt_crop_kind_reset)
					:	"none".equals(mode)		?	getString(R.string.txt_crop_kind_none)
					:	getString(R.string.txt_crop_kind_all);
		} else if (act == "bookviewer.cropdescr") {
			String mode = null;
			if(ReaderContext.getMode() == ReaderMode.CROP_EDITOR)
				mode = ReaderContext.crop_dlg_mode;
			return "reset".equals(mode)	?	getString(R.string.msg_crop_kind_reset)
					:"auto".equals(mode)	?	getString(R.string.msg_crop_kind_auto)
					:"none".equals(mode)	?	getString(R.string.txt_crop_kind_none)
					:	"";
		} else if (act == "bookviewer.has.cover") {
			return String.valueOf(CoverMonitor.isAccessible());
		} else if (act == "bookviewer.has.flex") {
			return String.valueOf(ReaderFlex.isAccessible());
		} else if (act == "bookviewer.has.selection") {
			return String.valueOf(ReaderContext.ctx_dlg_ssel != null);
		} else if (act == "bookviewer.pagination.mode") {
			ReaderView rw = frame.getPrimaryReader();
			if(rw != null) switch(rw.smgr.pagination) {
			case PAGINATED: return "page";
			case SCREENED:  return "scrn";
			case FLOW:      return "flow";
			}
			return "";
		} else if (act == "bookviewer.dmode") {
			ReaderView rw = frame.getPrimaryReader();
			// Default, page and screen modes all report "screen", matching the values registered
			// for bookviewer.dmode.
			if(rw != null) switch(rw.smgr.dmode) {
			case DEFAULT:
			case PAGE:
			case SCREEN: return "screen";
			case BOOK:   return "book";
			case SCROLL: return "scroll";
			}
			return "screen";
		} else if (act == "bookviewer.readrate.show") {
			return String.valueOf(prf_gui_readrate_show);
		} else if (act == "bookviewer.tts.playing") {
			// Reports Down, Ready, Playing or Paused, the values registered for
			// bookviewer.tts.playing.
			ScrTTS tts = ReaderContext.getJniWrapper().getTTS();
			if(tts == null || !tts.isInitialized()) return TTSState.Down.name();
			else if(tts.isStarted()) {
				if(tts.isPaused()) return TTSState.Paused.name();
				else return TTSState.Playing.name();
			}
			return TTSState.Ready.name();
		} else if (act == "app.gui.language") {
			return GlobalUtils.getAppPropertyValue(act);
		} else if (act == "bookviewer.tts.can_play") {
			// Play needs initialized, idle TTS with a locale; play-to also needs a held selection.
			ScrTTS tts = ReaderContext.getJniWrapper().getTTS();
			return String.valueOf(
					tts != null && tts.isInitialized()
					&& !tts.isStarted()
					&& tts.getCurrLocale() != null);
		} else if (act == "bookviewer.tts.can_play_to") {
			ScrTTS tts = ReaderContext.getJniWrapper().getTTS();
			return String.valueOf(
					tts != null && tts.isInitialized()
					&& !tts.isStarted()
					&& tts.getCurrLocale() != null
					&& ReaderContext.ctx_dlg_ssel != null);
		} else return super.getAppsPropertyValue(act);
	}

	@Override
	public boolean setAppsPropertyValue(String act, Object propertyValue) {
		if (act == "bookviewer.dmode") {
			ReaderView rw = frame.getPrimaryReader();
			if(rw == null) return false;
			try {
				// An unparsable mode is logged and reported as false.
				DisplayMode dmode = DisplayMode.valueOfString((String) propertyValue);
				showDisplayMode(dmode);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
			} catch (Exception ex) {
				Log.e(TAG, ex, "Error setting display mode '%s'", propertyValue);
				return false;
			}
			return true;
		} if (act == "bookviewer.tts.speed") {
			ScrTTS tts = ReaderContext.getJniWrapper().getTTS();
			if(tts == null) return false;
			try {
				// The speed accepts a Number or a numeric String; anything else returns false.
				if (propertyValue instanceof Number) {
					tts.setSpeechRate(((Number) propertyValue).floatValue());
				} else if (propertyValue instanceof String) {
					tts.setSpeechRate(Float.parseFloat((String) propertyValue));
				} else return false;
			} catch (Exception ex) {
				Log.e(TAG, ex, "Error setting tts speech rate '%s'", propertyValue);
				return false;
			}
			return true;
		} else if (act == "app.gui.language") {
			// Saved for the next process start, and applied now by each process's ReaderApp.
			GlobalUtils.setAppPropertyValue(act, (String) propertyValue);
			// Saved, announced by broadcast, and the dialogs refreshed.
			GlobalUtils.saveAppSettings();
			sendBroadcast(new Intent(GlobalUtils.ACTION_LOCALE_CHANGED));
			handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
			return true;
		}
		return super.setAppsPropertyValue(act, propertyValue);
	}

	static {
		// Starts at zero so the first onCreate in the process sets MIN_VELOCITY.
		auto_scroll_speed = 0.0f;
	}

	{
        // Runs during construction, before onCreate, so the theme engine knows these names; each
        // must match a branch in getAppsPropertyValue, and the enum entries carry their default
        // and allowed values.
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.pageno"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.docpages"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.pageback"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.pageback?"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.pageforw"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.pageforw?"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.pageoddeven"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.cropmode"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.cropdescr"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.has.cover"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.has.flex"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.has.selection"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.pagination.mode"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.dmode",
        		PropertyType.Enum, "{ dflt:\"screen\", values:[\"screen\",\"book\",\"scroll\"]}"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.readrate.show"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.tts.playing",
        		PropertyType.Enum, "{ dflt:\"Down\", values:[\"Down\",\"Ready\",\"Playing\",\"Paused\"]}"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.tts.can_play"));
        registerGuiPropertyInfo(new GuiPropertyInfo("bookviewer.tts.can_play_to"));
        registerGuiPropertyInfo(new GuiPropertyInfo("app.gui.language",
        		PropertyType.Enum, "{ dflt:\"\", values:[\"\",\"en\",\"fr\"]}"));
	}
}
