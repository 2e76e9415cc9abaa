/*
 * Thin wrapper over android.util.Log whose verbose, debug and info levels are gated by the static
 * isOutLog switch. String.valueOf logs a null message as "null".
 */
package com.pn.sdk.utils;

import android.util.Log;

/**
 * SDK日志：v/d/i/i_permission 只在 isOutLog 为 true 时输出，w/e 总是输出
 */
public class PnLog {

    /**
     * A global mutable flag; PnUtils.isPrivateTrackLog reports this same value.
     */
    public static boolean isOutLog = false;

    public static void v(String tag, String msg) {
        if (isOutLog) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (isOutLog) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (isOutLog) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void i_permission(String tag, String msg) {
        if (isOutLog) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
