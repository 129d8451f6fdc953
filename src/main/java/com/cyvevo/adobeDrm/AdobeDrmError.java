/*
 * Turns an error message into a toast, preferring a localized string resource over the raw text.
 * It also lets an error travel in an Intent extra, so the receiving screen can show it once later
 * through checkAndToastErrorMessage.
 */
package com.cyvevo.adobeDrm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cyvevo.util.ToastWithTimer;

import java.util.Locale;

public class AdobeDrmError {

	private static final String EXTRA_ADOBEDRM_ERROR_MSG = "extra.adobedrm.error.msg";
	private static final String STRING = "string";

	public static void toastErrorMessage(Context context, String errMsg) {
		if (!TextUtils.isEmpty(errMsg)) {
			try {
				// Only the first space-separated word, lower-cased, names the resource: "E_FOO
				// details" looks up "e_foo", then "foo" if getIdentifier returns 0 for the first
				// name.
				String msg = errMsg.split(" ")[0].toLowerCase(Locale.ENGLISH);
				int resId = context.getResources().getIdentifier(msg, STRING, context.getPackageName());
				if (resId == 0 && (msg.startsWith("e_") || msg.startsWith("w_")))
					resId = context.getResources().getIdentifier(msg.substring(2), STRING, context.getPackageName());
				if (resId > 0)
					new ToastWithTimer(context, context.getText(resId), 10000).show();
				else
					new ToastWithTimer(context, errMsg, 10000).show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public static void addErrorMessage(Intent intent, String errMsg) {
		if (intent != null) {
			intent.putExtra(EXTRA_ADOBEDRM_ERROR_MSG, errMsg);
		}
	}

	public static void checkAndToastErrorMessage(Context context, Intent intent) {
		if (intent != null) {
			String errMsg = intent.getStringExtra(EXTRA_ADOBEDRM_ERROR_MSG);
			if (!TextUtils.isEmpty(errMsg)) {
				AdobeDrmError.toastErrorMessage(context, errMsg);
				// Removing the extra keeps the same error from being shown a second time.
				intent.removeExtra(EXTRA_ADOBEDRM_ERROR_MSG);
			}
		}
	}
}
