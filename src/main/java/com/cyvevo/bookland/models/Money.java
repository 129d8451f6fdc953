package com.cyvevo.bookland.models;

import java.math.BigDecimal;

/**
 * An amount of money in a currency, given by its ISO code ("EUR").
 */
public final class Money {

	public final BigDecimal amount;
	public final String currency;

	public Money(BigDecimal amount, String currency) {
		this.amount = amount;
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;
	}

	public boolean isZero() {
		return amount == null || amount.signum() == 0;
	}

	@Override
	public String toString() {
		return "Money [amount=" + amount + ", currency=" + currency + "]";
	}
}
