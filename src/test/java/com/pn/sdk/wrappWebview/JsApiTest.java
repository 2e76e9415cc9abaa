/*
 * Every test starts from the launcher screen with the app marked as in the foreground, and keeps
 * the activity, its top fragment and that fragment's JsApi in fields. call() sends one JSON
 * command to the bridge and idles the main looper so posted work runs. promise() reads the answer
 * from the last script the page's WebView evaluated, while broadcast(), started() and answer()
 * read what went to the game, the system and outside apps. Tests that open another screen go
 * through open(), which replaces all three fields, and tearDown puts the shared static flags back.
 */
package com.pn.sdk.wrappWebview;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bytedance.applog.AppLog;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.internal.FacebookInitProvider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.StubCamera;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pn.sdk.R;
import com.pn.sdk.ScreenKit;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnWaitFragment;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.zensavex.game.and.snmxw.wxapi.WXEntryActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The JS bridge as a page calls it: PnSDKNative.Method(json) on the JsApi the shown page
 * registered, and what came back to the page (PnSDK.resolvePromise), the game (broadcasts) and
 * the system (started activities, toasts).
 */
@RunWith(RobolectricTestRunner.class)
public class JsApiTest {
    /**
     * act, page and js always describe the same screen; open() replaces them together, so after
     * launch() commands go to the new screen.
     */
    private Application app;
    private PnMainActivity act;
    private BaseFragment page;
    private JsApi js;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at process start; Robolectric only on first use
        Robolectric.setupContentProvider(FacebookInitProvider.class, app.getPackageName() + ".FacebookInitProvider");
        // In the background, close and permission requests are only noted (see
        // closeExitHomepageHideClose and permission), so tests begin in the foreground.
        PnApplication.isForground = true;
        launch();
    }

    @After
    public void tearDown() {
        // These static flags are changed by tests; resetting them gives the next test the same
        // start.
        PnApplication.isForground = true;
        PnLog.isOutLog = false;
    }

    private void launch() {
        open(ScreenKit.launch());
    }

    // PnMainActivity from an Intent, and the bridge of the page it shows
    private void open(Intent intent) {
        act = ScreenKit.open(intent);
        page = ScreenKit.top(act);
        js = ScreenKit.bridge(page);
        // the main page's own permission request
        shadowOf(app).clearNextStartedActivities();
    }

    private void call(String json) {
        // Effects of Method that are posted to the main looper, such as loads, toasts and
        // resolvePromise scripts, happen only after the idle.
        js.Method(json);
        ShadowLooper.idleMainLooper();
    }

    // what the page got through PnSDK.resolvePromise(...)
    private JSONObject promise() throws Exception {
        // Only the last evaluated script counts, so call this right after the command; a script
        // that isn't resolvePromise fails the assertion.
        return ScreenKit.resolved(shadowOf(page.getPnWebview()).getLastEvaluatedJavascript());
    }

    private String result(String json) throws Exception {
        call(json);
        // optString with a null fallback: an answer without a result gives null, which saveAndGet
        // relies on.
        return promise().optString("result", null);
    }

    private Intent started() {
        // Removes the oldest queued start; null when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    // the last broadcast with this action
    private Intent broadcast(String action) {
        List<Intent> list = shadowOf(app).getBroadcastIntents();
        // Walks from the end so the newest broadcast with the action wins; null when there is
        // none.
        for (int i = list.size() - 1; i >= 0; i--)
            if (action.equals(list.get(i).getAction())) return list.get(i);
        return null;
    }

    private void install(String pkg, Signature... signatures) {
        // With no signatures passed, the package gets an empty signature array.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = signatures;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    // the outside app's answer to what the activity started for a result; returns the request code
    private int answer(int resultCode, Intent data) {
        // Answers the oldest start-for-result; idling then runs what the result posted, such as
        // the promise script.
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(request.intent, resultCode, data);
        ShadowLooper.idleMainLooper();
        return request.requestCode;
    }

    private int works(String tag, WorkInfo.State state) throws Exception {
        int n = 0;
        // get() waits on the future of the WorkManager query; only works in the given state are
        // counted.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(tag).get())
            if (info.getState() == state) n++;
        return n;
    }

    @Test
    public void loginGoogleFacebookAndFailures() throws Exception {
        // Google: no Play services here, the sign-in screen answers a failure
        call("{'method':'login','provider':'google','promiseId':'g1'}");
        // RESULT_OK with no data still counts as failure: the promise holds only its id, with
        // neither result nor error, and a toast is shown.
        assertEquals(9001, answer(Activity.RESULT_OK, null));
        assertEquals("{\"promiseId\":\"g1\"}", promise().toString());
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());

        // Facebook: the SDK holds a signed-in user
        AccessToken.setCurrentAccessToken(new AccessToken("fbtok", "1234567890", "fb42",
                null, null, null, null, null, null, null));
        // With a current token and profile the bridge answers at once, with the profile's id as
        // openid, and stores loginType facebook; the finally clears both so later tests aren't
        // signed in.
        Profile.setCurrentProfile(new Profile(new JSONObject("{'id':'fb42'}")));
        try {
            call("{'method':'login','provider':'facebook','promiseId':'f1'}");
            assertEquals("fb42", promise().getJSONObject("result").getString("openid"));
            assertEquals("facebook", PnSP.get("loginType", ""));
        } finally {
            AccessToken.setCurrentAccessToken(null);
            Profile.setCurrentProfile(null);
        }

        // no provider
        shadowOf(app).clearNextStartedActivities();
        // With no provider, the toast shows the message with an empty name and nothing is started;
        // the start queue was cleared above so leftover starts don't count.
        call("{'method':'login','promiseId':'u1'}");
        assertEquals("{\"promiseId\":\"u1\"}", promise().toString());
        assertEquals("unknown provider: ", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    // the requestLogin page this sign-in opened
    private void assertRequestLogin(String provider, String openid, String extra) {
        // Skips starts of other activities, such as provider screens, to reach the next
        // PnMainActivity.
        Intent next = started();
        while (next != null && !PnMainActivity.class.getName().equals(next.getComponent().getClassName()))
            next = started();
        assertNotNull(provider, next);
        assertEquals(PnMainActivity.TYPE_REQUEST_LOGIN, next.getStringExtra("type"));
        assertEquals(provider, next.getStringExtra("provider"));
        assertEquals(openid, next.getStringExtra("openid"));
        assertEquals(extra, next.getStringExtra("extra"));
        assertEquals(provider, PnSP.get("loginType", ""));
        // The calling screen finishes after a sign-in unless extra is "bind": qq with extra ""
        // finishes, wechat with "bind" stays.
        assertEquals(!"bind".equals(extra), act.isFinishing());
    }

    @Test
    public void loginOpensRequestLoginPage() throws Exception {
        // QQ answers through the activity result
        install("com.tencent.mobileqq");
        call("{'method':'login','provider':'qq','extra':'','promiseId':'q'}");
        // 11101 is the request code the QQ login screen is started with.
        assertEquals(11101, answer(Activity.RESULT_OK, new Intent().putExtra("key_response",
                "{\"ret\":0,\"openid\":\"qq-7\",\"access_token\":\"qtok\"}")));
        assertRequestLogin("qq", "qq-7", "");

        // WeChat answers through the app's entry activity, sent with the SDK's own channel
        byte[] cls = IWXAPI.class.getResourceAsStream("WXApiImplComm.class").readAllBytes();
        // The class file bytes are read as ISO-8859-1 so each byte maps to one char and the regex
        // can pick the first matching hex run; the WeChat package is then installed with that text
        // as its signature.
        Matcher cert = Pattern.compile("308202eb[0-9a-f]+").matcher(new String(cls, StandardCharsets.ISO_8859_1));
        assertTrue(cert.find());
        install("com.tencent.mm", new Signature(cert.group()));
        // A new screen is needed because the QQ sign-in finished the previous one; the later
        // launch() calls have the same reason.
        launch();
        call("{'method':'login','provider':'wechat','extra':'bind','promiseId':'w'}");
        // The response's code travels in the bundle to WXEntryActivity, and the requestLogin page
        // receives it as openid, here wx-code-3.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-3";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=wx0000000000000001";
        args.bundle = bundle;
        // send must report success; the queue is then searched for the entry activity's start, and
        // creating that activity hands the response on.
        assertTrue(MMessageActV2.send(app, args));
        Intent entry = started();
        while (!WXEntryActivity.class.getName().equals(entry.getComponent().getClassName()))
            entry = started();
        Robolectric.buildActivity(WXEntryActivity.class, entry).create();
        assertRequestLogin("wechat", "wx-code-3", "bind");

        // one-tap phone login: the auth page answers with the operator's token
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        // The SIM state set ready just above comes first; the token at-9 returned by the auth page
        // becomes the openid.
        launch();
        call("{'method':'login','provider':'atauth','extra':'','promiseId':'a'}");
        answer(Activity.RESULT_OK, new Intent().putExtra("token", "at-9"));
        assertRequestLogin("atauth", "at-9", "");

        // TapTap answers through the activity result
        install("com.taptap");
        // The openid tap-5 from the answer is what the requestLogin page receives.
        launch();
        call("{'method':'login','provider':'taptap','extra':'','promiseId':'t'}");
        answer(Activity.RESULT_OK, new Intent().putExtra("openid", "tap-5").putExtra("access_token", "ttok"));
        assertRequestLogin("taptap", "tap-5", "");

        // QQ answers "ret" not 0: failure to the page
        launch();
        call("{'method':'login','provider':'qq','extra':'','promiseId':'q2'}");
        // ret 100030 fails: the promise gets only its id, and the screen stays open.
        answer(Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"ret\":100030}"));
        assertEquals("{\"promiseId\":\"q2\"}", promise().toString());
        assertFalse(act.isFinishing());
    }

    @Test
    public void logout() {
        // Both stored keys are removed, not set to empty, so get returns the null default.
        PnSP.put("jwt", "h.p.s");
        PnSP.put("loginType", "qq");
        call("{'method':'logout'}");
        assertNull(PnSP.get("jwt", null));
        assertNull(PnSP.get("loginType", null));
    }

    @Test
    public void closeExitHomepageHideClose() {
        View bar = act.findViewById(R.id.btnLayout);
        // hidden false keeps the close button shown, leaving hidden out behaves the same, and
        // homepage hides it.
        call("{'method':'hideClose','hidden':false}");
        assertFalse(page.isHiddenClose());
        assertEquals(View.VISIBLE, bar.getVisibility());
        call("{'method':'hideClose'}");
        assertFalse(page.isHiddenClose());
        call("{'method':'homepage'}");
        assertTrue(page.isHiddenClose());
        // the app's own pages (alive, translations) have a bridge without a page fragment
        PnWebView bare = new PnWebView(app);
        // A bridge built with a null fragment acts on its own WebView: homepage loads main.html
        // there and hides the screen's button bar.
        JsApi own = new JsApi(bare, null);
        own.Method("{'method':'homepage'}");
        ShadowLooper.idleMainLooper();
        assertEquals(JsApi.HTML_BASE_PATH + "main.html", shadowOf(bare).getLastLoadedUrl());
        assertEquals(View.GONE, bar.getVisibility());
        // The screen's own page also shows main.html.
        assertEquals(JsApi.HTML_BASE_PATH + "main.html", shadowOf(page.getPnWebview()).getLastLoadedUrl());

        // close in the background is only noted
        PnApplication.isForground = false;
        // In the background both bridges only note the close: the page's flag is set and the
        // activity stays.
        own.Method("{'method':'close'}");
        call("{'method':'close'}");
        assertTrue(page.isClose());
        assertFalse(act.isFinishing());
        PnApplication.isForground = true;
        // Back in the foreground the same command finishes the activity.
        call("{'method':'close'}");
        assertTrue(act.isFinishing());

        // exit finishes the newly launched screen and calls System.exit once with status 0, which
        // ScreenKit.exits traps; act now refers to that new screen.
        assertEquals(List.of(0), ScreenKit.exits(() -> {
            launch();
            call("{'method':'exit'}");
        }));
        assertTrue(act.isFinishing());
    }

    @Test
    public void toastTranslated() {
        // The translation map sets MSG_HI; toast shows the translated text, while androidToast
        // shows the key as given.
        call("{'method':'tranlates','json':'{\"MSG_HI\":\"Hi there\"}'}");
        call("{'method':'toast','msg':'MSG_HI'}");
        assertEquals("Hi there", ShadowToast.getTextOfLatestToast());
        call("{'method':'androidToast','msg':'MSG_HI'}");
        assertEquals("MSG_HI", ShadowToast.getTextOfLatestToast());
        int shown = ShadowToast.shownToastCount();
        // A msg of "{}" and a missing msg show no toast with either method.
        call("{'method':'toast','msg':'{}'}");
        call("{'method':'androidToast','msg':'{}'}");
        call("{'method':'toast'}");
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void params() throws Exception {
        // A non-persistent saved value appears in params under its own key, and disabled
        // notifications read as fcmenabled false.
        call("{'method':'save','key':'b5key','value':'b5value','persistence':false}");
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        try {
            call("{'method':'params','promiseId':'p'}");
            JSONObject r = promise().getJSONObject("result");
            assertEquals("10001", r.getString("appid"));
            assertEquals("pnsdk-demo", r.getString("appkey"));
            assertEquals("google", r.getString("channel"));
            assertEquals(app.getPackageName(), r.getString("bundleid"));
            assertEquals("1.0.14", r.getString("vname"));
            assertEquals("43", r.getString("vcode"));
            assertEquals("1.0.14", r.getString("sdkver"));
            assertEquals(PnSP.get("guid", ""), r.getString("guid"));
            assertEquals("b5value", r.getString("b5key"));
            assertTrue(r.getString("config").contains("\"appid\""));
            assertFalse(r.getBoolean("fcmenabled"));
        } finally {
            // tempCache is static; removing the key keeps params in later tests unchanged.
            PnApplication.tempCache.remove("b5key");
        }
    }

    @Test
    public void saveAndGet() throws Exception {
        // Non-persistent values live in PnApplication.tempCache, which get without persistence
        // reads.
        call("{'method':'save','key':'b6t','value':'temp','persistence':false}");
        assertEquals("temp", result("{'method':'get','key':'b6t','promiseId':'1'}"));
        // A persistent 7 is stored as an int in PnSP, yet get with persistence answers the string
        // "7"; get without persistence looks only in the temp cache, so it answers no result.
        call("{'method':'save','key':'b6p','value':7,'persistence':true}");
        assertEquals(7, PnSP.get("b6p", 0));
        assertEquals("7", result("{'method':'get','key':'b6p','persistence':true,'defaultvalue':'d','promiseId':'2'}"));
        assertNull(result("{'method':'get','key':'b6p','promiseId':'3'}"));

        // null removes
        call("{'method':'save','key':'b6t','value':null,'persistence':false}");
        assertFalse(PnApplication.tempCache.containsKey("b6t"));
        call("{'method':'save','key':'b6p','value':null,'persistence':true}");
        assertEquals("d", result("{'method':'get','key':'b6p','persistence':true,'defaultvalue':'d','promiseId':'4'}"));
        assertNull(result("{'method':'get','key':'b6p','persistence':true,'promiseId':'5'}"));

        // no key
        call("{'method':'get','promiseId':'6'}");
        assertEquals("获取参数异常", promise().getString("error"));
    }

    @Test
    public void openTargets() {
        // Target 301 loads in the same WebView, and the disable_close_btn=1 query hides the close
        // button.
        call("{'method':'open','url':'https://pn.example/a?disable_close_btn=1','target':'301'}");
        assertEquals("https://pn.example/a?disable_close_btn=1", shadowOf(page.getPnWebview()).getLastLoadedUrl());
        assertTrue(page.isHiddenClose());

        // Target 302 pushes a second fragment, which becomes the top and loads the URL.
        call("{'method':'open','url':'https://pn.example/b','target':'302'}");
        assertEquals(2, page.getSingleFragmentManager().getFragmentNum());
        BaseFragment top = ScreenKit.top(act);
        assertEquals("https://pn.example/b", shadowOf(top.getPnWebview()).getLastLoadedUrl());

        // Target 303 hands the URL to an outside app with ACTION_VIEW.
        call("{'method':'open','url':'https://pn.example/c','target':'303'}");
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://pn.example/c", browser.getDataString());

        // no target: nothing opens
        call("{'method':'open','url':'https://pn.example/d'}");
        assertNull(started());
        assertEquals(2, page.getSingleFragmentManager().getFragmentNum());

        // a page without a manager (e.g. the translations page) opens a new PnMainActivity
        new JsApi(new PnWebView(app), null).Method("{'method':'open','url':'https://pn.example/e','target':'302'}");
        // Idle so that the start posted by that bridge has happened before the queue is read.
        ShadowLooper.idleMainLooper();
        Intent next = started();
        assertEquals(PnMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PnMainActivity.TYPE_OPEN_URL, next.getStringExtra("type"));
        assertEquals("https://pn.example/e", next.getStringExtra("openUrl"));
    }

    @Test
    public void notifyBroadcasts() {
        // A notice with no data is broadcast with the notice name as its action.
        call("{'method':'notify','notice':'PnSDKPassportNotification'}");
        assertNotNull(broadcast("PnSDKPassportNotification"));
        // For the payment request, data becomes the productid extra.
        call("{'method':'notify','notice':'PnSDKRequestPaymentNotification','data':'gem_1'}");
        assertEquals("gem_1", broadcast("PnSDKRequestPaymentNotification").getStringExtra("productid"));

        // lastClick is set to 99 first so the assert can see the payment notice reset it to 0.
        PnUtils.lastClick = 99;
        // JSON data is split into four extras named after its keys.
        call("{'method':'notify','notice':'PnSDKPaymentNotification','data':"
                + "'{\"productid\":\"gem_2\",\"nonce\":\"n2\",\"orderid\":\"o2\",\"transactionid\":\"t2\"}'}");
        Intent paid = broadcast("PnSDKPaymentNotification");
        assertEquals("gem_2", paid.getStringExtra("productid"));
        assertEquals("n2", paid.getStringExtra("nonce"));
        assertEquals("o2", paid.getStringExtra("orderid"));
        assertEquals("t2", paid.getStringExtra("transactionid"));
        assertEquals(0, PnUtils.lastClick);

        // empty data: the failure broadcast
        call("{'method':'notify','notice':'PnSDKPaymentNotification','data':''}");
        Intent failed = broadcast("PnSDKPaymentNotification");
        // A new broadcast is sent, not the earlier one, with productid and transactionid empty.
        assertNotSame(paid, failed);
        assertEquals("", failed.getStringExtra("productid"));
        assertEquals("", failed.getStringExtra("transactionid"));
    }

    @Test
    public void event() {
        // Two sends of the same name and one without a name give a single AppLog event, and the
        // name is added to the kept JSON list under envent_tracked.
        int before = AppLog.EVENTS.size();
        call("{'method':'event','event':'b9_guild_join'}");
        call("{'method':'event','event':'b9_guild_join'}");
        call("{'method':'event'}");
        assertEquals(before + 1, AppLog.EVENTS.size());
        assertEquals("b9_guild_join", AppLog.EVENTS.get(before).name);
        assertTrue(((String) PnSP.get("envent_tracked", "")).contains("\"b9_guild_join\""));
    }

    @Test
    public void waitPage() throws Exception {
        // wait with a message pushes a PnWaitFragment that loads wait.html; msg and seconds reach
        // it as page data JSON.
        call("{'method':'wait','msg':'loading','seconds':5}");
        BaseFragment wait = ScreenKit.top(act);
        assertTrue(wait instanceof PnWaitFragment);
        assertEquals(JsApi.HTML_BASE_PATH + "wait.html", shadowOf(wait.getPnWebview()).getLastLoadedUrl());
        JSONObject data = new JSONObject(wait.getPnWebview().getPageData());
        assertEquals("loading", data.getString("msg"));
        assertEquals(5, data.getInt("seconds"));

        // An empty msg with 0 seconds removes the wait page, leaving one fragment, and the screen
        // stays open.
        call("{'method':'wait','msg':'','seconds':0}");
        assertEquals(1, page.getSingleFragmentManager().getFragmentNum());
        assertFalse(act.isFinishing());

        // the page closes under the wait page: closing the wait finishes
        call("{'method':'wait','msg':'paying','seconds':30}");
        // A close while the wait page is on top leaves one fragment and the activity open; the
        // next empty wait then finishes the activity.
        call("{'method':'close'}");
        assertEquals(1, page.getSingleFragmentManager().getFragmentNum());
        assertFalse(act.isFinishing());
        call("{'method':'wait','msg':'','seconds':0}");
        assertTrue(act.isFinishing());
    }

    @Test
    public void translations() {
        // The JSON is saved as given under translateContent and used for lookups, and a
        // permissionMsgUpdate broadcast follows.
        call("{'method':'tranlates','json':'{\"ALERT_EXIT_GAME\":\"Leave?\"}'}");
        assertEquals("{\"ALERT_EXIT_GAME\":\"Leave?\"}", PnSP.get("translateContent", ""));
        assertEquals("Leave?", PnUtils.getTextTranslate("ALERT_EXIT_GAME", null));
        assertNotNull(broadcast("permissionMsgUpdate"));
        // no json: the saved translations are dropped, the update still sent
        shadowOf(app).clearBroadcastIntents();
        // Without json, lookups return the key itself, and the broadcast is still sent.
        call("{'method':'tranlates'}");
        assertEquals("ALERT_EXIT_GAME", PnUtils.getTextTranslate("ALERT_EXIT_GAME", null));
        assertNotNull(broadcast("permissionMsgUpdate"));
    }

    @Test
    public void clipboard() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Writing answers with an empty error and no result.
        call("{'method':'clipboard','data':'invite-code','promiseId':'c1'}");
        assertEquals("invite-code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("{\"promiseId\":\"c1\",\"error\":\"\"}", promise().toString());
        // With no data, the clipboard's first item comes back as the result.
        assertEquals("invite-code", result("{'method':'clipboard','promiseId':'c2'}"));
        assertFalse(PnLog.isOutLog);
        // Clipboard text pnsdk.log with empty data turns log output on as well as returning the
        // text; tearDown turns it off again.
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "pnsdk.log"));
        assertEquals("pnsdk.log", result("{'method':'clipboard','data':'','promiseId':'c3'}"));
        assertTrue(PnLog.isOutLog);
    }

    @Test
    public void logPageDataErrorPage() throws Exception {
        // Log output is on so the bridge's lines land in the log under "PnSDK JsApi", where they
        // are joined and searched.
        PnLog.isOutLog = true;
        call("{'method':'log','msg':'hello','logs':'l1;l2'}");
        call("{'method':'errorPage','refer':'https://pn.example/down'}");
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PnSDK JsApi")) logs.append(item.msg).append('\n');
        assertTrue(logs.toString(), logs.indexOf("API_LOG,msg: hello") >= 0);
        assertTrue(logs.indexOf("API_LOG,logs: l1;l2") >= 0);
        assertTrue(logs.indexOf("refer: https://pn.example/down") >= 0);

        // the main page has no data
        call("{'method':'pageData','promiseId':'d1'}");
        // The main screen has no page data, so the answer has no result key.
        assertFalse(promise().has("result"));
        // A requestLogin screen opened with extras returns openid and extra as its page data.
        open(new Intent(app, PnMainActivity.class).putExtra("type", PnMainActivity.TYPE_REQUEST_LOGIN)
                .putExtra("provider", "qq").putExtra("openid", "qq-openid").putExtra("extra", "bind"));
        call("{'method':'pageData','promiseId':'d2'}");
        JSONObject data = promise().getJSONObject("result");
        assertEquals("qq-openid", data.getString("openid"));
        assertEquals("bind", data.getString("extra"));
    }

    @Test
    public void notifications() throws Exception {
        try {
            // getInstance throws IllegalStateException until WorkManager is initialised; the
            // startup provider is then created, and later tests in the same process skip this
            // step.
            WorkManager.getInstance(app);
        } catch (IllegalStateException notYet) { // once per process, as the manifest's startup provider does
            Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        }
        // Three time forms: a date-time string far ahead, epoch seconds one hour from now, and
        // text that can't be read; only the first two enqueue a work tagged with their id.
        call("{'method':'setNotification','notification_id':'n1','datetime':'2099-01-01 10:00:00','title':'T1','body':'B1'}");
        call("{'method':'setNotification','notification_id':'n2','datetime':'" + (System.currentTimeMillis() / 1000 + 3600) + "','title':'T2','body':'B2'}");
        call("{'method':'setNotification','notification_id':'n3','datetime':'tomorrow','title':'T3','body':'B3'}");
        assertEquals(1, works("n1", WorkInfo.State.ENQUEUED));
        assertEquals(1, works("n2", WorkInfo.State.ENQUEUED));
        assertEquals(0, WorkManager.getInstance(app).getWorkInfosByTag("n3").get().size());

        // The ids arrive as a JSON array string; listed works are cancelled and the others stay.
        call("{'method':'deleteNotifications','notification_ids':'[\"n1\"]'}");
        assertEquals(1, works("n1", WorkInfo.State.CANCELLED));
        assertEquals(1, works("n2", WorkInfo.State.ENQUEUED));
        // Without ids, the remaining work n2 is cancelled too.
        call("{'method':'deleteNotifications'}");
        assertEquals(1, works("n2", WorkInfo.State.CANCELLED));
    }

    @Test
    public void scanQRCode() throws Exception {
        // camera not allowed: the permission page asks first
        call("{'method':'scanQRCode','promiseId':'s0'}");
        // The permission page is started instead, asking for CAMERA only.
        Intent ask = started();
        assertEquals(PnMainActivity.TYPE_PERMISSION, ask.getStringExtra("type"));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, ask.getStringArrayExtra("permissions"));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With the grant, the capture screen starts straight away; it must be set up before frames
        // are fed to it.
        call("{'method':'scanQRCode','promiseId':'s1'}");
        Intent scan = started();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();

        String text = "pn://invite?code=18";
        // The text is drawn as a 200 x 200 QR matrix and turned into row-major ARGB pixels at
        // index y * 200 + x, opaque black for set modules and opaque white otherwise, e.g. module
        // (3, 1) goes to index 203.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                pixels[y * 200 + x] = qr.get(x, y) ? 0xff000000 : 0xffffffff;
        ((StubCamera) CaptureActivity.frameSource).feed(pixels, 200, 200);
        // Idling runs the decode result: the promise of the second call gets the text, and the
        // capture screen finishes.
        ShadowLooper.idleMainLooper();
        JSONObject p = promise();
        assertEquals("s1", p.getString("promiseId"));
        assertEquals(text, p.getString("result"));
        assertTrue(capture.isFinishing());
    }

    @Test
    public void permission() throws Exception {
        String phone = Manifest.permission.READ_PHONE_STATE;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // CHECK answers "0" for a granted permission and "-1" for one that isn't granted.
        assertEquals("0", result("{'method':'permission','action':'CHECK','permission':'android.permission.CAMERA','promiseId':'1'}"));
        assertEquals("-1", result("{'method':'permission','action':'CHECK','permission':'" + phone + "','promiseId':'2'}"));

        // PERMIT asks the system; the user's answer goes to the page
        call("{'method':'permission','action':'PERMIT','permission':'" + phone + "','promiseId':'3'}");
        // PERMIT asks the system through the activity; the denial -1 fed back reaches the page as
        // result "-1" under promise 3.
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        assertArrayEquals(new String[]{phone}, asked.requestedPermissions);
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        ShadowLooper.idleMainLooper();
        assertEquals("3", promise().getString("promiseId"));
        assertEquals("-1", promise().getString("result"));
        // denied for good
        assertEquals("100", result("{'method':'permission','action':'CHECK','permission':'" + phone + "','promiseId':'4'}"));

        // PERMIT in the background is kept for later
        PnApplication.isForground = false;
        // In the background, PERMIT is stored on the page as its pending action and nothing is
        // answered, so the last promise is still CHECK's number 4.
        call("{'method':'permission','action':'PERMIT','permission':'android.permission.WRITE_EXTERNAL_STORAGE','promiseId':'5'}");
        assertEquals("PERMIT", page.getTempAction());
        assertEquals("4", promise().getString("promiseId"));
    }

    @Test
    public void fcm() {
        // fcm opens the app's notification settings, naming the package in the extra.
        call("{'method':'fcm'}");
        Intent settings = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void storeReview() {
        // no Play Store here: the review flow fails and the store page opens
        call("{'method':'storereview'}");
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void showAd() {
        // A plain showAd here is answered with a cancel broadcast limited to the app's package.
        call("{'method':'showAd'}");
        Intent cancel = broadcast("PnSDKAdRewardsNotification");
        assertEquals("cancel", cancel.getStringExtra("status"));
        assertEquals(app.getPackageName(), cancel.getPackage());

        // An extra of JSON with debug true opens the mediation debugger screen instead.
        call("{'method':'showAd','extra':'{\"debug\":true}'}");
        assertEquals("com.applovin.mediation.MaxDebuggerActivity", started().getComponent().getClassName());

        // extra that is not JSON: the ad is asked for
        shadowOf(app).clearBroadcastIntents();
        call("{'method':'showAd','extra':'debug'}");
        assertEquals("cancel", broadcast("PnSDKAdRewardsNotification").getStringExtra("status"));
        assertNull(started());
    }
}
