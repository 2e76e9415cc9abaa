/*
 * Forwards one game's analytics calls to TapDB, AppsFlyer, the ByteDance AppLog SDK (gated as
 * "toutiao"), Firebase, Kochava and FacebookHelper. initialThirdParty must run first: it reads
 * config keys once and stores per-SDK static flags, and every later report checks those flags to
 * decide which SDKs receive it. Sign-in, level, server, payment and custom events each fan out to
 * the enabled SDKs. Named custom events can be rewritten into each SDK's own event names before
 * sending. Firebase is always reported to, falling back to FirebaseAnalytics.getInstance when the
 * cached instance is null.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.ILogger;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.base.Tracker;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;
import com.tds.tapdb.sdk.TapDB;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stateless apart from the static fields below, so all callers share one set of flags for the
 * whole process.
 */
public class DataHelper {
    private static final String TAG = "PnSDK DataHelper";
    /**
     * Set by initialThirdParty; while it is still null, the report methods fetch an instance
     * through FirebaseAnalytics.getInstance with the context they have.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * All four flags start false and only initialThirdParty sets them, so any report made before
     * it runs skips these SDKs.
     */
    private static boolean hasTapDB = false;
    private static boolean hasAppsFlyer = false;
    /**
     * Reflects only whether toutiao_appid is configured; AppLog itself is initialised separately
     * by initToutiao.
     */
    private static boolean hasToutiao = false;
    private static boolean hasKochava = false;

     /**
      * Reads each SDK's config key and turns the result into a flag; an empty or missing value
      * disables that SDK rather than throwing. The env argument is passed through only to
      * TapDB.init.
      */
     public static void initialThirdParty(String env) {
        PnLog.d(TAG, "initialThirdParty");

        // tapdb
        String tapdb = PnConfigParameterUtil.getConfig("tapdb");
        if (!TextUtils.isEmpty(tapdb)) {
            String tapdbDomain = PnConfigParameterUtil.getConfig("tapdb_host");
            PnLog.d(TAG, "tapdbDomain: " + tapdbDomain);
            // The optional host is applied before TapDB.init is invoked; with no tapdb_host value
            // the SDK's own default is left in place.
            if (!TextUtils.isEmpty(tapdbDomain)) {
                PnLog.d(TAG, "tapdb setHost: " + tapdbDomain);
                TapDB.setHost(tapdbDomain);
            }
            PnLog.d(TAG, "tapdb init...");
            hasTapDB = true;
            TapDB.init(PnApplication.mPnApplication, tapdb, env, null);
        } else {
            PnLog.e(TAG, "tapdb not config...");
            hasTapDB = false;
        }

        // Appsflyer
        String appsflyer = PnConfigParameterUtil.getConfig("appflyer");
        // AppsFlyer is not started here; the flag only enables the reporting calls below.
        if (!TextUtils.isEmpty(appsflyer)) {
            PnLog.d(TAG, "appflyer 可用...");
            hasAppsFlyer = true;
        } else{
            PnLog.e(TAG, "appflyer not config...");
            hasAppsFlyer = false;
        }

        // firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(PnApplication.mPnApplication);

        // Sets the flag only; AppLog is not initialised at this point.
        if (hasToutiaoConfig()) {
            PnLog.d(TAG, "toutiao has config");
            hasToutiao = true;
        } else {
            PnLog.d(TAG, "toutiao not config");
            hasToutiao = false;
        }

        // facebook
        FacebookHelper.getInstance().getVersion();

        String kochava_guid = PnConfigParameterUtil.getConfig("kochava_android");
        if (!TextUtils.isEmpty(kochava_guid)) {
            PnLog.d(TAG, "初始化Kochava");
            // Kochava is configured only when kochava_android holds a GUID, and hasKochava follows
            // that same check.
            Tracker.configure(new Tracker.Configuration(PnApplication.mPnApplication).setAppGuid(kochava_guid));
            hasKochava = true;
        } else {
            hasKochava = false;
        }
    }

    /**
     * Initialises AppLog only when both toutiao_appid and channel are non-empty; if either is
     * missing it just logs an error and returns. In this class it is reached only from didSignIn.
     */
    public static void initToutiao() {
        String toutiao_appid = PnConfigParameterUtil.getConfig("toutiao_appid");
        if(!TextUtils.isEmpty(toutiao_appid)){
            String toutiao_channel = PnConfigParameterUtil.getConfig("channel");
            if(TextUtils.isEmpty(toutiao_channel)){
                PnLog.e(TAG, "toutiao_channel not config...");
            }else{
                PnLog.d(TAG, "初始化头条");
                final InitConfig config = new InitConfig(toutiao_appid, toutiao_channel);
                config.setUriConfig(1);
                config.setEnablePlay(true);
                // SDK log lines are forwarded to PnLog only when PnUtils.isPrivateTrackLog() is
                // true; empty messages are dropped, and the throwable is never logged.
                if (PnUtils.isPrivateTrackLog()) {
                    config.setLogger(new ILogger() {
                        @Override
                        public void log(String s, Throwable throwable) {
                            if(!TextUtils.isEmpty(s)){
                                PnLog.d(TAG, "applog: " + s);
                            }
                        }
                    });
                }
                config.setAutoStart(true);
// 注册SDK
                AppLog.init(PnApplication.mPnApplication, config);
                PnLog.d(TAG, "初始化头条结束");
            }
        }else{
            PnLog.e(TAG, "toutiao_appid not config...");
        }
    }

    /**
     * Returns an empty string when AppsFlyer is disabled, so the version is looked up only for a
     * configured SDK.
     */
    public static String getAppsflyerVer() {
        String ver = "";
        if (hasAppsFlyer) {
            ver = AppsFlyerLib.getInstance().getSdkVersion();
            PnLog.v(TAG, "getAppsflyerVer: " + ver);
        }
        return ver;
    }

    /**
     * Returns a fixed string held in the code rather than asking the SDK.
     */
    public static String getFirebaseCommonVer() {
        String ver = "20.1.1";
        PnLog.v(TAG, "getFirebaseCommonVer: " + ver);
        getFirebaseMessageVer();
        return ver;
    }

    public static String getFirebaseMessageVer() {
        String ver = "23.0.5";
        PnLog.v(TAG, "getFirebaseMessageVer: " + ver);
        return ver;
    }

    // 登录成功之后调用
    public static void didSignIn(Activity ctx) {
        // Should run once the JWT is available, because every identity value below comes from
        // PnJwtUtil.parseJwt().
        PnLog.d(TAG, "didSignIn");
        // The identifier is shared by TapDB, AppsFlyer and the Facebook-free branch; an empty
        // value makes TapDB skip setUser.
        String platUserId = PnJwtUtil.parseJwt().getIdentifier();

        if (hasTapDB) {
            PnLog.d(TAG, "TabDB didSignIn");
            String uid = PnJwtUtil.parseJwt().getUid();
            // The TapDB name is set only when a user was set too, so a uid without an identifier
            // is not reported.
            if (!TextUtils.isEmpty(platUserId)) {
                PnLog.d(TAG, "TabDB didSignIn,identifier: " + platUserId);
                TapDB.setUser(platUserId);
                if (!TextUtils.isEmpty(uid)) {
                    PnLog.d(TAG, "TabDB didSignIn,uid: " + uid);
                    TapDB.setName(uid);
                }
            } else {
                PnLog.d(TAG, "TabDB didSignIn not setUser!");
            }
        }

        // AppLog is started at sign-in only when FacebookHelper reports no Facebook app id.
        // onResume then follows right away for the given activity.
        if (!FacebookHelper.hasFacebookAppId() && hasToutiaoConfig()) {
            initToutiao();
            AppLog.onResume(ctx);
        }

        if (hasAppsFlyer) {
            // 进行登陆事件的数据汇报
            PnLog.d(TAG, "Appsflyer didSignIn");
            // Registration is logged with an empty method string, since the sign-in provider is
            // not used for AppsFlyer.
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_registration_method", "");

            PnLog.d(TAG, "didSignIn: AFInAppEventType.COMPLETE_REGISTRATION");
            AppsFlyerLib.getInstance().logEvent(ctx,
                    "af_complete_registration", eventValue);

            HashMap<String, Object> customDataMap = new HashMap<String, Object>();
            // Dashes are removed before the GUID is sent. For example, "ab-12-cd" becomes
            // "ab12cd". A null or empty GUID is still put into the map unchanged.
            String guid = PnUtils.getGuid();

            if (!TextUtils.isEmpty(guid)) {
                PnLog.d(TAG, "origin guid: " + guid);
                guid = guid.replaceAll("-", "");
                PnLog.d(TAG, "after parsing guid: " + guid);
            }

            customDataMap.put("ta_distinct_id", guid);
            customDataMap.put("ta_account_id", platUserId);
            AppsFlyerLib.getInstance().setAdditionalData(customDataMap);
            // The JWT identifier becomes the AppsFlyer customer user id, the same value sent as
            // ta_account_id above.
            AppsFlyerLib.getInstance().setCustomerUserId(platUserId);
        }

        // 头条登陆
        if (hasToutiao) {
            PnLog.d(TAG, "Toutiao didSignIn");
            // The provider from the JWT is the register method; when it is empty the register
            // event is skipped, but the login event below is still sent.
            String loginType = PnJwtUtil.parseJwt().getProvider();
            if (!TextUtils.isEmpty(loginType)) {
                GameReportHelper.onEventRegister(loginType, true);
                PnLog.d(TAG, "toutiao didSignIn onEventRegister");
            } else{
                PnLog.d(TAG, "loginType is empty! toutiao not didSignIn onEventRegister");
            }
            String userId = PnJwtUtil.parseJwt().getIdentifier();
            if (!TextUtils.isEmpty(userId)) {
                AppLog.setUserUniqueID(userId);
            } else{
                PnLog.d(TAG, "Toutiao didSignIn not setUserUniqueID!");
            }
            // The login event is always sent for Toutiao, with an empty method, even when the
            // unique id could not be set.
            GameReportHelper.onEventLogin("", true);
        }

        // Facebook
        FacebookHelper.getInstance().completedRegistration();

        // Firebase
        if (mFirebaseAnalytics != null) {
            PnLog.d(TAG, "mFirebaseAnalytics.logEvent(login,null)");
            mFirebaseAnalytics.logEvent("login", null);
        } else {
            // Fallback used when initialThirdParty has not cached an instance; it uses the
            // activity as context.
            PnLog.d(TAG, "mFirebaseAnalytics.logEvent(login,null) ,getInstance");
            FirebaseAnalytics.getInstance(ctx).logEvent("login", null);
        }

        // Kochava gets only a bare event with a fixed type number and no properties.
        if (hasKochava) {
            Tracker.sendEvent(new Tracker.Event(8));
        }
    }

    // 升级时调用
    public static void setLevel(int level) {
        PnLog.v(TAG, "setLevel() level:" + level);
        // Each SDK gets the same level number; Facebook and Firebase are called regardless of the
        // flags.
        if (hasTapDB) {
            TapDB.setLevel(level);
        }
        if (hasAppsFlyer) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_level", level);
            AppsFlyerLib.getInstance().logEvent(PnApplication.mPnApplication, "af_level_achieved", eventValue);
        }
        if (hasToutiao) {
            GameReportHelper.onEventUpdateLevel(level);
        }

        FacebookHelper.getInstance().trackLevel(level);

        // The int level is widened to long for the Firebase bundle. For example, level 12 is sent
        // as 12L under "level".
        Bundle bundle = new Bundle();
        bundle.putLong("level", level);

        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent("level_up", bundle);
        } else {
            FirebaseAnalytics.getInstance(PnApplication.mPnApplication).logEvent("level_up", bundle);
        }
        // Kochava takes the level as a string, so 12 is sent as "12".
        if (hasKochava) {
            // Report levelNum.
            Tracker.Event evt = new Tracker.Event(5).
                    setLevel(String.format("%d", level));
            Tracker.sendEvent(evt);
        }
    }

    // 选择一个服务器
    public static void setServer(String svrid) {
        // Only TapDB records the server; no other SDK is told about it here.
        PnLog.d(TAG, "setServer() svrid:" + svrid);
        if (hasTapDB) {
            TapDB.setServer(svrid);
        }
    }

    // 用户登陆多个服务器时调用
    public static void trackAccount(Activity ctx, String svrid, Integer level) {

        // Sends the same level reports as setLevel, plus the server for TapDB and Facebook, but
        // nothing to Kochava. level must be non-null, because it is unboxed for TapDB and the
        // bundle.
        if (hasTapDB) {
            TapDB.setServer(svrid);
            TapDB.setLevel(level);
        }
        if (hasAppsFlyer) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_level", level);
            AppsFlyerLib.getInstance().logEvent(ctx, "af_level_achieved", eventValue);
        }

        if (hasToutiao) {
            GameReportHelper.onEventUpdateLevel(level);
        }

        FacebookHelper.getInstance().trackAccount(svrid, level);

        Bundle bundle = new Bundle();
        bundle.putLong("level", level);
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent("level_up", bundle);
        } else {
            FirebaseAnalytics.getInstance(ctx).logEvent("level_up", bundle);
        }
        PnLog.d(TAG, "trackAccount  over");
    }

    static void willPayment(Context ctx, String pdtid) {
    }

    /**
     * Reports a completed purchase to AppsFlyer, Toutiao and Kochava. orderid appears only in the
     * log line. Facebook and Firebase are not called from here.
     */
    public static void paymentSuccess(Activity ctx, String pdtid, float price, String orderid, String cur, String payType) {
        PnLog.v(TAG, "**----paymentSuccess()----**");
        // Zero or negative prices are not reported to any SDK. For example, a price of 0.00 only
        // logs and returns.
        if (price <= 0.00f) {
            PnLog.d(TAG, "price <= 0 , return!");
        } else {
            if (hasAppsFlyer) {
                PnLog.d(TAG, String.format(Locale.CHINA, "AppsFlyerLib.trackEvent(%s, %s, %s, %s)", pdtid, String.valueOf(price), orderid, cur));
                Map<String, Object> eventValue = new HashMap<String, Object>();
                // The revenue is sent as the float price together with the caller's currency code.
                // The content type is always "google", whatever payType holds.
                eventValue.put("af_revenue", price);
                eventValue.put("af_content_type", "google");
                eventValue.put("af_content_id", pdtid);

                eventValue.put("af_currency", cur);
                AppsFlyerLib.getInstance().logEvent(ctx, "af_purchase", eventValue);
            }

            if (hasToutiao) {
                PnLog.d(TAG, "paymentSuccess()>> 巨量统计支付成功（头条）");
                try {
                    PnLog.d(TAG, "paymentSuccessForToutiao onEventPurchase");
                    // The price is cast to int, so 6.99 is reported as 6. The product id fills
                    // both the name and id arguments. The quantity is 1 and the currency symbol is
                    // fixed. Any exception is caught and logged, so the remaining SDKs are still
                    // reached.
                    GameReportHelper.onEventPurchase("", pdtid, pdtid, 1, payType, "¥", true, (int) price);
                } catch (Exception e) {
                    PnLog.e(TAG, "paymentSuccessForToutiao has exception: ");
                    e.printStackTrace();
                }
            }

            // Kochava receives the float price unchanged, with the product id as the event name.
            if (hasKochava) {
                Tracker.sendEvent(
                        new Tracker.Event(6)
                                .setPrice(price)
                                .setCurrency(cur)
                                .setName(pdtid)
                );

            }

        }
    }

    /**
     * Sends the same Toutiao purchase report as paymentSuccess but skips both the price check and
     * the hasToutiao flag. The cast to int still truncates the price.
     */
    public static void paymentSuccessForToutiao(String pdtid, float price, String orderid, String cur, String payType) {
        PnLog.v(TAG, "**--paymentSuccessForToutiao()--**");
        // Exceptions are caught so callers never see a failure from GameReportHelper.
        try {
            GameReportHelper.onEventPurchase("", pdtid, pdtid, 1, payType, "¥", true, (int) price);
        } catch (Exception e) {
            PnLog.e(TAG, "paymentSuccessForToutiao has exception: ");
            e.printStackTrace();
        }
    }

    /**
     * etName must be non-null, because isEmpty and startsWith are called on it directly. When
     * deduplicate is true, names that do not start with "dup" are dropped if PnEventHelper reports
     * them as already tracked. For example, "stdhour1" is checked, while "dupspend5" always
     * passes.
     */
    public static void evtTrack(Activity ctx, String etName, boolean deduplicate) {
        PnLog.v(TAG, "--evtTrack()-- evtName: " + etName);

        // 以 dup 开头的事件不做去重判断
        if (deduplicate && (etName.isEmpty() || !etName.startsWith("dup"))
                && PnEventHelper.getInstance().trackedEvent(etName)) {
            PnLog.d(TAG, "evtTrack>> 取消统计：" + etName);
            return;
        }

        // Mapped names are sent only in their rewritten forms and the generic path below is
        // skipped; unmapped names fall through unchanged.
        if (eventTrackTransferred(ctx, etName)) return;

        PnLog.d(TAG, "begin evtTrack...");
        // Facebook receives every unmapped name as an achievement-unlocked event.
        FacebookHelper.getInstance().evtUnlockedAchievement(etName);

        if (hasAppsFlyer) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            PnLog.d(TAG, "appflyer evtTrack: " + etName);
            AppsFlyerLib.getInstance().logEvent(ctx, etName, eventValue);
        }

        if (hasToutiao) {
            PnLog.d(TAG, "Toutiao evtTrack" + etName);
            JSONObject paramsObj = new JSONObject();
            AppLog.onEventV3(etName, paramsObj);
        }

        PnLog.d(TAG, "firebase evtTrack -start- " + etName);
        Bundle bundle = new Bundle();

        // Uses a fresh getInstance lookup rather than the cached field, with an empty bundle.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        firebaseAnalytics.logEvent(etName, bundle);

        PnLog.d(TAG, "firebase evtTrack -end- " + etName);

        PnLog.d(TAG, "evtTrack end");
    }

    /**
     * Returns true once it has sent a mapped event. Substring rules are checked before the
     * exact-name switch, and "stdspend" is tested before "dupspend". For example, "stdspend30"
     * sends Facebook "Donate" and then "stdspend30", and sends "stdspend30" to AppsFlyer, Firebase
     * and Toutiao.
     */
    private static Boolean eventTrackTransferred(Activity ctx, String etName) {
        //======以下为逻辑事件转Fb,FireBase,Appsflyer与头条的事件======

        if (!etName.isEmpty() && etName.contains("stdspend")) {
            FacebookHelper.getInstance().evtTrackTransferred("Donate");
            FacebookHelper.getInstance().evtTrackTransferred(etName);
            evtTrackTransferredAppsFlyer(ctx, etName);
            evtTrackTransferredFirebase(ctx, etName);
            evtTrackTransferredToutiao(ctx, etName);
            return true;
        } else if (!etName.isEmpty() && etName.contains("dupspend")) {
            FacebookHelper.getInstance().evtTrackTransferred("FindLocation");
            FacebookHelper.getInstance().evtTrackTransferred(etName);
            evtTrackTransferredAppsFlyer(ctx, etName);
            evtTrackTransferredFirebase(ctx, etName);
            evtTrackTransferredToutiao(ctx, etName);
            return true;
        } else {
            // Exact matches only: each case sends one Facebook name, one AppsFlyer name and one
            // Firebase name, and the original name to Toutiao. For example, "stdrate" becomes
            // fb_mobile_rate, af_rate, post_score and stdrate.
            switch (etName) {
                case "stdhour1":
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_payment_info");
                    evtTrackTransferredAppsFlyer(ctx, "af_add_payment_info");
                    evtTrackTransferredFirebase(ctx, "add_payment_info");
                    evtTrackTransferredToutiao(ctx, "stdhour1");
                    return true;
                case "stdlevel":
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_to_cart");
                    evtTrackTransferredAppsFlyer(ctx, "af_add_to_cart");
                    evtTrackTransferredFirebase(ctx, "add_to_cart");
                    evtTrackTransferredToutiao(ctx, "stdlevel");
                    return true;
                case "stdhour3":
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_add_to_wishlist");
                    evtTrackTransferredAppsFlyer(ctx, "af_add_to_wishlist");
                    evtTrackTransferredFirebase(ctx, "add_to_wishlist");
                    evtTrackTransferredToutiao(ctx, "stdhour3");
                    return true;
                case "stdexhausted":
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_content_view");
                    evtTrackTransferredAppsFlyer(ctx, "af_content_view");
                    evtTrackTransferredFirebase(ctx, "select_content");
                    evtTrackTransferredToutiao(ctx, "stdexhausted");
                    return true;
                case "stdstaminapurchase":
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_initiated_checkout");
                    evtTrackTransferredAppsFlyer(ctx, "af_initiated_checkout");
                    evtTrackTransferredFirebase(ctx, "select_promotion");
                    evtTrackTransferredToutiao(ctx, "stdstaminapurchase");
                    return true;
                case "stdrechargeprompt":
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_search");
                    evtTrackTransferredAppsFlyer(ctx, "af_search");
                    evtTrackTransferredFirebase(ctx, "search");
                    evtTrackTransferredToutiao(ctx, "stdrechargeprompt");
                    return true;
                case "stdrecharge":
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_spent_credits");
                    evtTrackTransferredAppsFlyer(ctx, "af_spent_credits");
                    evtTrackTransferredFirebase(ctx, "spend_virtual_currency");
                    evtTrackTransferredToutiao(ctx, "stdrecharge");
                    return true;
                case "stdmonthly":
                    FacebookHelper.getInstance().evtTrackTransferred("Subscribe");
                    evtTrackTransferredAppsFlyer(ctx, "af_share");
                    evtTrackTransferredFirebase(ctx, "share");
                    evtTrackTransferredToutiao(ctx, "stdmonthly");
                    return true;
                case "stdlackofdiamonds":
                    FacebookHelper.getInstance().evtTrackTransferred("Schedule");
                    evtTrackTransferredAppsFlyer(ctx, "af_customer_segment");
                    evtTrackTransferredFirebase(ctx, "view_item_list");
                    evtTrackTransferredToutiao(ctx, "stdlackofdiamonds");
                    return true;
                case "stdrate":
                    FacebookHelper.getInstance().evtTrackTransferred("fb_mobile_rate");
                    evtTrackTransferredAppsFlyer(ctx, "af_rate");
                    evtTrackTransferredFirebase(ctx, "post_score");
                    evtTrackTransferredToutiao(ctx, "stdrate");
                    return true;
                case "stdtransaction":
                    FacebookHelper.getInstance().evtTrackTransferred("AdClick");
                    evtTrackTransferredAppsFlyer(ctx, "af_ad_click");
                    evtTrackTransferredFirebase(ctx, "view_item");
                    evtTrackTransferredToutiao(ctx, "stdtransaction");
                    return true;
            }
        }
        // Names that match no rule return false, so evtTrack sends them through its generic path.
        return false;
    }

    /**
     * AppsFlyer gets an empty value map and nothing is sent unless hasAppsFlyer is set.
     */
    private static void evtTrackTransferredAppsFlyer(Activity ctx, String etName) {
        PnLog.d(TAG, "evtTrackTransferredAppsFlyer:" + etName);
        if (hasAppsFlyer) {
            PnLog.d(TAG, "evtTrack AppsFlyer: " + etName);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            AppsFlyerLib.getInstance().logEvent(ctx, etName, eventValue);
        }
    }

    /**
     * The activity is not used; AppLog is called only when hasToutiao is set, with an empty JSON
     * object.
     */
    private static void evtTrackTransferredToutiao(Activity ctx, String etName) {
        PnLog.d(TAG, "evtTrackTransferredToutiao:" + etName);
        if (hasToutiao) {
            PnLog.d(TAG, "evtTrack Toutiao: " + etName);
            JSONObject paramsObj = new JSONObject();
            AppLog.onEventV3(etName, paramsObj);
        }
    }

    private static void evtTrackTransferredFirebase(Activity ctx, String etName) {
        PnLog.d(TAG, "evtTrackTransferredFirebase:" + etName);
        PnLog.d(TAG, "evtTrack firebase: " + etName);
        // Firebase is called with no parameters and without checking any flag, using a fresh
        // getInstance on the activity.
        FirebaseAnalytics.getInstance(ctx).logEvent(etName, null);
    }

    /**
     * Reads the config on every call rather than using the cached flag, so it reflects the current
     * toutiao_appid value.
     */
    public static boolean hasToutiaoConfig() {
        String toutiao_appid = PnConfigParameterUtil.getConfig("toutiao_appid");
        return !TextUtils.isEmpty(toutiao_appid);
    }
}
