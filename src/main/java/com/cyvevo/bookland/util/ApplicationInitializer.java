/*
 * Sets up the shared ApplicationContainer context and Handler, then links models to their
 * listeners. The content settings model notifies the category tree, and the account model notifies
 * the books loader.
 */
package com.cyvevo.bookland.util;

import android.content.Context;
import android.os.Handler;

import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.CategoryTreeModel;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;

public class ApplicationInitializer {

	/**
	 * All listeners for models should be attached after models been initialized here.
	 * {@link ModelsFactory#getCategoryTreeModel()}.
	 */
	public static void initApplication(Context context) {

		ApplicationContainer.setContext(context);
		// new Handler() binds to the looper of the calling thread, so this must run on a thread
		// that has one, such as the main thread.
		ApplicationContainer.setHandler(new Handler());

		ContentSettingsModel contentSettingsModel = ModelsFactory.getContentSettingsModel();

		AccountModel accountModel = ModelsFactory.getAccountModel();

		BooksLoaderModel booksLoaderModel = ModelsFactory.getBooksLoaderModel();

		CategoryTreeModel categoryTreeModel = ModelsFactory.getCategoryTreeModel();
		contentSettingsModel.addListener(categoryTreeModel);
		accountModel.addAccountModelListener(booksLoaderModel);
	}
}
