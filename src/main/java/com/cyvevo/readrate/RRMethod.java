package com.cyvevo.readrate;

/**
 * The HTTP method a ReadRate request is sent with.
 */
public enum RRMethod {
	GET, POST
}
