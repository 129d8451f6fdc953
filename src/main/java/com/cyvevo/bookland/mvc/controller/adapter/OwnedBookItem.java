package com.cyvevo.bookland.mvc.controller.adapter;

import com.cyvevo.bookland.models.Item;

/**
 * A row of the owned books list: the book and the progress of its download. Two rows are equal
 * when their books have the same id, so a row keeps its progress across list refreshes.
 */
public class OwnedBookItem {

	private final Item item;
	private int progress;
	private int max;

	public OwnedBookItem(Item item) {
		this.item = item;
	}

	public Item getItem() {
		return item;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OwnedBookItem))
			return false;
		String id = item.getId();
		String otherId = ((OwnedBookItem) o).item.getId();
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return item.getId() == null ? 0 : item.getId().hashCode();
	}
}
