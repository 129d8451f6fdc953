package com.cyvevo.bookland.models;

/**
 * The session token of a signed-in store account and the time it expires, in milliseconds since
 * the epoch.
 */
public class AccessToken {

	private String token;
	private long exparationDate;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExparationDate() {
		return exparationDate;
	}

	public void setExparationDate(long exparationDate) {
		this.exparationDate = exparationDate;
	}

	/**
	 * A token is valid while it is set and not expired.
	 */
	public boolean isValid() {
		return token != null && token.length() > 0 && exparationDate > System.currentTimeMillis();
	}

	@Override
	public String toString() {
		return "AccessToken [exparationDate=" + exparationDate + "]";
	}
}
