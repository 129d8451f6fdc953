package com.cyvevo.bookstall.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

/**
 * Interface to support various type view content library catalog
 *
 */
public interface IAdapterHelper {

	/**
	 * Inflate new view 
	 * @param inflater inflater
	 * @return new view
	 */
	View newView(LayoutInflater inflater);

	/**
	 * Check for TypeViewContent 
	 * @param typeViewContent
	 * @return true if same TypeViewContent
	 */
	boolean isSameTypeViewContent(TypeViewContent typeViewContent);

	/**
	 * Change orientation
	 * @param orientation - screen orientation
	 */
	void setOrientation(int orientation);

	/**
	 * Binds a loaded book at this position.
	 */
	void bindBook(int position, View v, BookT book);

	/**
	 * Binds a placeholder while the book at this position is not available.
	 */
	void bindBook(int position, View v);

	void bindCover(View v, Bitmap bitmap);

	/**
	 * Acts on the holder bound most recently, so call it after binding the view.
	 */
	void enableMultiChoice(boolean multiChoiceEnabled);

	void setMultiChoice(boolean multiChoice);

	/**
	 * Background colour used for checked items.
	 */
	int getMultiChoicePressedColor();

}
