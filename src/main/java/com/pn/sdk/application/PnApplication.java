/*
 * Boots an SDK from the process's Application object. initPnProvider reads the bundled config JSON
 * and starts AppsFlyer, third-party data helpers, a native library and Alibaba cloud push. It also
 * records the launcher activity's class name and requests multilingual text. Lifecycle callbacks
 * count started activities to tell foreground from background, and on foreground they start a
 * two-minute tick that loads anti-addiction and alive pages in headless PnWebViews. They also keep
 * weak references to created activities so exitApp can finish them. All members share static state
 * (handler, activityCount, isForground, repay, sActivity, addictionList, disableFcmDialogNum), and
 * initPnProvider must run first because the other methods use mPnApplication.
 */
package com.pn.sdk.application;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bytedance.applog.AppLog;
import com.pn.sdk.PnSDK;
import com.pn.sdk.R;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.thirdHelper.DataHelper;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declaring this class as the manifest application runs initPnProvider from onCreate; a host with
 * its own Application subclass can call initPnProvider itself instead.
 */
public class PnApplication extends Application {
    private static final String TAG = "PnSDK PnApplication";

    /**
     * Set by initPnProvider and stays null before it; the tick, onAlive and the push setup all
     * build on it.
     */
    public static Application mPnApplication;
    /**
     * Holds the raw config text under the key "config".
     */
    public static Map<String, String> tempCache = new HashMap<>();
    /**
     * Stays null when the config text is not valid JSON, because the JSONException is only
     * printed.
     */
    public static JSONObject configJSONObject;
    /**
     * Counts distinct disable_fcm_dialog URLs accepted by checkAntiAddiction that
     * checkRestartAntiAddiction has not yet matched.
     */
    public static int disableFcmDialogNum = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class, and
     * tickRunnable runs on that thread.
     */
    private static Handler handler = new Handler();

    /**
     * 120000 ms, so one tick every two minutes.
     */
    private static final int TICK_INTERVAL = 120000;
    /**
     * Once posted, the runnable reposts itself at its end, so it keeps running every two minutes
     * until removeCallbacks drops the pending post in onActivityStopped or pauseDelayed.
     */
    private static final Runnable tickRunnable= new Runnable() {
        @Override
        public void run() {
            PnLog.v(TAG, "执行定时任务");
            if (PnUtils.isAntiaddiction()) {
                PnLog.d(TAG, "防沉迷检查");
                // A new webview is built on each tick with an empty onPageData; the page talks
                // back only through the JsApi bridge added next.
                PnWebView webView = new PnWebView(mPnApplication) {
                    @Override
                    public void onPageData() {

                    }
                };
                webView.addJavascriptInterface(new JsApi(webView,null), JsApi.PNSDK_NATIVE);
                webView.loadUrl(JsApi.HTML_BASE_PATH + "antiaddiction.html");
            }
            // Runs on each tick whether or not the anti-addiction check ran.
            onAlive();

            // Inside the anonymous class, this is the same instance as tickRunnable, so
            // removeCallbacks(tickRunnable) cancels this repost.
            handler.postDelayed(this,TICK_INTERVAL);
        }
    };
    /**
     * Cancels only a pending tick, which stops the cycle because each run schedules the next.
     */
    private static void pauseDelayed() {
        PnLog.v(TAG, "**--pauseDelayed--**");
        if (handler != null) {
            PnLog.d(TAG, "pauseDelayed removeCallbacks");
            handler.removeCallbacks(tickRunnable);
        }
    }
    /**
     * Does nothing while in background; in that case onActivityStarted posts the tick on the next
     * foreground entry.
     */
    private static void restartDelayed() {
        PnLog.v(TAG, "**--restartDelayed--**");
        if (isForground && handler != null) {
            PnLog.d(TAG, "restartDelayed postDelayed");
            handler.postDelayed(tickRunnable, TICK_INTERVAL);
        }
    }

    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped.
     */
    private static int activityCount = 0;
    public static boolean isForground = false;
    /**
     * Set when a signed-in user brings the app back to the foreground; this class only ever sets
     * it to true.
     */
    public static boolean repay = false;
    /**
     * Weak references let finished activities be garbage collected while still being reachable for
     * exitApp; entries are added on create and removed on destroy.
     */
    private static ArrayList<WeakReference<Activity>> sActivity = new ArrayList<WeakReference<Activity>>();

    /**
     * Read from the config key "appflyer"; empty means AppsFlyer is skipped.
     */
    private static String AF_DEV_KEY;

    @Override
    public void onCreate() {
        super.onCreate();
        initPnProvider(this);
    }

    /**
     * Only logs and does no setup, so callers must use initPnProvider.
     */
    @Deprecated
    public static void onCreate(Application app) {
        PnLog.d(TAG, "api onCreate，Deprecated");
    }

    /**
     * The context is cast to Application, so callers must pass the application instance. The
     * lifecycle callbacks are registered here, so activities started before this call are not
     * counted in activityCount and not tracked in sActivity.
     */
    public static void initPnProvider(Context context) {
        PnLog.d(TAG, "api initPnProvider");
        // The cast throws ClassCastException when the context is not an Application.
        mPnApplication = (Application) context;

        //读取assets/config.json
        String configJson = PnUtils.getAssetsJson("pnsdk/config.json");
        PnLog.d(TAG, "configJson: " + configJson);
        // The same text is kept in memory and persisted under "localConfigJson".
        tempCache.put("config", configJson);
        PnSP.put("localConfigJson", configJson);
        try {
            configJSONObject = new JSONObject(configJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These run after the config has been stored, and before the lifecycle callbacks are
        // registered.
        initAppsFlyer();
        DataHelper.initialThirdParty(PnConfigParameterUtil.getConfig("channel"));
        mPnApplication.registerActivityLifecycleCallbacks(getLifecycleCallbacks());
        //初始化oaid
        try {
            PnLog.d(TAG, "初始化oaid");
            // A missing or broken library raises an Error such as UnsatisfiedLinkError, which the
            // catches below print, and startup goes on.
            System.loadLibrary("secsdk");
        } catch (NoClassDefFoundError e) {
            PnLog.e(TAG, "System.loadLibrary libmsaoaidsec.so not found!");
            e.printStackTrace();
        } catch (Exception e) {
            PnLog.e(TAG, "System.loadLibrary libmsaoaidsec.so fail!");
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        //初始化阿里云推送
        initCloudChannel(mPnApplication);

        // 读取主页面className
        try {
            PnLog.d(TAG, "获取主页面className");
            PackageManager packageManager = mPnApplication.getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(mPnApplication.getPackageName());
            // getLaunchIntentForPackage returns null when the package has no launcher activity;
            // the resulting NullPointerException is caught below and mainClassName is left
            // unwritten.
            ComponentName componentName = launchIntent.getComponent();
            String className = componentName.getClassName();
            if (!TextUtils.isEmpty(className)) {
                PnLog.d(TAG, "主页面className: " + className);
                // Lifecycle callbacks compare activity class names with this value to detect the
                // main page.
                PnSP.put("mainClassName", className);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //请求多语言
        Api.getInstance().requestMutilingualText();
    }

    /**
     * Returns before creating the listener or sending the guid when the key is empty.
     */
    private static void initAppsFlyer() {
        AF_DEV_KEY = PnConfigParameterUtil.getConfig("appflyer");
        PnLog.d(TAG, "AF_DEV_KEY: " + AF_DEV_KEY);
        if (TextUtils.isEmpty(AF_DEV_KEY)) {
            PnLog.e(TAG, "appflyer key is empty , initAppsFlyer return! ");
            return;
        }

        //Appsflyer初始化
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            // Each listener method only logs what AppsFlyer reports.
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {

                for (String attrName : conversionData.keySet()) {
                    PnLog.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                PnLog.d(TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {

                for (String attrName : conversionData.keySet()) {
                    PnLog.d(TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {

                PnLog.d(TAG, "error onAttributionFailure : " + errorMessage);
            }
        };

        // init registers the key and listener, and start then begins tracking with the
        // application.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, mPnApplication.getApplicationContext());
        AppsFlyerLib.getInstance().start(mPnApplication);
        if(PnUtils.isPrivateTrackLog()){
            PnLog.d(TAG, "AppsFlyerLib setDebugLog true");
            AppsFlyerLib.getInstance().setDebugLog(true);
        }
        // Example: a guid "ab-cd-12" becomes "abcd12"; replaceAll treats "-" as a regex that
        // matches only a literal hyphen.
        String guid = PnUtils.getGuid();
        //按要求处理guid，去除字符串中的“-”符号
        if (!TextUtils.isEmpty(guid)) {
            PnLog.d(TAG, "origin guid: " + guid);
            guid = guid.replaceAll("-", "");
            PnLog.d(TAG, "after parsing guid: " + guid);
            HashMap<String, Object> customDataMap = new HashMap<>();
            //发送AF的GUID
            customDataMap.put("ta_distinct_id", guid);
            // Attaches the stripped guid to AppsFlyer events under "ta_distinct_id".
            AppsFlyerLib.getInstance().setAdditionalData(customDataMap);
        }
    }

    /**
     * The whole body sits inside catch Throwable, so missing push classes, which throw
     * NoClassDefFoundError, are logged instead of crashing startup.
     */
    private static void initCloudChannel(final Context applicationContext) {
        PnLog.d(TAG, "ali cloud push, initCloudChannel");
        try {
            String alipushId = PnConfigParameterUtil.getConfig("alipush_id");
            String alipushSecret = PnConfigParameterUtil.getConfig("alipush_secret");
            PnLog.d(TAG, "alipushId:" + alipushId);
            PnLog.d(TAG, "alipushSecret set:" + !TextUtils.isEmpty(alipushSecret));
            // Push needs both the id and the secret; if either is empty, no channel is created and
            // push is not initialized.
            if (TextUtils.isEmpty(alipushId) || TextUtils.isEmpty(alipushSecret)) {
                PnLog.d(TAG, "alipush没有配置，return！");
                return;
            }

            // 适配Android8.0上的渠道
            createNotificationChannel(applicationContext);

            // The builder uses mPnApplication, which is the same object passed in here from
            // initPnProvider.
            PushInitConfig config = new PushInitConfig.Builder()
                    .application(mPnApplication)
                    .appKey(alipushId)
                    .appSecret(alipushSecret)
                    .build();
            // The factory must be initialized before getCloudPushService returns a usable service.
            PushServiceFactory.init(config);

            final CloudPushService pushService = PushServiceFactory.getCloudPushService();
            // Registration finishes asynchronously; only on success is the push device id saved as
            // "oneToken".
            pushService.register(applicationContext, new CommonCallback() {
                @Override
                public void onSuccess(String response) {
                    PnLog.d(TAG, "init cloudchannel success");
                    String deviceId = pushService.getDeviceId();
                    PnSP.put("oneToken", deviceId);
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    PnLog.d(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
                }
            });

            // 设置系统显示小图标
            int smallIconId = -1;
            // Reads the icon resource id from the manifest meta-data; -1 means the key is absent,
            // and then the push service keeps its default small icon.
            try {
                ApplicationInfo ai = mPnApplication.getPackageManager().getApplicationInfo(mPnApplication.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    smallIconId = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon", -1);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (smallIconId != -1) {
                pushService.setNotificationSmallIcon(smallIconId);
            }
        } catch (Throwable t) {
            PnLog.e(TAG, "初始化ali失败，检查是否缺少包！");
            t.printStackTrace();
        }
    }

    //大于Android8.0的版本支持Notification Channel
    private static void createNotificationChannel(Context applicationContext) {
        // Notification channels exist only from Android 8.0 (API 26); on older versions this
        // method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PnLog.d(TAG, "**--createNotificationChannel()--**");
            //建立NotificationChannel
            NotificationManager mNotificationManager = (NotificationManager) applicationContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Creating a channel with an existing id is allowed; the system keeps the user's
            // settings for that channel.
            String id = "ALI";
            CharSequence name = "ali push";
            String description = "";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            //设置通知出现时的闪灯
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // 设置通知出现时的震动（如果 android 设备支持的话）
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * One instance is registered per initPnProvider call, and every activity in the process
     * reports through it.
     */
    private static ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                PnLog.v(TAG, "Lifecycle>>> onActivityCreated: " + activity.getLocalClassName());
                add(activity);
                // Multilingual text is requested again on each activity creation, not only at
                // startup.
                Api.getInstance().requestMutilingualText();
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                PnLog.v(TAG, "Lifecycle>>> onActivityStarted: " + activity.getLocalClassName());
                // activityCount counts activities between onStart and onStop. Only the 0-to-1
                // transition, tracked by isForground, counts as entering the foreground.
                activityCount = activityCount + 1;
                if (!isForground) {
                    PnLog.i(TAG, "app into forground");
                    isForground = true;

                    /**
                     * 登陆后，切到后台后重新进入系统，调用支付页面获取重回时间时的登陆信息时机
                     * */
                    if(Api.isSigned()) {
                        repay = true;
                    }

                    /**
                     * 触发防沉迷检查逻辑
                     * */
                    if (handler != null) {
                        // The first anti-addiction tick fires two minutes after entering the
                        // foreground, while onAlive below runs at once.
                        handler.postDelayed(tickRunnable, TICK_INTERVAL);
                    }
                    onAlive();
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                PnLog.v(TAG, "Lifecycle>>> onActivityResumed: " + activity.getLocalClassName());
                /**
                 * 登陆后，切到后台后重新进入系统，调用支付页面获取重回时间时的登陆信息时机
                 * */
                if(activity.getComponentName().getClassName().equals(PnSP.get("mainClassName", ""))) {
                    PnLog.d(TAG, "主页面resumed!");
                    // onRePurchases runs when the main activity resumes while repay is set.
                    if(repay) {
                        PnLog.d(TAG, "主页面重回前台resumed!");
                        Api.onRePurchases(activity);
                    }

                    // AppLog resume and pause are reported only for the main activity and only
                    // when toutiao config is present, mirroring onActivityPaused.
                    if(DataHelper.hasToutiaoConfig()) {
                        PnLog.d(TAG, "has toudiao,AppLog.onResume()");
                        AppLog.onResume(activity);
                    }
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                PnLog.v(TAG, "Lifecycle>>> onActivityPaused: " + activity.getLocalClassName());

                // Paired with the AppLog.onResume call in onActivityResumed for the same main
                // activity.
                if(activity.getComponentName().getClassName().equals(PnSP.get("mainClassName", "")) && DataHelper.hasToutiaoConfig()) {
                    PnLog.d(TAG, "has toudiao,AppLog.onPause()");
                    AppLog.onPause(activity);
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                PnLog.v(TAG, "Lifecycle>>> onActivityStopped: " + activity.getLocalClassName());
                // Example: A started (1), B started on top (2), A stopped (1), so the app stays in
                // foreground; when B stops, the count is 0 and the tick is removed. Android starts
                // the new activity before stopping the old one, so switching activities does not
                // flip the state.
                activityCount = activityCount -1;
                if (!isForgroundAppValue()) {
                    isForground = false;
                    PnLog.e(TAG, "app into background ");
                    /**
                     * 触发防沉迷检查逻辑
                     * */
                    if (handler != null) {
                        handler.removeCallbacks(tickRunnable);
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                PnLog.v(TAG, "Lifecycle>>> onActivitySaveInstanceState: " + activity.getLocalClassName());
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                PnLog.v(TAG, "Lifecycle>>> onActivityDestroyed: " + activity.getLocalClassName());
                // getLocalClassName drops the application package prefix only for classes inside
                // that package, so it equals the fully qualified PnMainActivity name when the host
                // package differs.
                String className = activity.getLocalClassName();
                if(TextUtils.equals(className, PnMainActivity.class.getName())) {
                    // When the flag is true, the user is signed out and exitApp ends the process,
                    // so nothing below runs.
                    boolean privateEXITFlag = (boolean) PnSP.get("privateEXITFlag", false);
                    if(privateEXITFlag) {
                        PnLog.d(TAG, "onActivityDestroyed: exitApp! privateEXITFlag:" + true);
                        PnSDK.signOut(activity);
                        PnApplication.exitApp();
                    } else {
                        PnLog.d(TAG, "onActivityDestroyed, privateEXITFlag:" + false);
                    }

                    // The cast expects PnMainActivity to be an AppCompatActivity, and the fragment
                    // in R.id.frameLayout to be a BaseFragment.
                    FragmentManager manager = ((AppCompatActivity)activity).getSupportFragmentManager();
                    if( manager != null) {
                        BaseFragment baseFragment = (BaseFragment)manager.findFragmentById(R.id.frameLayout);
                        if(baseFragment != null && baseFragment.isHiddenClose()) {
                            String aaStatus = PnUtils.getAAStatus();
                            // The app exits only when the fragment closed itself through a hidden
                            // close and the anti-addiction status is "restricted".
                            if(aaStatus.equals("restricted")) {
                                PnLog.d(TAG, "onActivityDestroyed ，防沉迷状态，退出app！");
                                PnApplication.exitApp();

                            } else {
                                PnLog.d(TAG, "onActivityDestroyed ，不是防沉迷状态");
                            }
                        } else if(baseFragment != null ) {
                            PnLog.d(TAG, "onActivityDestroyed , baseFragment.isHiddenClose(): " + baseFragment.isHiddenClose());
                        } else {
                            PnLog.d(TAG, "onActivityDestroyed , baseFragment is null!");
                        }
                    } else {
                        PnLog.d(TAG, "fragmentManager is null");
                    }
                }
                // Runs last so the destroyed activity is still tracked while exitApp above
                // finishes activities.
                remove(activity);
            }
        };
    }

    /**
     * Asks for both permissions together with request code 0 when either is missing, and the
     * result goes to the activity's onRequestPermissionsResult; any exception is only printed.
     */
    private static void checkPermission(Activity activity) {
        PnLog.d(TAG, "checkPermission");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int phoneState = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
                int storage = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (phoneState != PackageManager.PERMISSION_GRANTED || storage != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True while at least one activity sits between onStart and onStop.
     */
    private static boolean isForgroundAppValue() {
        return activityCount>0 ? true: false;
    }

    /**
     * Null is ignored; each created activity gets its own entry.
     */
    private static void add(Activity act){
        if (act != null) {
            WeakReference<Activity>ref = new WeakReference<Activity>(act);
            sActivity.add(ref);
        }
    }

    /**
     * Matches by identity and stops at the first hit, so removing inside the loop does not skip
     * elements; entries whose referent was collected never match and stay in the list.
     */
    private static void remove(Activity act) {
        int len = sActivity.size();
        for (int i = 0; i < len; i++) {
            WeakReference<Activity> ref = sActivity.get(i);
            Activity tmp = ref.get();
            if (tmp == act) {
                sActivity.remove(ref);
                break;
            }
        }
    }

    /**
     * finish() is asynchronous, so System.exit(0) usually ends the process before those activities
     * run onDestroy.
     */
    public static void exitApp() {
        PnLog.v(TAG, "exitApp");
        int len = sActivity.size();
        for (int i = 0; i < len; i++) {
            WeakReference<Activity> ref = sActivity.get(i);
            Activity tmp = ref.get();
            if (tmp != null) {
                PnLog.d(TAG, "exitApp finish(): " + tmp.getLocalClassName());
                tmp.finish();
            }
        }
        if (sActivity != null && sActivity.size() > 0) {
            sActivity.clear();
        }
        System.exit(0);
    }

    /**
     * Holds the distinct warning URLs counted in disableFcmDialogNum, so a repeated URL is not
     * counted twice.
     */
    private static List<String> addictionList = new ArrayList<>();

    /**
     * Example: url1 gives count 1, pauses the tick and returns true; url1 again returns false;
     * url2 gives count 2. URLs without "disable_fcm_dialog" always return false.
     */
    public static boolean checkAntiAddiction(String url) {
        PnLog.v(TAG, "**--checkAntiAddiction--**");
        if(!TextUtils.isEmpty(url) && url.contains("disable_fcm_dialog")) {
            PnLog.d(TAG, "checkAntiAddiction contains: disable_fcm_dialog");
            //过滤多次相同的防沉迷警告类型
            if(!addictionList.contains(url)) {
                PnLog.d(TAG, "checkAntiAddiction , pauseDelayed!");
                addictionList.add(url);
                disableFcmDialogNum++;
                PnLog.d(TAG, "checkAntiAddiction , pauseDelayed , disableFcmDialogNum: " + disableFcmDialogNum);
                pauseDelayed();
                return true;
            }
        }
        return false;
    }
    /**
     * Example following that: the first call lowers the count to 1; the second lowers it to 0,
     * clears addictionList and restarts the tick. Calls at 0 return early, so the count never goes
     * below zero.
     */
    public static void checkRestartAntiAddiction() {
        PnLog.v(TAG, "**--checkRestartAntiAddiction--**");
        if (disableFcmDialogNum <= 0) {
            PnLog.v(TAG, "checkRestartAntiAddiction donot need checkRestart! disableFcmDialogNum: " + disableFcmDialogNum);
            return;
        }
        disableFcmDialogNum--;
        PnLog.d(TAG, "checkRestartAntiAddiction , closed addiction, disableFcmDialogNum: " + disableFcmDialogNum);
        if (disableFcmDialogNum <= 0) {
            addictionList.clear();
            PnLog.d(TAG, "checkRestartAntiAddiction , restartDelayed!");
            // Reposts only while in foreground; in background the next onActivityStarted restarts
            // the tick.
            restartDelayed();
        }

    }


    /**
     * Builds a fresh webview inside the Runnable passed to JsUtils.executeMain and loads
     * alive.html; it is called on each foreground entry and each tick.
     */
    private static void onAlive() {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.v(TAG, "onAlive()");
                PnWebView webView = new PnWebView(mPnApplication) {
                    @Override
                    public void onPageData() {

                    }
                };
                webView.addJavascriptInterface(new JsApi(webView,null), JsApi.PNSDK_NATIVE);
                webView.loadUrl(JsApi.HTML_BASE_PATH + "alive.html");
            }
        });
    }

}
