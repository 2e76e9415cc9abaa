/*
 * Exercises payments the way the payment page requests them through the PnSDKNative bridge: Google
 * Play billing, WeChat Pay and Alipay, plus AliPayHelper called directly. Before each test, the
 * payment screen is opened, and its web view shadow and JsApi bridge are kept in fields. Pending
 * started activities are then drained, and WechatHelper's static api is cleared. call sends
 * single-quoted JSON to the bridge, runs main-looper work and returns the last script the page
 * evaluated. Outcomes are read from that script or from PnSDKPaymentNotification broadcasts, and
 * awaitPayment polls for those because Alipay answers from another thread.
 */
package com.pn.sdk;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.bytedance.applog.AppLog;
import com.kochava.base.Tracker;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliPayHelper;
import com.pn.sdk.ali.IAliPaymentListener;
import com.pn.sdk.bean.PnProduct;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import tw.zensavex.game.and.snmxw.wxapi.WXPayEntryActivity;

import static com.pn.sdk.ScreenKit.resolved;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Payments as the payment page asks for them through PnSDKNative, and AliPayHelper as a game calls it. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * app, act, web and js are rebuilt by paymentPage before every test and refer to the payment
     * page's web view and bridge.
     */
    private Application app;
    private PnMainActivity act;
    private ShadowWebView web;
    private JsApi js;

    @Before
    public void paymentPage() {
        app = RuntimeEnvironment.getApplication();
        // The payment screen is opened directly with type payment rather than through the
        // launcher.
        act = Robolectric.buildActivity(PnMainActivity.class,
                new Intent(app, PnMainActivity.class).putExtra("type", "payment")).setup().get();
        ShadowLooper.idleMainLooper();
        BaseFragment page = (BaseFragment) act.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        web = shadowOf(page.getPnWebview());
        // Activities started during setup are drained next, so each test's getNextStartedActivity
        // sees only its own starts.
        js = (JsApi) web.getJavascriptInterface(JsApi.PNSDK_NATIVE);
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    @Before
    @After
    public void noWechat() throws Exception {
        Field f = WechatHelper.class.getDeclaredField("api");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The page's PnSDKNative.Method(json) (' stands for "); returns the last script run in the page. */
    private String call(String json) {
        // Single quotes let the JSON be written in Java strings without escapes and are turned
        // into double quotes here.
        js.Method(json.replace('\'', '"'));
        // Idling runs answers the bridge posted to the main thread before the last script is read.
        ShadowLooper.idleMainLooper();
        return web.getLastEvaluatedJavascript();
    }

    private List<Intent> payments() {
        List<Intent> list = new ArrayList<>();
        // Only payment results count; other broadcasts sent by the SDK are skipped.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("PnSDKPaymentNotification".equals(i.getAction())) list.add(i);
        return list;
    }

    /** AliPayHelper pays on its own thread and answers on the main one. */
    private Intent awaitPayment() throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // round so the answer posted from the payment thread is delivered.
        for (int i = 0; i < 500 && payments().isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Each test expects exactly one payment notification at this point.
        assertEquals(1, payments().size());
        return payments().get(0);
    }

    private static void assertPayment(Intent end, String product, String order, String transaction) {
        assertEquals(product, end.getStringExtra("productid"));
        assertEquals(order, end.getStringExtra("orderid"));
        assertEquals(transaction, end.getStringExtra("transactionid"));
    }

    @Test
    public void googleBilling() throws Exception {
        // without Google Play billing 4.0.0 answers BILLING_UNAVAILABLE while the page is built
        assertEquals("Billing Service Disconnected!", resolved(web.getLastEvaluatedJavascript()).getString("error"));

        String s = call("{'method':'products','locale':'en_US','products':"
                + "[{'productid':'gem60','amount':'0.99'},{'productid':'gem300','amount':'4.99'}]}");
        assertTrue(s, s.startsWith("PnSDK.onProduct("));
        // 16 is the length of "PnSDK.onProduct(", so the substring is the JSON array between the
        // parentheses.
        JSONArray list = new JSONArray(s.substring(16, s.length() - 1));
        assertEquals(2, list.length());
        assertEquals("gem60", list.getJSONObject(0).getString("productid"));
        JSONObject p = list.getJSONObject(1);
        assertEquals("gem300", p.getString("productid"));
        assertEquals("$4.99", p.getString("price"));
        assertEquals("USD", p.getString("currency"));
        // micros is the price times one million, so 4.99 gives 4990000.
        assertEquals(4990000, p.getLong("micros"));
        // A products value that is not an array answers with an empty list.
        assertEquals("PnSDK.onProduct([])", call("{'method':'products','locale':'en_US','products':'none'}"));

        // not connected: getProduct and pay answer "12"; a getProduct without productid is dropped
        assertEquals("12", resolved(call("{'method':'getProduct','promiseId':'p2','productid':'gem60'}")).getString("error"));
        String last = web.getLastEvaluatedJavascript();
        // The getProduct without productid evaluates no new script, so the last script is
        // unchanged.
        assertEquals(last, call("{'method':'getProduct','promiseId':'p2b'}"));
        JSONObject r = resolved(call("{'method':'pay','promiseId':'p3','productid':'gem300'}"));
        assertEquals("p3", r.getString("promiseId"));
        assertEquals("12", r.getString("error"));
        r = resolved(call("{'method':'getPendingTransaction','promiseId':'p4'}"));
        assertEquals("p4", r.getString("promiseId"));
        // The purchase broadcast below is answered under this same promise id p4.
        assertEquals("", r.getString("error"));

        // Google Play hands over a purchase: the waiting promise gets it
        String data = "{\"orderId\":\"GPA.1\",\"productId\":\"gem60\",\"purchaseState\":0,\"purchaseToken\":\"tok-1\",\"acknowledged\":true}";
        // The billing library's purchase-update broadcast, with response code 0, the purchase JSON
        // and its signature.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig-1"));
        ShadowLooper.idleMainLooper();
        r = resolved(web.getLastEvaluatedJavascript());
        assertEquals("p4", r.getString("promiseId"));
        r = r.getJSONObject("result");
        assertEquals("gem60", r.getString("productid"));
        assertEquals("GPA.1", r.getString("transactionid"));
        assertEquals("tok-1", r.getString("purchasetoken"));
        // The receipt keeps the raw purchase data and signature as strings inside its own JSON.
        JSONObject receipt = new JSONObject(r.getString("receipt"));
        assertEquals(data, receipt.getString("INAPP_PURCHASE_DATA"));
        assertEquals("sig-1", receipt.getString("INAPP_DATA_SIGNATURE"));

        // finishTransaction reports the payment to the analytics SDKs
        int e = AppLog.EVENTS.size(), k = Tracker.SENT_EVENTS.size();
        call("{'method':'finishTransaction','productid':'gem60','purchasetoken':'tok-1','transactionid':'GPA.1','price':'4.99','currency':'USD'}");
        AppLog.Event ev = AppLog.EVENTS.get(e);
        assertEquals("purchase", ev.name);
        assertEquals("gem60", ev.params.getString("content_id"));
        assertEquals("google", ev.params.getString("payment_channel"));
        Tracker.Event t = Tracker.SENT_EVENTS.get(k);
        assertEquals(6, t.type);
        // The price arrives as the string "4.99" and must be passed on as a number.
        assertEquals(4.99, t.price, 1e-5);
        assertEquals("USD", t.currency);
    }

    @Test
    public void wechatPay() throws Exception {
        // %1$d puts the round number into the promise id, order id and prepay id.
        String pay = "{'method':'pay','promiseId':'w%1$d','productid':'gem60','data':{'provider':'weixin','orderid':'wx-%1$d','price':600,"
                + "'info':{'appid':'wx0000000000000001','partnerid':'p1','prepayid':'pre-%1$d','package':'Sign=WXPay','noncestr':'n','timestamp':'1700000000','sign':'s'}}}";
        // Without a WeChat API object, pay answers REQUEST_NATIVE and the payment page stays open.
        assertEquals("REQUEST_NATIVE", resolved(call(String.format(pay, 1))).getString("error"));
        assertFalse(act.isFinishing());

        // WeChat installed (it can't carry Tencent's certificate here, so the API skips that check)
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = wx.packageName;
        wx.applicationInfo.metaData = new Bundle();
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(app.getPackageManager()).installPackage(wx);
        Field f = WechatHelper.class.getDeclaredField("api");
        f.setAccessible(true);
        // A real WeChat API object, built for the test appid, goes into WechatHelper's static
        // field.
        f.set(null, WXAPIFactory.createWXAPI(app, "wx0000000000000001", false));

        // A weixin pay without info starts nothing in WeChat.
        call("{'method':'pay','promiseId':'w0','productid':'gem60','data':{'provider':'weixin','orderid':'wx-0'}}");
        assertNull(shadowOf(app).getNextStartedActivity());
        // Round 2 is paid and round 3 cancelled; each round must add exactly one payment
        // notification.
        for (int i = 2; i <= 3; i++) {
            call(String.format(pay, i));
            Intent req = shadowOf(app).getNextStartedActivity();
            assertEquals("com.tencent.mm", req.getComponent().getPackageName());
            assertEquals("pre-" + i, req.getStringExtra("_wxapi_payreq_prepayid"));
            // WeChat answers (paid, then cancelled) through the app's WXPayEntryActivity
            PayResp resp = new PayResp();
            resp.errCode = i == 2 ? PayResp.ErrCode.ERR_OK : PayResp.ErrCode.ERR_USER_CANCEL;
            resp.prepayId = "pre-" + i;
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = app.getPackageName();
            args.targetClassName = WXPayEntryActivity.class.getName();
            args.content = "weixin://sendresp";
            args.bundle = new Bundle();
            resp.toBundle(args.bundle);
            args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
            // The wrapper reports com.tencent.mm as its package, so the reply appears to be sent
            // by WeChat.
            MMessageActV2.send(new ContextWrapper(app) {
                @Override
                public String getPackageName() {
                    return "com.tencent.mm";
                }
            }, args);
            // Setting up WXPayEntryActivity with the delivered intent handles the reply, and the
            // entry activity finishes itself.
            assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get().isFinishing());
            assertEquals(i - 1, payments().size());
            // A paid round reports the order id as the transaction id; a cancelled round reports
            // an empty one.
            assertPayment(payments().get(i - 2), "gem60", "wx-" + i, i == 2 ? "wx-2" : "");
            assertEquals(i == 2 ? "微信支付成功" : "微信支付取消", ShadowToast.getTextOfLatestToast());
        }
        // After the WeChat replies, the payment page has closed.
        assertTrue(act.isFinishing());
    }

    @Test
    public void alipay() throws Exception {
        call("{'method':'pay','promiseId':'a0','productid':'gem60','data':{'provider':'alipay','orderid':'ali-0'}}");
        // A pay with no info closes the page and sends no notification, since awaitPayment below
        // expects exactly one.
        assertTrue(act.isFinishing());
        // no Alipay app here: the served PayTask answers without 9000
        call("{'method':'pay','promiseId':'a1','productid':'gem60','data':{'provider':'alipay','orderid':'ali-1',"
                + "'info':'app_id=1&biz_content=%7B%22total_amount%22%3A%226.00%22%7D&sign=s'}}");
        // The payment is not successful, so the notification carries an empty transaction id.
        assertPayment(awaitPayment(), "gem60", "ali-1", "");
        assertEquals("支付宝支付未成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aliPayHelper() throws Exception {
        final List<String> got = new ArrayList<>();
        // Called the way a game would, with a PnProduct carrying the listener; an unsuccessful
        // result reaches onCancel and never onPaymentSuccess.
        AliPayHelper.aliPay(act, "app_id=1&biz_content=%7B%22total_amount%22%3A%2230.00%22%7D&sign=s",
                new PnProduct("gem300", "ali-2", new IAliPaymentListener() {
                    @Override
                    public void onPaymentSuccess() {
                        got.add("paid");
                    }

                    @Override
                    public void onCancel() {
                        got.add("cancel");
                    }
                }));
        assertPayment(awaitPayment(), "gem300", "ali-2", "");
        assertEquals("[cancel]", got.toString());
    }
}
