/*
 * Static helpers the SDK shares: asset reading, a persisted install GUID, translation lookup, an
 * exit dialog and browser launches, a payment broadcast, sign-in activity tracking, and device and
 * app fields grouped for JsApi.params(). Most values come from PnConfigParameterUtil, from PnSP
 * strings such as guid, language, oaid, fcmToken and translateContent, or from the application in
 * PnApplication.mPnApplication, so that must be set first. Most lookups catch failures, log them
 * and return "", 0, false or "none".
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationManagerCompat;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.BaseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public class PnUtils {
    private static final String TAG = "PnSDK PnUtils";

    public static long lastClick = 0;
    /**
     * A weak reference, so tracking the sign-in activity here does not keep it alive after it is
     * destroyed.
     */
    private static WeakReference<Activity> signActivity;

    /**
     * 读取 assets 下的文件，失败返回 ""
     */
    public static String getAssetsJson(String path) {
        StringBuilder builder = new StringBuilder();
        try {
            InputStream is = PnApplication.mPnApplication.getAssets().open(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line gets a trailing '\n', so the result ends with a newline even when the
                // file does not.
                builder.append(line).append('\n');
            }
            // Closing the reader also closes the asset stream beneath it.
            reader.close();
        } catch (Exception e) {
            PnLog.e(TAG, "getAssetsJson(" + path + ") exception: " + e.getMessage());
            return "";
        }
        return builder.toString();
    }

    /**
     * 首次生成UUID并保存在SP "guid"
     */
    public static String getGuid() {
        // The GUID is generated once and persisted, so the same value returns until app data is
        // cleared; an empty stored value counts as missing and is replaced.
        String guid = (String) PnSP.get("guid", "");
        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString();
            PnSP.put("guid", guid);
            PnLog.d(TAG, "getGuid, new guid: " + guid);
        }
        return guid;
    }

    public static boolean isPrivateTrackLog() {
        return PnLog.isOutLog;
    }

    /**
     * 防沉迷状态（页面通过 save 保存在 SP "aastatus"）
     */
    public static String getAAStatus() {
        return (String) PnSP.get("aastatus", "");
    }

    /**
     * Anti-addiction counts as on whenever any non-empty status has been saved; the status content
     * is not inspected.
     */
    public static boolean isAntiaddiction() {
        return !TextUtils.isEmpty(getAAStatus());
    }

    /**
     * 退出游戏确认框
     */
    public static void isExitGame(Activity activity) {
        if (activity == null) {
            PnLog.e(TAG, "isExitGame, activity is null!");
            return;
        }
        // OK calls exit, which goes through PnApplication.exitApp, and cancel only dismisses. The
        // title is the translated ALERT_EXIT_GAME, or the key itself when no translation exists.
        new AlertDialog.Builder(activity)
                .setTitle(getTextTranslate("ALERT_EXIT_GAME", null))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PnLog.d(TAG, "isExitGame: ok, exit");
                        exit();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 用浏览器打开url
     */
    public static void startUrlByBrowser(Activity activity, String url, boolean newTask) {
        PnLog.d(TAG, "startUrlByBrowser: " + url);
        // Without an activity the application context is used, and NEW_TASK is then forced,
        // because starting an activity from a non-activity context needs it.
        Context context = activity != null ? activity : PnApplication.mPnApplication;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask || activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PnLog.e(TAG, "startUrlByBrowser, no activity for: " + url);
        }
    }

    /**
     * url 带 disable_close_btn 时隐藏关闭按钮
     */
    public static void checkCloseBtnStatus(BaseFragment fragment, String url) {
        // This is a substring match anywhere in the url, so "?disable_close_btn=0" also hides the
        // button; nothing here ever shows it again.
        if (fragment != null && !TextUtils.isEmpty(url) && url.contains("disable_close_btn")) {
            PnLog.d(TAG, "checkCloseBtnStatus: disable_close_btn");
            fragment.setHiddenClose(true);
        }
    }

    public static boolean isJSONObject(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // The string is parsed only to test it and the result is discarded; null or empty input is
        // never JSON.
        try {
            new JSONObject(str);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean isJSONArray(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        try {
            new JSONArray(str);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            PnLog.d(TAG, "isInstalled: " + pkg + " not installed");
            return false;
        }
    }

    /**
     * 支付结束广播，通知游戏
     */
    public static void sendPaymentEndBroadcast(String productid, String nonce, String orderid, String transactionid) {
        PnLog.d(TAG, "sendPaymentEndBroadcast: " + productid + " " + orderid + " " + transactionid);
        // A global broadcast with this action and four string extras; a game receives it by
        // registering a receiver for "PnSDKPaymentNotification".
        Intent intent = new Intent("PnSDKPaymentNotification");
        intent.putExtra("productid", productid);
        intent.putExtra("nonce", nonce);
        intent.putExtra("orderid", orderid);
        intent.putExtra("transactionid", transactionid);
        PnApplication.mPnApplication.sendBroadcast(intent);
    }

    /**
     * 多语言文本（SP "translateContent"），没有时返回key；args 依次替换 {0},{1}...
     */
    public static String getTextTranslate(String key, String[] args) {
        if (key == null) {
            return "";
        }
        // Example: with translateContent {"HI":"Hello {0}"} and args ["Tom"], key "HI" becomes
        // "Hello Tom". An unknown key "BYE" stays "BYE", and its placeholders are still replaced.
        String text = key;
        String content = (String) PnSP.get("translateContent", "");
        if (!TextUtils.isEmpty(content)) {
            try {
                // Corrupt stored JSON is logged and leaves text equal to the key.
                text = new JSONObject(content).optString(key, key);
            } catch (JSONException e) {
                PnLog.e(TAG, "getTextTranslate exception: " + e.getMessage());
            }
        }
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                // String.valueOf renders a null argument as "null"; placeholders numbered at or
                // beyond args.length stay as written.
                text = text.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return text;
    }

    /**
     * 配置 providers（json数组）是否包含 name
     */
    public static boolean containProvider(String name) {
        // Example: providers '["google","tap"]' with name "tap" gives true; a providers value that
        // is not a JSON array is logged and gives false.
        String providers = PnConfigParameterUtil.getConfig("providers");
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(providers)) {
            return false;
        }
        try {
            JSONArray array = new JSONArray(providers);
            for (int i = 0; i < array.length(); i++) {
                if (TextUtils.equals(name, array.optString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            PnLog.e(TAG, "containProvider exception: " + e.getMessage());
        }
        return false;
    }

    public static void addSignActivity(Activity activity) {
        // Only one sign-in activity is tracked, and a later call replaces the earlier reference.
        signActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Finishes the tracked activity if it is still alive and not already finishing, then clears
     * the reference either way, so a second call does nothing.
     */
    public static void finshSignActivity() {
        if (signActivity != null) {
            Activity activity = signActivity.get();
            if (activity != null && !activity.isFinishing()) {
                PnLog.d(TAG, "finshSignActivity: " + activity.getLocalClassName());
                activity.finish();
            }
            signActivity = null;
        }
    }

    public static void exit() {
        PnLog.d(TAG, "exit");
        PnApplication.exitApp();
    }

    /**
     * FileProvider lookups need this string to equal the authority declared for the provider in
     * the manifest.
     */
    public static String getFileproviderAuthorities() {
        return PnApplication.mPnApplication.getPackageName() + ".fileprovider";
    }

    // ---------------- JsApi.params() ----------------

    public static String getAppId() {
        return PnConfigParameterUtil.getConfig("appid");
    }

    public static String getAppKey() {
        return PnConfigParameterUtil.getConfig("appkey");
    }

    public static String getChannel() {
        return PnConfigParameterUtil.getConfig("channel");
    }

    public static String getLanguage() {
        // A language saved in PnSP takes precedence; otherwise the full default locale string,
        // e.g. "zh_CN", is used.
        String language = (String) PnSP.get("language", "");
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().toString();
        }
        return language;
    }

    public static String getPackageName() {
        return PnApplication.mPnApplication.getPackageName();
    }

    private static PackageInfo getPackageInfo(int flags) throws PackageManager.NameNotFoundException {
        return PnApplication.mPnApplication.getPackageManager().getPackageInfo(getPackageName(), flags);
    }

    public static String getAppName() {
        try {
            PackageManager pm = PnApplication.mPnApplication.getPackageManager();
            // loadLabel resolves the label resource or falls back to the package name; any
            // exception yields "".
            return String.valueOf(PnApplication.mPnApplication.getApplicationInfo().loadLabel(pm));
        } catch (Exception e) {
            PnLog.e(TAG, "getAppName exception: " + e.getMessage());
            return "";
        }
    }

    public static String getVersion() {
        try {
            // The app's own package is queried, and if NameNotFoundException is thrown the result
            // is "".
            return getPackageInfo(0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            PnLog.e(TAG, "getVersion exception: " + e.getMessage());
            return "";
        }
    }

    public static int getVersionCode() {
        try {
            return getPackageInfo(0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            PnLog.e(TAG, "getVersionCode exception: " + e.getMessage());
            return 0;
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceInfo() {
        return Build.MODEL;
    }

    public static String getDeviceId() {
        // ANDROID_ID from secure settings, with null mapped to "".
        String id = Settings.Secure.getString(PnApplication.mPnApplication.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The OAID, Firebase token and oneToken getters only read PnSP and return "" until other code
     * saves them.
     */
    public static String getOAID() {
        return (String) PnSP.get("oaid", "");
    }

    public static String getFbl() {
        DisplayMetrics dm = PnApplication.mPnApplication.getResources().getDisplayMetrics();
        // Pixel size from the current display metrics, e.g. "1080x2340"; width and height follow
        // the current orientation.
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getSyslang() {
        return Locale.getDefault().getLanguage();
    }

    public static String getFirebaseToken() {
        return (String) PnSP.get("fcmToken", "");
    }

    /**
     * 第一个签名的 SHA 摘要 base64
     */
    public static String getHashKey() {
        try {
            // Only the first signer counts; GET_SIGNATURES is the older flag that fills
            // PackageInfo.signatures.
            Signature[] signatures = getPackageInfo(PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // "SHA" selects SHA-1, whose 20-byte digest base64-encodes to 28 characters, with no
            // line breaks because of NO_WRAP.
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            PnLog.e(TAG, "getHashKey exception: " + e.getMessage());
            return "";
        }
    }

    public static boolean hasSimCard() {
        TelephonyManager tm = (TelephonyManager) PnApplication.mPnApplication.getSystemService(Context.TELEPHONY_SERVICE);
        // True only when the SIM is ready; absent, locked or unknown states all give false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static String getOneToken() {
        return (String) PnSP.get("oneToken", "");
    }

    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // No active network, or one that is not connected, gives "none".
            if (info == null || !info.isConnected()) {
                return "none";
            }
            // Any connected type other than Wi-Fi, including ethernet or VPN, is reported as
            // "mobile".
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        } catch (Exception e) {
            PnLog.e(TAG, "getNetworkType exception: " + e.getMessage());
            return "none";
        }
    }

    public static String getOperatorName(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Name of the registered network operator; "" when unavailable or after any exception.
            String name = tm == null ? null : tm.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Exception e) {
            PnLog.e(TAG, "getOperatorName exception: " + e.getMessage());
            return "";
        }
    }

    public static boolean fcmEnabled() {
        // Reports the app-level notification switch, the same setting goNotifactionSetting opens;
        // it does not check Firebase itself.
        return NotificationManagerCompat.from(PnApplication.mPnApplication).areNotificationsEnabled();
    }
}
