package com.cyvevo.bookstall.simpleandroid;

import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.widget.refresh.IRefreshController;

/**
 * What the library fabric asks of one of its pages.
 */
public interface IPageFragmentOperation {
	void closeActionMode();

	void onFragmentSelected();

	IRefreshController getRefreshController();

	/** Returns false when the size is for another content context. */
	boolean setSize(int size, ContentContext contentContext, boolean relative);

	void handleFilterOrSorting(boolean force);

	/** True when the page used the Back press. */
	boolean onBackPressed();
}
