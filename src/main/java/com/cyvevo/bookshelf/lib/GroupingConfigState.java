package com.cyvevo.bookshelf.lib;

/**
 * Grouping of the library list; SortFilterState does not implement grouping yet.
 */
public final class GroupingConfigState {
}
