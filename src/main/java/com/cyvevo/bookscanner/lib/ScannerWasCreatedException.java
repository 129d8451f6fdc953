package com.cyvevo.bookscanner.lib;

/**
 * createScanner was called on a JniBookScanner that already holds a scanner.
 */
public class ScannerWasCreatedException extends Exception {

	public ScannerWasCreatedException(String message) {
		super(message);
	}
}
