package com.cyvevo.bookstall.interfaces;

/**
 * The kind of display the covers are made for.
 */
public enum TypeDisplay {
	COLOR
}
