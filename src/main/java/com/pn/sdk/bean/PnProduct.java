/*
 * Data holder for a product being paid through WeChat or Ali. The WeChat constructor sets a price
 * and the WeChat listener. The Ali constructor leaves mPrice at 0 and sets only the Ali listener,
 * so each constructor leaves the other listener null.
 */
package com.pn.sdk.bean;

import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.wechat.IWechatPaymentListener;

/**
 * 微信、支付宝支付中的商品
 */
public class PnProduct {
    public String mProductID;
    public String mOrderId;
    public int mPrice;
    public IAliPaymentListener mAliListener;
    public IWechatPaymentListener mWechatListener;

    public PnProduct(String productId, String orderId, int price, IWechatPaymentListener listener) {
        mProductID = productId;
        mOrderId = orderId;
        mPrice = price;
        mWechatListener = listener;
    }

    public PnProduct(String productId, String orderId, IAliPaymentListener listener) {
        mProductID = productId;
        mOrderId = orderId;
        mAliListener = listener;
    }
}
