package com.cyvevo.bookland.models;

import com.cyvevo.bookland.network.ResponseBase;

/**
 * The answer to a registration: an error code when the account was not made, and the server's
 * message.
 */
public class RegistrationResponse {

	private String errorCode;
	private ResponseBase.Message message;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public ResponseBase.Message getMessage() {
		return message;
	}

	public void setMessage(ResponseBase.Message message) {
		this.message = message;
	}
}
