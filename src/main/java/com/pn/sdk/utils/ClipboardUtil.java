/*
 * Reads and writes plain text on the system clipboard, moving every access onto the activity's UI
 * thread. Reads answer asynchronously through ClipboardCallback; writes return nothing.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 剪贴板读写（UI线程）
 */
public class ClipboardUtil {
    private static final String TAG = "PnSDK ClipboardUtil";

    public interface ClipboardCallback {
        void invoke(String data);
    }

    public static void getClipboardText(final Activity activity, final ClipboardCallback callback) {
        // Without an activity the callback still fires, synchronously, with an empty string, so
        // callers are not left waiting.
        if (activity == null) {
            PnLog.e(TAG, "getClipboardText, activity is null!");
            if (callback != null)
                callback.invoke("");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = "";
                ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (manager != null && manager.hasPrimaryClip()) {
                    ClipData clip = manager.getPrimaryClip();
                    // Only the first clip item and only its text are read; a clip holding just a
                    // URI or an intent yields "".
                    if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
                        text = clip.getItemAt(0).getText().toString();
                    }
                }
                PnLog.d(TAG, "getClipboardText: " + text);
                // The callback runs on the UI thread, after getClipboardText has already returned
                // to its caller.
                if (callback != null)
                    callback.invoke(text);
            }
        });
    }

    public static void setClipboardText(final Activity activity, final String text) {
        if (activity == null) {
            PnLog.e(TAG, "setClipboardText, activity is null!");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (manager != null) {
                    // The new clip replaces whatever the clipboard held; the label "pnsdk" is only
                    // descriptive.
                    manager.setPrimaryClip(ClipData.newPlainText("pnsdk", text));
                    PnLog.d(TAG, "setClipboardText: " + text);
                }
            }
        });
    }
}
