/*
 * Gets the new sort and filter state for one content context.
 */
package com.cyvevo.bookstall.interfaces;

import com.cyvevo.bookshelf.lib.SortFilterState;

public interface OnFilterSortingChangeListeners {
	void onFilterOrSortingChange(SortFilterState sortFilterState, ContentContext contentContext, boolean forse);
}
