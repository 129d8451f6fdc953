/*
 * A node in a category tree holding its id, parent id, name, book count, optional child categories
 * and a list of items. findById searches the node and its descendants depth first.
 */
package com.cyvevo.bookland.models;

import java.util.List;

public final class Category {

	private int id;
	private int parent_id;
	private String name;
	private int totalBooksCount;
	private List<Category> subCategories;
	private ItemsList items;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParentId() {
		return parent_id;
	}

	public void setParentId(int parent_id) {
		this.parent_id = parent_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Category> getSubCategories() {
		return subCategories;
	}

	public void setSubCategories(List<Category> subCategories) {
		this.subCategories = subCategories;
	}

	public int getTotalBooksCount() {
		return totalBooksCount;
	}

	public void setTotalBooksCount(int totalBooksCount) {
		this.totalBooksCount = totalBooksCount;
	}

	public ItemsList getItems() {
		return items;
	}

	public void setItems(ItemsList items) {
		this.items = items;
	}

	public void addItems(ItemsList items) {
		// Appends the new items and sets the count to the merged size, so 20 existing items plus
		// 10 new give a count of 30. The items list must already be set, or this throws
		// NullPointerException.
		this.items.getItems().addAll(items.getItems());
		this.items.setCount(this.items.getItems().size());
	}

	public boolean hasSubCategories() {
		// A null list and an empty list both mean no children.
		return subCategories != null && subCategories.size() != 0;
	}

	@Override
	public String toString() {
		return "Category [name=" + name + ", subCategories=" + subCategories + ", id=" + id + ", items="
				+ items + "]";
	}

	/**
	 * Checks this node first, then each child's subtree in list order, returning the first match
	 * or null when none of the subtree has that id.
	 */
	public Category findById(int catId) {
		if (this.id == catId)
			return this;
		if (hasSubCategories()) {
			for (final Category category : subCategories) {
				final Category res = category.findById(catId);
				if (res != null)
					return res;
			}
		}
		return null;
	}

}
