package com.google.zxing.client.android;

/**
 * 扫码结果回调
 */
public interface ScanQRListener {
    /**
     * 扫码完成，返回扫描内容
     */
    boolean onScanComplete(String content);

    /**
     * 先交给内部处理，返回 true 表示已处理，不再回调 onScanComplete
     */
    boolean onInternalProcess(String content);
}
