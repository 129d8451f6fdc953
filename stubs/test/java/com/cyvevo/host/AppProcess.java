/*
 * The host's part of Android's processes, which Robolectric leaves out. Android runs the app in a
 * fresh process for each start, and runs each component in the process its manifest names; the
 * code dispatches on that name (ReaderApp, GlobalUtils.getMyProcessName). Robolectric keeps one
 * JVM for all tests and creates the Application once a test. As a Robolectric lifecycle plugin
 * (META-INF/services) this gives each test a fresh process: the static fields of the classes
 * that hold per-process state go back to their first values, and the device's storage is
 * mounted. start(name) ends the app's process and starts it again under that name, with the
 * storage permission the user granted, running the Application's onCreate as Android does.
 */
package com.cyvevo.host;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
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

	@Override
	public void onSetupApplicationState() {
		freshStatics();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Ends the app's process and starts it as processName ("fr.tea.ebookreader.decitre" or with
	 * a ":name" suffix), after the user granted the storage permission.
	 */
	public static Application start(String processName) {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		app.onTerminate();
		freshStatics();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		Shadows.shadowOf(am).setProcesses(Collections.singletonList(
				new ActivityManager.RunningAppProcessInfo(processName, Process.myPid(), null)));
		app.onCreate();
		return app;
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
