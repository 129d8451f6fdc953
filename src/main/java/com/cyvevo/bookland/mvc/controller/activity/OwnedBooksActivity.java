package com.cyvevo.bookland.mvc.controller.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.CartItem;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.mvc.controller.adapter.OwnedBooksActionBarOverflowSpinnerAdapter;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ChooseFormatDialog;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ConfirmationDialogFragment;
import com.cyvevo.bookland.mvc.controller.fragment.NoInternetFragment;
import com.cyvevo.bookland.mvc.controller.fragment.OwnedBooksFragment;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.BooksListModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.PurchaseModel;
import com.cyvevo.bookland.network.NetworkManager;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.bookland.util.FragmentUtils;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.slidingmenu.SlidingMenuItem;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity for the store books the user owns
 */
public class OwnedBooksActivity extends OptionsMenuActivity {
	private BroadcastReceiver inetStateReceiver;
	private NetworkManager networkManager;
	private AccountModel accountModel;

	private PurchaseModel purchaseModel;

	private OwnedBooksActionBarOverflowSpinnerAdapter overflowSpinnerAdapter;
	private IcsSpinner overflowVSp;
	private MenuItem overflowMenuItem;
	private MenuItem loginMenuItem;
	
	private boolean isResumed;

	public static void start(Activity activity) {
		Intent startIntent = new Intent(activity, OwnedBooksActivity.class);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(startIntent);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		updateShopCartMenuItem();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setSlidingMenuItem(SlidingMenuItem.BOOK_STORE_SECONDARY);
		super.onCreate(savedInstanceState);
		purchaseModel = ModelsFactory.getPurchaseModel();
		
		setContentView(R.layout.activity_owned_books);
		
		networkManager = ManagersFactory.getNetworkManager();
		accountModel = ModelsFactory.getAccountModel();
		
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
		
		((TextView)findViewById(R.id.actionbar_title)).setText(getString(R.string.owned_books_title));
	}
	
	
	public void showChooseFormatDialog(ChooseFormatDialog chooseFormatDialog) {
		FragmentUtils.showDialogSafely(this, chooseFormatDialog, "chooseFormatDialog_tag");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.owned_books_menu, menu);
		loginMenuItem = menu.findItem(R.id.menu_login_icon);
		int icon = 0;
		if(accountModel.isLogged()){
			icon = R.drawable.ic_sliding_customer_account;
		}else{
			icon = R.drawable.ic_sliding_customer_account_no_logged;
		}
		loginMenuItem.setIcon(icon);
		
		overflowMenuItem = menu.findItem(R.id.menu_overflow_icon);
		overflowVSp = ((IcsSpinner) overflowMenuItem.getActionView());
		overflowVSp.setOnItemSelectedListener(itemSelectedListener);
		overflowSpinnerAdapter = new OwnedBooksActionBarOverflowSpinnerAdapter(getApplicationContext(), Arrays.asList(new String[] { " " }));
		overflowVSp.setAdapter(overflowSpinnerAdapter);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isLogged = accountModel.isLogged();
		loginMenuItem.setVisible(!isLogged);
		overflowMenuItem.setVisible(isLogged);
		if(isLogged){
			ArrayList<String> overflowItems = new ArrayList<String>();
			onPrepareOverflowSpinnerAdapter(overflowItems);
			overflowSpinnerAdapter.setItems(overflowItems);
		}
		return true;
	}
	
	/**
	 * @param overflowItems
	 * @see OptionsMenuActivity#onPrepareOverflowSpinnerAdapter(java.util.ArrayList)
	 */
	@Override
	protected void onPrepareOverflowSpinnerAdapter(ArrayList<String> overflowItems) {
		super.onPrepareOverflowSpinnerAdapter(overflowItems);
		overflowItems.remove(PURCHASE_HISTORY);
	}

	@Override
	protected void onOverflowSpinnerAdapterItemClicked(String clickedString) {
	}
	
	
	
/*=========================================================================
 * DOWNLOAD ALL
 ============================================================================*/	
	private void toast(int resId) {
		if (resId > 0) {
			Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
		}
	}

	private boolean assertDownloadProcess() {
		// proceed only if books lists loading process finished
		if (!ModelsFactory.getBooksLoaderModel().isFinished()) {
			// not finished yet, wait!
			toast(R.string.owned_books_download_all_books_assert_toast);
			return false;
		}
		
		return true;
	}

	private static class DownloadAllBooksConfirmationListener extends OptionsMenuActivity.ConfirmationListener {
		private static final long serialVersionUID = -9169614794734781545L;

		@Override
		public void onConfirm(FragmentActivity activity) {
			if (!((OwnedBooksActivity) activity).assertDownloadProcess()) {
				return;
			}

			GA_TrackerCommands.buttonPress(GA_TrackerName.StoreDownloadAll);

			// download all loaded books
			for (Item it : ((OwnedBooksActivity) activity).purchaseModel.getModelState().getItems()) {
				CartItem item = new CartItem(it.getId());
				item.setTitle(it.getTitle());
				BooksLoadService.loadBookFile(activity, item, "epub");
			}
		}

		@Override
		public void onCancel(FragmentActivity activity) {
		}
	}

	private BooksListModel.BooksListListener downloadAllBooksListListener = new BooksListModel.BooksListListener() {

		@Override
		public void onBooksListChanged(BooksListModel.ModelState modelState) {
			switch (modelState.getState()) {

			case DONE:
				purchaseModel.removeBooksListListener(downloadAllBooksListListener);
				dismissProgressDialog();

				int booksCount = modelState.getTotalCount();
				if (booksCount > 0) {
					ConfirmationDialogFragment.showDialog(OwnedBooksActivity.this,
							new DownloadAllBooksConfirmationListener(), getString(R.string.owned_books_download_all_books_confirm_dlg_title),
							getString(R.string.owned_books_download_all_books_confirm_dlg_msg, booksCount), getString(android.R.string.ok), getString(android.R.string.cancel));
				} else {
					toast(R.string.owned_books_download_all_books_prepare_0);
				}
				break;

			case ERROR:
				purchaseModel.removeBooksListListener(downloadAllBooksListListener);
				dismissProgressDialog();

				toast(R.string.owned_books_download_all_books_prepare_error);
				break;

			case CLEAR:
				purchaseModel.removeBooksListListener(downloadAllBooksListListener);
				dismissProgressDialog();
				break;

			default:
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = super.onOptionsItemSelected(item);
		if(!consumed){
			int id = item.getItemId();
			if (android.R.id.home == id) {
				onBackPressed();
				consumed = true;
			} else if (R.id.download_all_books == id) {
				consumed = true;
				
				if (!assertDownloadProcess()) {
					return consumed;
				}
				purchaseModel.reset(false);
				showProgressDialog(getString(R.string.owned_books_download_all_books_prepare_msg), false);
				purchaseModel.addBooksListListener(downloadAllBooksListListener);
				purchaseModel.loadNextPack();
			}
		}			
		return consumed;
	}
	
/*=========================================================================
 * SETUP UI
 ============================================================================*/	
	@Override
	protected void onStart() {
		super.onStart();
		setUI();
		accountModel.addAccountModelListener(accountStateListener);
		registerInternetStateReceiver();
	}

	
	@Override
	protected void onStop() {
		super.onStop();		
		accountModel.removeAccountModelListener(accountStateListener);
		unregisterInternetStateReceiver();
	}

	@Override
	protected void onPause() {
		isResumed = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
	}

	private void setUI() {
		setUI(false);
	}

	private void setUI(boolean addAccountIfNotLoged) {	
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment current = fragmentManager.findFragmentById(R.id.fl_owned_books);
		if(!networkManager.isInternetAvailable()){
			if(current == null || !(current instanceof NoInternetFragment)){
				replaceFragment(fragmentManager, new NoInternetFragment());
			}
			return;
		}

		if(!accountModel.isLogged() && addAccountIfNotLoged && isResumed){
			StoreAccount.addNewAccount(StoreAccount.getAccountManager(getApplicationContext()), OwnedBooksActivity.this, null);
		}
			
		if(current == null || !(current instanceof OwnedBooksFragment)){
			replaceFragment(fragmentManager, OwnedBooksFragment.newInstance());
		}
	}

	
	private void replaceFragment(FragmentManager fragmentManager,
			Fragment fragment) {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fl_owned_books, fragment);
		fragmentTransaction.commit();
	}	

	private class NetworkStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			setUI();
		}
	}
	
	private void registerInternetStateReceiver() {
		inetStateReceiver = new NetworkStateBroadcastReceiver();
		registerReceiver(inetStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	private void unregisterInternetStateReceiver() {
		if(inetStateReceiver != null)
			unregisterReceiver(inetStateReceiver);
	}
	
	private AccountModel.AccountStateListener accountStateListener = new AccountModel.AccountStateListener() {
		
		@Override
		public void onLogStateChanged(boolean logged) {
			setUI(false);
		}
		
		@Override
		public void onAccountInfoUpdated(AccountInfo accountInfo) {
		}

		@Override
		public void onAccountCurrencyChanged() {
		}
	};
}
