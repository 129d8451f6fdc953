/*
 * One page of a books list, as built by CommunicationManager.toItemsList: the parsed items, how
 * many there are, the page offset and the total the server reports.
 */
package com.cyvevo.bookland.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a books list: its items, their count and the total the server holds.
 */
public final class ItemsList {

	/**
	 * Starts as an empty list that toItemsList adds to. count is then set to this list's size, not
	 * taken from the server.
	 */
	private List<Item> items = new ArrayList<Item>();
	private int count;
	private int offset;
	private int totalCount;

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	@Override
	public String toString() {
		return "ItemsList [count=" + count + ", offset=" + offset + ", totalCount=" + totalCount + "]";
	}
}
