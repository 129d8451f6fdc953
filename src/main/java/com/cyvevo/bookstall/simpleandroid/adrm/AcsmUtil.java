package com.cyvevo.bookstall.simpleandroid.adrm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyvevo.adobeDrm.AdobeDrmError;
import com.cyvevo.adobeDrm.AdobeDrmJni;
import com.cyvevo.adobeDrm.AdobeDrmMessageCallBack;
import com.cyvevo.adobeDrm.StateProgress;
import com.cyvevo.books.AppConst;
import com.cyvevo.util.ToastWithTimer;

import java.io.File;

import fr.tea.ebookreader.decitre.R;

public class AcsmUtil {

	/**
	 * Fulfils the .acsm token at uri through Adobe DRM. Without an activated Adobe ID the user is
	 * told so and nothing else happens; a fulfilment error is shown as a toast; the fulfilled book
	 * opens in the reader. The caller may finish right after, so only the application context is
	 * kept.
	 */
	public static void startAdobeDrmAcsm(Activity activity, Uri uri) {
		final Context context = activity.getApplicationContext();
		final Handler handler = new Handler(Looper.getMainLooper());
		AdobeDrmJni drm = new AdobeDrmJni(new AdobeDrmMessageCallBack() {
			@Override
			public void errorMessageAdobeDrmCallback(final String errMsg) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						AdobeDrmError.toastErrorMessage(context, errMsg);
					}
				});
			}

			@Override
			public void stateProgressChange(StateProgress state, float progress) {
			}

			@Override
			public void downloadComplete(String url) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(Uri.parse(url).getPath())));
				intent.setClassName(context, AppConst.CLASSNAME_VIEWER_READER_ACTIVITY);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		if (TextUtils.isEmpty(drm.getUserName())) {
			new ToastWithTimer(context, context.getText(R.string.e_adept_core_user_not_activated), 10000).show();
			return;
		}
		drm.fulfilmentAdobeDRM(uri);
	}
}
