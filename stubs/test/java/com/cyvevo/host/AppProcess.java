/*
 * The host's part of Android's processes, which Robolectric leaves out. Android runs the app in a
 * fresh process for each start, and runs each component in the process its manifest names; the
 * code dispatches on that name (ReaderApp, GlobalUtils.getMyProcessName). Robolectric keeps one
 * JVM for all tests and creates the Application once a test. As a Robolectric lifecycle plugin
 * (META-INF/services) this gives each test a fresh process: the static fields of the classes
 * that hold per-process state go back to their first values, and the device's storage is
 * mounted. start(name) ends the app's process and starts it again under that name, with the
 * storage permission the user granted, running the Application's onCreate as Android does.
 * Android runs a manifest receiver in the process the manifest names; Robolectric registers them
 * all in its one process, so start(name) keeps registered only the receivers of that process, and
 * light(intent) hands a broadcast to the ":light" process's receiver.
 */
package com.cyvevo.host;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.reader.LightReceiver;
import com.cyvevo.shadows.ShadowJniDbSocketServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppProcess implements TestEnvironmentLifecyclePlugin {

	/** Classes whose static fields hold the state of one process. */
	private static final String[] PROCESS_STATE = {
			"com.cyvevo.books.GlobalUtils",
			"com.cyvevo.shadows.ShadowGlobalUtils",
			"org.acra.ACRA",
			"com.nostra13.universalimageloader.core.ImageLoader",
			"com.cyvevo.books.dataholder.ReaderDataService",
			"com.cyvevo.bookstall.simpleandroid.scan.ScanDirectoryPreferenceManager",
			"com.cyvevo.bookland.mvc.model.ModelsFactory",
			"com.cyvevo.bookland.managers.ManagersFactory",
			"com.cyvevo.bookland.managers.BookRequestDbManager",
			"com.cyvevo.bookland.network.NetworkManager",
			"com.cyvevo.bookland.util.ApplicationContainer",
			"com.cyvevo.bookland.util.ImageLoaderContainer",
			"com.cyvevo.bookviewer.ReaderContext",
			"com.cyvevo.bookviewer.ReaderActivity",
			"com.cyvevo.bookviewer.ReaderAreas",
			"com.cyvevo.bookviewer.lib.JniWrapper",
			"com.cyvevo.bookviewer.ReaderGestures",
			"com.cyvevo.bookviewer.dialog.BaseDrawerState",
			"com.cyvevo.bookviewer.dialog.TOCDrawerState",
			"com.cyvevo.bookviewer.dialog.BookmarkDialog",
	};

	private static Map<Field, Object> firstValues;
	/** The manifest receivers of the processes not running. */
	private static final List<ShadowApplication.Wrapper> otherProcesses = new ArrayList<ShadowApplication.Wrapper>();

	@Override
	public void onSetupApplicationState() {
		otherProcesses.clear();
		freshStatics();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Ends the app's process and starts it as processName ("fr.tea.ebookreader.decitre" or with
	 * a ":name" suffix), after the user granted the storage permission.
	 */
	public static Application start(String processName) {
		// this test's storage card: a thread the last test left running may have fixed it on the
		// last test's one
		ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("external-cache"));
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		app.onTerminate();
		freshStatics();
		// the main process's sockets go when it starts again: it runs on, serving them, while
		// another process of the app runs
		if (processName.equals(app.getPackageName()))
			ShadowJniDbSocketServer.reset();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		Shadows.shadowOf(am).setProcesses(Collections.singletonList(
				new ActivityManager.RunningAppProcessInfo(processName, Process.myPid(), null)));
		receiversOf(app, processName);
		app.onCreate();
		return app;
	}

	/**
	 * The app's first run: its main process started, and the migration that StartActivity runs
	 * there done.
	 */
	public static Application firstRun() {
		Application app = start("fr.tea.ebookreader.decitre");
		GlobalUtils.doMigration(new GlobalUtils.InitProgressCallback() {
			@Override
			public void onProgressMessage(int msg_id, Object... format_args) {
			}
		});
		return app;
	}

	private static void receiversOf(Application app, String processName) {
		Map<String, String> processes = new HashMap<String, String>();
		try {
			for (ActivityInfo r : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers)
				processes.put(r.name, r.processName);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		for (ShadowApplication.Wrapper w : new ArrayList<ShadowApplication.Wrapper>(Shadows.shadowOf(app).getRegisteredReceivers())) {
			String p = processes.get(w.broadcastReceiver.getClass().getName());
			if (p != null && !p.equals(processName)) {
				app.unregisterReceiver(w.broadcastReceiver);
				otherProcesses.add(w);
			}
		}
		for (Iterator<ShadowApplication.Wrapper> i = otherProcesses.iterator(); i.hasNext(); ) {
			ShadowApplication.Wrapper w = i.next();
			if (processName.equals(processes.get(w.broadcastReceiver.getClass().getName()))) {
				app.registerReceiver(w.broadcastReceiver, w.intentFilter, w.flags);
				i.remove();
			}
		}
	}

	/**
	 * A broadcast as the ":light" process gets it: Android starts the process for LightReceiver,
	 * and the process ends on its own after it, its pending end with it.
	 */
	public static void light(Intent intent) {
		BroadcastReceiver light = new LightReceiver();
		light.onReceive(RuntimeEnvironment.getApplication(), intent);
		com.cyvevo.reader.appwidgets.Utils.stopAutoShutdownLightProcess();
	}

	private static synchronized void freshStatics() {
		try {
			if (firstValues == null) {
				firstValues = new LinkedHashMap<Field, Object>();
				for (String name : PROCESS_STATE) {
					Class<?> c;
					try {
						c = Class.forName(name, true, AppProcess.class.getClassLoader());
					} catch (ClassNotFoundException e) {
						continue;
					}
					for (Field f : c.getDeclaredFields()) {
						int m = f.getModifiers();
						if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
							f.setAccessible(true);
							firstValues.put(f, f.get(null));
						}
					}
				}
				return;
			}
			for (Map.Entry<Field, Object> e : firstValues.entrySet())
				e.getKey().set(null, e.getValue());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
