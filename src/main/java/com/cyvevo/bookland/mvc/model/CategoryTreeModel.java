/*
 * Loads the store's category tree in the background and reloads it when the device language
 * changes. A LoadCategoryTreeTask clears the state and marks it LOADING, fetches the root category
 * and records the default locale's language. It then marks the state LOADED with either the root
 * or the exception. Listeners and getState only get copies, so they cannot change the model's own
 * state. onConfigurationChanged compares the new locale's ISO 3 language with the one recorded by
 * the last finished load and reloads on a mismatch.
 */
package com.cyvevo.bookland.mvc.model;

import android.content.res.Configuration;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel.ContentSettingsListener;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel.DisplayMode;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.AsyncTask;
import com.cyvevo.bookland.util.OSTLogger;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public class CategoryTreeModel implements ContentSettingsListener {
	private static final String LOG_TAG = CategoryTreeModel.class.getSimpleName();
	private ExecutorService worker = ModelsFactory.getExecutor();

	private final CategoryTreeState state = new CategoryTreeState();
	private List<CategoryTreeStateListener> listeners = new CopyOnWriteArrayList<CategoryTreeModel.CategoryTreeStateListener>();
	private LoadCategoryTreeTask currentLoadTask;

	CategoryTreeModel() {
	}

	public void addListener(CategoryTreeStateListener l) {
		listeners.add(l);
	}

	public void removeListener(CategoryTreeStateListener l) {
		listeners.remove(l);
	}

	/**
	 * Returns false and does nothing while a load is running; otherwise it starts a new task and
	 * returns true.
	 */
	public boolean loadCategoryTree() {
		if (state.state != CategoryTreeState.LOADING) {
			OSTLogger.e("load start page");
			currentLoadTask = new LoadCategoryTreeTask();
			currentLoadTask.executeOnExecutor(worker);
			return true;
		} else {
			return false;
		}
	}

	public CategoryTreeState getState() {
		// A shallow copy: categoriesRoot is the same object, and uiLang is not carried over.
		return state.copy();
	}

	// ContentSettingsListener
	@Override
	public void onDisplayModeChanged(DisplayMode displayMode) {
		// Nothing to do.
	}

	public void onConfigurationChanged(Configuration newConfig) {
		String uiLang = newConfig.locale.getISO3Language();
		// Skipped when nothing has ever been loaded. Before the first load finishes uiLang is
		// still null, so any configuration change during that load restarts it.
		if (state.getState() != CategoryTreeState.NOT_LOADED && !uiLang.equals(state.uiLang)) {
			OSTLogger.e("new device lang, was: " + state.uiLang + ", now " + uiLang);
			reloadCategoryTree();
		}
	}

	/**
	 * Cancelling alone would leave LOADING set and make loadCategoryTree refuse; resetting to
	 * NOT_LOADED lets the new load start.
	 */
	private void reloadCategoryTree() {
		if (state.state == CategoryTreeState.LOADING) {
			currentLoadTask.cancel(true);
			state.state = CategoryTreeState.NOT_LOADED;
		}
		loadCategoryTree();
	}

	private void notifyListeners(CategoryTreeState state) {
		for (CategoryTreeStateListener l : listeners) {
			l.onStateChanged(state);
		}
	}

	
	// MODEL

	public class CategoryTreeState {
		/**
		 * Plain int codes; state holds one of these three values.
		 */
		public static final int NOT_LOADED = 0;
		public static final int LOADING = 1;
		public static final int LOADED = 2;
		int state = NOT_LOADED;
		Exception exception;
		Category categoriesRoot;
		private String uiLang;

		public int getState() {
			return state;
		}
		
		public Category getCategoriesRoot() {
			return categoriesRoot;
		}

		public Exception getException() {
			return exception;
		}

		public CategoryTreeState copy() {
			CategoryTreeState copy = new CategoryTreeState();
			copy.state = state;
			copy.exception = exception;
			copy.categoriesRoot = categoriesRoot;
			return copy;
		}

		/**
		 * LOADED is also set after a failed fetch, so this is the check for a usable tree.
		 */
		public boolean isLoadedSuccessfully() {
			return exception == null && state == LOADED;
		}

		/**
		 * Returns an empty list when there is no root or the root has no children; otherwise a
		 * read-only view of the root's children.
		 */
		public List<Category> getSecondLevelCategoriesList() {
			if(categoriesRoot!=null && categoriesRoot.hasSubCategories()) {
				return Collections.unmodifiableList(categoriesRoot.getSubCategories());
			}else {
				return Collections.emptyList();
			}
		}

	}

	public interface CategoryTreeStateListener {
		public void onStateChanged(CategoryTreeState state);
	}

	private class LoadCategoryTreeTask extends AsyncTask<Void, Void, Void> {
		private Exception e;
		private String uiLanguage;
		private Category categoriesRoot;

		@Override
		protected void onPreExecute() {
			state.exception = null;
			state.categoriesRoot = null;
			state.state = CategoryTreeState.LOADING;
			notifyListeners(state.copy());
		}

		@Override
		protected Void doInBackground(Void... params) {
			OSTLogger.e("Do in bckg");
			try {
				// The language is recorded in the task, so the model's uiLang changes only when a
				// load finishes.
				uiLanguage = Locale.getDefault().getISO3Language();
				CommunicationManager manager = ManagersFactory.getCommunicationManager();
				categoriesRoot = manager.getCategories();
			} catch (Exception e) {
				OSTLogger.e(LOG_TAG, "could not retreive start page", e);
				this.e = e;
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			OSTLogger.e(LOG_TAG, "load start page task canceled");
		}

		@Override
		protected void onPostExecute(Void result) {
			// LOADED is set even when the fetch threw; exception then holds the cause and
			// categoriesRoot is null.
			state.state = CategoryTreeState.LOADED;
			state.exception = e;
			state.categoriesRoot = categoriesRoot;
			state.uiLang = uiLanguage;
			notifyListeners(state.copy());
			currentLoadTask = null;
		}
	}
}
