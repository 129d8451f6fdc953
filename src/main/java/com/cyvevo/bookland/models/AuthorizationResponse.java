/*
 * Carries the outcome of an authorization request: an access token and account info, or an error
 * code and a server message, all set and read through plain accessors.
 */
package com.cyvevo.bookland.models;

import com.cyvevo.bookland.network.ResponseBase;

public class AuthorizationResponse  {
	/**
	 * Error code kept as text, so it is compared with the stored errorCode by string equality, not
	 * numerically.
	 */
	public static final String ERRCODE_AUTH_ERROR = "001";
	
	
	protected AccessToken accessToken;
	protected AccountInfo accountInfo;
	private String errorCode;
	private ResponseBase.Message message;
	
    public String getErrorCode() {
    	return errorCode;
    }

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
    
    
	public AccessToken getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	public void setAccountInfo(AccountInfo accountInfo) {
		this.accountInfo = accountInfo;
	}

	public void setMessage(ResponseBase.Message mess) {
		message = mess;
	}

	public ResponseBase.Message getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// The error code and message are left out of this text.
		return "AuthorizationResponse [accessToken=" + accessToken + ", accountInfo=" + accountInfo + "]";
	}
	
}
