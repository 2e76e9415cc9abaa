/*
 * Runs a task on the main thread, creating a single main-looper Handler the first time a post is
 * needed.
 */
package com.pn.sdk.wrappWebview;

import android.os.Handler;
import android.os.Looper;

public class JsUtils {
    private static final String TAG = "PnSDK JsUtils";
    private static Handler mainHandler;

    /**
     * 在主线程执行：已在主线程则立即执行，否则投递到主线程
     */
    public static void executeMain(Runnable runnable) {
        // When already on the main thread the task runs inline and is not deferred behind queued
        // work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        synchronized (JsUtils.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(runnable);
    }
}
