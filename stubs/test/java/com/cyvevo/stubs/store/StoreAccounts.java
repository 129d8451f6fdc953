/*
 * The accounts of the store's replacement server (StoreServer): register (an e-mail already taken
 * gets code 012), authorize (a wrong password or unknown e-mail gets code 001; else a session token
 * with its expiry, in milliseconds since the epoch), password recovery (answered with the "email"
 * type; the e-mails the instructions would go to are listed) and the LCP user keys of each
 * account. Other routes find the signed-in user of a request with user(request).
 */
package com.cyvevo.stubs.store;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StoreAccounts {

	public static final String ERR_AUTH = "001";
	public static final String ERR_SESSION = "002";
	public static final String ERR_EMAIL_TAKEN = "012";
	public static final String ERR_INVALID = "013";

	/** One account. */
	public static class User {
		public final int id;
		public final String email;
		public final String password;
		public final List<String> lcpKeys = new ArrayList<String>();

		User(int id, String email, String password) {
			this.id = id;
			this.email = email;
			this.password = password;
		}
	}

	private static class Session {
		final User user;
		final long expires;

		Session(User user, long expires) {
			this.user = user;
			this.expires = expires;
		}
	}

	private final Map<String, User> users = new ConcurrentHashMap<String, User>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final List<String> recoveryEmails = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	/** How long a session lasts, in milliseconds. */
	public volatile long sessionLifetime = 60 * 60 * 1000L;

	StoreAccounts(StoreServer server) {
		server.route("register", this::register);
		server.route("authorize", this::authorize);
		server.route("lcp_keys", this::lcpKeys);
		server.route("password_recovery", this::passwordRecovery);
		server.route("password_recovery_email", this::passwordRecoveryEmail);
	}

	/** The account of the e-mail, null when there is none. */
	public User find(String email) {
		return email != null ? users.get(email.toLowerCase()) : null;
	}

	/** The account whose unexpired session token the request carries, null when none. */
	public User user(StoreServer.Request request) {
		String token = request.param("session_token");
		Session session = token != null ? sessions.get(token) : null;
		return session != null && session.expires > System.currentTimeMillis() ? session.user : null;
	}

	/** The e-mails password recovery instructions were sent to, oldest first. */
	public synchronized List<String> getRecoveryEmails() {
		return new ArrayList<String>(recoveryEmails);
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	private StoreServer.Response register(StoreServer.Request request) {
		String email = request.param("email");
		String password = request.param("password");
		if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
			return StoreServer.Response.xml(StoreServer.error("register", ERR_INVALID, ""));
		}
		synchronized (users) {
			if (find(email) != null) {
				return StoreServer.Response.xml(StoreServer.error("register", ERR_EMAIL_TAKEN, ""));
			}
			User user = new User(users.size() + 1, email, password);
			user.lcpKeys.add(hex(16));
			users.put(email.toLowerCase(), user);
		}
		return StoreServer.Response.xml(StoreServer.ok("register", ""));
	}

	private StoreServer.Response authorize(StoreServer.Request request) {
		User user = find(request.param("email"));
		if (user == null || !user.password.equals(request.param("password"))) {
			return StoreServer.Response.xml(StoreServer.error("authorize", ERR_AUTH, ""));
		}
		String token = hex(16);
		long expires = System.currentTimeMillis() + sessionLifetime;
		sessions.put(token, new Session(user, expires));
		String name = user.email.substring(0, user.email.indexOf('@'));
		return StoreServer.Response.xml(StoreServer.ok("authorize", "<user><user_id>" + user.id + "</user_id><email>"
				+ StoreServer.esc(user.email) + "</email><session_token>" + token + "</session_token><session_expires>"
				+ expires + "</session_expires><firstname>" + StoreServer.esc(name) + "</firstname><lastname></lastname></user>"));
	}

	private StoreServer.Response lcpKeys(StoreServer.Request request) {
		User user = user(request);
		if (user == null) {
			return StoreServer.Response.xml(StoreServer.error("lcp_keys", ERR_SESSION, "session expired"));
		}
		StringBuilder sb = new StringBuilder("<lcp_keys>");
		for (String key : user.lcpKeys) {
			sb.append("<lcp_key><user_key>").append(key).append("</user_key></lcp_key>");
		}
		return StoreServer.Response.xml(StoreServer.ok("lcp_keys", sb.append("</lcp_keys>").toString()));
	}

	private StoreServer.Response passwordRecovery(StoreServer.Request request) {
		return StoreServer.Response.xml(StoreServer.ok("password_recovery",
				"<password_recovery><type>email</type><link></link></password_recovery>"));
	}

	private StoreServer.Response passwordRecoveryEmail(StoreServer.Request request) {
		User user = find(request.param("email"));
		if (user == null) {
			return StoreServer.Response.xml(StoreServer.error("password_recovery_email", ERR_AUTH, ""));
		}
		synchronized (this) {
			recoveryEmails.add(user.email);
		}
		return StoreServer.Response.xml(StoreServer.ok("password_recovery_email",
				"<password_recovery><type>email</type><link>mailto:" + StoreServer.esc(user.email)
						+ "</link></password_recovery>"));
	}
}
