package com.cyvevo.bookland.mvc.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.slidingmenu.SlidingMenuItem;

/**
 * Activity for start page
 */
public class StartPageActivity extends OptionsMenuActivity {
	public static final String EXTRA_SHOW_DEFAULT_TAB_NUM = "EXTRA_SHOW_DEFAULT_TAB_NUM";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setSlidingMenuItem(SlidingMenuItem.BOOK_STORE_PRIMARY);
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.activity_start_page);
		setActionbarTitle(R.string.bookland_label);
		setActionbarIcon(R.drawable.ic_sliding_bookstore);
		
		
		ModelsFactory.getPurchaseModel().processShopCart(this, getIntent(), purchaseErrorCallback);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ModelsFactory.clearCategoryModelsMap();	
		ModelsFactory.clearItemModelsMap();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent.hasExtra(EXTRA_SHOW_DEFAULT_TAB_NUM)){
			setIntent(intent);
		}else{
			ModelsFactory.getPurchaseModel().processShopCart(this, intent, purchaseErrorCallback);
		}
		
	}
}
