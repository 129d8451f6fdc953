package com.cyvevo.bookland.util;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The store search's recent queries, which SearchActivity saves under {@link #AUTHORITY} and the
 * search view offers as suggestions.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

	public static final String AUTHORITY = "fr.tea.ebookreader.decitre.bookland.searchSuggestionProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
