/*
 * The host's part of Android's services, which Robolectric leaves out: a service the manifest
 * declares is created and its binder handed to the code that binds it (for each action of its
 * intent filters, and for the plain component), and the services the app starts get their start
 * commands. Used by the start example once the app's first start is done, as the services come
 * up when the screens after it bind them.
 */
package com.cyvevo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServices {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	/**
	 * Creates the declared services whose classes the build holds and registers their binders.
	 */
	public void serve() throws PackageManager.NameNotFoundException {
		PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
		for (ServiceInfo si : pi.services) {
			ComponentName cn = new ComponentName(app.getPackageName(), si.name);
			ServiceController<? extends Service> c = controller(si.name);
			if (c == null)
				continue;
			List<Intent> intents = new ArrayList<Intent>();
			intents.add(new Intent().setComponent(cn));
			for (IntentFilter f : shadowOf(app.getPackageManager()).getIntentFiltersForService(cn))
				for (int i = 0; i < f.countActions(); i++)
					intents.add(new Intent(f.getAction(i)).setComponent(cn));
			for (Intent intent : intents) {
				IBinder binder;
				try {
					binder = c.get().onBind(intent);
				} catch (RuntimeException e) {
					continue; // an intent the service does not bind
				}
				if (binder != null)
					shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, binder);
			}
		}
	}

	/**
	 * Gives the services started so far their start commands.
	 */
	@SuppressWarnings("unchecked")
	public void deliverStarted() {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			ServiceController<Service> c = (ServiceController<Service>) controller(i.getComponent().getClassName());
			if (c != null)
				c.withIntent(i).startCommand(0, ++startId);
		}
	}

	private ServiceController<? extends Service> controller(String name) {
		ServiceController<? extends Service> c = services.get(name);
		if (c == null) {
			try {
				c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				return null;
			} catch (RuntimeException e) {
				return null; // a service that comes up only in its own process (the store's)
			}
			services.put(name, c);
		}
		return c;
	}
}
