/*
 * Adds a shared action bar to the bookstore screens, with a search box, a shopping-cart button
 * that shows the item count, a login button and, once the user is logged in, an overflow list with
 * the user's name, purchase history and log out. onCreateOptionsMenu finds the menu items and
 * wires their listeners once. onPrepareOptionsMenu then sets their visibility and state each time
 * the menu is invalidated, which happens on start, on account changes and after the cart is
 * cleared. A cart tap checks the network first, then the login, then whether the cart is empty,
 * before starting a purchase. Purchase progress and errors come back through
 * purchaseErrorCallback.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.accounts.AccountManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.mvc.controller.adapter.ActionBarOverflowSpinnerAdapter;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ConfirmationDialogFragment;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.PurchaseModel;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.slidingmenu.SlidingMenuItem;
import com.cyvevo.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base activity that implements needed stuff for render search view and shop cart menu
 * 
 */
public class OptionsMenuActivity extends BaseActivity {

	/*
	 * FIELDS =========================================================================
	 */

	private AccountModel accountModel = ModelsFactory.getAccountModel();

	/**
	 * Each callback moves its work onto the UI thread with runOnUiThread, because the progress
	 * dialog, error dialog and toast it shows must be touched there. A network error offers a
	 * retry, while any other error empties the cart.
	 */
	protected PurchaseModel.PurchaseErrorCallback purchaseErrorCallback = new PurchaseModel.PurchaseErrorCallback() {
		@Override
		public void onStartInitPurchase() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgressDialog(getString(R.string.dialog_cart_progress_data_checking), false);
				}
			});
		}

		@Override
		public void onFinishInitPurchase() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissProgressDialog();
				}
			});
		}

		@Override
		public void onNetworkError(@SuppressWarnings("unused") PurchaseModel purchaseModel) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String title = getString(R.string.dialog_cart_err_title);
					String msg = getString(R.string.dialog_cart_err_msg);
					String neg = getString(R.string.dialog_cart_err_btn1_title);
					String pos = getString(R.string.dialog_cart_err_btn2_title);
					try {
						// Any exception from showing the dialog is only printed, so a failed error
						// dialog does not crash the purchase flow.
						ConfirmationDialogFragment.showDialog(OptionsMenuActivity.this,
								purchaseErrorConfirmDialogListener, title, msg, pos, neg);
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onOtherError(@SuppressWarnings("unused") PurchaseModel purchaseModel) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clearing also invalidates the menu, so the cart button is disabled right
					// after the toast.
					clearShopCart();
					Toast.makeText(OptionsMenuActivity.this, R.string.toast_cart_err_data, Toast.LENGTH_LONG).show();
				}
			});
		}
	};

	/**
	 * Confirming retries the same purchase with the same callback. Cancelling empties the cart.
	 * Static, as ConfirmationListener below, so the dialog's saved arguments hold no activity.
	 */
	protected ConfirmationDialogFragment.ConfirmationDialogListener purchaseErrorConfirmDialogListener = new PurchaseErrorConfirmDialogListener();

	private static class PurchaseErrorConfirmDialogListener implements ConfirmationDialogFragment.ConfirmationDialogListener {
		private static final long serialVersionUID = 2740926416093651380L;

		@Override
		public void onConfirm(FragmentActivity context) {
			// The cast needs the dialog to be hosted by an OptionsMenuActivity or a subclass,
			// since retrying reuses that activity's callback.
			ModelsFactory.getPurchaseModel().purchaseItems(((OptionsMenuActivity) context).purchaseErrorCallback);
		}

		@Override
		public void onCancel(FragmentActivity context) {
			((OptionsMenuActivity) context).clearShopCart();
		}
	}

	private MenuItem loginMenuItem;
	protected MenuItem shopCartMenuItem;
	protected MenuItem searchMenuItem;
	protected SearchView searchView;
	private MenuItem overflowMenuItem;
	
	/**
	 * Set when a cart tap had to start the add-account flow first. onResume then opens the cart
	 * again once that flow returns, and clears the flag.
	 */
	protected boolean mStartAddNewAccountShortCartClicked;

	private MenuItem.OnActionExpandListener onActionExpandListener = new MenuItem.OnActionExpandListener() {
		@Override
		public boolean onMenuItemActionExpand(@SuppressWarnings("unused") MenuItem item) {
			// Both methods return true so the search item may always expand and collapse.
			return true;
		}

		@Override
		public boolean onMenuItemActionCollapse(@SuppressWarnings("unused") MenuItem item) {
			return true;
		}
	};

	private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			Intent intent = new Intent(Intent.ACTION_SEARCH);
			// CLEAR_TOP with SINGLE_TOP reuses a SearchActivity already on the stack instead of
			// adding another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(SearchManager.QUERY, query);
			intent.setComponent(new ComponentName(getApplicationContext(), SearchActivity.class));
			// The widget is collapsed before leaving, so the query is gone when the user comes
			// back.
			collapseSearchView();
			startActivity(intent);
			return true;
		}

		@Override
		public boolean onQueryTextChange(@SuppressWarnings("unused") String newText) {
			// Returning false leaves suggestion filtering to the SearchView's default handling.
			return false;
		}
	};

	private SearchView.OnSuggestionListener onSuggestionListener = new SearchView.OnSuggestionListener() {

		@Override
		public boolean onSuggestionSelect(@SuppressWarnings("unused") int position) {
			// False keeps the default behaviour when a suggestion is only highlighted.
			return false;
		}

		@Override
		public boolean onSuggestionClick(int position) {
			Intent intent = new Intent(Intent.ACTION_SEARCH);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The submitted query is the suggestion's text, not what the user typed.
			intent.putExtra(SearchManager.QUERY, getSuggestion(position));
			intent.setComponent(new ComponentName(getApplicationContext(), SearchActivity.class));
			collapseSearchView();
			startActivity(intent);
			collapseSearchView();
			return true;
		}

		private String getSuggestion(int position) {
			// The suggestions adapter is cursor-based, so the item at the position is the cursor
			// moved to that row, and its first text column holds the shown suggestion.
			Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
			int columnIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
			return cursor.getString(columnIndex);
		}
	};
	
	/**
	 * Class for interaction with the main interface of the AccountModel
	 */
	private AccountModel.AccountStateListener accountStateListener = new AccountModel.AccountStateListener() {
		@Override
		public void onAccountCurrencyChanged() {
			// empty
		}

		@Override
		public void onLogStateChanged(@SuppressWarnings("unused") boolean logged) {
			// Invalidating makes onPrepareOptionsMenu run again, which swaps the login icon and
			// the overflow list to match the new state.
			invalidateOptionsMenu();
		}

		@Override
		public void onAccountInfoUpdated(@SuppressWarnings("unused") AccountInfo accountInfo) {
			invalidateOptionsMenu();
		}
	};

	/*
	 * OVERRIDE_METHODS =========================================================================
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// set default sliding menu item
		if (slidingMenuItem == null)
			setSlidingMenuItem(SlidingMenuItem.BOOK_STORE_SECONDARY);

		// The default menu item is set only when none was set before, and that is done before this
		// super call.
		super.onCreate(savedInstanceState);
		// bind here is paired with unbind in onDestroy, just as the listener added below is
		// removed there.
		ManagersFactory.getBookRequestDbManager().bind();
		ModelsFactory.getPurchaseModel();
		accountModel.addAccountModelListener(accountStateListener);

        getActionbarTitle().setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (float) getResources().getDimensionPixelSize(R.dimen.text_size_actionbar_title));
        setActionbarIcon(R.drawable.ic_sliding_bookstore);

        @SuppressWarnings("deprecation")
        Drawable drawable = getResources().getDrawable(R.drawable.sa_actionbar_bg_gray);
        getSupportActionBar().setBackgroundDrawable(drawable);

        // The overflow handler matches the selected row by comparing it with these label strings,
        // so they must be loaded before the menu is built.
        PURCHASE_HISTORY = getString(R.string.menu_purchase_history);
        LOG_OUT = getString(R.string.menu_log_out);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilds the menu state on each start, because the login or the cart may have changed
		// while the activity was hidden.
		invalidateOptionsMenu();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When the user is still not logged in, openShortCart does not start the account flow a
		// second time because the flag is still true. The flag is then reset.
		if (mStartAddNewAccountShortCartClicked) {
			openShortCart();
			mStartAddNewAccountShortCartClicked = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registrations made in onCreate, in reverse order.
		accountModel.removeAccountModelListener(accountStateListener);
		ManagersFactory.getBookRequestDbManager().unbind();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		shopCartMenuItem = menu.findItem(R.id.shop_cart);
		searchMenuItem = menu.findItem(R.id.search_widget);
		loginMenuItem = menu.findItem(R.id.menu_login_icon);
		loginMenuItem.setIcon(accountModel.isLogged() ? R.drawable.ic_sliding_customer_account : R.drawable.ic_sliding_customer_account_no_logged);
		overflowMenuItem = menu.findItem(R.id.menu_overflow_icon);
		searchMenuItem.setOnActionExpandListener(onActionExpandListener);
		searchView = (SearchView) searchMenuItem.getActionView();
		ComponentName componentName = new ComponentName(getApplicationContext(), SearchActivity.class);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName));
		searchView.setOnQueryTextListener(onQueryTextListener);
		searchView.setOnSuggestionListener(onSuggestionListener);
		// The IME option is set on every text view inside the search widget, so the keyboard shows
		// a search key.
		List<TextView> textViews = Utils.getTextViews(searchView);
		for (TextView textView : textViews) {
			textView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		}

		// The lookup may return null, and the popup background is then simply left as it is.
		SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.abs__search_src_text);
		if (autoComplete != null) {
			autoComplete.setDropDownBackgroundResource(R.drawable.search_popup_background);
		}
		
		overflowVSp = (IcsSpinner) overflowMenuItem.getActionView();
		overflowVSp.setOnItemSelectedListener(itemSelectedListener);
		// Starts the adapter with a single placeholder row. onPrepareOptionsMenu replaces it with
		// the real items once the user is logged in.
		overflowSpinnerAdapter = new ActionBarOverflowSpinnerAdapter(getApplicationContext(), Arrays.asList(" "));
		overflowVSp.setAdapter(overflowSpinnerAdapter);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean logged = accountModel.isLogged();
		// The login button and the overflow list exclude each other. The cart button stays visible
		// but is enabled only when the cart holds at least one item.
		loginMenuItem.setVisible(!logged);
		shopCartMenuItem.setVisible(true);
        overflowMenuItem.setVisible(logged);
		if (ModelsFactory.getPurchaseModel().getShopCartSize() > 0) {
			shopCartMenuItem.setEnabled(true);
			updateShopCartIcon();
		} else {
			shopCartMenuItem.setEnabled(false);
		}

		if (logged) {
			ArrayList<String> items = new ArrayList<String>();
			// Subclasses may change the list through the hook. Its first entry is a label that
			// selecting never acts on.
			onPrepareOverflowSpinnerAdapter(items);
			overflowSpinnerAdapter.setItems(items);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		// The login button checks the network before starting the add-account flow.
		if (itemId == R.id.menu_login_icon) {
			if (!ManagersFactory.getNetworkManager().isInternetAvailable()) {
				showNoInternetDialog();
			} else
				StoreAccount.addNewAccount(AccountManager.get(getApplicationContext()), this, null);
		} else if (itemId == R.id.shop_cart) {
			openShortCart();
		} else {
			// False reports that the item was not handled here.
			result = false;
		}
		return result;
	}

	/*
	 * NEW_MEHOTDS ========================================================================
	 */

	private void openShortCart() {
		// Checked in order: network, then login, then an empty cart. Only a logged-in user with a
		// non-empty cart reaches purchaseItems.
		if (!ManagersFactory.getNetworkManager().isInternetAvailable()) {
			showNoInternetDialog();
			return;
		}
		if (!accountModel.isLogged()) {	// add new account if not already logged
			// The flag guards against launching the account flow twice before onResume clears it.
			if (!mStartAddNewAccountShortCartClicked) {
	            mStartAddNewAccountShortCartClicked = true;
	        	StoreAccount.addNewAccount(AccountManager.get(this), this, null);
			}
			return;
		}
		// With an empty cart there is nothing to buy, so the button is just disabled.
		if (ModelsFactory.getPurchaseModel().getShopCartSize() == 0) // check if
																		// shop
																		// cart
																		// empty
			shopCartMenuItem.setEnabled(false);
		else
			ModelsFactory.getPurchaseModel().purchaseItems(purchaseErrorCallback);
	}

	protected void clearShopCart() {
		ModelsFactory.getPurchaseModel().clearShopCart();
		invalidateOptionsMenu();
	}

	/**
	 * Public so that code changing the cart can refresh the button. It does nothing until
	 * onCreateOptionsMenu has created the item.
	 */
	public void updateShopCartMenuItem() {
		if (shopCartMenuItem != null) {
			if (ModelsFactory.getPurchaseModel().getShopCartSize() > 0) {
				shopCartMenuItem.setEnabled(true);
				updateShopCartIcon();
			} else {
				shopCartMenuItem.setEnabled(false);
			}
		}
	}

	/**
	 * Static, so one badge icon is shared by every instance of this class and its subclasses. It
	 * is rebuilt only when the cart count differs from the cached count.
	 */
	private static LayerDrawable generatedShopCartDrawable;
	private static int generatedShopCartSize = -1;

	@SuppressWarnings("deprecation")
	private void updateShopCartIcon() {
		int shopCartSise = ModelsFactory.getPurchaseModel().getShopCartSize();
		if (generatedShopCartDrawable != null && generatedShopCartSize == shopCartSise) {
			shopCartMenuItem.setIcon(generatedShopCartDrawable);
			
		} else {
			// One typographic point in pixels, cut to a whole number. For example, 3.5 px becomes
			// 3.
			final float dip = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 1, getResources()
					.getDisplayMetrics());
			// The badge is a square eight points wide. With 3 px per point that is ceil(24) = 24
			// px.
			final int sizeDip = (int) Math.ceil(8f * dip);
			
	        Bitmap bitmap = Bitmap.createBitmap(sizeDip, sizeDip, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	        canvas.drawARGB(0, 0, 0, 0);
	        Paint paint = new Paint();
	        // The badge is a mostly opaque white circle filling the square, with a bold dark count
	        // on it.
	        paint.setColor(0xB0FFFFFF);
	        RectF oval = new RectF(0,0, sizeDip, sizeDip);
	        canvas.drawOval(oval, paint);
	        paint.setColor(0xFF222222);
	        paint.setTextAlign(Paint.Align.CENTER);
	        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	        paint.setTextSize(6f *dip);
	        String text = Integer.toString(shopCartSise);
	        // x is the horizontal centre (4 of 8 points) because the text is centre-aligned. y = 7
	        // points is the baseline, which keeps the 6-point digits inside the circle.
	        canvas.drawText(text, 4f * dip, 7f * dip, paint);
	        
	        generatedShopCartSize = shopCartSise;
			Drawable shoDrawable = getResources().getDrawable(R.drawable.ic_shop_cart);
			int imw = shoDrawable.getIntrinsicWidth();
			int imh = shoDrawable.getIntrinsicHeight();
			generatedShopCartDrawable = new LayerDrawable(new Drawable[] {shoDrawable, new BitmapDrawable(getResources(), bitmap) });
			generatedShopCartDrawable.setLayerInset(0, 0, 0, 0, 0);
			// Centres the badge horizontally over the cart icon and pins it to the top. For a
			// 48x48 icon and a 24 px badge, the insets are left 12, top 0, right 12, bottom 24.
			generatedShopCartDrawable.setLayerInset(1, (imw - sizeDip)/2, 0, (imw - sizeDip)/2, (imh - sizeDip));
			shopCartMenuItem.setIcon(generatedShopCartDrawable);
		}
	}

	/*
	 * Overflow popup list =========================================================================
	 */
    protected static String PURCHASE_HISTORY;
    protected static String LOG_OUT;
	private IcsSpinner overflowVSp;
	private ActionBarOverflowSpinnerAdapter overflowSpinnerAdapter;
	/**
	 * Position 0 is the user-name label and is ignored. Every other choice ends by selecting
	 * position 0 again, so the same entry can be chosen again later.
	 */
	protected IcsAdapterView.OnItemSelectedListener itemSelectedListener = new  IcsAdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
			if (position > 0){
				String item = (String)parent.getItemAtPosition(position);
				if (item.equals(LOG_OUT)){
					String confirmationMessage = "";
					BooksLoaderModel booksLoaderModel = ModelsFactory.getBooksLoaderModel();
					// The logout warning names the number of unfinished book loads when that
					// number is not zero. For 3 loads the plural string is chosen for 3 and placed
					// into the message. Otherwise the plain confirmation is shown.
					if (!booksLoaderModel.isFinished()){
						int bookLoadsNumber = booksLoaderModel.getLoadsCount();
						if (bookLoadsNumber != 0){
							String bookLoadsString = getResources().getQuantityString(R.plurals.dialog_logout_book_loads_number, bookLoadsNumber, bookLoadsNumber);
							confirmationMessage = getString(R.string.dialog_logout_confirmation_loadings_message, bookLoadsString);
						}else{
							confirmationMessage = getString(R.string.dialog_logout_confirmation_message);
						}
					}else{
						confirmationMessage = getString(R.string.dialog_logout_confirmation_message);
					}
					// A new ConfirmationListener is used because the dialog keeps its listener and
					// needs a public no-argument class.
					ConfirmationDialogFragment.showDialog(OptionsMenuActivity.this, new ConfirmationListener(), getString(R.string.dialog_logout_confirmation_title), confirmationMessage);
				}else{
					// Every entry except log out needs the network. Purchase history is handled
					// here, and any other label goes to the subclass hook.
					if (!ManagersFactory.getNetworkManager().isInternetAvailable()){
						showNoInternetDialog();
					} else {
                        if (item.equals(PURCHASE_HISTORY)) {
                            OwnedBooksActivity.start(OptionsMenuActivity.this);
                        } else {
                            onOverflowSpinnerAdapterItemClicked(item);
                        }
					}
				}
				if (overflowVSp != null)
					overflowVSp.setSelection(0);
			}
		}

		@Override
		public void onNothingSelected(@SuppressWarnings("unused") IcsAdapterView<?> parent) {
		}
	};
	
	protected void onPrepareOverflowSpinnerAdapter(ArrayList<String> items) {
		AccountInfo accountInfo = ModelsFactory.getAccountModel().getAccountInfo();
    	String name;
    	// Falls back to the account e-mail when there is no account info or the username is blank.
    	if(accountInfo == null || StringUtils.isBlank(accountInfo.getUsername())){
    		name = ModelsFactory.getAccountModel().getEmail();
    	}else{
    		name = accountInfo.getUsername();
    	}
		items.add(name);
		items.add(PURCHASE_HISTORY);
		items.add(LOG_OUT);
	}

	/**
	 * Empty by default. Subclasses override it to handle the entries they add in
	 * onPrepareOverflowSpinnerAdapter.
	 */
	protected void onOverflowSpinnerAdapterItemClicked(@SuppressWarnings("unused") String text) {
	}

	private void collapseSearchView() {
		// Clears the text without submitting it, then collapses the action view.
		searchView.setQuery(null, false);
		searchMenuItem.collapseActionView();
	}

	/**
	 * Public and static with a no-argument constructor and a serialVersionUID, so the dialog can
	 * keep and restore it without holding an activity.
	 */
	public static class ConfirmationListener implements ConfirmationDialogFragment.ConfirmationDialogListener {
		private static final long serialVersionUID = 1811883682800089590L;
		@SuppressWarnings("unused")
		public ConfirmationListener() {
			
		}

		@Override
		public void onConfirm(@SuppressWarnings("unused") FragmentActivity context) {
			// Confirming only asks the account model to log out. Cancelling does nothing.
			ModelsFactory.getAccountModel().logOut();
			OSTLogger.d("logout performed");
		}

		@Override
		public void onCancel(@SuppressWarnings("unused") FragmentActivity context) {
			
		}
	}
}
