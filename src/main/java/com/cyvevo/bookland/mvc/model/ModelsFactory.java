/*
 * Lazily creates and caches the shared model instances, one BooksListModel per category id and one
 * BookModel per item id. It also registers the per-id models as listeners on the account,
 * content-settings and loader models. All creation and removal happen under the class lock, and
 * the clear and remove methods undo the listener registration done on creation. A shared
 * fixed-size thread pool is exposed to the package for the models' background work.
 */
package com.cyvevo.bookland.mvc.model;

import android.annotation.SuppressLint;
import android.os.Build;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A singleton factory-provider to the content models
 */
public class ModelsFactory {
	
	private static volatile CategoryTreeModel categoryTreeModel;
	private static volatile AccountModel accountModel;
	private static volatile ContentSettingsModel contentSettingsModel;
	private static volatile BooksLoaderModel booksLoaderModel;
	private static volatile ConcurrentHashMap<String, BookModel> itemModelsMap;
	private static volatile ConcurrentHashMap<Integer, BooksListModel> categoryModelsMap;
	private static volatile DrmModel drmModel;
	private static volatile PurchaseModel purchaseModel;
	private static volatile BooksListModel searchmodel;
	
	/**
	 * Created once in the static initializer and handed out by getExecutor to the package's
	 * models.
	 */
	private static final ExecutorService executor;
	
	private static final int CORE_POOLS_SIZE = 5;
	
	static {		
		executor = createExecutor();
		
		categoryTreeModel = null;
		itemModelsMap = new ConcurrentHashMap<String, BookModel>();
		categoryModelsMap = new ConcurrentHashMap<Integer, BooksListModel>();
		accountModel = null;
		contentSettingsModel = null;
		drmModel = null;
		booksLoaderModel = null;
		purchaseModel = null;
		searchmodel = null;
	}
	
	static ExecutorService getExecutor() {
		return executor;
	}
	
	public static CategoryTreeModel getCategoryTreeModel() {
		// Double-checked lazy creation. The unlocked read skips the lock once the model exists.
		// The second read under the lock stops two threads that both saw null from each building
		// one. The volatile field makes the finished object visible to other threads. The other
		// singleton getters follow the same pattern.
		if(categoryTreeModel == null) {
			synchronized (ModelsFactory.class) {
				if(categoryTreeModel == null) {
					categoryTreeModel = new CategoryTreeModel(); 
				}
			}
		}
		return categoryTreeModel;
	}
	
	public static AccountModel getAccountModel() {
		if(accountModel == null) {
			synchronized (ModelsFactory.class) {
				if(accountModel == null) {
					accountModel = new AccountModel(); 
				}
			}
		}
		return accountModel;
	}
	
	public static DrmModel getDrmModel() {
		if(drmModel == null) {
			synchronized (ModelsFactory.class) {
				if(drmModel == null) {
					drmModel = new DrmModel(); 
				}
			}
		}
		return drmModel;
	}
	
	public static ContentSettingsModel getContentSettingsModel() {
		if(contentSettingsModel == null) {
			synchronized (ModelsFactory.class) {
				if(contentSettingsModel == null) {
					contentSettingsModel = new ContentSettingsModel(); 
				}
			}
		}
		return contentSettingsModel;
	}
	
	public static BooksLoaderModel getBooksLoaderModel() {
		if(booksLoaderModel == null) {
			synchronized (ModelsFactory.class) {
				if(booksLoaderModel == null) {
					booksLoaderModel = new BooksLoaderModel(); 
				}
			}
		}
		return booksLoaderModel;
	}
	
	/**
	 * One model per category id, stored under that id and registered as an account listener.
	 * Repeat calls with the same id return the same model until it is removed.
	 */
	public static BooksListModel getCategoryModel(int categoryId) {
		BooksListModel model = categoryModelsMap.get(categoryId);
		if(model == null) {
			synchronized (ModelsFactory.class) {
				model = categoryModelsMap.get(categoryId);
				if(model == null) {
					model = new BooksListModel();
					model.modelState.categoryId = categoryId;
					categoryModelsMap.put(model.modelState.categoryId, model);
					getAccountModel().addAccountModelListener(model);
				}
			}
		}
		return model;
	}
	
	public static void removeCategoryModel(int categoryId) {
		// The unlocked check avoids locking when nothing is stored. The helper checks again under
		// the lock because another thread may have removed the model in between.
		if(categoryModelsMap.get(categoryId) != null) {
			synchronized (ModelsFactory.class) {
				removeCategoryModelNotSynchronized(categoryId);
			}
		}
	}

	private static void removeCategoryModelNotSynchronized(int categoryId) {
		if(categoryModelsMap.get(categoryId) != null) {
			BooksListModel categoryModel = categoryModelsMap.get(categoryId);
			// The model is reset and unregistered before it leaves the map, so the account model
			// stops calling a model that is no longer handed out.
			categoryModel.reset(true);
			getAccountModel().removeAccountModelListener(categoryModel);
			categoryModelsMap.remove(categoryId);
		}
	}
	
	public static void clearCategoryModelsMap() {
		synchronized (ModelsFactory.class) {
			// Unlike removeCategoryModel, this unregisters each model but does not reset it.
			Iterator<Map.Entry<Integer, BooksListModel>> it = categoryModelsMap.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<Integer,BooksListModel> item = it.next();
				getAccountModel().removeAccountModelListener(item.getValue());
				it.remove();
			}
		}
	}
		
	public static BookModel getItemModel(String itemId) {
		if(itemModelsMap.get(itemId) == null) {
			synchronized (ModelsFactory.class) {
				if(itemModelsMap.get(itemId) == null) {
					// A new item model listens to display-mode, account and loader-settings
					// changes. clearItemModelsMap removes all three registrations and cancels its
					// load task.
					BookModel itemModel = new BookModel(itemId);
					itemModelsMap.put(itemId, itemModel);
					getContentSettingsModel().addListener(itemModel);
					getAccountModel().addAccountModelListener(itemModel);
					getBooksLoaderModel().addSettingsListener(itemModel);
				}
			}
		}
		return itemModelsMap.get(itemId);
	}
	
	public static void clearItemModelsMap() {
		synchronized (ModelsFactory.class) {
			Iterator<Map.Entry<String, BookModel>> it = itemModelsMap.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, BookModel> item = it.next();
				BookModel itemModel = item.getValue();
				getContentSettingsModel().removeListener(itemModel);
				getAccountModel().removeAccountModelListener(itemModel);
				getBooksLoaderModel().removeSettingsListener(itemModel);
				itemModel.cancelLoadTask();
				it.remove();
			}
		}
	}	
	
	public static PurchaseModel getPurchaseModel() {
		if(purchaseModel == null) {
			synchronized (ModelsFactory.class) {
				if(purchaseModel == null) {
					purchaseModel = new PurchaseModel(); 
				}
			}
		}
		return purchaseModel;
	}
	
	/**
	 * Unlike category models, the search model is not registered as an account listener here.
	 */
	public static BooksListModel getSearchModel() {
		if(searchmodel == null) {
			synchronized (ModelsFactory.class) {
				if(searchmodel == null) {
					searchmodel = new BooksListModel(); 
				}
			}
		}
		return searchmodel;
	}
	
	@SuppressLint("NewApi")
	private static ThreadPoolExecutor createExecutor() {
		// Core and maximum size are both 5 and the queue is unbounded, so at most five tasks run
		// at once and the rest wait in the queue. Above Froyo, idle core threads end after 60
		// seconds; on older versions they stay alive.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOLS_SIZE, CORE_POOLS_SIZE, 
				60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			executor.allowCoreThreadTimeOut(true);
		}
		return executor;
	}
}
