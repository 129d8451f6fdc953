/*
 * Routes each launch of the app to the right screen once storage permission, database storage and
 * initialization are in order. onStart first asks for write permission if it is missing; on an
 * initialization error or unmounted storage it calls doMigration, which either shows an error
 * dialog or runs the migration in the background and reports progress on the startup layout. When
 * things are ready, a one-time notice about pre-installed books may appear, and only after it is
 * confirmed does dispatchToNextActivity pick the DRM handler, shortcut picker, reader or library.
 * It decides from the intent and from the last start saved in the "start" preferences, and
 * mStartIntent and mPreInstallDialogPending carry state between the lifecycle calls.
 */
package com.cyvevo.reader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvevo.bookland.util.AsyncTask;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.ShortcutLibraryActivity;
import com.cyvevo.bookstall.simpleandroid.adrm.AcsmUtil;
import com.cyvevo.bookviewer.ReaderActivity;

import fr.tea.ebookreader.decitre.R;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ACRAConfigurationException;
import org.acra.ReportingInteractionMode;

public class StartActivity extends Activity {

	private static final String TAG = StartActivity.class.getSimpleName();

	/**
	 * ACTION_VIEW and ACTION_MAIN hold the same strings as the platform's Intent.ACTION_VIEW and
	 * Intent.ACTION_MAIN, so equals() against incoming actions matches standard launches.
	 */
	public static final String ACTION_VIEW = "android.intent.action.VIEW";
	public static final String ACTION_MAIN = "android.intent.action.MAIN";
	public static final String ACTION_OPEN = "fr.tea.ebookreader.decitre.intent.action.OPEN";
	public static final String ACTION_CLOSE = "fr.tea.ebookreader.decitre.intent.action.CLOSE";
	public static final String ACTION_BROWSE = "fr.tea.ebookreader.decitre.intent.action.BROWSE";

	/**
	 * Paints a radial gradient circle centred in its bounds, light at the centre and dark at the
	 * rim, with a radius of half the larger side; for 200x100 bounds the circle sits at (100,50)
	 * with radius 100, so it reaches past the shorter side.
	 */
	private static class StartGradientDrawable extends ColorDrawable {
		Paint paint;
		private int x;
		private int y;
		private int radius;

		@Override
		public void draw(Canvas canvas) {
			// The shader fixes the centre and radius when it is built, so the paint is created
			// lazily and onBoundsChange drops it to force a rebuild with the new geometry.
			if (paint == null) {
				paint = new Paint();
				paint.setShader(new RadialGradient(x, y, radius, 0xffabcc66, 0xff197c0e, Shader.TileMode.CLAMP));
			}
			canvas.drawCircle(x, y, radius, paint);
		}

		@Override
		protected void onBoundsChange(Rect r) {
			super.onBoundsChange(r);
			x = r.centerX();
			y = r.centerY();
			radius = Math.max(r.width() / 2, r.height() / 2);
			paint = null;
		}
	}

	/**
	 * Separate request codes let onActivityResult tell the shortcut picker's answer apart from the
	 * storage permission flow.
	 */
	private static final int REQUEST_CODE_SHORTCUT = 2;
	/**
	 * Copy of the launch intent, forwarded to every started activity as the reader_start_intent
	 * extra; once non-null it also marks that dispatch has already run.
	 */
	private Intent mStartIntent;
	/**
	 * True while the pre-installed books dialog is on screen, so onStart does not dispatch before
	 * the user confirms it.
	 */
	private boolean mPreInstallDialogPending;

	public void onCreate(Bundle p_savedInstanceState) {
		// requestFeature must come before any content is added to the window, so it runs first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(p_savedInstanceState);

		Throwable ie = GlobalUtils.getInitializationError();
		// On an initialization error or unmounted storage only the startup layout is shown; its
		// progress label and bar are what doMigration updates once onStart calls it.
		if (ie != null || !GlobalUtils.isDbStorageMounted()) {
			Log.e(TAG, "<onCreate> ignoring intent since we have initialization error");
			setContentView(R.layout.startup_layout);
		} else {
			// When the pre-installed books dialog is shown, dispatch waits for its OK button
			// instead.
			if (!showPreInstallBooks()) dispatchToNextActivity();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private static final int REQUEST_STORAGE_PREMISSIONS = 3;

	private void dispatchToNextActivity() {
		// Once only: onStart follows onCreate and comes again when the shortcut picker returns.
		if (mStartIntent != null) return;
		// In getIntent() it will be ACTION_VIEW or ACTION_MAIN if we were not called for result
		// or it will be whatever it was in caller so we not we checking it is CREATE_SHORTCUT
		mStartIntent = new Intent(getIntent());
		// This copy is read only for its action and the launch_library extra; act keeps the
		// original action before setAction overwrites it.
		Intent intent = new Intent(getIntent());
		intent.putExtra("reader_start_intent", mStartIntent);
		Log.e(TAG, "Intent: %s", intent);
		String act = intent.getAction();
		intent.setAction(ACTION_MAIN);

		// The extra goes onto getIntent() itself, so both the DRM handoff and the shortcut picker
		// receive reader_start_intent.
		Intent target_intent = getIntent();
		target_intent.putExtra("reader_start_intent", mStartIntent);
		// Adobe DRM intents go to AcsmUtil with the intent's data URI, and this activity closes
		// without opening the reader or library.
		if (GlobalUtils.checkAdobeDrm(target_intent)) {
			AcsmUtil.startAdobeDrmAcsm(this, target_intent.getData());
			finish();
		} else if (Intent.ACTION_CREATE_SHORTCUT.equals(target_intent.getAction())) {
			Intent new_intent = new Intent(target_intent);
			new_intent.setClass(getApplicationContext(), ShortcutLibraryActivity.class);
			startActivityForResult(new_intent, REQUEST_CODE_SHORTCUT);
		} else {
			// start.act defaults to a non-null value, so the equals() checks below need no null
			// test, while start.uri may be null.
			SharedPreferences start_prefs = getSharedPreferences("start", Context.MODE_MULTI_PROCESS);
			String start_act = start_prefs.getString("start.act", "");
			String start_uri = start_prefs.getString("start.uri", null);

			// A VIEW intent whose URI has a path opens that book directly; a VIEW without data or
			// path falls through to the checks below.
			if (ACTION_VIEW.equals(act)) {
				Uri uri = getIntent().getData();
				if (uri != null) {
					String path = uri.getPath();
					if (path != null) {
						// Written only when the target or its URI changes, so repeat opens of the same
						// book skip the write.
						if (!"reader".equals(start_act) || !uri.toString().equals(start_uri)) GlobalUtils.recordStartActivity("reader", uri.toString());
						Intent action_view_intent = new Intent(ACTION_VIEW, uri, this, ReaderActivity.class);
						action_view_intent.putExtra("reader_start_intent", mStartIntent);
						startActivity(action_view_intent);
						finish();
						return;
					}
				}
			}

			// A true launch_library extra takes precedence over the saved start target and is not
			// recorded.
			if (intent.hasExtra("launch_library") && intent.getBooleanExtra("launch_library", false)) {
				Intent action_main_intent = new Intent(ACTION_MAIN, null, this, LibraryActivity.class);
				action_main_intent.putExtra("reader_start_intent", mStartIntent);
				startActivity(action_main_intent);
				finish();
			} else if (ACTION_MAIN.equals(act) && "reader".equals(start_act)) {
				Uri uri = null;
				if (start_uri != null && start_uri.length() > 0) {
					try {
						uri = Uri.parse(start_uri);
					} catch (Exception e) {
						Log.e(TAG, "Cannot parse uri '%s'", start_uri);
					}
				}

				Intent action_view_intent = new Intent(ACTION_VIEW, uri, this, ReaderActivity.class);
				action_view_intent.putExtra("reader_start_intent", mStartIntent);
				startActivity(action_view_intent);
				finish();
			} else {
				// Every other case opens the library and records it as the last target, writing
				// only when it differs, so the next launcher start also lands in the library.
				if (!"launch_library".equals(start_act)) GlobalUtils.recordStartActivity("launch_library", null);
				Intent action_main_intent = new Intent(ACTION_MAIN, null, this, LibraryActivity.class);
				action_main_intent.putExtra("reader_start_intent", mStartIntent);
				startActivity(action_main_intent);
				finish();
			}
		}
	}

	/**
	 * Shows a one-off notice and returns true when it did, leaving dispatch to the OK button. A
	 * count of -1 means the key is absent and 0 means already reported; both skip the dialog. With
	 * total 5 and reported 5 the first-launch text is used; with total 5 and reported 2 the update
	 * text is used.
	 */
	private boolean showPreInstallBooks() {
		boolean result = false;
		final SharedPreferences prefs = GlobalUtils.getPreInstalledBooksPrefs();
		final int total_files_preinstalled = prefs.getInt("total_files_preinstalled", -1);
		final int reported_files_preinstalled = prefs.getInt("reported_files_preinstalled", -1);

		if (reported_files_preinstalled != 0 && reported_files_preinstalled != -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// We need user to confirm not cancel
			builder.setCancelable(false);
			if (total_files_preinstalled == reported_files_preinstalled) {
				builder.setMessage(R.string.assets_first_launch_books_dlg_body);
			} else {
				// TODO: set more appropriate message
				builder.setMessage(R.string.assets_update_books_dlg_body);
			}
			// OK clears the pending flag before dispatching; repeat dispatch calls return at once
			// because of mStartIntent.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					mPreInstallDialogPending = false;
					dispatchToNextActivity();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			// report preinstalled books not just after dismisss but also on exit without dismiss
			prefs.edit().putInt("reported_files_preinstalled", 0).commit();
			// onStart runs after onCreate; without this flag it would find the count already reset
			// to 0, get false from showPreInstallBooks and dispatch underneath the open dialog.
			mPreInstallDialogPending = true;
			result = true;
		}
		return result;
	}

	/**
	 * Runtime permissions exist only from API 23 (M); on older releases the permission is granted
	 * at install, so true is returned.
	 */
	private boolean hasWriteSDPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int perm_check_result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return perm_check_result == PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}

	protected void onStart() {
		super.onStart();

		// The answer to this request arrives in onRequestPermissionsResult, which hands over to
		// doMigration.
		if (!hasWriteSDPermission()) {
			String[] perms = new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
			};
			ActivityCompat.requestPermissions(this, perms, REQUEST_STORAGE_PREMISSIONS);
		} else {
			Throwable ie = GlobalUtils.getInitializationError();
			if (ie != null || !GlobalUtils.isDbStorageMounted()) {
				doMigration(ie);
			} else {
				if (!mPreInstallDialogPending && !showPreInstallBooks()) dispatchToNextActivity();
			}
		}
	}

	/**
	 * Builds one dialog from the initialization error. It is either an error report with an exit
	 * button, or, when do_migration is set, a non-cancelable migration notice kept hidden while
	 * GlobalUtils.doMigration runs on a background task. ie is null when only the storage is
	 * unmounted, and a Throwable of another type shows its own message.
	 */
	private void doMigration(Throwable ie) {
		if (ie != null || !GlobalUtils.isDbStorageMounted()) {
			boolean do_migration = false;
			CharSequence alert_msg;
			if (ie instanceof GlobalUtils.InitializationError) {
				final GlobalUtils.InitializationError ias_ie = (GlobalUtils.InitializationError)ie;
				switch (ias_ie.reason) {
					// Only INIT_MSG_NEED_INITIALIZATION and INIT_MSG_NEED_MIGRATION, and
					// INIT_MSG_NEED_SDCARD once permission is granted and storage is mounted, run
					// the migration; all others just show an error.
					case GlobalUtils.INIT_MSG_NEED_INITIALIZATION:
						do_migration = true;
						alert_msg = getText(R.string.init_msg_first_time_initialization);
						break;
					case GlobalUtils.INIT_MSG_NEED_MIGRATION:
						do_migration = true;
						alert_msg = getText(R.string.init_msg_first_time_initialization);
						break;
					case GlobalUtils.INIT_MSG_NEED_SDCARD:
						if (!hasWriteSDPermission()) {
							alert_msg = getText(R.string.init_msg_sdcard_required);
						} else {
							alert_msg = getText(R.string.init_msg_sdcard_not_mounted);
							do_migration = GlobalUtils.isDbStorageMounted();
						}
						break;
					case GlobalUtils.INIT_MSG_ERR_NATIVE_LIBS:
						alert_msg = getText(R.string.init_msg_native_libs_error);
						break;
					case GlobalUtils.INIT_MSG_ERR_DATABADE:
						alert_msg = getText(R.string.init_msg_database_error);
						break;
					default:
						alert_msg = getText(R.string.init_msg_other_error);
						break;
				}
			} else {
				if (ie != null) {
					alert_msg = ie.getMessage();
				} else {
					alert_msg = getText(R.string.init_msg_sdcard_not_mounted);
				}
			}

			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setIcon(android.R.drawable.ic_dialog_alert);
			if (do_migration) {
				bld.setTitle(R.string.init_migrate_title);
			} else {
				bld.setTitle(R.string.init_error_title);
			}
			bld.setMessage(alert_msg);

			// Error dialogs can be dismissed; the neutral button ends the whole process with
			// System.exit(1) rather than finishing the activity.
			if (!do_migration) {
				bld.setCancelable(true);
				bld.setNeutralButton(R.string.init_error_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						System.exit(1);
					}
				});
				// The grant button asks again only while shouldShowRequestPermissionRationale is
				// true; when it returns false, as after a denial marked don't ask again, a new
				// request shows no prompt, so the user is sent to the app settings instead.
				if (!hasWriteSDPermission()) {
					bld.setPositiveButton(R.string.grant_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							String[] perms = new String[] {
									Manifest.permission.WRITE_EXTERNAL_STORAGE,
							};

							if (ActivityCompat.shouldShowRequestPermissionRationale(StartActivity.this, perms[0])) {
								ActivityCompat.requestPermissions(StartActivity.this, perms, REQUEST_STORAGE_PREMISSIONS);
							} else {
								showOpenSettingsDialog();
							}
						}
					});
				}
			} else {
				bld.setCancelable(false);
			}

			// Builds of any other version type get a button that switches ACRA to its dialog mode
			// and sends a report.
			String version_type = GlobalUtils.getVersionType();
			if (version_type != "release") {
				bld.setPositiveButton(com.cyvevo.opds.R.string.acra_send_report_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							ACRAConfiguration acfg = ACRA.getConfig();
							acfg.setMode(ReportingInteractionMode.DIALOG);
							ACRA.getErrorReporter().handleException(null);
						} catch (ACRAConfigurationException error) {
							Log.e("acra", error, "Error in acra config");
						}
					}
				});
			}

			// In the migration branch the dialog is not shown at first; it collects progress lines
			// and appears only if the migration leaves an error.
			final AlertDialog dialog = bld.create();
			if (do_migration) {
				// These views exist only when onCreate set the startup layout; instanceof also
				// rejects a null result, so otherwise the updates are skipped.
				View tv = findViewById(R.id.tv_load_progress_label);
				if (tv instanceof TextView) {
					((TextView)tv).setText(R.string.init_migrate_title);
				}
				// Each progress message advances the bar by one, so it reads full after six
				// messages.
				View pb = findViewById(R.id.pb_load_progress);
				if (pb instanceof ProgressBar) {
					((ProgressBar)pb).setMax(6);
					((ProgressBar)pb).setProgress(0);
				}

				final CharSequence sequence = alert_msg;
				// Passed to GlobalUtils.doMigration inside doInBackground. The text is formatted
				// on the calling thread and the UI changes go through runOnUiThread: each message
				// adds a line to the dialog text, replaces the label and advances the bar. The 200
				// ms sleep then holds the calling thread after every message.
				final GlobalUtils.InitProgressCallback progress = new GlobalUtils.InitProgressCallback() {
					// Starts from the notice text, so the dialog keeps its first line above the
					// progress lines.
					private SpannableStringBuilder dialog_msg = new SpannableStringBuilder(sequence);

					@Override
					public void onProgressMessage(final int msg_res_id, Object... args) {
						final String html_msg = getString(msg_res_id, args);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog_msg.append('\n');
								dialog_msg.append(Html.fromHtml(html_msg));
								dialog.setMessage(dialog_msg);
								View tv = findViewById(R.id.tv_load_progress_label);
								if (tv instanceof TextView) {
									((TextView)tv).setText(Html.fromHtml(html_msg));
								}
								View pb = findViewById(R.id.pb_load_progress);
								if (pb instanceof ProgressBar) {
									((ProgressBar)pb).setProgress(((ProgressBar)pb).getProgress() + 1);
								}
							}
						});

						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
					}
				};

				// onPostExecute re-reads the initialization error. If it is cleared, it dismisses
				// the unshown dialog and continues as onCreate would; otherwise it shows the
				// dialog, now cancelable, with every progress line collected so far.
				class LongRunningTask extends AsyncTask<Void, Void, Void> {
					@Override
					protected Void doInBackground(Void... params) {
						GlobalUtils.doMigration(progress);

						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						if (GlobalUtils.getInitializationError() == null) {
							dialog.dismiss();
							if (!showPreInstallBooks()) dispatchToNextActivity();
						} else {
							dialog.setCancelable(true);
							dialog.show();
						}
					}
				}

				new LongRunningTask().execute();
			} else {
				dialog.show();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Not cancelable, so the user must pick one of the two buttons, and both end the process. OK
	 * first opens this package's details page in the system settings, so the next launch checks
	 * the permission again in onStart.
	 */
	private void showOpenSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(R.string.init_msg_open_settings)
				.setNeutralButton(R.string.init_error_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						System.exit(1);
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + StartActivity.this.getPackageName()));
						startActivity(appSettingsIntent);
						System.exit(1);
					}
				})
				.setCancelable(false);
		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Both outcomes pass INIT_MSG_NEED_SDCARD; doMigration checks the permission again itself
		// to choose the message.
		if (requestCode == REQUEST_STORAGE_PREMISSIONS) {
			// an interrupted permission request delivers empty results
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				doMigration(new GlobalUtils.InitializationError(GlobalUtils.INIT_MSG_NEED_SDCARD));
			} else {
				doMigration(new GlobalUtils.InitializationError(GlobalUtils.INIT_MSG_NEED_SDCARD));
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * A shortcut result is copied unchanged into this activity's own result before finishing, so
	 * whoever asked for CREATE_SHORTCUT gets the picker's answer. For the storage code, RESULT_OK
	 * retries doMigration with no error.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_STORAGE_PREMISSIONS) {
			if (resultCode != RESULT_OK) {
				doMigration(new GlobalUtils.InitializationError(GlobalUtils.INIT_MSG_NEED_SDCARD));
			} else {
				doMigration(null);
			}
		} else if (requestCode == REQUEST_CODE_SHORTCUT) {
			setResult(resultCode, data);
			finish();
		}
	}
}
