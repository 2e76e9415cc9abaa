/*
 * Bridges a WebView page to native SDK features. The page calls Method with a JSON command whose
 * "method" field picks a case, and answers go back as a PnSDK.resolvePromise(...) script run on
 * the main thread with the request's promiseId. Google billing requests (pay, getProduct,
 * getPendingTransaction) also store their promiseId in mPromiseId, because the shared billing
 * listener reports later and answers whatever id is stored there. Page and fragment changes such
 * as wait, close, open and home are posted to the main thread through JsUtils.executeMain. Billing
 * cases act only when the instance was built with the payment constructor, since otherwise
 * mBillingManager stays null.
 */
package com.pn.sdk.wrappWebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import com.alipay.sdk.app.EnvUtils;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.pn.sdk.PnSDK;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliPayHelper;
import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.billing.BillingManager;
import com.pn.sdk.billing.IBillingUpdatesListener;
import com.pn.sdk.firebase.FirebaseHelper;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.StoreReviewHelper;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.utils.ClipboardUtil;
import com.pn.sdk.utils.Parameter;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wechat.IWechatPaymentListener;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.workManagerPush.WorkManagerHelper;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the webview, fragment, activity and fragment manager it was built with; which of these are
 * set depends on the constructor used, and each command case relies on a different subset of them.
 */
public class JsApi {
    private static final String TAG = "PnSDK JsApi";
    //供js调用的名字
    public static final String PNSDK_NATIVE = "PnSDKNative";
    /**
     * Asset folder for the bundled pages; homePage appends main.html and WaitThread appends
     * wait.html to it.
     */
    public static final String HTML_BASE_PATH = "file:///android_asset/pnsdk/ui/assets/html/pages/";

    // BillingManager
    private BillingManager mBillingManager;
    private boolean billingClientState = false;

    /**
     * Target of every promise reply, of in-place loads from open target 301, and of the product
     * list sent by the products case.
     */
    private PnWebView mWebView;
    private BaseFragment mBaseFragment;
    private Activity mActivity;
    /**
     * Used by close, closeWait, OpenUrlThread and WaitThread. When it is null, close and closeWait
     * do nothing, the wait page is not shown, and OpenUrlThread starts a new activity instead of
     * pushing a fragment.
     */
    private SingleFragmentManager singleFragmentManager;
    private BlockingQueue<BaseFragment> baseFragmentsQueue;

    /**
     * Values of the "method" field that Method compares against; a value with no matching case
     * falls to the default branch and is ignored without any reply.
     */
    private final String API_LOGIN = "login";
    private final String API_LOGOUT = "logout";
    private final String API_INIT = "init";
    private final String API_CLOSE = "close";
    private final String API_EXIT = "exit";
    private final String API_TOAST = "toast";
    private final String API_OPEN = "open";
    private final String API_STORE_REVIEW = "storereview";
    private final String API_HOMEPAGE = "homepage";
    private final String API_PARAMS = "params";
    private final String API_SP_SAVE = "save";
    private final String API_SP_GET = "get";
    private final String API_EVENT = "event";
    private final String API_FCM = "fcm";
    private final String API_NOTIFY = "notify";
    private final String API_WAIT = "wait";
    private final String API_GET_PENDING_TRANSACTION = "getPendingTransaction";
    private final String API_GET_PRODUCT = "getProduct";
    private final String API_PAY = "pay";
    private final String API_FINISH_TRANSACTION = "finishTransaction";
    private final String API_ANDROID_TOAST = "androidToast";
    private final String API_HIDE_CLOSE = "hideClose";
    private final String API_TRANLATES = "tranlates";
    private final String API_CLIPBOARD = "clipboard";
    private final String API_LOG = "log";
    private final String API_SET_NOTIFICATION = "setNotification";
    private final String API_DELETE_NOTIFICATIONS = "deleteNotifications";
    private final String API_SCAN_QR_CODE = "scanQRCode";
    private final String API_PERMISSION = "permission";
    private final String API_PAGE_DATA = "pageData";
    private final String API_ERROR_PAGE = "errorPage";
    private final String API_SHOW_AD = "showAd";
    private final String API_PRODUCTS = "products";

    /**
     * Promise id of the latest billing request. Every callback of the billing listener answers
     * this id, so a newer pay or product query replaces it and later billing events are routed to
     * the newer promise.
     */
    private String mPromiseId;
    /**
     * Pulls the webview and fragment manager from the fragment, so baseFragment must not be null.
     * mBillingManager stays null here, so the billing cases log and return without replying.
     */
    public JsApi(Activity activity, BaseFragment baseFragment) {
        mActivity = activity;
        mBaseFragment = baseFragment;
        mWebView = baseFragment.getPnWebview();
        singleFragmentManager = baseFragment.getSingleFragmentManager();
    }
    /**
     * Leaves mActivity and mBaseFragment null, so only commands that need neither can be served;
     * replies still reach the page through mWebView.
     */
    public JsApi (PnWebView webView , SingleFragmentManager fragmentManager){
        mWebView = webView;
        singleFragmentManager = fragmentManager;
    }

    /**
     * Only this constructor creates a BillingManager, wired to the listener from
     * getBillingUpdatesListener. With payment false the result is the same as the two-argument
     * constructor.
     */
    public JsApi(Activity activity, BaseFragment baseFragment, boolean payment) {
        this(activity , baseFragment);
        if (payment) {
            //初始化支付
            mBillingManager = new BillingManager(mActivity, getBillingUpdatesListener());
        }
    }


    /**
     * Page scripts call this on the WebView's JavaScript bridge thread, not the main thread, which
     * is why UI work is posted through JsUtils.executeMain. Input looks like
     * {"method":"toast","msg":"hi","promiseId":"7"}; a missing promiseId leaves an empty string
     * that is still echoed in any reply.
     */
    @JavascriptInterface
    public void Method(String jsonStr) {
        PnLog.v(TAG, "Method: " + jsonStr + "  " + this.toString());
        JSONObject jsonObject = null;
        String method = "";
        String promiseId = "";
        try {
            jsonObject = new JSONObject(jsonStr);
            method = jsonObject.getString("method");
            if (jsonObject.has("promiseId"))
                promiseId = jsonObject.getString("promiseId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // jsonObject is null when the text is not JSON; method stays empty when the key is
        // missing, because getString threw before the assignment. Either way the call ends with no
        // reply to the page.
        if(jsonObject == null || method.isEmpty()) return;

        switch (method) {
            case API_LOGIN://登录
                PnLog.v(TAG, "API_LOGIN");
                // provider and extra are read in separate try blocks, so a missing extra still
                // lets the login run with an empty string.
                String provider = "";
                String extra = "";
                try {
                    provider = jsonObject.getString("provider");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    extra = jsonObject.getString("extra");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Copies into effectively final locals so the anonymous listener can capture them
                // after this method has returned.
                String finalPromiseId = promiseId;
                String finalProvider = provider;
                String finalExtra = extra;
                PnLog.d(TAG, "provider：" + provider + " extra: " + extra);

                //添加签名Activity
                PnUtils.addSignActivity(mActivity);
                Api.getInstance().signIn(mActivity, provider, extra, new ILoginListener() {
                    @Override
                    public void onLoginResult(boolean success, String openid, String token, String alert) {
                        // Runs once signIn reports. On success the provider is saved under
                        // loginType, so later code can see how the user last signed in.
                        if (success) {
                            PnLog.i(TAG, "登录成功！");
                            //保存登录方式
                            PnSP.put("loginType", finalProvider);

                            JSONObject jsonResult = new JSONObject();
                            try {
                                jsonResult.put("openid", openid);
                                // idtoken is added only when a token came back, so for a provider
                                // without one the page receives just {"openid": ...}.
                                if(!TextUtils.isEmpty(token))
                                    jsonResult.put("idtoken", token);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            // For these four providers no promise reply is sent from here; the
                            // openid is handed to Api.requestLogin together with the provider and
                            // extra, and any later answer to the page comes from that path.
                            if (TextUtils.equals(finalProvider, "wechat") ||
                                    TextUtils.equals(finalProvider, "atauth") ||
                                    TextUtils.equals(finalProvider, "taptap") ||
                                    TextUtils.equals(finalProvider, "qq")) {
                                PnLog.d(TAG, "登录方式：" + finalProvider + "授权成功");
                                //关闭本地签名Activity
                                if(!finalExtra.equals("bind")) {
                                    PnLog.d(TAG , "!finalExtra.equals(bind)");
                                    PnUtils.finshSignActivity();
                                }
                                Api.getInstance().requestLogin(mActivity, finalProvider, openid, finalExtra);
                            } else {
                                callJs(finalPromiseId, jsonResult, "");
                            }
                            PnLog.i(TAG, "登录成功！end");
                        } else {
                            PnLog.i(TAG, "登录失败！");
                            // Both branches answer the same way, with no result and no error, so
                            // the page sees a failure alike for every provider.
                            if (TextUtils.equals(finalProvider, "wechat") ||
                                    TextUtils.equals(finalProvider, "atauth") ||
                                    TextUtils.equals(finalProvider, "taptap") ||
                                    TextUtils.equals(finalProvider, "qq")) {
                                PnLog.d(TAG, "登录方式：" + finalProvider + "授权失败");
                                callJsForStr(finalPromiseId, null, null);
                            } else {
                                callJsForStr(finalPromiseId, null, null);
                            }
                            PnLog.v(TAG, "登录失败！end");
                        }

                        // Checked after both outcomes, so a non-empty alert is shown on success as
                        // well as failure.
                        if (!TextUtils.isEmpty(alert)) {
                            PnLog.i(TAG, "登录失败 msg: " + alert);
                            PnMessage.showMessage(alert);
                        }
                    }
                });
                break;
            case API_LOGOUT:
                PnLog.v(TAG, "API_LOGOUT");
                PnSDK.signOut(mActivity);
                break;
            case API_CLOSE:
                PnLog.v(TAG, "API_CLOSE");
                close();
                break;
            case API_EXIT:
                PnLog.v(TAG, "API_EXIT");
                PnUtils.exit();
                break;
            case API_HOMEPAGE:
                PnLog.v(TAG, "API_HOMEPAGE");
                homePage();
                break;
            case API_TOAST:
                //Toast
                PnLog.v(TAG, "API_TOAST");
                // Missing msg throws and is only logged. Empty text and the literal "{}" are
                // skipped; unlike the androidToast case, the text goes to showMessageTranslate
                // rather than showMessage.
                String toastContent = "";
                try {
                    toastContent = jsonObject.getString("msg");
                    if (!TextUtils.isEmpty(toastContent) && !TextUtils.equals(toastContent, "{}")) {
                        PnLog.i(TAG, "API_TOAST,showMessageTranslate msg: " + toastContent);
                        PnMessage.showMessageTranslate(toastContent);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                break;
            case API_ANDROID_TOAST:
                //Toast
                PnLog.v(TAG, "API_ANDROID_TOAST");
                String androidToastContent = "";
                try {
                    androidToastContent = jsonObject.getString("msg");
                    PnLog.i(TAG, "API_ANDROID_TOAST, msg: " + androidToastContent);
                    if (!TextUtils.isEmpty(androidToastContent) && !TextUtils.equals(androidToastContent, "{}")) {
                        PnMessage.showMessage(androidToastContent);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                break;
            case API_STORE_REVIEW://评论
                PnLog.v(TAG, "API_STORE_REVIEW");
                //调用商店评论功能
                StoreReviewHelper.openStoreReview(mActivity);
                break;
            case API_PARAMS://get init
                PnLog.v(TAG, "API_PARAMS");
                // Replies with the device, app and SDK snapshot built by params, which also
                // carries every value saved without persistence.
                callJs(promiseId, params(), "");
                break;
            case API_SP_SAVE://set
                PnLog.v(TAG, "API_SP_SAVE");
                try {
                    // value may be any JSON type; isNull is true both for a JSON null and for a
                    // missing key, so either becomes null here.
                    String key = jsonObject.getString("key");
                    Object obj;
                    if (jsonObject.isNull("value")) {
                        PnLog.i(TAG, "object.isNull(value) == true! ");
                        obj = null;
                    } else {
                        obj = jsonObject.get("value");
                    }
                    // persistence is required: a missing key throws JSONException and nothing is
                    // saved, and the cast needs a JSON boolean.
                    boolean persistence = (Boolean) jsonObject.get("persistence");
                    PnLog.d(TAG, "API_SP_SAVE key: " + key + " value：" + obj);
                    // Non-persistent values go to PnApplication.tempCache as text, so value 5 is
                    // stored as "5", and a null value removes the key. Persistent values go to
                    // PnSP with their JSON type, including null.
                    if(!persistence){
                        if(obj != null){
                            PnLog.i(TAG, "!persistence , obj toString: " + obj.toString());
                            PnApplication.tempCache.put(key, obj.toString());
                        } else {
                            PnApplication.tempCache.remove(key);
                            PnLog.e(TAG, "!persistence , obj is null , remove" + key);
                        }
                    } else {
                        PnLog.i(TAG, "persistence");
                        PnSP.put(key, obj);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_SP_GET://get
                PnLog.v(TAG, "API_SP_GET");
                try {
                    String key = jsonObject.getString("key");
                    Object defaultValue;
                    // As in the save case, a missing defaultvalue and a JSON null both yield null.
                    if(jsonObject.isNull("defaultvalue")) {
                        defaultValue = null;
                        PnLog.i(TAG, "defaultvalueObj is null , defaultValue set empty!  ");

                    } else {
                        defaultValue = jsonObject.get("defaultvalue");
                        PnLog.i(TAG, "defaultvalueObj: " + defaultValue);
                    }

                    // Optional here and false by default, unlike the save case where it is
                    // required, so a plain get reads tempCache.
                    boolean persistence = false;
                    if(jsonObject.has("persistence")) {
                        persistence = (Boolean) jsonObject.get("persistence");
                    }
                    String getValue;
                    // tempCache holds only text. The default is used only when the key is absent:
                    // an unset key with defaultvalue 3 gives "3", and an unset key with no default
                    // gives null.
                    if(!persistence){
                        getValue = PnApplication.tempCache.get(key);
                        if(getValue == null && defaultValue != null)
                            getValue = String.valueOf(defaultValue);
                    } else {
                        // String.valueOf turns a null stored value into the text "null", which
                        // callJsForStr then treats as no result.
                        getValue = String.valueOf(PnSP.getUniversal(key, defaultValue));
                    }
                    PnLog.i(TAG,"API_SP_GET key: " + key + " defaultValue：" + defaultValue + " getValue：" + getValue + " persistence: " + persistence);
                    // callJsForStr sends JSON object text as an object and anything else as a
                    // string.
                    callJsForStr(promiseId, getValue,"");

                } catch (JSONException e) {
                    //设置错误
                    callJs(promiseId, null, "获取参数异常");
                    e.printStackTrace();
                }
                break;
            case API_OPEN://多窗口
                PnLog.v(TAG, "API_OPEN");
                try {
                    // Both url and target are required; if either is missing, nothing is opened
                    // and nothing is sent back.
                    String url = jsonObject.getString("url");
                    String target = jsonObject.getString("target");
                    open(url, target);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_NOTIFY:
                PnLog.v(TAG, "API_NOTIFY");
                try {
                    // Each known notice becomes a broadcast from the application context. The
                    // checks are separate ifs, but notice holds a single value, so at most one of
                    // them matches.
                    String notice = "";
                    if(jsonObject.has("notice"))
                        notice = jsonObject.getString("notice");
                    String data = "";
                    if(TextUtils.equals(notice, "PnSDKPassportNotification")){
                        PnLog.d(TAG, "sendBroadcast: PnSDKPassportNotification");
                        Intent intent = new Intent("PnSDKPassportNotification");
                        PnApplication.mPnApplication.sendBroadcast(intent);
                    }

                    if(TextUtils.equals(notice, "PnSDKRequestPaymentNotification")){
                        PnLog.d(TAG, "sendBroadcast: PnSDKRequestPaymentNotification");
                        String productId = "";
                        if(jsonObject.has("data")) {
                            // The data field here is the bare product id, sent as the productid
                            // extra; without data the extra is an empty string.
                            productId = jsonObject.getString("data");
                            PnLog.i(TAG,"productid: " + productId);
                        }
                        Intent intent = new Intent("PnSDKRequestPaymentNotification");
                        intent.putExtra("productid", productId);
                        PnApplication.mPnApplication.sendBroadcast(intent);
                    }

                    if(TextUtils.equals(notice, "PnSDKPaymentNotification")){
                        PnLog.d(TAG, "sendBroadcast: PnSDKPaymentNotification");
                        PnUtils.lastClick = 0;
                        if(jsonObject.has("data"))
                            data = jsonObject.getString("data");
                        // Empty or missing data counts as a failed payment: billingFailed sends
                        // the end-of-payment broadcast with every field empty. Otherwise data must
                        // be JSON text, and each of productid, nonce, orderid and transactionid is
                        // copied as an extra only when present.
                        if (TextUtils.isEmpty(data) ) {
                            PnLog.e(TAG, "充值失败，发送广播！");
                            billingFailed();
                        } else {
                            //回调游戏
                            Intent intent = new Intent("PnSDKPaymentNotification");
                            PnLog.d(TAG, "充值成功，发送广播！");
                            // Data that is not JSON throws here and lands in the catch, so no
                            // broadcast goes out for that call.
                            JSONObject jsonObj = new JSONObject(data);
                            if(jsonObj.has("productid"))
                                intent.putExtra("productid", jsonObj.getString("productid"));
                            if(jsonObj.has("nonce"))
                                intent.putExtra("nonce", jsonObj.getString("nonce"));
                            if(jsonObj.has("orderid"))
                                intent.putExtra("orderid", jsonObj.getString("orderid"));
                            if(jsonObj.has("transactionid"))
                                intent.putExtra("transactionid", jsonObj.getString("transactionid"));
                            PnApplication.mPnApplication.sendBroadcast(intent);
                        }
                    } else {
                        PnLog.d(TAG, "notify: " + notice + " data: " + data);
                    }
                } catch (JSONException e1) {
                    PnLog.e(TAG, "API_NOTIFY Has Excetion!");
                    e1.printStackTrace();
                }
                break;
            case API_FCM://通知设置
                PnLog.v(TAG, "API_FCM");
                FirebaseHelper.goNotifactionSetting();
                break;
            case API_EVENT://其他埋点打点
                PnLog.v(TAG, "API_EVENT");
                try {
                    // A missing event key throws before tracking, so nothing is recorded for that
                    // call.
                    String event = jsonObject.getString("event");
                    DataHelper.evtTrack(mActivity, event, true);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                break;
            case API_WAIT:
                PnLog.v(TAG, "API_WAIT");
                try {
                    // msg and seconds are both required. seconds 0 closes the wait page; any other
                    // value, negative included, opens one through WaitThread on the main thread.
                    String msg = jsonObject.getString("msg");
                    int seconds = jsonObject.getInt("seconds");
                    //关闭wait页面
                    if(seconds == 0) {
                        PnLog.i(TAG,"API_WAIT--关闭wait:" + msg + " seconds:" + seconds);
                        closeWait();
                    } else {
                        //打开wait页面
                        PnLog.i(TAG,"API_WAIT--打开wait:" + msg + " seconds:" + seconds);
                        JsUtils.executeMain(new WaitThread(msg, seconds));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case API_GET_PENDING_TRANSACTION:
                PnLog.v(TAG, "API_GET_PENDING_TRANSACTION");
                // The answer comes later through the billing listener, which replies to
                // mPromiseId.
                getPendingTransaction(promiseId);
                break;
            case API_GET_PRODUCT:
                PnLog.v(TAG, "API_GET_PRODUCT");
                try {
                    String productId = jsonObject.getString("productid");
                    // Left empty so getProduct searches in-app products first and then falls back
                    // to subscriptions.
                    String type = "";

                    getProduct(type, promiseId, productId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_PAY:
                PnLog.v(TAG, "API_PAY");
                try {
                    // productid and data are both optional; data is JSON text describing the
                    // order, and pay reads its provider to choose a payment path.
                    String productId = "";
                    if(jsonObject.has("productid"))
                        productId = jsonObject.getString("productid");
                    String productInfo = "";
                    if(jsonObject.has("data"))
                        productInfo = jsonObject.getString("data");
                    PnLog.d(TAG, "API_PAY-productid:" + productId + "  API_PAY-data: " + productInfo);
                    pay(mActivity, promiseId, productId, productInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case API_FINISH_TRANSACTION:
                PnLog.v(TAG, "API_FINISH_TRANSACTION");
                try {
                    // Missing fields are logged and stay empty strings; the purchase token is what
                    // acknowledgement and consumption act on.
                    String productid = "";
                    String purchaseToken = "";
                    String transactionId = "";
                    String price = "";
                    String currency = "";
                    if(jsonObject.has("productid"))
                        productid = jsonObject.getString("productid");
                    if(jsonObject.has("purchasetoken"))
                        purchaseToken = jsonObject.getString("purchasetoken");
                    else PnLog.e(TAG , "API_FINISH_TRANSACTION  缺少purchasetoken！");

                    if(jsonObject.has("transactionid"))
                        transactionId = jsonObject.getString("transactionid");
                    else PnLog.e(TAG , "API_FINISH_TRANSACTION  缺少transactionid！");

                    if(jsonObject.has("price"))
                        price = jsonObject.getString("price");
                    else PnLog.e(TAG , "API_FINISH_TRANSACTION  缺少price！");

                    if(jsonObject.has("currency"))
                        currency = jsonObject.getString("currency");
                    else PnLog.e(TAG , "API_FINISH_TRANSACTION  缺少currency！");

                    // Starts asynchronous work, so the tracking call below runs before
                    // acknowledgement and consumption finish.
                    finishTransaction(purchaseToken, transactionId, price, currency);

                    //参数：商品标识，价格，订单标识，币种
                    DataHelper.paymentSuccess(mActivity, productid, Float.parseFloat(price), transactionId, currency , "google");
                } catch (JSONException e) {
                    PnLog.e(TAG , "API_FINISH_TRANSACTION Has Exception!");
                    e.printStackTrace();
                }
                break;
            case API_HIDE_CLOSE:
                PnLog.v(TAG, "API_HIDE_CLOSE");
                try {
                    // hidden is required; with the two-argument webview constructor mBaseFragment
                    // is null and the flag is dropped.
                    boolean hidden = jsonObject.getBoolean("hidden");
                    PnLog.d(TAG, "API_HIDE_CLOSE: " + hidden);
                    if(mBaseFragment != null)
                        mBaseFragment.setHiddenClose(hidden);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                break;
            case API_TRANLATES:
                PnLog.v(TAG, "API_TRANLATES");
                try {
                    // A missing json key stores an empty string. The broadcast lets listeners
                    // reload text after the new translations are saved under translateContent.
                    String translate = "";
                    if(jsonObject.has("json"))
                        translate = jsonObject.getString("json");
                    PnLog.i(TAG, "多语言更新完成，发送广播。translate: " + translate);
                    //保存多语言
                    PnSP.put("translateContent", translate);
                    Intent intent = new Intent("permissionMsgUpdate");
                    PnApplication.mPnApplication.sendBroadcast(intent);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                break;
            case API_CLIPBOARD:
                PnLog.v(TAG, "API_CLIPBOARD");
                try {
                    // One command both reads and writes: empty or missing data reads the clipboard
                    // and returns its text, while non-empty data writes it and answers with no
                    // result.
                    String data = "";
                    if(jsonObject.has("data"))
                        data = jsonObject.getString("data");
                    PnLog.i(TAG, "clipboard data: " + data);
                    String clipboardPromiseId = promiseId;
                    if(TextUtils.isEmpty(data)) {
                        PnLog.i(TAG, "空值，取剪贴板");
                        ClipboardUtil.getClipboardText(mActivity, new ClipboardUtil.ClipboardCallback() {
                            @Override
                            public void invoke(String data) {
                                PnLog.i(TAG, "clipboardData: " + data);
                                // Reading clipboard text exactly equal to "pnsdk.log" also
                                // switches on PnLog.isOutLog.
                                if(!TextUtils.isEmpty(data)) {
                                    if(TextUtils.equals(data , "pnsdk.log"))
                                        PnLog.isOutLog = true;
                                }
                                callJsForStr(clipboardPromiseId, data, "");
                            }
                        });
                    } else {
                        PnLog.i(TAG, "有值，写剪贴板");
                        ClipboardUtil.setClipboardText(mActivity, data);
                        callJsForStr(clipboardPromiseId, null, "");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                break;
            case API_LOG:
                PnLog.v(TAG, "API_LOG");
                try {
                    // Only logs; no promise reply is sent for this command.
                    if(jsonObject.has("msg")) {
                        String msg = jsonObject.getString("msg");
                        PnLog.i(TAG, "API_LOG,msg: " + msg);
                    }
                    if(jsonObject.has("logs")) {
                        String logs = jsonObject.getString("logs");
                        PnLog.i(TAG, "API_LOG,logs: " + logs);
                    }
                } catch (JSONException e1) {
                    PnLog.e(TAG, "API_LOG has exception!");
                    e1.printStackTrace();
                }
                break;
            case API_SET_NOTIFICATION:
                PnLog.v(TAG, "API_SET_NOTIFICATION");
                // Missing fields stay empty strings and workEnqueue is still called with them; the
                // last argument is always null.
                String id = "";
                String dateTime = "";
                String title = "";
                String body = "";
                try {
                    if(jsonObject.has("notification_id"))
                        id = jsonObject.getString("notification_id");
                    if(jsonObject.has("datetime"))
                        dateTime = jsonObject.getString("datetime");
                    if(jsonObject.has("title"))
                        title = jsonObject.getString("title");
                    if(jsonObject.has("body"))
                        body = jsonObject.getString("body");
                    if(jsonObject.has("extra")) {
                        jsonObject.getString("extra");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                PnLog.d(TAG, "notification_id: " + id + " datetime: " + dateTime + " title: " + title + " body: " + body);
                WorkManagerHelper.workEnqueue(id, dateTime, title, body, null);
                break;
            case API_DELETE_NOTIFICATIONS:
                PnLog.v(TAG, "API_DELETE_NOTIFICATIONS");
                String notification_ids = "";
                try {
                    if(jsonObject.has("notification_ids"))
                        notification_ids = jsonObject.getString("notification_ids");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //清理所有本地通知
                if(TextUtils.isEmpty(notification_ids)) {
                    PnLog.i(TAG, "移除所有本地推送");
                    PnSDK.deleteNotifications(null);
                } else if(!TextUtils.isEmpty(notification_ids)){
                    //取消指定的本地通知
                    List<String> idList = new ArrayList<>();
                    Gson gson = new Gson();
                    String[] ids = gson.fromJson(notification_ids, String[].class);
                    for(String idTemp : ids) {
                        idList.add(idTemp);
                    }
                    PnLog.i(TAG, "idList=" + idList.toString());
                    PnSDK.deleteNotifications(idList);
                }
                break;
            case API_SCAN_QR_CODE:
                PnLog.v(TAG, "API_SCAN_QR_CODE");
                String qrCodePromiseId = promiseId;
                // The scan result goes through callJsForStr, so a result that is JSON object text
                // arrives at the page as an object.
                PnSDK.scanQRCode(mActivity, new PnSDK.PnScanQRListener() {
                    @Override
                    public void onScanComplete(String result) {
                        PnLog.i(TAG, "扫码结果：" + result);
                        callJsForStr(qrCodePromiseId, result, "");
                    }
                }, null);
                break;
            case API_PERMISSION:
                PnLog.v(TAG, "API_PERMISSION");
                try {
                    String action = jsonObject.getString("action");
                    String permission = jsonObject.getString("permission");
                    String permissionPromiseId = promiseId;
                    PnLog.d(TAG, "action: " + action + " permission: " + permission);
                    // While the app is in the background, a PERMIT action is not run: it is parked
                    // on the fragment with setTempAction and the promise is not answered now.
                    // Other actions run at once and answer with the numeric code as text.
                    if(!PnApplication.isForground && TextUtils.equals(action , "PERMIT")) {
                        PnLog.d(TAG, "stop permission,app not forground");
                        mBaseFragment.setTempAction(action);
                    } else {
                        Api.getInstance().permission(mActivity, action, permission, new Api.IRequestPermissionResult() {
                            @Override
                            public void onResponseResult(int code) {
                                PnLog.d(TAG , "Api.getInstance().permission() , responseCode: " + code);
                                callJsForStr(permissionPromiseId, String.valueOf(code), "");
                            }
                        });
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                break;
            case API_PAGE_DATA:
                PnLog.v(TAG, "API_PAGE_DATA");
                // Replies with whatever data the webview holds for the current page, through
                // callJsForStr.
                String pageData = mWebView.getPageData();
                PnLog.i(TAG, "getPageData: " + pageData);
                callJsForStr(promiseId, pageData, "");
                break;
            case API_ERROR_PAGE:
                PnLog.v(TAG, "API_ERROR_PAGE");
                // refer is only read and logged; this command sends no reply.
                String refer = "";
                try {
                    if(jsonObject.has("refer"))
                        refer = jsonObject.getString("refer");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                PnLog.i(TAG, "refer: " + refer);

                break;
            case API_SHOW_AD:
                PnLog.v(TAG, "API_SHOW_AD");
                try {
                    // When extra is JSON text with a debug key, only debug is forwarded and the
                    // inner break leaves the switch, skipping the call below. Otherwise, including
                    // when extra is not valid JSON, the ad is shown with a null extra.
                    if(jsonObject.has("extra")) {
                        String extraJson = jsonObject.getString("extra");
                        JSONObject jsonExtra = new JSONObject(extraJson);
                        if(jsonExtra.has("debug")) {
                            Map<String , Object> debugExtra = new HashMap<>();
                            debugExtra.put("debug", jsonExtra.get("debug"));
                            PnSDK.showAdWithExtra(mActivity, debugExtra);
                            break;
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                PnSDK.showAdWithExtra(mActivity, null);
                break;
            case API_PRODUCTS:
                PnLog.v(TAG, "API_PRODUCTS");
                // products must be JSON array text, or the array stays null and the webview gets
                // an empty list. locale is text such as en_US, split by createSkuDetails.
                String local = "";
                JSONArray productsArray = null;
                if(jsonObject.has("products")){
                    try {
                        String tempStr = jsonObject.getString("products");
                        if(PnUtils.isJSONArray(tempStr)) {
                            productsArray = new JSONArray(tempStr);
                            PnLog.d(TAG ,"jsonArray: " + productsArray.toString());
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                if(jsonObject.has("locale")) {
                    try {
                        local = jsonObject.getString("locale");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                List<SkuDetails> skuDetailsList = parseSkuDetails(local, productsArray);
                // The list goes to the webview's onProduct rather than to a promise, so promiseId
                // is not used in this case.
                mWebView.onProduct(skuDetailsList);
                break;
            default:
                break;
        }
    }


    /**
     * Unlike the other billing entries, this throws when mActivity is null, before it checks the
     * manager. With no manager it returns without replying.
     */
    private void getPendingTransaction(String promiseId) {
        PnLog.d(TAG, "getPendingTransaction");
        if (mActivity == null) {
            PnLog.e(TAG, "getPendingTransaction activity is null, canot inistance billingManager!");
            throw new NullPointerException("getPendingTransaction activity is null, canot inistance billingManager!");
        }
        if (mBillingManager == null) {
            PnLog.e(TAG, "getPendingTransaction mBillingManager is null , return!");
            return;
        }
        mPromiseId = promiseId;
        //调用query
        PnLog.i(TAG, "查询掉单～");
        //pay过程中是否有掉单结果返回
        mBillingManager.setIsPendingTransaction(true);
        mBillingManager.queryUnacknowlegePurchase();
    }

    /**
     * Looks up one product id. An empty type queries "inapp"; when the id is not found there, the
     * method calls itself with "subs", and only if that also misses does the page get no result
     * and no error. A hit answers {productid, currency}.
     */
    private void getProduct(String type, String promiseId, String productId) {
        if (null == mBillingManager) {
            PnLog.e(TAG, "getProduct mBillingManager is null , return!");
            return;
        }
        // The callback answers the captured promiseId parameter, but mPromiseId is also updated,
        // so later billing listener events go to this request.
        mPromiseId = promiseId;
        //商品标识
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);

        PnLog.i(TAG, "getProduct(), type: " + type);
        mBillingManager.queryProductDetailsAsync(
                (TextUtils.isEmpty(type))? "inapp" : type,
                skuList, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull @NotNull BillingResult billingResult, @NonNull @NotNull List<SkuDetails> list) {
                        PnLog.d(TAG, "billingResult.getResponseCode(): " + billingResult.getResponseCode());
                        // SERVICE_DISCONNECTED answers error "12" and DEVELOPER_ERROR answers
                        // "10"; any other code, ERROR included, falls through to searching
                        // whatever list came back.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                            PnLog.e(TAG, "billingClient isReady == false! showFail(12)  ");
                            callJs(promiseId, null, "12");
                        } else {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                                PnLog.e(TAG, "Please fix the input params. SKU type can't be empty. ");
                                callJs(promiseId, null, "10");
                            } else {
                                boolean exist = false;
                                for (SkuDetails temp : list) {
                                    if (temp.getSku().equals(productId)) {
                                        PnLog.i(TAG, "getProduct>>,存在此商品：" + temp.getSku());
                                        exist = true;

                                        String productid = temp.getSku();
                                        String currency = temp.getPriceCurrencyCode();
                                        Parameter parameter = new Parameter();
                                        parameter.add("productid", productid);
                                        parameter.add("currency", currency);
                                        JSONObject productResult = new JSONObject(parameter);

                                        PnLog.d(TAG, "getProduct>>: " + productResult.toString());
                                        callJs(promiseId, productResult, "");
                                        break;
                                    }
                                }
                                if (!exist) {
                                    // At most two queries run: the retry passes "subs", a
                                    // non-empty type, so its own miss ends in the reply below.
                                    if(TextUtils.isEmpty(type)) {
                                        PnLog.d(TAG, "未查询到消费型商品，开始查询订阅");
                                        getProduct("subs" , promiseId, productId);
                                    } else {
                                        //商品不存在
                                        PnLog.e(TAG, "消耗型商品和订阅都不存在");
                                        callJs(promiseId, null, null);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Reads provider, orderid, info and price from the data JSON. price must be an integer, such
     * as 600, and stays -1 when missing; a bad field stops parsing at that point and leaves the
     * rest at their defaults. An empty or unknown provider falls to Google billing.
     */
    private void pay(Activity mActivity, String promiseId, String productId, String productInfo) {
        PnLog.v(TAG, "pay: " + productId);
        String provider = "";
        String orderid = "";
        String orderInfo = "";
        int originalprice = -1;
        if(!TextUtils.isEmpty(productInfo)) {
            JSONObject jobj;
            try {
                jobj = new JSONObject(productInfo);
                if (jobj != null) {
                    if(jobj.has("provider"))
                        provider = jobj.getString("provider");
                    if(jobj.has("orderid"))
                        orderid = jobj.getString("orderid");
                    if(jobj.has("info"))
                        orderInfo = jobj.getString("info");
                    if(jobj.has("price"))
                        originalprice = jobj.getInt("price");
                    // Sandbox is switched on only for alipay with mode "sandbox"; nothing in this
                    // class switches it back.
                    if(jobj.has("mode")){
                        String mode = jobj.getString("mode");
                        if(TextUtils.equals(provider, "alipay") && TextUtils.equals(mode, "sandbox")) {
                            PnLog.d(TAG, "阿里支付打开沙盒模式");
                            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (TextUtils.equals(provider, "weixin")) {
            //支付方式微信
            // 检测微信是否安装
            boolean isInstalled = WechatHelper.isWXAppInstalled();
            // This is the only early reply on the third-party paths, with error "REQUEST_NATIVE";
            // the other weixin and alipay outcomes are shown as messages and never answer the
            // promise.
            if(!isInstalled) {
                PnLog.d(TAG, "微信未安装，查原因！");
                callJs(promiseId, null, "REQUEST_NATIVE");
                return;
            }
            // The activity is finished before orderInfo is checked, so an empty info closes the
            // screen and no payment starts.
            mActivity.finish();
            PnLog.v(TAG, "执行微信支付");

            if (TextUtils.isEmpty(orderInfo)) {
                PnLog.e(TAG, "weixin failed! orderInfo is empty!");
                return;
            }

            // The weixin product carries the price read from data, unlike the alipay product
            // below, which is built without it.
            PnProduct pnProduct = new PnProduct(productId, orderid,originalprice, new IWechatPaymentListener() {
                @Override
                public void onPaymentSuccess(String productid) {
                    PnLog.i(TAG, "微信支付成功。onPaymentSuccess");
                    PnMessage.showMessage("微信支付成功");
                }

                @Override
                public void onError() {
                    PnLog.e(TAG, "微信支付失败。onError");
                    PnMessage.showMessage("微信支付未成功");
                }

                @Override
                public void onCancel() {
                    PnLog.e(TAG, "微信支付取消。onCancel");
                    PnMessage.showMessage("微信支付取消");
                }

                @Override
                public void onInstalled(boolean installed) {
                    PnLog.d(TAG , "微信是否安装： " + installed);
                    if(!installed) {
                        PnLog.e(TAG, "微信未安装");
                        PnMessage.showMessage("微信未安装");
                    }
                }
            });

            WechatHelper.sendPayReq(orderInfo, pnProduct);
        } else if (TextUtils.equals(provider, "alipay")) {
            //支付方式支付宝
            mActivity.finish();

            PnLog.v(TAG, "执行alipay支付");
            if (TextUtils.isEmpty(orderInfo)) {
                PnLog.e(TAG, "alipay failed! orderInfo is empty!");
                return;
            }
            PnProduct pnProduct = new PnProduct(productId, orderid, new IAliPaymentListener() {
                @Override
                public void onPaymentSuccess() {
                    PnLog.i(TAG, "支付宝支付成功。onPaymentSuccess");
                    PnMessage.showMessage("支付宝支付成功");
                }

                @Override
                public void onCancel() {
                    PnLog.e(TAG, "支付宝支付失败。");
                    PnMessage.showMessage("支付宝支付未成功");
                }
            });
            // Receives the activity that was just asked to finish, together with the order text
            // from data.
            AliPayHelper.aliPay(mActivity, orderInfo, pnProduct);
        } else {
            // Google path: the billable flag is set and the pending flag cleared, so purchase
            // updates now come from this pay call; mPromiseId then routes them to this promise.
            if (null == mBillingManager) {
                PnLog.e(TAG, "pay mBillingManager is null , return!");
                return;
            }

            //初始化google支付
            mBillingManager.setBillingVailable(true);

            //支付中不存在掉单结果情况
            mBillingManager.setIsPendingTransaction(false);

            PnLog.v(TAG, "执行Google支付");

            mPromiseId = promiseId;
            startPurchaseFlow("", productId, promiseId);
        }
    }

    /**
     * Same in-app then subscription search as getProduct, except that both disconnection and
     * developer error answer "12". A match launches the purchase screen, whose outcome later
     * arrives in onPurchaseUpdate, not here.
     */
    private void startPurchaseFlow(String type, String productId, String promiseId) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        mBillingManager.queryProductDetailsAsync(
                (TextUtils.isEmpty(type))? "inapp" : type,
                skuList, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull @NotNull BillingResult billingResult, @NonNull @NotNull List<SkuDetails> list) {
                        PnLog.d(TAG, "billingResult.getResponseCode(): " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                            PnLog.e(TAG, "billingClient isReady == false! showFail(12)  ");
                            callJs(promiseId, null, "12");
                        } else {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                                PnLog.e(TAG, "Please fix the input params. SKU type can't be empty. ");
                                callJs(promiseId, null, "12");
                            } else {
                                boolean exist = false;
                                for (SkuDetails temp : list) {
                                    if (temp.getSku().equals(productId)) {
                                        exist = true;
                                        PnLog.i(TAG, "startPurchaseFlow,存在此商品：" + temp.getSku());
                                        //启动谷歌支付
                                        mBillingManager.initiatePurchaseFlow(temp);
                                        break;
                                    }
                                }
                                if (!exist) {
                                    if (TextUtils.isEmpty(type)) {
                                        PnLog.d(TAG, "执行购买时，未查询到消费型商品，开始查询订阅");
                                        startPurchaseFlow("subs" , productId, promiseId);
                                    } else {
                                        //商品不存在
                                        PnLog.e(TAG, "执行购买时，消耗型商品和订阅都不存在");
                                        callJs(promiseId, null, null);
                                    }
                                }
                            }
                        }
                    }
                });
    }


    /**
     * Consumption is started only from the acknowledgement callback, so it never runs ahead of
     * acknowledgement. orderId, price and currency are passed on to consumeAsync; nothing is sent
     * to the page, and onConsumeFinished only logs.
     */
    private void finishTransaction(String purchaseToken, String orderId, String price, String currency) {
        if(null != mBillingManager) {
            PnLog.v(TAG, "finishTransaction consumeAsync");
            mBillingManager.acknowledgePurchase(purchaseToken, new BillingManager.IAcknowledgePurchaseListener() {
                @Override
                public void onAcknowledged() {
                    PnLog.d(TAG, "finishTransaction>> 购买项已经确认，执行消费！");
                    mBillingManager.consumeAsync(purchaseToken, orderId, price, currency);
                }
            });
        } else {
            PnLog.e(TAG, "finishTransaction fialed,mBillingManager is null!");
        }
    }



    //谷歌支付 返回发货
    private IBillingUpdatesListener getBillingUpdatesListener() {
        // A single listener serves the whole BillingManager, and every callback that replies uses
        // mPromiseId, the id of the latest billing request.
        return new IBillingUpdatesListener() {

            @Override
            public void onBillingClientSetupFinished(boolean isSuccess) {
                PnLog.v(TAG, "Billing: pay-onBillingClientSetupFinished(): " + isSuccess);
                // A failed setup answers with a fixed error text; a successful one sends nothing.
                if (!isSuccess) {
                    callJs(mPromiseId, null, "Billing Service Disconnected!");
                }
            }

            @Override
            public void onConsumeFinished(String token, int result) {
                //消费成功
                if (result == BillingClient.BillingResponseCode.OK) {
                    PnLog.v(TAG, "Billing: onConsumeFinished完成消费");
                } else {
                    PnLog.v(TAG, "Billing: onConsumeFinished消费失败");
                }
            }
            @Override
            public void onPurchaseUpdate(Purchase purchase, boolean isSign) {
                PnLog.v(TAG, "Billing: pay-onPurchaseUpdate() 更新购买项");
                // A null purchase answers with no result and no error, the same reply the page
                // gets for a purchase that is not complete.
                if (purchase == null) {
                    PnLog.d(TAG, "Billing: pay-onPurchaseUpdate() purchase is null!");
                    callJs(mPromiseId, null, null);
                    return;
                }

                //用原始数据重建purchase，失败时沿用传入的purchase
                try {
                    purchase = new Purchase(purchase.getOriginalJson(), purchase.getSignature());
                } catch (JSONException e) {
                    PnLog.e(TAG, "new Original Purchase has Exception!");
                    e.printStackTrace();
                }
                int state = purchase.getPurchaseState();
                // Only PURCHASED yields a result; PENDING and every other state answer with no
                // result and no error.
                if(state == Purchase.PurchaseState.PURCHASED) {
                    PnLog.d(TAG, "purchaseTemp.getOriginalJson(): " + purchase.getOriginalJson());
                    PnLog.d(TAG, "purchaseTemp.getOrderId(): " + purchase.getOrderId());
                    //商品id
                    String originalJson  = purchase.getOriginalJson();
                    String productid = "";
                    try {
                        PnLog.d(TAG, "解析purchases.getOriginalJson()");
                        // The id is read from the raw JSON's productId key; a parse failure leaves
                        // it empty, which is only warned about and still sent.
                        productid = new JSONObject(originalJson).getString("productId");
                    } catch (JSONException e) {
                        PnLog.e(TAG , "productid is empty!");
                        e.printStackTrace();
                    }
                    if(TextUtils.isEmpty(productid))
                        PnLog.w(TAG ,"productid is empty!!!!!");
                    String transactionid = purchase.getOrderId();      //订单标识
                    String purchasetoken = purchase.getPurchaseToken();//下单凭证
                    String receipt = "";
                    // The receipt is JSON text of the form {"INAPP_PURCHASE_DATA": raw purchase
                    // JSON as a string, "INAPP_DATA_SIGNATURE": signature}, so the raw JSON
                    // arrives escaped inside it.
                    JSONObject receiptJson = new JSONObject();
                    try {
                        receiptJson.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
                        receiptJson.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
                        receipt = receiptJson.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //返回JS
                    Parameter parameter = new Parameter();
                    parameter.add("productid", productid);
                    parameter.add("transactionid", transactionid);
                    parameter.add("receipt", receipt);
                    parameter.add("purchasetoken", purchasetoken);

                    JSONObject jobj = new JSONObject(parameter);
                    PnLog.v(TAG, "Billing: IBillingUpdatesListener >> onPurchasesUpdate : " + jobj.toString());
                    // The error is null, so the reply carries only promiseId and a result of
                    // productid, transactionid, receipt and purchasetoken.
                    callJs(mPromiseId, jobj, null);
                } else {
                    PnLog.d(TAG, "Billing: pay-onPurchaseUpdate() purchaseState:" + state);
                    callJs(mPromiseId, null, null);
                }
            }

            @Override
            public void onBillingStates(int code) {
                PnLog.v(TAG, "Billing: onBillingStates()" + code);
                // Any non-OK code, user cancellation included, answers with an empty error string;
                // OK produces no reply here.
                if (code != BillingClient.BillingResponseCode.OK) {
                    PnLog.e(TAG, "Billing: 支付过程发生异常：" + code);
                    callJs(mPromiseId, null, "");
                    PnLog.e(TAG, "Billing: 支付过程发生异常callJs end");
                }
            }
            @Override
            public void launchBillingFlow() {
                //支付流程启动关闭wait
                closeWait();
            }
        };
    }

    /**
     * Maps a billing response code to its constant name; USER_CANCELED maps to an empty text so
     * cancellation shows no alert, and any other code uses the translated MSG_PAY_EXCEPTION text
     * with the code as its argument.
     */
    private String getAlertByCode(int resultCode) {
        String alert;
        switch (resultCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                alert = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                alert = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                alert = "ERROR";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                alert = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                alert = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                alert = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                alert = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                alert = "";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                alert = "SERVICE_TIMEOUT";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                alert = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                alert = "SERVICE_DISCONNECTED";
                break;
            default:
                alert = PnUtils.getTextTranslate("MSG_PAY_EXCEPTION", new String[]{String.valueOf(resultCode)});
        }
        return alert;
    }


    //支付发生异常，返回信息为空
    public static void billingFailed() {
        PnLog.e(TAG, "充值失败(取消或者异常)，发送广播通知游戏");
        PnUtils.sendPaymentEndBroadcast("", "", "", "");
    }

    //关闭wait
    private void closeWait() {
        PnLog.v(TAG,"**--closeWait--**");
        // Runs on the main thread because fragment transactions must. The wait fragment is removed
        // by its class name, and if no fragment is left the hosting activity is finished.
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.v(TAG, "closeWait begin");
                if(null != singleFragmentManager){
                    PnLog.d(TAG, "before, fragments num:" + singleFragmentManager.getFragmentNum());
                    singleFragmentManager.removeFragmentByName(PnWaitFragment.class.getName());
                    PnLog.d(TAG, "after, fragments num:" + singleFragmentManager.getFragmentNum());
                    if (singleFragmentManager.getFragmentNum() == 0) {
                        PnLog.v(TAG, "closeWait 关闭页面");
                        singleFragmentManager.finishActivity();
                    }
                }
            }
        });
    }

    //关闭页面
    private void close() {
        PnLog.v(TAG,"**--close start--**");
        // In the background the close is deferred by flagging the fragment and returning; with no
        // fragment the request is dropped.
        if(!PnApplication.isForground) {
            PnLog.d(TAG , "stop close,app not forground");
            if(mBaseFragment != null)
                mBaseFragment.setClose(true);
            return;
        }
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.v(TAG, "close start...");
                if(null != singleFragmentManager){
                    PnLog.d(TAG, "关闭 Fragment: " + mBaseFragment + "before, fragments num:" + singleFragmentManager.getFragmentNum());
                    // Removes this instance's own fragment; the activity is finished only when it
                    // was the last fragment left.
                    singleFragmentManager.removeFragment(mBaseFragment);
                    PnLog.d(TAG, "after, fragments num:" + singleFragmentManager.getFragmentNum());
                    if (singleFragmentManager.getFragmentNum() == 0) {
                        PnLog.v(TAG, "close 关闭页面");
                        singleFragmentManager.finishActivity();
                    }
                }
                PnLog.d(TAG,"close end.");
            }
        });
    }


    //多窗口连接（区分内部、外部）
    private void open(final String url, String target) {
        // target "301" loads the url in this webview, "302" opens it as a new page, and "303"
        // hands it to another app through ACTION_VIEW and needs mActivity. An empty url or any
        // other target is ignored.
        if(!TextUtils.isEmpty(url)) {
            PnLog.d(TAG, "open URL: " + url + " target: " + target);
            if (TextUtils.equals("301", target)) {
                //调用内部webView
                JsUtils.executeMain(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the fragment when the url is the anti-addiction page, before the
                        // close button state is set for that url and the page loads.
                        if(PnApplication.checkAntiAddiction(url)) {
                            PnLog.d(TAG , "AntiAddiction, mBaseFragment.openedAddiction set true! 301");
                            mBaseFragment.openedAddiction = true;
                        }
                        PnUtils.checkCloseBtnStatus(mBaseFragment, url);
                        mWebView.loadUrl(url);
                    }
                });
            } else if (TextUtils.equals("302", target)) {
                //在新页面中打开
                JsUtils.executeMain(new OpenUrlThread(url));
            } else if (TextUtils.equals("303", target) && mActivity != null) {
                //调用系统等其他浏览器打开
                Uri content_url = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
                mActivity.startActivity(intent);
            }
        }
    }

    //回调JS
    private void callJs(String promiseId, JSONObject result, String error) {
        String text = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("promiseId", promiseId);
            jsonObject.put("result", result);
            jsonObject.put("error", error);
            text = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text is pasted in as the call's argument, so the page receives it as an object
        // literal, not as a string.
        String jsMethodName = "javascript:PnSDK.resolvePromise(" + text + ")";
        PnLog.v(TAG, "callJs >>promiseId: " + promiseId + "\njsMethodName>> " + jsMethodName);
        //在主线程调用js
        JsUtils.executeMain(new CallJsThread(mWebView, jsMethodName));
    }

    /**
     * JSON object text other than "{}" is parsed and sent as an object through callJs; if parsing
     * fails it falls through. Any other result is sent as a string and omitted when empty or
     * "null", so "abc" gives {"promiseId":"7","result":"abc","error":""}.
     */
    private void callJsForStr(String promiseId, String result, String error){
        if(PnUtils.isJSONObject(result) && !TextUtils.equals(result , "{}")) {
            PnLog.d(TAG, "callJsForStr>> result isJSONObject!");
            try {
                callJs(promiseId , new JSONObject(result) , error);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String text = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("promiseId", promiseId);
            if(!TextUtils.isEmpty(result) && !TextUtils.equals(result, "null")){
                PnLog.d(TAG, "callJsForStr result not is null: " + result);
                jsonObject.put("result", result);
            } else {
                PnLog.d(TAG, "callJsForStr result is empty!");
            }

            jsonObject.put("error", error);
            text = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsMethodName = "javascript:PnSDK.resolvePromise(" + text + ")";
        PnLog.v(TAG, "callJsForStr >> jsMethodName: " + jsMethodName);
        //在主线程调用js
        JsUtils.executeMain(new CallJsThread(mWebView, jsMethodName));
    }

    //回到首页
    private void homePage() {
        // Loads main.html in the same webview and hides the close button, all on the main thread.
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(HTML_BASE_PATH + "main.html");
                if(mBaseFragment != null)
                    mBaseFragment.setHiddenClose(true);
            }
        });
    }


    //thread打开新页面
    private class OpenUrlThread extends  Thread {
        String url;
        public OpenUrlThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            PnLog.d(TAG ,"--openUrlThread--url:" + url);

            Bundle extras = new Bundle();
            extras.putString("url" , url);
            if(null != singleFragmentManager) {
                PnLog.d(TAG , "OpenUrlThread, singleFragmentManager.show()");
                singleFragmentManager.show(BaseFragment.class , extras , false);
            } else {
                PnLog.d(TAG , "OpenUrlThread, singleFragmentManager is null , start new Activity");
                // An activity started from the application context needs FLAG_ACTIVITY_NEW_TASK,
                // as there is no calling activity task to join.
                Intent intent = new Intent(PnApplication.mPnApplication, PnMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("type", "openUrl");
                intent.putExtra("openUrl" , url );
                PnApplication.mPnApplication.startActivity(intent);
            }
        }
    }

    //thread打开wait
    private class WaitThread extends  Thread {
        String msg;
        int seconds;
        public WaitThread(String msg , int seconds) {
            this.msg = msg;
            this.seconds = seconds;
        }

        @Override
        public void run() {
            PnLog.d(TAG ,"--WaitThread--msg:" + msg + " seconds: " + seconds);
            String text = "";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msg", msg);
                jsonObject.put("seconds", seconds);
                text = jsonObject.toString();
                PnLog.d(TAG, "params: " + text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Bundle bundleWait = new Bundle();
            bundleWait.putString("result" , text);
            bundleWait.putString("url" , HTML_BASE_PATH + "wait.html");
            bundleWait.putString("type" , "wait");
            bundleWait.putBoolean("openBilling" , false);

            if(null != singleFragmentManager) {
                singleFragmentManager.show(PnWaitFragment.class, bundleWait, true);
            }
        }
    }


    //释放WebView
    private Runnable destroyWebView = new Runnable() {
        @Override
        public void run() {
            if(mWebView != null) {
                mWebView.setVisibility(View.GONE);
                mWebView.clearHistory();
                mWebView.clearCache(true);
                mWebView.loadUrl("about:blank");
                mWebView.freeMemory();
                mWebView.pauseTimers();
                mWebView.destroy();
            }
        }
    };


    //返回渠道信息
    private JSONObject params() {
        Parameter parameter = new Parameter();
        parameter.add("appid", PnUtils.getAppId());
        parameter.add("appkey", PnUtils.getAppKey());
        parameter.add("l", PnUtils.getLanguage());
        parameter.add("channel", PnUtils.getChannel());
        parameter.add("guid", PnUtils.getGuid());
        // Joins maker and model with a hyphen, as in maker-model.
        parameter.add("machine", Build.MANUFACTURER + "-" + Build.MODEL);
        parameter.add("bundleid", PnUtils.getPackageName());
        parameter.add("displayname", PnUtils.getAppName());
        parameter.add("vname", PnUtils.getVersion());
        parameter.add("vcode", PnUtils.getVersionCode() + "");
        parameter.add("os", PnUtils.getOSVersion());
        parameter.add("dev", PnUtils.getDeviceInfo());
        parameter.add("deviceid", PnUtils.getDeviceId());
        parameter.add("oaid", PnUtils.getOAID());
        parameter.add("fbl" , PnUtils.getFbl());
        parameter.add("syslang" , PnUtils.getSyslang());

        parameter.add("privatekey", "YOUR_PRIVATE_KEY");
        parameter.add("fcmToken", PnUtils.getFirebaseToken());
        parameter.add("hashkey", PnUtils.getHashKey());
        parameter.add("sdkver", Api.SDK_VER);
        parameter.add("facebook_appid", FacebookHelper.getFacebookAppId());
        // Reported as "yes" only when a SIM card is present, otherwise "no".
        parameter.add("supportATAuth", PnUtils.hasSimCard()?"yes":"no");
        parameter.add("oneToken", PnUtils.getOneToken());
        parameter.add("privateafver", DataHelper.getAppsflyerVer());
        parameter.add("privatefirver", DataHelper.getFirebaseCommonVer());
        parameter.add("privatefirmsgver", DataHelper.getFirebaseMessageVer());
        parameter.add("privatefbver", FacebookHelper.getInstance().getVersion());
        parameter.add("privatetapver", TapHelper.getTapVer());

        parameter.add("net", PnUtils.getNetworkType(PnApplication.mPnApplication));
        parameter.add("carrier", PnUtils.getOperatorName(PnApplication.mPnApplication));

        // Stored value read with default 0 and sent as text, so an unset value becomes "0".
        String newValue = String.valueOf(PnSP.get("new", 0));
        PnLog.d(TAG , "newValue: " + newValue);

        parameter.add("new", newValue);
        parameter.add("core", "1");

        if(PnApplication.tempCache != null && PnApplication.tempCache.size() > 0 ) {
            for (Map.Entry<String, String> entry : PnApplication.tempCache.entrySet()) {
                parameter.add(entry.getKey(), entry.getValue());
            }
        }

        JSONObject jsonObject = new JSONObject(parameter);
        try {
            // Added to the JSONObject after it is built from the Parameter map, so the value keeps
            // the type fcmEnabled returns.
            jsonObject.put("fcmenabled", PnUtils.fcmEnabled());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PnLog.i(TAG, "PARAMS: " + jsonObject);
        return jsonObject;
    }

    /**
     * Turns page-supplied entries like {"productid":"p1","amount":"0.99"} into local SkuDetails
     * without asking the store. Entries that cannot be built are skipped, and a JSONException
     * stops the loop while keeping the items built so far.
     */
    public List<SkuDetails> parseSkuDetails(String local, JSONArray jsonArray) {
        PnLog.v(TAG, String.format(Locale.CHINA, "parseSkuDetails(%s , %s)",local , String.valueOf(jsonArray)));
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        //解析商品列表
        if(jsonArray != null) {
            try {
                int length = jsonArray.length();
                PnLog.i(TAG , "jsonArray.length(): " + length);
                for(int i = 0 ; i < length ; i++) {
                    JSONObject product = jsonArray.getJSONObject(i);
                    if(product != null) {
                        String productid = "";
                        String amount = "";
                        if(product.has("productid"))
                            productid = product.getString("productid");
                        if(product.has("amount"))
                            amount = product.getString("amount");
                        SkuDetails skuDetails = createSkuDetails(productid, amount, local);
                        if(skuDetails != null) {
                            skuDetailsList.add(skuDetails);
                            PnLog.i(TAG , "skuDetailsList: " + skuDetailsList);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return skuDetailsList;
    }

    /**
     * Builds the JSON that the SkuDetails constructor parses. locale "en_US" becomes
     * Locale("en","US"), so the currency is USD and amount "0.99" gives price "$0.99" with micros
     * of about 990000, a float times one million. Currency.getInstance needs a country part and
     * throws IllegalArgumentException for a language-only value such as "en".
     */
    private SkuDetails createSkuDetails(String productid, String amount, String local) {
        PnLog.d(TAG ,String.format(Locale.CHINA, "createSkuDetails(%s , %s , %s)", productid , amount , local));
        JSONObject object = new JSONObject();
        SkuDetails skuDetails = null;
        try {
            object.put("type", "inapp");
            object.put("title", productid);
            object.put("description", productid);
            //解析当前商品价格的货币符号
            Locale locale = new Locale(local);
            // Only the first two parts of the split are used, so "en_US_POSIX" gives language en
            // and country US.
            if(!local.isEmpty() && local.contains("_")) {
                String[] loc = local.split("_");
                String lang = loc[0];
                String country = loc[1];
                locale = new Locale(lang, country);
            }
            // The symbol is looked up in the same locale, so the same currency can print
            // differently for different languages.
            String symbol = Currency.getInstance(locale).getSymbol(locale);
            PnLog.d(TAG , "symbol: " + symbol);
            object.put("price", symbol + amount);
            object.put("price_currency_code", Currency.getInstance(locale).getCurrencyCode());
            object.put("price_amount_micros", Float.parseFloat(amount) * 1000000);
            object.put("skuDetailsToken", "");
            object.put("productId", productid);
            object.put("subscriptionPeriod", "");
            String jsonSkuDetails = object.toString();
            PnLog.d(TAG ,"jsonSkuDetails: " + jsonSkuDetails);
            skuDetails = new SkuDetails(jsonSkuDetails);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return skuDetails;
    }


}
