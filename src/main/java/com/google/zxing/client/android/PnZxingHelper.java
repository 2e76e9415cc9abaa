/*
 * Holds one process-wide ScanQRListener in a static field; a later set replaces the earlier one,
 * and CaptureActivity reads it when a code decodes.
 */
package com.google.zxing.client.android;

/**
 * 保存扫码回调，供 CaptureActivity 使用
 */
public class PnZxingHelper {

    private static ScanQRListener mScanQRListener;

    public static void setScanQRListener(ScanQRListener listener) {
        mScanQRListener = listener;
    }

    public static ScanQRListener getScanQRListener() {
        return mScanQRListener;
    }
}
