/*
 * A shopping cart entry whose identity is its non-empty id: equals and hashCode use only the id,
 * so a Set holds at most one entry per id whatever its price or title. Jackson builds instances
 * through the id constructor, writes the price as text and reads it back rounded to two decimals.
 * A local file path is kept separately for the sample and the full file.
 */
package com.cyvevo.bookland.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.cyvevo.bookland.util.RealBookFile;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * These properties are written first, in this order, in the JSON output.
 */
@JsonPropertyOrder({ "id", "format", "price", "currency", "title" })
public final class CartItem implements Serializable {
	private static final long serialVersionUID = 5628664193869232922L;
	protected String currency;
	protected String format;
	protected BigDecimal price;
	protected boolean isSample = false;
	protected String title;
	// Slot 0 holds the full file path and slot 1 the sample path.
	private String[] filePathes = new String[2];
	public final String id;
	private String sampleUrl;

	@JsonCreator
	public CartItem(@JsonProperty("id") String id) {
		this.id = id;
		if (id == null || id.length() == 0)
			throw new IllegalArgumentException();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public void setSampleUri(String sampleUri) {
		this.sampleUrl = sampleUri;
	}

	public String getSampleUri() {
		return sampleUrl;
	}

	@JsonGetter("price")
	public String getPriceAsString() {
		return price.toString();
	}

	@JsonSetter("price")
	public void setPriceFromString(String price) {
		// Rounds half up to two places: "9.999" becomes 10.00 and "5" becomes 5.00; text that is
		// not a number throws NumberFormatException.
		this.price = new BigDecimal(price).setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setMoney(Money price) {
		// Takes both the amount and the currency from the Money value.
		this.price = price.amount;
		this.currency = price.currency;
	}

	public void setFilePath(String filepath, RealBookFile.FileType type) {
		// Any type other than SAMPLE, null included, is stored in the full slot.
		if (type == RealBookFile.FileType.SAMPLE) {
			filePathes[1] = filepath;
		} else {
			filePathes[0] = filepath;
		}
	}

	public String getFilePath(RealBookFile.FileType type) {
		return type == RealBookFile.FileType.SAMPLE ? filePathes[1] : filePathes[0];
	}

	public boolean isSample() {
		return isSample;
	}

	public void setSample(boolean isSample) {
		this.isSample = isSample;
	}

	@Override
	public String toString() {
		return "CartItem [id=" + id + ", title=" + title + ", format=" + format + ", price=" + price
				+ ", currency=" + currency + ", filePath=[" + filePathes[0] + "|" + filePathes[1] + "]" + "]";
	}

	@Override
	public boolean equals(Object o) {
		// Only the id is compared; price, title, sample flag and paths are ignored.
		if (this == o)
			return true;
		if (!(o instanceof CartItem))
			return false;
		CartItem cartItem = (CartItem) o;
		return id.equals(cartItem.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
