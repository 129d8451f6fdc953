/*
 * An exception for LCP key failures that can carry an error code string, which stays null until
 * setErrCode is called.
 */
package com.cyvevo.bookland.auth;

@SuppressWarnings("serial")
public class LcpException extends Exception {

    private String errCode;

    public LcpException(Exception e) {
        super(e);
    }

    public LcpException(String detailMessage) {
        super(detailMessage);
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }
}
