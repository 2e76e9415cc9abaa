/*
 * Public entry points of the SDK, each handing off to a helper: sign-out across the third-party
 * login helpers, account info read from the stored jwt, permission requests, cancelling local
 * notifications, QR scanning and rewarded ads. A permission request either answers at once, or
 * hands its listener to Api and opens PnMainActivity in permission mode. The answer then comes
 * later through Api.onRequestPermissionsResult.
 */
package com.pn.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.thirdHelper.AppLovinHelper;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.thirdHelper.ScanQRCodeHelper;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.thirdHelper.TencentHelper;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnJwtUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.workManagerPush.WorkManagerHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK 对外接口
 */
public class PnSDK {
    private static final String TAG = "PnSDK PnSDK";

    public interface PnScanQRListener {
        void onScanComplete(String result);
    }

    /**
     * 退出所有第三方登录，并清除保存的 jwt 与登录方式
     */
    public static void signOut(Activity activity) {
        PnLog.v(TAG, "**--signOut()--**");
        GoogleHelper.signOut(activity);
        // Wrapped so that a throw here doesn't stop the remaining providers from logging out or
        // the stored jwt and loginType from being cleared.
        try {
            FacebookHelper.getInstance().logout();
        } catch (Exception e) {
            // Facebook SDK 未初始化时 LoginManager 会抛出
            PnLog.e(TAG, "facebook logout fail: " + e.getMessage());
        }
        // Tencent logout depends on PnHelper.hasTencent, while the WeChat and TapTap logouts below
        // run unconditionally.
        if (PnHelper.hasTencent()) {
            TencentHelper.logout(activity);
        }
        WechatHelper.logout();
        TapHelper.logout();
        // Api.isSigned treats both a null and an empty jwt as not signed in, so getAccountInfo
        // returns null after this.
        PnSP.put("jwt", null);
        PnSP.put("loginType", null);
    }

    /**
     * 未登录返回 null
     */
    public static Map<String, Object> getAccountInfo() {
        if (!Api.isSigned()) {
            PnLog.d(TAG, "getAccountInfo: not signed, return null");
            return null;
        }
        // identifier, uid and provider come from the parsed jwt; the raw jwt string is added as
        // read from storage.
        PnJwtUtil.JwtInfo jwtInfo = PnJwtUtil.parseJwt();
        Map<String, Object> accountInfo = new HashMap<>();
        accountInfo.put("identifier", jwtInfo.getIdentifier());
        accountInfo.put("uid", jwtInfo.getUid());
        accountInfo.put("provider", jwtInfo.getProvider());
        accountInfo.put("jwt", PnSP.get("jwt", ""));
        return accountInfo;
    }

    /**
     * 请求权限：已全部授权立即 onSuccess；force 为 false 且有权限已被永久拒绝时立即 onFailed；
     * 否则打开权限页请求，结果经 Api.onRequestPermissionsResult 返回
     */
    public static void requestPermissions(Activity activity, IRequestPermissionsListener listener, boolean force, String... permissions) {
        PnLog.v(TAG, "requestPermissions: " + Arrays.toString(permissions) + " force: " + force);
        // Granted permissions are skipped. With force false, the first ungranted permission that
        // is denied for good fails the whole request before any page opens. For example, with
        // [CAMERA granted, RECORD_AUDIO denied for good], force false calls onFailed, while force
        // true opens the page.
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            allGranted = false;
            if (!force && Api.getInstance().isDeniedForGood(activity, permission)) {
                PnLog.d(TAG, "permission denied for good: " + permission);
                listener.onFailed();
                return;
            }
        }
        // Also true for an empty permissions array, which succeeds immediately.
        if (allGranted) {
            PnLog.d(TAG, "all permissions granted");
            listener.onSuccess();
            return;
        }
        // Api keeps only one pending listener, so a second request made before the first is
        // answered replaces it.
        Api.getInstance().setPermissionsListener(listener, permissions);
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", PnMainActivity.TYPE_PERMISSION);
        intent.putExtra("extra", "sdk");
        // The page receives the full array, including permissions that are already granted.
        intent.putExtra("permissions", permissions);
        activity.startActivity(intent);
    }

    /**
     * 取消本地通知，ids 为 null 时取消全部
     */
    public static void deleteNotifications(List<String> ids) {
        PnLog.v(TAG, "deleteNotifications: " + ids);
        WorkManagerHelper.cancel(ids);
    }

    public static void scanQRCode(Activity activity, PnScanQRListener listener, Object extra) {
        PnLog.v(TAG, "scanQRCode");
        ScanQRCodeHelper.openScanQRCode(activity, listener);
    }

    /**
     * extra 含 debug 时打开 AppLovin 调试界面，否则播放奖励广告
     */
    public static void showAdWithExtra(Activity activity, Map<String, Object> extra) {
        PnLog.v(TAG, "showAdWithExtra: " + extra);
        // Only the presence of the debug key matters, not its value; a null map plays the normal
        // ad.
        if (extra != null && extra.containsKey("debug")) {
            AppLovinHelper.getInstance(activity).showDebugAd(activity);
        } else {
            AppLovinHelper.getInstance(activity).showAd();
        }
    }
}
