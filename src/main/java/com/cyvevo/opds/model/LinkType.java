/*
 * Enum of link kinds, with UNKNOWN as its only constant.
 */
package com.cyvevo.opds.model;

public enum LinkType {
	UNKNOWN
}
