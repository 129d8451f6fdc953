/*
 * When constructed, caches the package, notification and asset managers from the context and reads
 * the asset named "appinfo" into a string. If that text is non-empty, it passes it to
 * setNotificationBar. A missing or unreadable asset makes the constructor return without doing
 * anything further.
 */
package com.cyvevo.test;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class TestsHelper {

    private static final int NOTIFICATION_ID = android.R.layout.simple_list_item_1;

    private Context mContext;
    private PackageManager mPm;
    private NotificationManager mNm;
    private AssetManager mAm;

    public TestsHelper(Context context) {
        mContext = context;
        mPm = context.getPackageManager();
        mNm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mAm = context.getAssets();
        verifyAndNotifyIfNeed();
    }

    private void verifyAndNotifyIfNeed() {
        String text = null;
        try {
            InputStream is = mAm.open("appinfo");
            StringWriter writer = new StringWriter();
            int bytes;
            // Reading stops at end of stream and also at a zero byte, so anything after a NUL byte
            // is dropped. Each byte becomes one char, so multi-byte encodings are not decoded.
            while ((bytes = is.read()) > 0) {
                writer.write(bytes);
            }
            text = writer.toString();
            is.close();
            writer.close();
        } catch (IOException e) {
            return;
        }
        if (!TextUtils.isEmpty(text)) {
            setNotificationBar(text);
        }
    }

    private void setNotificationBar(String text) {
    }
}
