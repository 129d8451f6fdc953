/*
 * Roles a screen manager can be opened in; DisplayParams defaults to PRIMARY.
 */
package com.cyvevo.bookviewer.lib;

public enum DisplayRole {
	PRIMARY,
	CROP_EDITOR,
	FOOTNOTE,
	PICTURE
}
