package com.cyvevo.bookland.models;

/**
 * The name of a store account's user.
 */
public class AccountInfo {

	private String firstname;
	private String lastname;

	public String getFirstname() {
		return firstname;
	}

	public void setFirstName(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	/**
	 * First and last name, as far as they are known; empty when neither is.
	 */
	public String getUsername() {
		StringBuilder sb = new StringBuilder();
		if (firstname != null) {
			sb.append(firstname.trim());
		}
		if (lastname != null && lastname.trim().length() > 0) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(lastname.trim());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "AccountInfo [" + getUsername() + "]";
	}
}
