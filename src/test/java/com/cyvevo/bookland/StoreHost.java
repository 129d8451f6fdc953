package com.cyvevo.bookland;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.host.AppProcess;
import com.cyvevo.host.AppServices;
import com.cyvevo.stubs.store.StoreServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The store tests' part of the host: the store started as the app runs it, the device's networks,
 * and the waits: the main looper run while the store's worker threads and the local server
 * answer, and the book scan a download starts, run where Android runs it.
 */
public final class StoreHost {

	private static final String MAIN_PROCESS = "fr.tea.ebookreader.decitre";

	private StoreHost() {
	}

	/**
	 * The app ran before the store opens (its first run's migration done); the store runs in its
	 * own process, which ReaderApp initialises, on Wi-Fi, pointed at the server, with the book
	 * data service bound.
	 */
	public static Application startStore(StoreServer server) {
		AppProcess.firstRun();
		Application app = AppProcess.start(MAIN_PROCESS + ":store");
		setNetwork(app, true);
		app.getSharedPreferences(ConstantsOST.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString(CommunicationManager.PREF_BASE_URL, server.getBaseUrl()).commit();
		Intent bind = new Intent(ReaderDataService.ACTION_BIND_BOOK_REQUEST).setClass(app, ReaderDataService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
				Robolectric.buildService(ReaderDataService.class).create().get().onBind(bind));
		return app;
	}

	/**
	 * The device's networks, Wi-Fi and mobile, each with its name: Wi-Fi connected or not, mobile
	 * not.
	 */
	public static void setNetwork(Context context, boolean wifiConnected) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).clearAllNetworks();
		NetworkInfo wifi = networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", wifiConnected);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
		shadowOf(cm).setActiveNetworkInfo(wifiConnected ? wifi : null);
	}

	private static NetworkInfo networkInfo(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** The first view of the type under v. */
	public static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The user leaves the app until the condition holds, then comes back: the activity stops, and
	 * Android parcels the state it saved, as it does to keep it, before the activity starts again.
	 */
	public static void leaveAndReturn(ActivityController<?> activity, BooleanSupplier awayUntil) {
		Bundle state = new Bundle();
		activity.pause().saveInstanceState(state).stop();
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.recycle();
		waitFor(awayUntil);
		activity.restart().resume();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Delivers the started scan to the book data service in the app's main process, as Android
	 * does, until the scan is done; then the store's process starts again.
	 */
	public static void scanInMainProcess(Application app) throws Exception {
		AppProcess.start(MAIN_PROCESS);
		AppServices services = new AppServices();
		services.serve();
		services.deliverStarted();
		// a copy: the scanner's thread goes on sending while the list is read
		waitFor(() -> new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
				.anyMatch(i -> GlobalUtils.ACTION_SCANNER_SCAN_FILE_COMPLETED.equals(i.getAction())));
		AppProcess.start(MAIN_PROCESS + ":store");
	}

	/**
	 * The next start of the service, past the starts of others.
	 */
	public static Intent nextStarted(Application app, Class<?> service) {
		Intent i;
		do {
			i = shadowOf(app).getNextStartedService();
		} while (i != null && !service.getName().equals(i.getComponent().getClassName()));
		assertNotNull(service.getName(), i);
		return i;
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
		assertTrue("timed out", condition.getAsBoolean());
	}
}
