/*
 * Shows one category of the category tree as pages in a ViewPager, under a gray custom action bar
 * titled with the category name whose click area acts as Back. start passes the category id as an
 * int extra, and onCreate finds that id under the tree model's root, keeping the root if no
 * category matches. The activity listens to the content settings and category tree models from
 * onCreate until onDestroy, and closes itself when the tree state reports 2.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.mvc.controller.adapter.CategoriesPagerAdapter;
import com.cyvevo.bookland.mvc.model.CategoryTreeModel;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;

public class CategoriesActivity extends OptionsMenuActivity implements ContentSettingsModel.ContentSettingsListener, CategoryTreeModel.CategoryTreeStateListener {
	
	private static final String CATEGORIES_KEY = "CategoriesActivity.categories";
	
	private ContentSettingsModel contentSettingsModel;
	private CategoryTreeModel categoryTreeModel;
	
	private Category category;
	
	public static void start(Activity context, Category category) {
		Intent intent = new Intent(context, CategoriesActivity.class);
		// Only the id travels in the Intent; the Category object is found again in the tree model
		// when the activity is created.
		intent.putExtra(CATEGORIES_KEY, category.getId());
		context.startActivity(intent);
	}

	/**
	 * The models are fetched when the instance is built, so the fields are set before onCreate
	 * registers the listeners and before onDestroy removes them.
	 */
	public CategoriesActivity(){
		contentSettingsModel = ModelsFactory.getContentSettingsModel();
		categoryTreeModel = ModelsFactory.getCategoryTreeModel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories);
		
		CategoryTreeModel categoryTreeModel = ModelsFactory.getCategoryTreeModel();
		category = categoryTreeModel.getState().getCategoriesRoot();

		// A missing extra gives -1; if findById returns null for the id, the root category stays
		// selected.
		int category_id = getIntent().getIntExtra(CATEGORIES_KEY, -1);
		Category cat = category.findById(category_id);
		if (cat != null) {
			category = cat;
		}
		
		// These listeners are removed again in onDestroy.
		contentSettingsModel.addListener(this);
		categoryTreeModel.addListener(this);
		
		// Action Bar Settings
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);//Hide icon
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_app_icon_with_arrow);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.sa_actionbar_bg_gray));
		
		// Click area and Arrow
		findViewById(R.id.click_area).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		
		((TextView)findViewById(R.id.actionbar_title)).setText(category.getName());

		// Pages: the category's subcategories, then all its books.
		((ViewPager)findViewById(R.id.view_pager)).setAdapter(new CategoriesPagerAdapter(getSupportFragmentManager(), category));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = super.onOptionsItemSelected(item);
		if (!consumed) {
			switch (item.getItemId()) {		
				case android.R.id.home:
					consumed = true;
					onBackPressed();
					break;
			}
		}
		return consumed;
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Removing the listeners added in onCreate stops the models from calling back into this
		// destroyed activity.
		contentSettingsModel.removeListener(this);
		categoryTreeModel.removeListener(this);
	}
	
	public Category getCategory(){
		return category;
	}

	/**
	 * Changes of display mode are ignored here.
	 */
	@Override
	public void onDisplayModeChanged(ContentSettingsModel.DisplayMode displayMode) {
	}

	@Override
	public void onStateChanged(CategoryTreeModel.CategoryTreeState state) {
		// State code 2 closes the activity; any other state leaves it open.
		if(state.getState() == 2){
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
