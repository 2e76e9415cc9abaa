/*
 * Callbacks for a WeChat payment's outcome and for whether WeChat is installed.
 */
package com.pn.sdk.wechat;

public interface IWechatPaymentListener {
    void onPaymentSuccess(String productid);

    void onError();

    void onCancel();

    void onInstalled(boolean installed);
}
