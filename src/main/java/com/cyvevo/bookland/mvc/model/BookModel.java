/*
 * Loads the details of one store item by id in the background and reports progress to listeners
 * through a single mutable ModelState. loadItem starts a LoadTask: onPreExecute marks the state
 * LOADING, doInBackground fetches the item sized for the detail cover, and onPostExecute stores
 * the item or the exception and marks the state LOADED. Account log-state and currency changes
 * cancel any running load and start a new one. A download-folder change re-announces an item that
 * has already loaded.
 */
package com.cyvevo.bookland.mvc.model;

import android.content.Context;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.mvc.model.AccountModel.AccountStateListener;
import com.cyvevo.bookland.mvc.model.BookModel.ModelState.State;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel.SettingsListener;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel.ContentSettingsListener;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel.DisplayMode;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class BookModel implements ContentSettingsListener, AccountStateListener, SettingsListener {
	public final static String LOG_TAG=BookModel.class.getSimpleName();

	private String itemId;
	private LoadTask loadTask;
	
	private ExecutorService executor=ModelsFactory.getExecutor();
	/**
	 * Plain list: listeners are strongly held until they are removed.
	 */
	private List<BookModelListener> listeners=new ArrayList<BookModelListener>();
	/**
	 * One instance is shared with every listener, so listeners also see its later changes.
	 */
	private ModelState modelState=new ModelState();
	
	/**
	 * A task is created here so loadTask is never null when cancelLoadTask runs.
	 */
	BookModel(String itemId) {
		this.itemId=itemId;
		loadTask = new LoadTask();
	}

	/**
	 * Ignored while a load is running, so repeated calls start at most one task; otherwise each
	 * call creates a new task.
	 */
	public void loadItem() {
		if (modelState.state != State.LOADING) {
			loadTask = new LoadTask();
			loadTask.executeOnExecutor(executor);
		}
	}
	
	public void addListener(BookModelListener l) {
		listeners.add(l);
	}
	
	public void removeListener(BookModelListener l) {
		listeners.remove(l);
	}
	
	public ModelState getModelState() {
		return modelState;
	}

	//ContentSettingsListener
	@Override
	public void onDisplayModeChanged(DisplayMode displayMode) {
		//nothing to do
	}

	//AccountStateListener
	@Override
	public void onLogStateChanged(boolean isLogged) {
		reloadItem();
	}

	@Override
	public void onAccountInfoUpdated(AccountInfo info) {
		//nothing to do
	}

	@Override
	public void onAccountCurrencyChanged() {
		reloadItem();		
	}

	//SettingsListener
	@Override
	public void onDownloadFolderUpdated(String newPath) {
		// Only a finished load with an item is re-sent; while loading, or with no item, listeners
		// are not told.
		if(modelState.state == State.LOADED && modelState.item != null) {
			notifyListeners(modelState);
		}
	}
	
	/**
	 * Cancels only while LOADING and leaves the state for the caller to set.
	 */
	void cancelLoadTask() {
    	if(modelState.state == State.LOADING) {
    		loadTask.cancel(true);
    	}
    }	
    
    /**
     * Setting LOADED after the cancel lets loadItem's guard pass, so a new load starts even if one
     * was in flight.
     */
    private void reloadItem() {
		cancelLoadTask();
		modelState.state = State.LOADED;
		loadItem();
	}

	private void notifyListeners(ModelState state) {
		for(BookModelListener l : listeners) {
			l.onModelStateChanged(state);
		}
	}

	private class LoadTask extends AsyncTask<String ,Void, Void>{
		private Exception e;
		private Item item;
		
		@Override
			protected void onPreExecute() {
				// The previous item stays in the state while loading; only the exception is
				// cleared.
				modelState.state = State.LOADING;
				modelState.e = null;
				notifyListeners(modelState);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				Context ctx=ApplicationContainer.getContext();
				CommunicationManager communicationManager =ManagersFactory.getCommunicationManager();
				// Cover width and height come from dimension resources, in pixels. Any exception,
				// including one from resources, is kept for onPostExecute instead of being thrown.
				item = communicationManager.getItem(itemId,
						ctx.getResources().getDimensionPixelSize(R.dimen.book_details_cover_width),
						ctx.getResources().getDimensionPixelSize(R.dimen.book_details_cover_height));
			}catch(Exception e) {
				this.e=e;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// On failure item is null and e is set, so listeners must check getException even when
			// the state is LOADED.
			modelState.state = State.LOADED;
			modelState.e = e;
			modelState.item = item;
			notifyListeners(modelState);
		}
		
	}
	
	/**
	 * Starts as LOADED with no item and no exception, so a new model reads as finished but empty.
	 */
	public static class ModelState {
		private Exception e;
		private Item item;
		private State state = State.LOADED;
		
		public State getState() {
			return state;
		}
		public Exception getException() {
			return e;
		}
		public Item getItem() {
			return item;
		}
		
		public static enum State {
			LOADING, LOADED
		};
		
		@Override
		public String toString() {
			return "ModelState [e=" + e + ", item=" + item + ", state=" + state + "]";
		}
	}
	
	public interface BookModelListener {
		public void onModelStateChanged(ModelState state);
	}
	
	
}
