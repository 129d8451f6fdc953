/*
 * Holds a search or category listing that is fetched page by page and grows as more pages arrive.
 * loadNextPack starts a LoadBooksTask that snapshots the query parameters and offset, fetches up
 * to one pack and appends it. The state moves from CLEAR to LOADING and then to LOADED, DONE or
 * ERROR. Changing the sort or query, the account log state or the currency resets the list to
 * CLEAR without loading; callers then use needStartLoading to decide when to ask for the first
 * page. Listeners are weakly held and receive the same ModelState each time.
 */
package com.cyvevo.bookland.mvc.model;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.ItemsList;
import com.cyvevo.bookland.mvc.model.AccountModel.AccountStateListener;
import com.cyvevo.bookland.mvc.model.BooksListModel.ModelState.State;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.network.CommunicationManager.SortDirection;
import com.cyvevo.bookland.network.CommunicationManager.SortOption;
import com.cyvevo.bookland.util.AsyncTask;
import com.cyvevo.bookland.util.OSTLogger;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public class BooksListModel implements AccountStateListener {
	protected final ExecutorService executor = ModelsFactory.getExecutor();
	/**
	 * Weak references: a listener no longer referenced elsewhere stops getting callbacks and is
	 * purged on removal.
	 */
	private final List<WeakReference<BooksListListener>> listeners = new CopyOnWriteArrayList<WeakReference<BooksListListener>>();
	protected final ModelState modelState = new ModelState();
	protected LoadBooksTask loadBooksTask;
	
	public BooksListModel() {
	}
			
	/**
	 * Factory hook so subclasses can supply their own task.
	 */
	protected LoadBooksTask makeLoadBooksTask() {
		return new LoadBooksTask();
	}
	
	public ModelState getModelState() {
		return modelState;
	}
	
	public void loadNextPack() {
		// Only CLEAR and LOADED start a load; LOADING, DONE and ERROR are ignored, so after an
		// error only reset makes loading possible again.
		switch (modelState.state) {
			case CLEAR:
			case LOADED:
				if(loadBooksTask!=null) {
					loadBooksTask.cancel(true);
				}
				// Marked LOADING before the task runs, so a second call falls through the switch.
				modelState.state=State.LOADING;
				modelState.deny_auto_loading = false;
				loadBooksTask = makeLoadBooksTask();
				loadBooksTask.executeOnExecutor(executor);
		}
	}
	
	
	/**
	 * Cancels any running task and clears the list. The paused flag shows in needStartLoading only
	 * while listeners are notified: with reset(true) they see false. Afterwards the flag is
	 * cleared, so a later check on a list that is still CLEAR returns true.
	 */
	public void reset(boolean paused) {
		if (loadBooksTask != null) {
			loadBooksTask.cancel(true);
			loadBooksTask = null;
		}
		modelState.clear(paused);
		notifyStateListeners();
		modelState.deny_auto_loading = false;
	}
	
	//MODEL
	public static class ModelState {
		protected Exception e;
		protected final List<Item> internal_items = new CopyOnWriteArrayList<Item>();
		/**
		 * Read-only live view of internal_items, handed to listeners so they see appended pages
		 * but cannot change the list.
		 */
		protected final List<Item> public_items = Collections.unmodifiableList(internal_items);

		/**
		 * -1 means no page has arrived yet; after that it is the server total capped at
		 * MAX_LIST_SIZE.
		 */
		protected int totalCount = -1;
		protected int categoryId = -1;
		protected SortOption sortOption = SortOption.SCORE;
		protected SortDirection sortDirection = SortDirection.DESC;
		protected String query;
		protected State state = State.CLEAR;
		protected boolean deny_auto_loading;
		
		public final State getState() {
			return state;
		}
		
		public final boolean needStartLoading() {
			return !deny_auto_loading && state == State.CLEAR;
		}

		public final Exception getException() {
			return e;
		}

		public final List<Item> getItems() {
			return public_items;
		}

		public final int getCategoryId() {
			return categoryId;
		}
		public final SortOption getSortOption() {
			return sortOption;
		}
		public final SortDirection getSortDirection() {
			return sortDirection;
		}
		public final String getQuery() {
			return query;
		}
		
		public final int getTotalCount() {
			return totalCount;
		}

		/**
		 * Example: a totalCount of 120 with 120 items gives true. Before the first page totalCount
		 * is -1, so the result is false.
		 */
		public final boolean isListFull() {
			return totalCount >= 0 && internal_items.size() == totalCount;
		}
		
		protected void clear(boolean paused) {
			e = null;
			internal_items.clear();
			totalCount = -1;
			state = State.CLEAR;
			deny_auto_loading = paused;
		}
		
		public enum State {
			CLEAR, LOADING, LOADED, ERROR, DONE
		};
		
		@Override
		public String toString() {
			return "ModelState [e=" + e + ", items size =" + internal_items.size() + ", totalCount=" + totalCount + ", state=" + state + "]";
		}
	}

	public interface BooksListListener {
		public void onBooksListChanged(ModelState state);
	}
	
	protected class LoadBooksTask extends AsyncTask<Void, Void, ItemsList> {
		protected int MAX_LIST_SIZE = 1000;
		protected int MAX_LOAD_SIZE = 50;
		
		protected Exception e;
		protected int categoryId;
		protected String query;
		protected SortOption sortOption;
		protected SortDirection sortDirection;
		protected int offset, packSize;
		
		@Override
		protected void onPreExecute() {
			// Parameters are copied here, so a query or sort change during the fetch does not
			// alter the request.
			ModelState ms = modelState;
			ms.state = State.LOADING;
			ms.e = null;
			categoryId = ms.categoryId;
			query = ms.query;
			sortOption = ms.sortOption;
			sortDirection = ms.sortDirection;
			// The next page starts after the items already loaded. Example: with totalCount 120
			// and 100 items loaded, offset is 100 and packSize is cut from 50 to 20. On the first
			// load totalCount is -1, so the full 50 is requested.
			offset = ms.internal_items.size();
			packSize = MAX_LOAD_SIZE;
			if(ms.totalCount>=0) { //if this not a first launch
				if( packSize + offset > ms.totalCount) {
					packSize = ms.totalCount - offset;
				}
			}

			notifyStateListeners();
		}

		@Override
		protected ItemsList doInBackground(Void... params) {
			ItemsList itemsList = null;
			try {
				CommunicationManager communicationManager = ManagersFactory.getCommunicationManager();
				itemsList = communicationManager.searchBooks(categoryId, query, sortOption, sortDirection, packSize, offset);
			} catch (Exception e) {
				OSTLogger.e("could not load category", e);
				this.e = e;
			}
			return itemsList;
		}

		@Override
		protected void onPostExecute(final ItemsList result) {
			// An error keeps the items loaded so far; only the state and exception change.
			if (e != null) {
				modelState.e = e;
				modelState.state = State.ERROR;
			} else if (result != null && result.getItems() != null) {
				int serverTotalCount = result.getTotalCount();
				// Example: a server total of 2500 is capped to 1000, so the list is DONE after
				// twenty packs of 50.
				modelState.totalCount = Math.min(MAX_LIST_SIZE, serverTotalCount);
				modelState.internal_items.addAll(result.getItems());
				// Reaching or passing the capped total ends paging; otherwise further packs may be
				// requested.
				if (modelState.totalCount <= modelState.internal_items.size()) {
					modelState.state = State.DONE;
				} else {
					modelState.state = State.LOADED;
				}
			}
			// Cleared before notifying, so a loadNextPack call from a listener finds no task to
			// cancel.
			loadBooksTask = null;
			notifyStateListeners();
		}

	}
		
	/**
	 * A null mode means SCORE, and a null direction means that mode's own dir. Nothing happens
	 * unless the resulting pair differs from the current one.
	 */
	public void setSortMode(SortOption mode, SortDirection dir) {
		if(mode==null) mode = SortOption.SCORE;
		if(dir==null) dir = mode.dir;
		if(modelState.sortOption!=mode || modelState.sortDirection!=dir) {
			modelState.sortOption = mode;
			modelState.sortDirection = dir;
			reset(false);
			notifyStateListeners();
		}
	}
	
	/**
	 * Null and empty count as the same query, so changing null to empty does not reset the list.
	 * The new query is stored before reset so the next load uses it.
	 */
	public void setSearchQuery(String newQuery) {
		if(newQuery==null) newQuery = "";
		String mq = modelState.query;
		if(mq==null) mq = "";
		if(!newQuery.equals(mq)) {
			modelState.query = newQuery;
			reset(false);
		}
	}
	
	protected void notifyStateListeners() {
		ModelState ms = modelState;
		for(WeakReference<BooksListListener> wl : listeners) {
			BooksListListener l = wl.get();
			if(l!=null) {
				l.onBooksListChanged(ms);
			}
		}
	}
	
	public boolean addBooksListListener(BooksListListener l) {
		return listeners.add(new WeakReference<BooksListListener>(l));
	}
	
	public void removeBooksListListener(BooksListListener l) {
		for(WeakReference<BooksListListener> wl : listeners) {
			if(wl.get() == null || wl.get() == l) {
				listeners.remove(wl);
			}
		}
	}
	
	//AccountStateListener
	@Override
	public void onLogStateChanged(boolean isLogged) {
		// Clears the list without starting a load.
		reset(false);
	}

	@Override
	public void onAccountInfoUpdated(AccountInfo info) {
		//nothing to do
	}

	@Override
	public void onAccountCurrencyChanged() {
		reset(false);
	}


}
