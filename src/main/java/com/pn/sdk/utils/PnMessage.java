/*
 * Shows short Toasts with the application context, posting through JsUtils.executeMain so the
 * Toast is made on the main thread. showMessageTranslate first maps a key through
 * PnUtils.getTextTranslate.
 */
package com.pn.sdk.utils;

import android.widget.Toast;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.wrappWebview.JsUtils;

/**
 * Toast 提示（主线程）
 */
public class PnMessage {
    private static final String TAG = "PnSDK PnMessage";

    public static void showMessage(final String text) {
        PnLog.d(TAG, "showMessage: " + text);
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PnApplication.mPnApplication, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showMessageTranslate(String key) {
        // A key without a translation is shown as the key itself.
        showMessage(PnUtils.getTextTranslate(key, null));
    }
}
