package com.cyvevo.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.cyvevo.host.AppProcess;
import com.cyvevo.host.AppServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import fr.tea.ebookreader.decitre.R;

/**
 * The program's start, as Android starts it (README, "Start"): the launcher's MAIN intent, or with
 * -Dstart.action=android.intent.action.VIEW -Dstart.data=FILE a file manager's VIEW of that file.
 * It does the host's part only: resolves the intent from the manifest, starts the app's process
 * and the activity, starts each activity the app asks for in turn, then prints the texts the
 * screen shows and saves a screenshot as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		String action = System.getProperty("start.action", "");
		String data = System.getProperty("start.data", "");
		Intent intent;
		if (action.isEmpty()) {
			intent = pm.getLaunchIntentForPackage(app.getPackageName());
		} else {
			intent = new Intent(action);
			if (!data.isEmpty()) {
				Uri uri = data.contains("://") ? Uri.parse(data) : Uri.fromFile(new File(data).getAbsoluteFile());
				String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase(Locale.ENGLISH);
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				if (type == null)
					type = URLConnection.guessContentTypeFromName(uri.getPath());
				if (type == null)
					type = "*/*";
				intent.setDataAndType(uri, type);
			}
			intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(app.getPackageName());
			List<ResolveInfo> found = pm.queryIntentActivities(intent, 0);
			if (found.isEmpty())
				throw new AssertionError("No activity of the app takes " + intent);
			intent.setClassName(app, found.get(0).activityInfo.name);
		}
		System.out.println("START " + intent);

		String process = null;
		Activity top = null;
		for (int hop = 0; hop < 5 && intent != null; hop++) {
			ActivityInfo info = pm.getActivityInfo(intent.getComponent(), 0);
			// the screens after the start bind the app's services, which run on in their processes
			if (hop > 0 && services == null) {
				services = new AppServices();
				services.serve();
			}
			if (!info.processName.equals(process)) {
				process = info.processName;
				AppProcess.start(process);
			}
			Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
			// as Android: an activity that finishes in onCreate gets no onStart
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
			if (!c.get().isFinishing())
				c.start().postCreate(null).resume().visible();
			top = c.get();
			System.out.println("SHOWN " + info.name + " in process " + process);
			intent = awaitNextStarted(top);
		}

		StringBuilder texts = new StringBuilder();
		collectTexts(top.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			collectTexts(dialog.getWindow().getDecorView(), texts.append("DIALOG:\n"));
		if (ShadowToast.getLatestToast() != null)
			texts.append("TOAST: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		System.out.print("SCREEN\n" + texts);

		Bitmap shot = draw(top);
		File png = new File("target/start-screen.png");
		OutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("SCREENSHOT " + png.getAbsolutePath());
	}

	/**
	 * Runs the main looper, work going on in other threads, until the activity starts another one
	 * (returned) or finishes or stays quiet for two seconds (null). The first start's migration
	 * keeps it busy longer.
	 */
	private AppServices services;

	private Intent awaitNextStarted(Activity a) throws InterruptedException {
		int quiet = 0;
		for (int i = 0; i < 1200 && quiet < 40; i++) {
			Dialog d = ShadowDialog.getLatestDialog();
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
					|| (a.findViewById(R.id.pb_load_progress) != null && (d == null || !d.isShowing()));
			// the clock runs on, and the host draws the window as the screen does each frame
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (services != null)
				services.deliverStarted();
			draw(a);
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next == null)
				next = shadowOf(a.getApplication()).getNextStartedActivity();
			if (next != null)
				return next.getComponent() != null ? next : null;
			if (a.isFinishing())
				return null;
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(50);
		}
		return null;
	}

	private static Bitmap draw(Activity a) {
		View root = a.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		return shot;
	}

	private static void collectTexts(View v, StringBuilder out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), out);
	}
}
