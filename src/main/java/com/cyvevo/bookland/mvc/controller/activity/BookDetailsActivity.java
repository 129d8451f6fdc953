/*
 * Shows one book's details. The static helpers put the title, item id and format-spinner flag into
 * an Intent, and onCreate reads them back. onCreate then sets a gray custom action bar whose title
 * and click area act as Back, and adds a BookDetailsFragment once into R.id.fl_book_details. When
 * the shop cart is cleared, the fragment's bottom panel is refreshed. When the fragment asks to
 * show the cart, a dialog opens whose confirm handler checks the network, the login and the cart
 * size before it buys.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ConfirmationDialogFragment;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ShopCartDialogFragment;
import com.cyvevo.bookland.mvc.controller.fragment.BookDetailsFragment;
import com.cyvevo.bookland.mvc.model.ModelsFactory;

public class BookDetailsActivity extends OptionsMenuActivity implements BookDetailsFragment.OnBookDetailsFragmentListener {
	
	/**
	 * Each key is prefixed with the class's simple name, e.g. "BookDetailsActivity.item_id", so
	 * these extras stay apart from any others in the same Intent.
	 */
	private static final String ITEM_ID_KEY = BookDetailsActivity.class.getSimpleName() + ".item_id";	
	private static final String ITEM_TITLE_KEY = BookDetailsActivity.class.getSimpleName() + ".item_title";
	private static final String SHOW_FORMAT_SPINNER_KEY = BookDetailsActivity.class.getSimpleName() + ".show_format_spinner";
	/**
	 * This key is public, unlike the others, because getStartIntent never sets it; a caller that
	 * wants a content language adds it to the returned Intent itself.
	 */
	public static final String LANGUAGE_KEY = BookDetailsActivity.class.getSimpleName() + ".contentLanguage";

	
	//Start methods
	/**
	 * Create and Start BookDetailsActivity
	 * @param activity
	 * @param itemTitle - item title
	 * @param itemId - item id
	 */
	public static void start(Activity activity, String itemTitle, String itemId) {
		// Same as the four-argument overload with the format spinner off.
		activity.startActivity(getStartIntent(activity, itemTitle, itemId, false));
	}
	
	/**
	 * Create and Start BookDetailsActivity
	 * @param activity
	 * @param itemTitle - book title
	 * @param itemId - book item id
	 * @param showFormatSpinner - flag for activation show book format spinner 
	 */
	public static void start(Activity activity, String itemTitle, String itemId, boolean showFormatSpinner) {
		activity.startActivity(getStartIntent(activity, itemTitle, itemId, showFormatSpinner));
	}

	/**
	 * Create BookDetailsActivity Intent
	 * @param activity
	 * @param itemTitle - book title
	 * @param itemId - book item id
	 * @param showFormatSpinner - flag for activation show book format spinner 
	 */
	public static Intent getStartIntent(Context activity, String itemTitle, String itemId, boolean showFormatSpinner) {
		Intent startIntent = new Intent(activity, BookDetailsActivity.class);
		startIntent.putExtra(ITEM_ID_KEY, itemId);
		startIntent.putExtra(ITEM_TITLE_KEY, itemTitle);
		startIntent.putExtra(SHOW_FORMAT_SPINNER_KEY, showFormatSpinner);
		return startIntent;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_details);

		// getExtras is used without a null check, so the activity expects to be launched with an
		// Intent from getStartIntent or one carrying the same extras.
		Bundle extras = getIntent().getExtras();
		String itemTitle = extras.getString(ITEM_TITLE_KEY);
		String itemId = extras.getString(ITEM_ID_KEY);
		boolean showFormatSpinner = extras.getBoolean(SHOW_FORMAT_SPINNER_KEY);
		// This is null unless the caller added LANGUAGE_KEY; in that case the fragment factory
		// without a language is used below.
		String contentLanguage = getIntent().getExtras().getString(LANGUAGE_KEY);

		// ActionBar settings
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);//Hide icon
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_app_icon_with_arrow);
		// setDisplayOptions replaces all display flags, so only the custom view stays visible in
		// the bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.sa_actionbar_bg_gray));

		// Click area and Arrow
		findViewById(R.id.click_area).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		((TextView) findViewById(R.id.actionbar_title)).setText(Html.fromHtml(itemTitle));

		FragmentManager fragmentManager = getSupportFragmentManager();

		// After a configuration change the restored fragment is already in the container, so a new
		// one is only added on a first launch.
		if (fragmentManager.findFragmentById(R.id.fl_book_details) == null) {
			BookDetailsFragment bookDetailsFragment;
			if (contentLanguage != null) {
				bookDetailsFragment = BookDetailsFragment.newInstance(itemId, contentLanguage, showFormatSpinner);
			} else {
				bookDetailsFragment = BookDetailsFragment.newInstance(itemId, showFormatSpinner);
			}

			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(R.id.fl_book_details, bookDetailsFragment);
			ft.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The parent class handles its own items first; only an item it did not consume reaches
		// the home case, which acts as Back.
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
	protected void clearShopCart() {
		// The parent clears the cart first, then the fragment's bottom panel is rebuilt so it no
		// longer shows the old cart contents.
		super.clearShopCart();
		try {
			BookDetailsFragment frag = (BookDetailsFragment) getSupportFragmentManager()
							.findFragmentById(R.id.fl_book_details);
			frag.populateBottomPanel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onShowShopCartDialog() {
		// A new listener is created on each call; it is static, so it keeps no reference to this
		// activity.
		ShopCartDialogFragment.showDialog(this, new ShopCartDialogFragmentListener());
	}

	/**
	 * The activity arrives as the context argument of each callback and is not held in a field.
	 */
	private static class ShopCartDialogFragmentListener implements ConfirmationDialogFragment.ConfirmationDialogListener {

		private static final long serialVersionUID = 4869178845844257076L;

		@Override
		public void onConfirm(FragmentActivity context) {
			// The checks run in order: with no network a dialog or toast is shown, without a login
			// account creation starts, an empty cart only redraws the menu, and otherwise the cart
			// is bought.
			if (!ManagersFactory.getNetworkManager().isInternetAvailable()) {
				if (context instanceof OptionsMenuActivity) {
					((OptionsMenuActivity)context).showNoInternetDialog();
				} else {
					Toast.makeText(context, R.string.error_no_internet, Toast.LENGTH_LONG).show();
				}
			} else if (!ModelsFactory.getAccountModel().isLogged()) {
				// The flag is set before addNewAccount is called, so it is already in place when
				// account creation starts.
				if (context instanceof OptionsMenuActivity) {
					((OptionsMenuActivity)context).mStartAddNewAccountShortCartClicked = true;
				}
				StoreAccount.addNewAccount(AccountManager.get(context), context, null);
			} else if (ModelsFactory.getPurchaseModel().getShopCartSize() == 0) {
				// With nothing to buy, the options menu is redrawn instead of starting a purchase.
				context.supportInvalidateOptionsMenu();
			} else {
				ModelsFactory.getPurchaseModel().purchaseItems(((BookDetailsActivity)context).purchaseErrorCallback);
			}
		}

		/**
		 * Cancelling needs no action.
		 */
		@Override
		public void onCancel(FragmentActivity context) {

		}

	}

}
