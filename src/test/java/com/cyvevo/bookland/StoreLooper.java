package com.cyvevo.bookland;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.host.AppProcess;
import com.cyvevo.host.AppServices;

import java.util.function.BooleanSupplier;

/**
 * The store tests' waits: the main looper run while the store's worker threads and the local
 * server answer, and the book scan a download starts, run where Android runs it.
 */
public final class StoreLooper {

	private static final String MAIN_PROCESS = "fr.tea.ebookreader.decitre";

	private StoreLooper() {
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
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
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
