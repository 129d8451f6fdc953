/*
 * Static access to the app's shared managers. The communication, preferences and book-request
 * database managers are each created once, on first use, by double-checked locking on the class.
 * The network manager comes from NetworkManager.getInstance on every call. The communication
 * manager is built with the network manager returned at that moment.
 */
package com.cyvevo.bookland.managers;

import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.network.NetworkManager;
import com.cyvevo.bookland.util.ApplicationContainer;

/**
 * A singleton factory-provider to the managers; each is built on first use with the store's
 * application context.
 */
public class ManagersFactory {

	/**
	 * These fields are volatile so that a thread skipping the lock sees a fully built manager,
	 * never a partly constructed one.
	 */
	private static volatile CommunicationManager communicationManager;
	private static volatile PreferencesManager preferencesManager;
	private static volatile BookRequestDbManager bookRequestDbManager;

	public static NetworkManager getNetworkManager() {
		return NetworkManager.getInstance(ApplicationContainer.getContext());
	}

	public static CommunicationManager getCommunicationManager() {
		// The first check skips the lock once the manager exists. The second check, inside the
		// lock, stops two threads that both saw null from building two managers.
		if (communicationManager == null) {
			synchronized (ManagersFactory.class) {
				if (communicationManager == null) {
					communicationManager = new CommunicationManager(ApplicationContainer.getContext(), getNetworkManager());
				}
			}
		}
		return communicationManager;
	}

	public static PreferencesManager getPrefferencesmanager() {
		if (preferencesManager == null) {
			synchronized (ManagersFactory.class) {
				if (preferencesManager == null) {
					preferencesManager = new PreferencesManager(ApplicationContainer.getContext());
				}
			}
		}
		return preferencesManager;
	}

	public static BookRequestDbManager getBookRequestDbManager() {
		if (bookRequestDbManager == null) {
			synchronized (ManagersFactory.class) {
				if (bookRequestDbManager == null) {
					bookRequestDbManager = new BookRequestDbManager();
				}
			}
		}
		return bookRequestDbManager;
	}
}
