/*
 * Enum of href kinds, with EMPTY as its only constant.
 */
package com.cyvevo.opds.model;

public enum HrefType {
	EMPTY
}
