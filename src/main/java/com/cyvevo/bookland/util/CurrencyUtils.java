package com.cyvevo.bookland.util;

import java.util.Currency;

/**
 * Currency symbols for the ISO codes the server gives prices in.
 */
public class CurrencyUtils {

	/**
	 * The symbol of the currency ("EUR" gives "€"); null for a null or unknown code.
	 */
	public static String getCurrencySymbol(String currencyCode) {
		if (currencyCode == null) {
			return null;
		}
		try {
			return Currency.getInstance(currencyCode).getSymbol();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
