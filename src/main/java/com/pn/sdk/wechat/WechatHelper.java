/*
 * Drives WeChat login and payment through one lazily built IWXAPI. Between an outgoing request and
 * the response that the entry activity hands back, the pending payment product and the pending
 * login listener live in static fields. sendPayReq and login store their target before sending,
 * and onPayResp and onAuthResp read it, clear it and notify it. Payment outcomes also go out as a
 * payment-end broadcast, and a second request sent before a response replaces the pending one.
 */
package com.pn.sdk.wechat;

import android.app.Activity;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录、支付。微信的结果经 wxapi.WXEntryActivity / WXPayEntryActivity 回到这里
 */
public class WechatHelper {

    private static final String TAG = "PnSDK WechatHelper";

    private static IWXAPI api;
    /** 正在支付的商品 */
    private static PnProduct mPayProduct;
    /** 等待授权结果的登录回调 */
    private static ILoginListener mLoginListener;

    /**
     * Builds the API against the application context with the wechat_appid config value and
     * registers that app id once; later calls return the same instance.
     */
    public static IWXAPI getApi() {
        if (api == null) {
            String appId = PnConfigParameterUtil.getConfig("wechat_appid");
            PnLog.i_permission(TAG, "wechat appId: " + appId);
            api = WXAPIFactory.createWXAPI(PnApplication.mPnApplication, appId);
            api.registerApp(appId);
        }
        return api;
    }

    public static boolean isWXAppInstalled() {
        boolean installed = getApi().isWXAppInstalled();
        PnLog.d(TAG, "isWXAppInstalled: " + installed);
        return installed;
    }

    /**
     * orderInfo must be a JSON object carrying appid, partnerid, prepayid, package, noncestr,
     * timestamp and sign; a missing key throws JSONException and ends in payFailed. On a
     * successful send the outcome arrives later through onPayResp.
     */
    public static void sendPayReq(String orderInfo, PnProduct product) {
        PnLog.v(TAG, "sendPayReq()");
        PnLog.i_permission(TAG, "sendPayReq>> orderInfo: " + orderInfo);
        if (!isWXAppInstalled()) {
            PnLog.e(TAG, "sendPayReq>> 微信未安装");
            // Not installed is reported only through onInstalled(false), with no onError, no
            // broadcast and no product left pending.
            product.mWechatListener.onInstalled(false);
            return;
        }
        // Stored before parsing so that payFailed, reached from a parse error or a rejected send,
        // can find the product to notify.
        mPayProduct = product;
        try {
            JSONObject json = new JSONObject(orderInfo);
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.packageValue = json.getString("package");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
            boolean sent = getApi().sendReq(req);
            PnLog.d(TAG, "sendPayReq>> sendReq: " + sent);
            // false means WeChat did not accept the request, so no response will follow and the
            // failure is reported here.
            if (!sent) {
                payFailed();
            }
        } catch (JSONException e) {
            PnLog.e(TAG, "sendPayReq>> orderInfo parse error!");
            e.printStackTrace();
            payFailed();
        }
    }

    /**
     * The listener is held until onAuthResp delivers the result; the return value of sendReq is
     * only logged.
     */
    public static void login(Activity activity, ILoginListener listener) {
        PnLog.v(TAG, "login()");
        if (!isWXAppInstalled()) {
            PnLog.e(TAG, "login>> 微信未安装");
            listener.onLoginResult(false, "", "", "微信未安装");
            return;
        }
        mLoginListener = listener;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "pnsdk_wechat_login";
        boolean sent = getApi().sendReq(req);
        PnLog.d(TAG, "login>> sendReq: " + sent);
    }

    /**
     * Dropping the listener makes a later authorization response get logged and ignored by
     * onAuthResp.
     */
    public static void logout() {
        PnLog.v(TAG, "logout()");
        mLoginListener = null;
    }

    /** WXPayEntryActivity 收到的支付结果 */
    public static void onPayResp(BaseResp resp) {
        PnLog.v(TAG, "onPayResp: errCode " + resp.errCode + " errStr " + resp.errStr);
        PnProduct product = mPayProduct;
        if (product == null) {
            PnLog.e(TAG, "onPayResp>> no pending product, return!");
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Cleared before the callback, so a payment started from inside onPaymentSuccess is
            // not wiped afterwards.
            mPayProduct = null;
            product.mWechatListener.onPaymentSuccess(product.mProductID);
            // On success the order id goes in both the third and fourth broadcast arguments;
            // cancel and failure leave the fourth empty.
            PnUtils.sendPaymentEndBroadcast(product.mProductID, "", product.mOrderId, product.mOrderId);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            mPayProduct = null;
            product.mWechatListener.onCancel();
            PnUtils.sendPaymentEndBroadcast(product.mProductID, "", product.mOrderId, "");
        } else {
            payFailed();
        }
    }

    /** WXEntryActivity 收到的授权结果，code 交给服务器换取用户信息 */
    public static void onAuthResp(SendAuth.Resp resp) {
        PnLog.v(TAG, "onAuthResp: errCode " + resp.errCode);
        // Read and cleared first, so each login listener gets at most one result even if a
        // response is delivered twice.
        ILoginListener listener = mLoginListener;
        mLoginListener = null;
        if (listener == null) {
            PnLog.e(TAG, "onAuthResp>> no login listener, return!");
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            listener.onLoginResult(true, resp.code, "", "");
        } else {
            listener.onLoginResult(false, "", "", "");
        }
    }

    /**
     * Shared failure path: clears the pending product, calls onError and sends the broadcast.
     * Callers reach it only after mPayProduct has been set.
     */
    private static void payFailed() {
        PnProduct product = mPayProduct;
        mPayProduct = null;
        PnLog.e(TAG, "微信支付失败，发送广播");
        product.mWechatListener.onError();
        PnUtils.sendPaymentEndBroadcast(product.mProductID, "", product.mOrderId, "");
    }
}
