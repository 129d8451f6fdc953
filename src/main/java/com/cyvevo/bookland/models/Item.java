/*
 * A mutable value holder for one book, filled field by field by CommunicationManager.toItem from
 * the server's answer. Only the id is fixed at construction. Any other field may stay null or 0
 * when the server left it out. Items built by toItem always get non-null files, contributors,
 * categories and languages lists, though these may be empty. getItem also copies the cover URL
 * into pictureBigUrl.
 */
package com.cyvevo.bookland.models;

import java.math.BigDecimal;
import java.util.List;

/**
 * One book of the store's catalogue, as the server describes it.
 */
public final class Item {

	/**
	 * Width and height of a cover picture, in pixels.
	 */
	public static final class PictureSize {
		/**
		 * Immutable. toItem creates one only when both sides are positive.
		 */
		private final int width, height;

		public PictureSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	/**
	 * The book's identity. OwnedBookItem's equals and hashCode rely on it.
	 */
	private final String id;
	private String title;
	private String description;
	private String isbn;
	private String publisher;
	/**
	 * The server's protection value, stored as given, without interpretation.
	 */
	private String protection;
	/**
	 * Stays 0 when the server's publication date has fewer than four characters or does not start
	 * with a number.
	 */
	private int publicationYear;
	private int pagesNumber;
	/**
	 * Null when the server gave no usable price. Otherwise it is the special price when that has a
	 * value, else the regular one.
	 */
	private Money price;
	private String pictureUrl;
	private String pictureBigUrl;
	/**
	 * Null unless the server gave both a width and a height greater than zero.
	 */
	private PictureSize listPictureSize;
	private String sampleUri;
	private String sampleType;
	private List<FileModel> files;
	private List<Contributor> contributorsList;
	private List<Category> categories;
	private List<Language> languages;

	public Item(String id) {
		this.id = id;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getProtection() {
		return protection;
	}

	public void setProtection(String protection) {
		this.protection = protection;
	}

	public int getPublicationYear() {
		return publicationYear;
	}

	public void setPublicationYear(int publicationYear) {
		this.publicationYear = publicationYear;
	}

	public int getPagesNumber() {
		return pagesNumber;
	}

	public void setPagesNumber(int pagesNumber) {
		this.pagesNumber = pagesNumber;
	}

	public Money getPrice() {
		return price;
	}

	public void setPrice(Money price) {
		this.price = price;
	}

	/**
	 * A book whose price is zero.
	 */
	public boolean isFree() {
		// compareTo ignores scale, so 0.00 counts as free where BigDecimal.equals would not. A
		// missing price or amount gives false, unlike Money.isZero, which treats a null amount as
		// zero.
		return price != null && price.amount != null && price.amount.compareTo(BigDecimal.ZERO) == 0;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public String getPictureBigUrl() {
		return pictureBigUrl;
	}

	public void setPictureBigUrl(String pictureBigUrl) {
		this.pictureBigUrl = pictureBigUrl;
	}

	public PictureSize getListPictureSize() {
		return listPictureSize;
	}

	public void setListPictureSize(PictureSize listPictureSize) {
		this.listPictureSize = listPictureSize;
	}

	public String getSampleUri() {
		return sampleUri;
	}

	public void setSampleUri(String sampleUri) {
		this.sampleUri = sampleUri;
	}

	public String getSampleType() {
		return sampleType;
	}

	public void setSampleType(String sampleType) {
		this.sampleType = sampleType;
	}

	public List<FileModel> getFiles() {
		return files;
	}

	public void setFiles(List<FileModel> files) {
		this.files = files;
	}

	public List<Contributor> getContributorsList() {
		return contributorsList;
	}

	public void setContributorsList(List<Contributor> contributorsList) {
		this.contributorsList = contributorsList;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public List<Language> getLanguages() {
		return languages;
	}

	public void setLanguages(List<Language> languages) {
		this.languages = languages;
	}

	@Override
	public String toString() {
		// Only id, title and price appear here, to keep log lines short.
		return "Item [id=" + id + ", title=" + title + ", price=" + price + "]";
	}
}
