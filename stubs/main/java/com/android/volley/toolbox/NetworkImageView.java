/*
 * Replacement of Volley's NetworkImageView with the members the app calls beside Volley's own
 * (setDefaultBackroundId, setErrorBackgroundResId, getImageUrl); the build leaves Volley's class
 * out. It loads its image through Volley's ImageLoader and shows the default background while the
 * image loads and the error background when loading fails.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

public class NetworkImageView extends ImageView {

	private String mUrl;
	private ImageLoader mImageLoader;
	private ImageContainer mImageContainer;
	private Drawable mDefaultImage;
	private int mDefaultBackgroundId;
	private int mErrorBackgroundId;
	/** True once the image of mUrl is shown. */
	private boolean mLoaded;

	public NetworkImageView(Context context) {
		this(context, null);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Starts loading url through imageLoader; an empty url shows the default image. */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		mUrl = url;
		mImageLoader = imageLoader;
		loadImage();
	}

	public String getImageUrl() {
		return mUrl;
	}

	public void setDefaultImageDrawable(Drawable defaultImage) {
		mDefaultImage = defaultImage;
	}

	/** Background shown while the image loads (or while there is none). */
	public void setDefaultBackroundId(int resId) {
		mDefaultBackgroundId = resId;
		if (!mLoaded) {
			setBackgroundResource(resId);
		}
	}

	/** Background shown when the image can't be loaded. */
	public void setErrorBackgroundResId(int resId) {
		mErrorBackgroundId = resId;
	}

	private void loadImage() {
		if (TextUtils.isEmpty(mUrl) || mImageLoader == null) {
			cancelRequest();
			showDefault();
			return;
		}
		if (mImageContainer != null && mUrl.equals(mImageContainer.getRequestUrl())) {
			return;
		}
		cancelRequest();
		showDefault();
		final String url = mUrl;
		mImageContainer = mImageLoader.get(url, new ImageListener() {
			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				Bitmap bitmap = response.getBitmap();
				if (bitmap != null && url.equals(mUrl)) {
					mLoaded = true;
					setBackgroundResource(0);
					setImageBitmap(bitmap);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				if (url.equals(mUrl)) {
					setBackgroundResource(mErrorBackgroundId);
					setImageDrawable(mDefaultImage);
				}
			}
		});
	}

	private void showDefault() {
		mLoaded = false;
		setBackgroundResource(mDefaultBackgroundId);
		setImageDrawable(mDefaultImage);
	}

	private void cancelRequest() {
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
			mImageContainer = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mImageContainer == null && !mLoaded && !TextUtils.isEmpty(mUrl)) {
			loadImage();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (!mLoaded) {
			cancelRequest();
		}
		super.onDetachedFromWindow();
	}
}
