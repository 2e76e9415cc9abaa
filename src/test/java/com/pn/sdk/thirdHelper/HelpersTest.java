/*
 * Robolectric tests that drive the SDK's public helpers the way the game's launcher activity does:
 * analytics through DataHelper, sign-in through the Facebook, Google and QQ helpers, rewarded ads,
 * and the QR scan flow. Before each test the event-helper singleton is cleared, the Facebook init
 * provider is created, and the launcher activity is set up with its started-activity queue
 * drained, so each test sees only the starts it causes. Sign-in results land in login[0] as one
 * string. Analytics results are read from the static event lists after the size noted before the
 * call, because those lists keep entries from earlier tests.
 */
package com.pn.sdk.thirdHelper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.applovin.mediation.MaxReward;
import com.bytedance.applog.AppLog;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.Status;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.PnZxingHelper;
import com.kochava.base.Tracker;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.tds.tapdb.sdk.TapDB;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The public helpers as the game (the launcher activity) calls them. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Application app;
    private PnMainActivity act;
    /**
     * A one-element array, so the listener lambda can overwrite it; tests reset it to null when
     * they need to prove that no callback came.
     */
    private final String[] login = new String[1];
    /**
     * Joins the four callback values with '|', so a cancel with empty strings reads "false|||" and
     * a success with openid fb-42 and no token reads "true|fb-42||"; a null argument would show as
     * the word null, so these strings also check that empty strings are passed.
     */
    private final ILoginListener listener = (ok, openid, token, alert) -> login[0] = ok + "|" + openid + "|" + token + "|" + alert;

    /**
     * Sets a static field by reflection, private ones included; getDeclaredField finds only fields
     * declared on c itself, not inherited ones.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Before
    public void game() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Dropping the event-helper singleton makes the next use build a fresh one, which lets
        // evtTrackOnceOnlyAndStdNames check the names reloaded from storage.
        setStatic(PnEventHelper.class, "instance", null);
        Robolectric.setupContentProvider(FacebookInitProvider.class); // Android runs it at process start
        act = Robolectric.buildActivity(PnMainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Runs the work the launch posted; the loop below then drains every Intent started so far,
        // so a test's first getNextStartedActivity returns its own start.
        ShadowLooper.idleMainLooper();
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    @After
    public void quiet() {
        // Both switches are static and would otherwise keep logging on in later tests.
        PnLog.isOutLog = false;
        FacebookSdk.setIsDebugEnabled(false);
    }

    private static List<String> appLog(int from) {
        List<String> names = new ArrayList<>();
        // subList(from, size) skips events from earlier calls and tests; only the names are kept,
        // in send order.
        for (AppLog.Event e : AppLog.EVENTS.subList(from, AppLog.EVENTS.size())) names.add(e.name);
        return names;
    }

    /** Facebook app events created since the log was last cleared. */
    private static List<String> facebookEvents() {
        // For each "Created app event" line the regex keeps only the quoted _eventName value, e.g.
        // a message containing "_eventName":"tutorial" yields tutorial; the log is then cleared,
        // so the next call reports only newer events.
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("FacebookSDK.AppEvents"))
            if (l.msg.startsWith("Created app event")) names.add(l.msg.replaceAll(".*\"_eventName\":\"([^\"]*)\".*", "$1"));
        ShadowLog.clear();
        return names;
    }

    private static void facebookLogged() {
        // With debug and APP_EVENTS logging on, the Facebook SDK writes each created event to the
        // log under FacebookSDK.AppEvents, where facebookEvents() reads it; clearing drops the
        // lines logged before this step.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        ShadowLog.clear();
    }

    private static void signedIn(String identifier, String uid, String provider) throws Exception {
        // Stores a three-part token whose middle part is URL-safe, unpadded, unwrapped Base64 of
        // the claims; the outer parts are placeholders. The tests show identifier becoming
        // TapDB.user, uid becoming TapDB.name, and provider becoming the register event's method.
        String claims = new JSONObject().put("identifier", identifier).put("uid", uid).put("provider", provider).toString();
        PnSP.put("jwt", "h." + Base64.encodeToString(claims.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".s");
    }

    @Test
    public void sdksFollowConfig() throws Exception {
        JSONObject config = PnApplication.configJSONObject;
        // With empty ids, initialThirdParty("off") must leave TapDB, the Kochava tracker and
        // AppLog untouched, as the asserts below check.
        config.put("tapdb", "").put("kochava_android", "").put("toutiao_appid", "");
        DataHelper.initialThirdParty("off");
        signedIn("u-1", "Ann", "qq");
        TapDB.user = null;
        // Sizes before the calls; only entries past them belong to this test.
        int e = AppLog.EVENTS.size(), k = Tracker.SENT_EVENTS.size();
        DataHelper.didSignIn(act);
        DataHelper.setLevel(3);
        assertNull(TapDB.user);
        assertEquals(k, Tracker.SENT_EVENTS.size());
        assertEquals(Collections.emptyList(), appLog(e));

        // Second pass with ids set: initialisation now picks up the host, the client id and the
        // passed channel, and a sign-in reaches all three SDKs.
        config.put("tapdb", "db-2").put("tapdb_host", "tapdb.example").put("kochava_android", "ko-2").put("toutiao_appid", "77");
        DataHelper.initialThirdParty("chan-2");
        assertEquals("tapdb.example", TapDB.host);
        assertEquals("db-2", TapDB.clientId);
        assertEquals("chan-2", TapDB.channel);
        DataHelper.didSignIn(act);
        assertEquals("u-1", TapDB.user);
        // The first Kochava event after k is the one didSignIn sent, checked by its type value
        // only.
        assertEquals(8, Tracker.SENT_EVENTS.get(k).type);
        assertEquals(Arrays.asList("register", "log_in"), appLog(e));

        // Toutiao starts only with an app id and a channel
        PnLog.isOutLog = true;
        config.put("channel", "");
        DataHelper.initToutiao();
        assertTrue(ShadowLog.getLogsForTag("PnSDK DataHelper").stream().noneMatch(l -> l.msg.contains("applog: init")));
        config.put("channel", "google");
        DataHelper.initToutiao();
        // appId=77 comes from the toutiao_appid set above, and the channel comes from the config's
        // channel key.
        assertTrue(ShadowLog.getLogsForTag("PnSDK DataHelper").stream().anyMatch(l -> l.msg.equals("applog: init appId=77 channel=google")));
    }

    @Test
    public void signInLevelServerAndPayments() throws Exception {
        TapDB.user = null;
        // Sizes are taken before both sign-ins, so the level event sits at k + 2 in the Kochava
        // list, after the two events the sign-ins added.
        int e = AppLog.EVENTS.size(), k = Tracker.SENT_EVENTS.size();
        DataHelper.didSignIn(act); // no jwt yet: no user, no register
        assertNull(TapDB.user);
        assertEquals(Collections.singletonList("log_in"), appLog(e));

        signedIn("u-77", "Tom", "google");
        // Reset so the register and log_in events of the signed-in call sit at e and e + 1.
        e = AppLog.EVENTS.size();
        DataHelper.didSignIn(act);
        assertEquals("u-77", TapDB.user);
        assertEquals("Tom", TapDB.name);
        assertEquals(Arrays.asList("register", "log_in"), appLog(e));
        assertEquals("google", AppLog.EVENTS.get(e).params.getString("method"));
        assertEquals("u-77", AppLog.EVENTS.get(e + 1).userUniqueId);

        // One level call feeds TapDB, an AppLog event with an int level, and a Kochava event that
        // holds the level as the string "12".
        DataHelper.setLevel(12);
        assertEquals(12, TapDB.level);
        assertEquals(12, AppLog.EVENTS.get(e + 2).params.getInt("level"));
        assertEquals("12", Tracker.SENT_EVENTS.get(k + 2).level);
        DataHelper.setServer("s-3");
        assertEquals("s-3", TapDB.server);
        // trackAccount sets server and level together, overriding the s-3 set just before.
        DataHelper.trackAccount(act, "s-9", 30);
        assertEquals("s-9", TapDB.server);
        assertEquals(30, TapDB.level);
        assertEquals(30, AppLog.EVENTS.get(e + 3).params.getInt("level"));

        e = AppLog.EVENTS.size();
        k = Tracker.SENT_EVENTS.size();
        // A zero price sends nothing to AppLog or to the Kochava tracker.
        DataHelper.paymentSuccess(act, "gem", 0f, "o-0", "USD", "google");
        assertEquals(e, AppLog.EVENTS.size());
        assertEquals(k, Tracker.SENT_EVENTS.size());
        DataHelper.paymentSuccess(act, "gem", 9.99f, "o-1", "USD", "google");
        // 9.99 becomes currency_amount 9 in AppLog, cut to an int, while the Kochava event keeps
        // 9.99; the float 9.99f widens to about 9.98999977, inside the 1e-5 tolerance.
        assertEquals(9, AppLog.EVENTS.get(e).params.getInt("currency_amount"));
        Tracker.Event t = Tracker.SENT_EVENTS.get(k);
        assertEquals(6, t.type);
        assertEquals(9.99, t.price, 1e-5);
        assertEquals("gem", t.name);
        // This variant reaches AppLog only, with content id and payment channel; 3.5 becomes 3.
        DataHelper.paymentSuccessForToutiao("gem2", 3.5f, "o-2", "CNY", "alipay");
        JSONObject p = AppLog.EVENTS.get(e + 1).params;
        assertEquals("gem2", p.getString("content_id"));
        assertEquals("alipay", p.getString("payment_channel"));
        assertEquals(3, p.getInt("currency_amount"));
    }

    @Test
    public void evtTrackOnceOnlyAndStdNames() throws Exception {
        facebookLogged();
        int e = AppLog.EVENTS.size();
        // Seven calls, all with true. In AppLog the second tutorial and the second stdlevel are
        // dropped while dupkill goes out twice, and only tutorial, stdlevel and stdspend5 end up
        // in the kept list.
        for (String name : new String[]{"tutorial", "tutorial", "dupkill", "dupkill", "stdlevel", "stdlevel", "stdspend5"})
            DataHelper.evtTrack(act, name, true);
        assertEquals(Arrays.asList("tutorial", "dupkill", "dupkill", "stdlevel", "stdspend5"), appLog(e));
        // On the Facebook side each tutorial or dupkill event is preceded by an
        // achievement_unlocked event, while stdlevel and stdspend5 give the last three names with
        // no achievement event; the repeated tutorial and stdlevel add nothing.
        assertEquals(Arrays.asList("fb_mobile_achievement_unlocked", "tutorial", "fb_mobile_achievement_unlocked", "dupkill",
                "fb_mobile_achievement_unlocked", "dupkill", "fb_mobile_add_to_cart", "Donate", "stdspend5"), facebookEvents());
        // The kept names are stored as a JSON string array under the "envent_tracked" key.
        String kept = (String) PnSP.get("envent_tracked", "");
        assertEquals(Arrays.asList("tutorial", "stdlevel", "stdspend5"), Arrays.asList(new com.google.gson.Gson().fromJson(kept, String[].class)));

        setStatic(PnEventHelper.class, "instance", null); // next start reads the kept names back
        e = AppLog.EVENTS.size();
        // Of these two calls, one with true and one with false, exactly one reaches AppLog.
        DataHelper.evtTrack(act, "tutorial", true);
        DataHelper.evtTrack(act, "tutorial", false);
        assertEquals(Collections.singletonList("tutorial"), appLog(e));
    }

    @Test
    public void facebook() throws Exception {
        facebookLogged();
        FacebookHelper fb = FacebookHelper.getInstance();
        // Login results come back through the activity's onActivityResult with the request code
        // the Facebook SDK reserves for login, so every answer below uses that code.
        int code = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
        ShadowActivity shadow = shadowOf(act);
        fb.login(act, listener);
        assertEquals("com.facebook.FacebookActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A cancel with no data reports failure with empty openid, token and alert.
        shadow.callOnActivityResult(code, Activity.RESULT_CANCELED, null);
        assertEquals("false|||", login[0]);

        for (String answer : new String[]{"error", "token"}) {
            fb.login(act, listener);
            // The request is taken from the started FacebookActivity Intent so the built result
            // refers to that same request; the error text "denied" comes back as the alert, and
            // the token's user id fb-42 comes back as the openid.
            LoginClient.Request request = shadowOf(app).getNextStartedActivity()
                    .getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            LoginClient.Result result = answer.equals("error") ? LoginClient.Result.createErrorResult(request, "denied", null)
                    : LoginClient.Result.createTokenResult(request, new AccessToken("tok", FacebookSdk.getApplicationId(), "fb-42",
                    Collections.singleton("public_profile"), null, null, null, null, null, null));
            shadow.callOnActivityResult(code, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
            assertEquals(answer.equals("error") ? "false|||denied" : "true|fb-42||", login[0]);
        }
        Profile.setCurrentProfile(new Profile("fb-42", "Fay", null, null, "Fay", null));
        login[0] = null;
        fb.login(act, listener); // the cached profile answers at once
        assertEquals("true|fb-42||", login[0]);
        // No FacebookActivity was started for that login.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Logging out clears the current token and profile, so later logins don't answer from
        // them.
        LoginManager.getInstance().logOut();

        // without the Facebook / Instagram apps the game sees the install prompts
        fb.feedWithLink(act, "hi", "https://example.com", error -> fail(error));
        assertEquals("ALERT_INSTALL_FB", ShadowToast.getTextOfLatestToast());
        // Mounted external storage lets instagramFeed reach its cache folder; the idle then runs
        // the posted work that shows the toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FacebookHelper.instagramFeed(act, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper();
        assertEquals("ALERT_INSTALL_INSTAGRAM", ShadowToast.getTextOfLatestToast());
        // a cache folder that can't hold the image: nothing to share
        File cache = act.getExternalCacheDir();
        // Replacing the external cache folder with a plain file of the same name leaves nowhere to
        // write the bitmap, and the unchanged toast count shows that no prompt appears.
        for (File f : cache.listFiles()) f.delete();
        assertTrue(cache.delete() && cache.createNewFile());
        int shown = ShadowToast.shownToastCount();
        FacebookHelper.instagramFeed(act, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertEquals(shown, ShadowToast.shownToastCount());

        // Called only to clear the log before counting.
        facebookEvents();
        fb.completedRegistration();
        // The second completedRegistration logs nothing: only one registration event is created.
        fb.completedRegistration();
        assertEquals(Collections.singletonList("fb_mobile_complete_registration"), facebookEvents());
    }

    @Test
    public void google() throws Exception {
        // Clearing the static client lets signOut build one first, so the assert below proves that
        // signIn replaces it with a client that asks for an ID token.
        setStatic(GoogleHelper.class, "mGoogleSignInClient", null);
        GoogleHelper.signOut(act); // builds a client without the ID token request
        GoogleHelper.signIn(act, "idtoken", listener);
        Field client = GoogleHelper.class.getDeclaredField("mGoogleSignInClient");
        client.setAccessible(true);
        assertTrue(((GoogleSignInClient) client.get(null)).getApiOptions().isIdTokenRequested());
        ShadowActivity.IntentForResult asked = shadowOf(act).getNextStartedActivityForResult();
        // Each receiveResult below answers this same sign-in Intent with request code 9001.
        assertEquals(9001, asked.requestCode);
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_CANCELED, null); // no Play services
        // A cancel with no data fails with the alert "8: "; a status of 4 in the data gives "4:
        // Play Game Service unavailable".
        assertEquals("false|||8: ", login[0]);
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", new Status(4)));
        assertEquals("false|||4: Play Game Service unavailable", login[0]);
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS).putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()));
        // A successful status with an account that has no id still fails, with the alert text
        // asserted here.
        assertEquals("false|||Google登录获取openid失败！", login[0]);
        login[0] = null;
        // A result for another request code is ignored and calls no listener.
        shadowOf(act).callOnActivityResult(9002, Activity.RESULT_OK, null);
        assertNull(login[0]);
    }

    @Test
    public void qq() throws Exception {
        // With no client and an empty app id, init leaves mTencent null and login returns without
        // calling the listener.
        TencentHelper.mTencent = null;
        PnApplication.configJSONObject.put("qq_appid", "");
        TencentHelper.init(act);
        TencentHelper.login(act, listener);
        assertNull(TencentHelper.mTencent);
        assertNull(login[0]);

        PnApplication.configJSONObject.put("qq_appid", "1100000001");
        TencentHelper.init(act);
        TencentHelper.login(act, listener); // QQ not installed
        assertEquals("false|||", login[0]);
        // Installing a package named com.tencent.mobileqq makes login start a screen for a result
        // with request code 11101 and scope "all".
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        // ret 100030 gives "false|||"; ret 0 gives success with the openid and access_token from
        // key_response, i.e. "true|qq-1|t-1|".
        for (String ret : new String[]{"100030", "0"}) {
            TencentHelper.login(act, listener);
            ShadowActivity.IntentForResult asked = shadowOf(act).getNextStartedActivityForResult();
            assertEquals(11101, asked.requestCode);
            assertEquals("all", asked.intent.getStringExtra("scope"));
            shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("key_response",
                    "{\"ret\":" + ret + ",\"openid\":\"qq-1\",\"access_token\":\"t-1\"}"));
            assertEquals(ret.equals("0") ? "true|qq-1|t-1|" : "false|||", login[0]);
        }
        assertEquals("qq-1", TencentHelper.mTencent.getOpenId());
        // After logout the client stays, but its openid is cleared.
        TencentHelper.logout(act);
        assertNull(TencentHelper.mTencent.getOpenId());
    }

    @Test
    public void rewardedAd() {
        AppLovinHelper ads = AppLovinHelper.getInstance(act); // no SDK key in this build
        ads.showAd();
        // sent is read again after each call below, relying on the returned list showing later
        // broadcasts; each assert checks the newest one.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("cancel", sent.get(sent.size() - 1).getStringExtra("status"));
        ads.onRewardedVideoStarted(null);
        assertEquals("start", sent.get(sent.size() - 1).getStringExtra("status"));
        ads.onRewardedVideoCompleted(null);
        assertEquals("complete", sent.get(sent.size() - 1).getStringExtra("status"));
        // The reward broadcast copies label and amount from the MaxReward and is limited to the
        // app's own package.
        ads.onUserRewarded(null, new MaxReward() {
            public String getLabel() {
                return "gold";
            }

            public int getAmount() {
                return 5;
            }
        });
        Intent reward = sent.get(sent.size() - 1);
        assertEquals("reward", reward.getStringExtra("status"));
        assertEquals("gold", reward.getStringExtra("label"));
        assertEquals(5, reward.getIntExtra("amount", 0));
        assertEquals(app.getPackageName(), reward.getPackage());

        // The reload is posted with a 2000 ms delay: after idling 1999 ms it is still queued, due
        // at failed + 2000, e.g. a failure at 100 ms leaves it due at 2100 ms.
        long failed = SystemClock.uptimeMillis();
        ads.onAdLoadFailed("pnsdk-rewarded", null); // the reload waits 2 s
        assertEquals("cancel", sent.get(sent.size() - 1).getStringExtra("status"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(failed + 2000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }

    @Test
    public void scanQRCode() {
        // With no camera grant the helper starts a PnMainActivity of the permission type asking
        // for CAMERA, and that screen then asks the system.
        String[] scanned = new String[1];
        ScanQRCodeHelper.openScanQRCode(act, text -> scanned[0] = text);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PnMainActivity.TYPE_PERMISSION, ask.getStringExtra("type"));
        assertEquals("[" + Manifest.permission.CAMERA + "]", Arrays.toString(ask.getStringArrayExtra("permissions")));
        PnMainActivity page = Robolectric.buildActivity(PnMainActivity.class, ask).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("[" + Manifest.permission.CAMERA + "]", Arrays.toString(shadowOf(page).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Feeding the grant (0 is PERMISSION_GRANTED) with request code 50001 makes the permission
        // screen go on to the capture screen.
        page.onRequestPermissionsResult(50001, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(CaptureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ScanQRCodeHelper.openScanQRCode(act, text -> scanned[0] = text); // allowed now: straight to the scan screen
        assertEquals(CaptureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The helper's listener is reached through PnZxingHelper, and the scanned text reaches the
        // callback unchanged.
        PnZxingHelper.getScanQRListener().onScanComplete("qr-text");
        assertEquals("qr-text", scanned[0]);
    }
}
