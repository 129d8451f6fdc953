/*
 * Keeps the set of owned book ids and the shopping cart, both cached in the preferences manager,
 * and drives checkout. On construction it restores both from preferences and starts a task that
 * replaces the owned ids with the server's list. As a BooksListModel it pages through the owned
 * books: each finished page adds its ids and asks for the next, and once loading is done the ids
 * seen replace the stored set. purchaseItems sends the cart to the server and opens the returned
 * checkout URL, and processShopCart reads the outcome from a "cart" URI.
 */
package com.cyvevo.bookland.mvc.model;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.CartItem;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.ItemsList;
import com.cyvevo.bookland.mvc.controller.activity.OwnedBooksActivity;
import com.cyvevo.bookland.mvc.controller.activity.PurchaseActivity;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.bookland.util.AsyncTask;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.books.GlobalUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PurchaseModel extends BooksListModel {
	
	public interface PurchaseListener {
		public void onItemOwned(Item item, String category);
	}
	
	public static final String SHOP_CART_BOOK_IDS = "PurchaseModel.shopCart";
	public static final String PURCHASED_BOOK_IDS = "PurchaseModel.purchasedBooks";
	
	/**
	 * Ids of books the account owns. addItemToCart and isItemPurchased check this set, and the
	 * load tasks and the checkout result rewrite it.
	 */
	private final HashSet<String> purchased_ids;
	private final HashMap<String, CartItem> cart_items;
	private final List<WeakReference<PurchaseListener>> listeners;
	
	PurchaseModel() {
		listeners = new ArrayList<WeakReference<PurchaseListener>>();
		
		purchased_ids = new HashSet<String>(ManagersFactory.getPrefferencesmanager().getPurchasedBooks());
		Set<CartItem> cartItemSet = ManagersFactory.getPrefferencesmanager().getShopCart();
		cart_items = new HashMap<String, CartItem>(cartItemSet.size());
		for (CartItem ci : cartItemSet)
			cart_items.put(ci.getId(), ci);
		
		LoadIdsTask task = new LoadIdsTask();
		task.executeOnExecutor(executor);
	}
	
	@Override
	protected LoadBooksTask makeLoadBooksTask() {
		return new LoadOwnedBooksTask();
	}

	@Override
	public void onAccountCurrencyChanged() {
	}

	@Override
	public void loadNextPack() {
		// Reached after each page through LoadOwnedBooksTask. Once the state is DONE, the ids of
		// all loaded items become the owned set, saved only if it differs: owned {a,b,c} with
		// loaded items a and b becomes {a,b}. Otherwise the next page is requested.
		if(modelState.state == BooksListModel.ModelState.State.DONE) {
			HashSet<String> ids = new HashSet<String>();
			for(Item item : modelState.getItems()) {
				ids.add(item.getId());
			}
			if(!ids.equals(purchased_ids)) {
				purchased_ids.clear();
				purchased_ids.addAll(ids);
				ManagersFactory.getPrefferencesmanager().setPurchasedBooks(purchased_ids);
			}
		} else {
			super.loadNextPack();
		}
	}

	public void addItemToCart(Item item, String format) {
		// Items with no id or price, priced in a currency other than EUR, or already owned are
		// ignored without notice. If the id is already in the cart, the first entry and its format
		// are kept; otherwise the whole cart is saved.
		if (item == null || item.getId() == null || item.getId().length() == 0 || item.getPrice() == null)
			return;
		if (!"EUR".equals(item.getPrice().getCurrency()))
			return;
		if (purchased_ids.contains(item.getId()))
			return;
		CartItem ci = new CartItem(item.getId());
		ci.setFormat(format);
		ci.setMoney(item.getPrice());
		ci.setTitle(item.getTitle());
		if (!cart_items.containsKey(item.getId())) {
			cart_items.put(item.getId(), ci);
			ManagersFactory.getPrefferencesmanager().setShopCart(new HashSet<CartItem>(cart_items.values()));
		}
	}

	public int getShopCartSize() {
		return cart_items.size();
	}

	public synchronized boolean isItemPurchased(String id) {
		return purchased_ids.contains(id);
	}

	public synchronized boolean isItemAddedToCart(String id) {
		return cart_items.containsKey(id);
	}

	public void processShopCart(FragmentActivity activity, Intent data, PurchaseErrorCallback callback) {
		// Only a result URI with the "cart" scheme is handled. Clearing the data means a second
		// call with the same Intent returns at once.
		if (data == null || data.getData() == null || !"cart".equals(data.getData().getScheme()))
			return;
		Uri uri = data.getData();
		data.setData(null);
		boolean cart_ok = false;
		String result;
		boolean shouldNotifyDownloadStarted = false;

		result = uri.getQueryParameter("result");
		
		// An expired or unknown cart id starts a new checkout with the current cart instead of
		// reading item results.
		if ("CART_EXPIRED".equals(result) || "INVALID_CART_ID".equals(result)) {
			purchaseItems(callback);
			return;
		}
		
		cart_ok = "OK".equals(result);

		// Reads item[0], item[1] and so on until an id parameter is absent, skipping empty ids.
		// For result=OK&item[0][id]=7&item[0][result]=OK&item[1][id]=9&item[1][result]=ERR, id 7
		// becomes owned, leaves the cart and its file download starts, while id 9 just leaves the
		// cart. If the overall result is not OK, items reported OK stay in the cart.
		for (int k = 0; k < Integer.MAX_VALUE; ++k) {
			String did = "item["+ k + "][id]";
			did = uri.getQueryParameter(did);
			if (did == null)
				break;
			if (StringUtils.isEmpty(did))
				continue;
			String dresult = uri.getQueryParameter("item["+ k + "][result]");
			if ("OK".equals(dresult)) {
				if (cart_ok) {
					purchased_ids.add(did);
					CartItem ci = cart_items.remove(did);
					if (ci != null) {
						BooksLoadService.loadBookFile(activity, ci, ci.getFormat());
						shouldNotifyDownloadStarted = true;
					}
				}
			} else {
				cart_items.remove(did);
			}
		} 
		ManagersFactory.getPrefferencesmanager().setShopCart(new HashSet<CartItem>(cart_items.values()));
		if (shouldNotifyDownloadStarted) {
			OwnedBooksActivity.start(activity);
		}

		// Clears the list and loads again, so the owned books and ids are fetched anew.
		reset(true);
		
		loadNextPack();
	}

	public void purchaseItems(PurchaseErrorCallback purchaseErrorCallback) {
		if (!cart_items.isEmpty()) {
			// Works on a copy, so later cart changes do not reach the background request.
			final ArrayList<CartItem> items = new ArrayList<CartItem>(cart_items.values());
			executor.submit(new Runnable() {
				@Override
				public void run() {
					String url = null;
					CommunicationManager communicationManager = ManagersFactory.getCommunicationManager();
					boolean hasException = false;
					try {
						purchaseErrorCallback.onStartInitPurchase();
						url = communicationManager.initPurchaseCart(items);
						purchaseErrorCallback.onFinishInitPurchase();
					} catch (IOException e) {
						try {
							purchaseErrorCallback.onNetworkError(PurchaseModel.this);
						} catch (Exception ee) {
							e.printStackTrace();
						}
						hasException = true;
					} catch (InterruptedException e) {
						e.printStackTrace();
						hasException = true;
					} catch (AccountModel.AccountChangedException e) {
						e.printStackTrace();
						hasException = true;
					} catch (Exception e) {
						e.printStackTrace();
						hasException = true;
					}
					// After any exception only onFinishInitPurchase is called, preceded by
					// onNetworkError for an IOException. An empty URL reports onOtherError.
					// Otherwise PurchaseActivity opens the URL, with FLAG_ACTIVITY_NEW_TASK
					// because it is started from the application context.
					if (hasException) {
						purchaseErrorCallback.onFinishInitPurchase();
					} else {
						if (url == null || url.length() ==0 ) {
							try {
								purchaseErrorCallback.onOtherError(PurchaseModel.this);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Intent intent = new Intent(Intent.ACTION_MAIN, Uri.parse(url),
									GlobalUtils.getApplication(), PurchaseActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							GlobalUtils.getApplication().startActivity(intent);
						}
					}
				}
			});
		}
	}
	
	
	public void clearShopCart() {
		cart_items.clear();
		// Empties the in-memory cart and passes null to the preferences manager for the stored
		// one.
		ManagersFactory.getPrefferencesmanager().setShopCart(null);
	}

	public void addPurchaseListener(PurchaseListener listener) {
		listeners.add(new WeakReference<PurchaseListener>(listener));
	}
	
	public void removePurchaseListener(PurchaseListener listener) {
		// The iterator's remove lets entries be dropped while walking the list, including ones
		// whose listener has been collected.
		Iterator<WeakReference<PurchaseListener>> iterator = listeners.iterator();
		while(iterator.hasNext()) {
			WeakReference<PurchaseListener> wl = iterator.next();
			if(wl.get() == null || wl.get() == listener) {
				iterator.remove();
			}
		}
	}
	
	private void notifyItemOwned(Item item, FileModel file) {
	}
	
	public interface PurchaseErrorCallback {
		public void onStartInitPurchase();
		public void onFinishInitPurchase();
		public void onOtherError(PurchaseModel model);
		public void onNetworkError(PurchaseModel model);
	}

	@Override
	public void onLogStateChanged(boolean logged) {
		// On login or logout the owned ids and their stored copy are emptied before the base class
		// handles the change.
		purchased_ids.clear();
		ManagersFactory.getPrefferencesmanager().setPurchasedBooks(null);
		super.onLogStateChanged(logged);
	}

	protected class LoadOwnedBooksTask extends LoadBooksTask {

		@Override
		protected ItemsList doInBackground(Void... params) {
			ItemsList result = null;
			try {
				CommunicationManager communicationManager = ManagersFactory.getCommunicationManager();
				result  = communicationManager.getOwnedItems(packSize, offset);
			} catch (Exception e) {
				OSTLogger.e("could not load category", e);
				this.e = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ItemsList result) {
			// Each page's ids are added as it arrives, then loadNextPack is called, so pages keep
			// loading until the state is DONE and the final sync runs.
			if(result != null && result.getItems() != null) {
				synchronized (this) {
					for(Item item : result.getItems()) {
						purchased_ids.add(item.getId());
					}
				}
			}
			super.onPostExecute(result);
			loadNextPack();
		}
	}
	
	protected class LoadIdsTask extends AsyncTask<Void, Void, List<String>> {

		protected Exception e;

		@Override
		protected List<String> doInBackground(Void... params) {
			List<String> result = null;
			try {
				CommunicationManager communicationManager = ManagersFactory.getCommunicationManager();
				result  = communicationManager.getOwnedIds();
			} catch (Exception e) {
				OSTLogger.e("could not load owbed ids", e);
				this.e = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			// On failure or a null list, the ids restored from preferences stay in place.
			if(e == null && result != null) {
				synchronized (this) {
					purchased_ids.clear();
					purchased_ids.addAll(result);
				}
			}
		}
	}
}
