package com.cyvevo.bookland.util;

import android.content.Context;
import android.os.Handler;

/**
 * Holds the store's application context and a handler on its main thread, set by
 * {@link ApplicationInitializer}.
 */
public class ApplicationContainer {

	private static volatile Context context;
	private static volatile Handler handler;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		ApplicationContainer.context = context;
	}

	public static Handler getHandler() {
		return handler;
	}

	public static void setHandler(Handler handler) {
		ApplicationContainer.handler = handler;
	}
}
