/*
 * Stand-in for the natives of JniDbSocketServer: instead of a Unix socket, a table of the socket
 * paths listened on and the database each serves, which the scanner stand-in looks up.
 */
package com.cyvevo.shadows;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(className = "com.cyvevo.books.dataholder.JniDbSocketServer")
public class ShadowJniDbSocketServer {

	private static final Map<Integer, String> sSockets = new HashMap<Integer, String>();
	private static final Map<String, String> sDatabases = new HashMap<String, String>();
	private static final Map<Integer, Set<String>> sClients = new HashMap<Integer, Set<String>>();
	private static int sNextHandle = 1;

	@Resetter
	public static synchronized void reset() {
		sSockets.clear();
		sDatabases.clear();
		sClients.clear();
	}

	/**
	 * The database served on the socket path, or null when nothing listens there.
	 */
	static synchronized String databaseOf(String socketPath) {
		return sDatabases.get(socketPath);
	}

	@Implementation
	protected int startListen0(String socketPath, String dbFile) {
		synchronized (ShadowJniDbSocketServer.class) {
			if (sDatabases.containsKey(socketPath))
				return 0;
			sSockets.put(sNextHandle, socketPath);
			sDatabases.put(socketPath, dbFile);
			sClients.put(sNextHandle, new HashSet<String>());
			return sNextHandle++;
		}
	}

	@Implementation
	protected boolean isWork0(int ptr) {
		synchronized (ShadowJniDbSocketServer.class) {
			return sSockets.containsKey(ptr);
		}
	}

	@Implementation
	protected void addClient0(int ptr, String processName) {
		synchronized (ShadowJniDbSocketServer.class) {
			Set<String> clients = sClients.get(ptr);
			if (clients != null)
				clients.add(processName);
		}
	}

	@Implementation
	protected void removeClient0(int ptr, String processName) {
		synchronized (ShadowJniDbSocketServer.class) {
			Set<String> clients = sClients.get(ptr);
			if (clients != null)
				clients.remove(processName);
		}
	}

	@Implementation
	protected void stopListen0(int ptr) {
		synchronized (ShadowJniDbSocketServer.class) {
			String socket = sSockets.remove(ptr);
			if (socket != null)
				sDatabases.remove(socket);
			sClients.remove(ptr);
		}
	}
}
