package com.cyvevo.bookland.models;

/**
 * How the store recovers a password: by an e-mail it sends, or on a web page at the link.
 */
public class PasswordRecoveryProcedureResponse {

	public enum Type {
		EMAIL, WEBPAGE
	}

	private Type type;
	private String link;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
