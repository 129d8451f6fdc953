package com.cyvevo.bookland.mvc.controller.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.mvc.model.BooksListModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;

/**
 * Activity for store search results 
 */
public class SearchActivity extends OptionsMenuActivity implements BooksListModel.BooksListListener {
	private static final String QUERY_KEY = "SearchActivity.query";
	private LinearLayout contentLL;

	private TextView searchResultVTv;
	
	private BooksListModel searchModel;

	private String query;

	public SearchActivity(){
		searchModel = ModelsFactory.getSearchModel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_app_icon_with_arrow);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sa_actionbar_bg_gray));
		findViewById(R.id.click_area).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		contentLL = (LinearLayout) findViewById(R.id.ll_content_lay);
		searchResultVTv = (TextView) findViewById(R.id.tv_search_result_count);		
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		} else {
			query = savedInstanceState.getString(QUERY_KEY);
			
			((TextView)findViewById(R.id.actionbar_title)).setText(query);
			searchModel.setSearchQuery(query);
		}

		searchModel.addBooksListListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		searchModel.removeBooksListListener(this);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(QUERY_KEY, query);
		outState.putInt("num_results", numResults);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null){
			numResults = savedInstanceState.getInt("num_results", -1);
			if(numResults >= 0){
				setNumResults(numResults);
			}
		}
	}

	@Override
	public void onBackPressed() {
		searchModel.reset(false);
		
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// blocks callback while initialization (which restores query)
		searchView.setOnQueryTextListener(null);
		searchView.setOnSuggestionListener(null);
		searchView.setIconified(false);
		if (StringUtils.isBlank(searchView.getQuery().toString())) {
			searchView.setQuery(query, false);
			searchView.clearFocus();
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		searchView.clearFocus();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = super.onOptionsItemSelected(item);		
		if(!consumed){
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				consumed = true;
				break;
			}			
		}
		

		return consumed;
	}
	
	
	
	
	private int numResults = -1;
	
	@Override
	public void onBooksListChanged(BooksListModel.ModelState modelState) {	
		int totalCount = modelState.getTotalCount();
		if(totalCount < 0) totalCount = 0;
		
		numResults = totalCount;
		setNumResults(numResults);
	}
	
	
	private void setNumResults(int numResults){
		String searchResultsQuantityString = 
				getResources().getQuantityString(
						R.plurals.activity_search_results_count, 
						numResults, numResults);
		searchResultVTv.setText(searchResultsQuantityString);
	}
	
/*=========================================================================
 * PERFORM SEARCH
 ============================================================================*/

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			SearchRecentSuggestionsExtended suggestions = new SearchRecentSuggestionsExtended(this,
					"fr.tea.ebookreader.decitre.bookland.searchSuggestionProvider", 1);
			// save query on search
			suggestions.saveRecentQuery(query, null);
			// keep history trimmed to not more than 50 records
			suggestions.truncateHistory(50);
			
			((TextView)findViewById(R.id.actionbar_title)).setText(query);
			
			searchModel.setSearchQuery(query);
			searchModel.loadNextPack();
			
			if(searchView != null){
				searchView.setQuery(query, false);
				searchView.clearFocus();
			}	

            GA_TrackerCommands.saveUserEntry(GA_TrackerName.Store_Search_Results, query);
		}
	}
	
	private class SearchRecentSuggestionsExtended extends SearchRecentSuggestions {

		private Context context;
		public SearchRecentSuggestionsExtended(Context context,
				String authority, int mode) {
			super(context, authority, mode);
			this.context = context;
		}
		
		public void truncateHistory(int maxEntries) {
			truncateHistory(context.getContentResolver(), maxEntries);
		}

	}	
	
}
