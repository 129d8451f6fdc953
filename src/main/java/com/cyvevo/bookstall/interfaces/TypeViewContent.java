package com.cyvevo.bookstall.interfaces;

/**
 * How a page shows its books: rows of a list or a grid of covers.
 */
public enum TypeViewContent {
	LIST,
	SKETCH
}
