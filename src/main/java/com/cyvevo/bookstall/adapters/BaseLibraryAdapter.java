package com.cyvevo.bookstall.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

/**
 * Adapter over the books of one content context. It holds only the count; the books come from
 * the UiHandler's cache by position, and each drawn row tells the UiHandler which positions are
 * on screen so it can load the ids and books around them.
 */
public abstract class BaseLibraryAdapter extends BaseAdapter {
	protected final Context mContext;
	protected final LayoutInflater mInflater;
	protected final ContentContext mContentContext;
	protected TypeViewContent mTypeViewContent;
	protected UiHandler mUiHandler;
	private int mSize;

	public BaseLibraryAdapter(Context ctx, TypeViewContent typeViewContent, ContentContext contentContext) {
		mContext = ctx;
		mInflater = LayoutInflater.from(ctx);
		mTypeViewContent = typeViewContent;
		mContentContext = contentContext;
	}

	public void setUiHandler(UiHandler uiHandler) {
		mUiHandler = uiHandler;
	}

	/**
	 * A negative size (still loading) counts as no rows.
	 */
	public void setSize(int size, boolean invalidate) {
		mSize = Math.max(0, size);
		if (invalidate) {
			notifyDataSetInvalidated();
		} else {
			notifyDataSetChanged();
		}
	}

	public void onTypeViewContentChange(TypeViewContent typeViewContent) {
		mTypeViewContent = typeViewContent;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mSize;
	}

	@Override
	public BookT getItem(int position) {
		return mUiHandler.getBookFromCache(mContentContext, position);
	}

	/**
	 * The book id, or -1 while the book is not loaded.
	 */
	@Override
	public long getItemId(int position) {
		BookT book = mUiHandler.getBookFromCache(mContentContext, position);
		return book != null ? book.getId() : -1;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (parent instanceof AbsListView) {
			AbsListView list = (AbsListView) parent;
			int first = list.getFirstVisiblePosition();
			int last = Math.max(list.getLastVisiblePosition() + 1, position + 1);
			mUiHandler.setVisiblePositions(Math.min(first, position), last, mContentContext, this);
		}
		return onGetView(position, convertView, parent);
	}

	public abstract View onGetView(int position, View convertView, ViewGroup parent);

	public abstract CoverSizes getCoverSizesForGeneration();
}
