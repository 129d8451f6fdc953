package com.cyvevo.bookland.mvc.model;

/**
 * The DRM model the factory hands out. Adobe fulfilment is done by BooksLoaderModel through
 * AdobeDrmJni; nothing calls this model yet, so it holds no state.
 */
public class DrmModel {

	DrmModel() {
	}
}
