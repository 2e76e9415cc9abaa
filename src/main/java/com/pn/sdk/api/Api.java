/*
 * Singleton behind the SDK's login, repurchase and permission flows. signIn dispatches by provider
 * name to the matching login helper, and requestLogin and onRePurchases open PnMainActivity in the
 * matching mode. Permission state is kept in three places: per-permission callbacks from
 * permission(); one PnSDK.requestPermissions listener with its permission array and the page
 * showing it; and a stored JSON array of permissions the user denied. That stored array, combined
 * with shouldShowRequestPermissionRationale, decides whether a permission is denied for good.
 * onRequestPermissionsResult receives the results and clears each waiter it answers.
 */
package com.pn.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.ali.AliMobileLoginHelper;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.fragment.PnPermissionFragment;
import com.pn.sdk.fragment.SingleFragmentManager;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.GoogleHelper;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.thirdHelper.TapHelper;
import com.pn.sdk.thirdHelper.TencentHelper;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.wechat.WechatHelper;
import com.pn.sdk.wrappWebview.JsApi;
import com.pn.sdk.wrappWebview.JsUtils;
import com.pn.sdk.wrappWebview.PnWebView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class Api {
    private static final String TAG = "PnSDK Api";

    public static final String SDK_VER = "1.0.14";

    private static final String KEY_DENIED_PERMISSIONS = "deniedPermissions";

    private static Api instance;

    // Api.permission 等待结果的回调，按权限名
    private final Map<String, IRequestPermissionResult> permissionResults = new HashMap<>();
    // PnSDK.requestPermissions 等待结果的请求（同一时间一个）
    private IRequestPermissionsListener permissionsListener;
    /**
     * Permission array of the pending listener; onRequestPermissionsResult answers that listener
     * only for a result whose permission is in this array.
     */
    private String[] listenerPermissions;
    /**
     * Page opened for the pending listener, closed when its result arrives.
     */
    private PnPermissionFragment permissionPage;

    public interface IRequestPermissionResult {
        void onResponseResult(int code);
    }

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized Api getInstance() {
        if (instance == null) {
            instance = new Api();
        }
        return instance;
    }

    public static boolean isSigned() {
        // Any non-String or empty stored value counts as not signed in.
        Object jwt = PnSP.get("jwt", "");
        return jwt instanceof String && !TextUtils.isEmpty((String) jwt);
    }

    /**
     * 登录用户回到前台：打开支付页面处理未完成的购买
     */
    public static void onRePurchases(Activity activity) {
        PnLog.v(TAG, "**--onRePurchases()--**");
        if (isSigned()) {
            Intent intent = new Intent(activity, PnMainActivity.class);
            intent.putExtra("type", PnMainActivity.TYPE_PAYMENT);
            activity.startActivity(intent);
        } else {
            PnLog.d(TAG, "onRePurchases: not signed");
        }
        // The repay flag is cleared whether or not the payment page was opened.
        PnApplication.repay = false;
    }

    public static String getAliAuthSdkinfo() {
        return PnConfigParameterUtil.getConfig("atauth_sdkinfo");
    }

    /**
     * 加载翻译页面，页面通过 tranlates 返回多语言文本
     */
    public void requestMutilingualText() {
        JsUtils.executeMain(new Runnable() {
            @Override
            public void run() {
                PnLog.v(TAG, "requestMutilingualText()");
                // Built inside JsUtils.executeMain with the application context, because no
                // activity is passed in.
                PnWebView webView = new PnWebView(PnApplication.mPnApplication);
                webView.addJavascriptInterface(new JsApi(webView, null), JsApi.PNSDK_NATIVE);
                webView.loadUrl(JsApi.HTML_BASE_PATH + "translate.html");
            }
        });
    }

    public void signIn(Activity activity, String provider, String extra, ILoginListener listener) {
        PnLog.v(TAG, "signIn: " + provider + " extra: " + extra);
        if (TextUtils.equals(provider, "google")) {
            GoogleHelper.signIn(activity, "idtoken", listener);
        } else if (TextUtils.equals(provider, "facebook")) {
            FacebookHelper.getInstance().login(activity, listener);
        } else if (TextUtils.equals(provider, "qq")) {
            // QQ is initialised on first use. The second null check catches an init that left
            // mTencent null and reports failure with empty strings instead of calling login.
            if (TencentHelper.mTencent == null) {
                TencentHelper.init(activity);
            }
            if (TencentHelper.mTencent == null) {
                PnLog.e(TAG, "qq not available (qq_appid?)");
                listener.onLoginResult(false, "", "", "");
                return;
            }
            TencentHelper.login(activity, listener);
        } else if (TextUtils.equals(provider, "wechat")) {
            WechatHelper.login(activity, listener);
        } else if (TextUtils.equals(provider, "atauth")) {
            // The listener goes to both getInstance and login, so it replaces any earlier atauth
            // listener either way.
            AliMobileLoginHelper.getInstance(activity, listener, getAliAuthSdkinfo()).login(activity, listener);
        } else if (TextUtils.equals(provider, "taptap")) {
            TapHelper.login(activity, listener);
        } else {
            // An unknown provider name fails through the listener instead of throwing.
            PnLog.e(TAG, "unknown provider: " + provider);
            listener.onLoginResult(false, "", "", "unknown provider: " + provider);
        }
    }

    /**
     * 第三方授权成功后打开 requestLogin 页面，由页面完成登录
     */
    public void requestLogin(Activity activity, String provider, String openid, String extra) {
        PnLog.v(TAG, "requestLogin: " + provider + " extra: " + extra);
        Intent intent = new Intent(activity, PnMainActivity.class);
        intent.putExtra("type", PnMainActivity.TYPE_REQUEST_LOGIN);
        intent.putExtra("provider", provider);
        intent.putExtra("openid", openid);
        intent.putExtra("extra", extra);
        activity.startActivity(intent);
    }

    /**
     * action 为 PERMIT 时请求权限，否则返回当前状态：0 已授权，100 已永久拒绝，-1 未授权
     */
    public void permission(Activity activity, String action, String permission, IRequestPermissionResult result) {
        PnLog.v(TAG, "permission: " + action + " " + permission);
        // A granted permission wins over the action: code 0 comes back even for PERMIT, and no
        // dialog is shown.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            result.onResponseResult(PackageManager.PERMISSION_GRANTED);
            return;
        }
        // For any action other than PERMIT, only the status is reported. A denied permission gives
        // 100 when it is stored as denied and no rationale is shown; otherwise it gives
        // PERMISSION_DENIED, which is -1.
        if (!TextUtils.equals(action, "PERMIT")) {
            if (isDeniedForGood(activity, permission)) {
                result.onResponseResult(100);
            } else {
                result.onResponseResult(PackageManager.PERMISSION_DENIED);
            }
            return;
        }
        // A second PERMIT for the same permission, made before the first is answered, replaces the
        // earlier callback in this map.
        permissionResults.put(permission, result);
        // The system answers the activity under PnMainActivity.PERMISSION_REQUEST_CODE. The stored
        // callback runs only once that answer reaches onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, PnMainActivity.PERMISSION_REQUEST_CODE);
    }

    public boolean isDeniedPermission(String permission) {
        return getDeniedPermissions().contains(permission);
    }

    /**
     * 已被拒绝且系统不再弹出授权框
     */
    public boolean isDeniedForGood(Activity activity, String permission) {
        // Both conditions are needed. A permission never asked for also shows no rationale, so
        // without the stored denial it would look permanently denied.
        return isDeniedPermission(permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public void saveDeniedPermission(String permission) {
        Set<String> denied = getDeniedPermissions();
        // Set.add returns false for a duplicate, so storage is rewritten only when a new
        // permission is added. LinkedHashSet keeps the stored JSON in the order of first denial.
        if (denied.add(permission)) {
            PnLog.d(TAG, "saveDeniedPermission: " + permission);
            PnSP.put(KEY_DENIED_PERMISSIONS, new JSONArray(denied).toString());
        }
    }

    private Set<String> getDeniedPermissions() {
        Set<String> denied = new LinkedHashSet<>();
        // Defaults to an empty JSON array when nothing is stored. A malformed value is logged and
        // yields only the entries collected before the failure.
        String json = (String) PnSP.get(KEY_DENIED_PERMISSIONS, "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                denied.add(array.getString(i));
            }
        } catch (JSONException e) {
            PnLog.e(TAG, "deniedPermissions parse fail: " + json);
        }
        return denied;
    }

    /**
     * PnSDK.requestPermissions 等待结果
     */
    public void setPermissionsListener(IRequestPermissionsListener listener, String[] permissions) {
        // Overwrites any earlier pending listener without calling it.
        permissionsListener = listener;
        listenerPermissions = permissions;
    }

    /**
     * 权限页（PnPermissionFragment）显示时记录自己，结果返回时关闭
     */
    public void setPermissionPage(PnPermissionFragment page) {
        permissionPage = page;
    }

    /**
     * 权限结果（PnMainActivity 请求码 50001）：code 0 已授权，100 已永久拒绝，其他为拒绝
     */
    public void onRequestPermissionsResult(String permission, int code) {
        PnLog.v(TAG, "onRequestPermissionsResult: " + permission + " code: " + code);
        // remove ensures each permission() callback fires at most once.
        IRequestPermissionResult result = permissionResults.remove(permission);
        if (result != null) {
            result.onResponseResult(code);
        }
        // Matches any one permission of the pending array. For example, with [CAMERA,
        // RECORD_AUDIO] pending, a CAMERA result with code 0 calls onSuccess without waiting for
        // RECORD_AUDIO.
        if (permissionsListener != null && Arrays.asList(listenerPermissions).contains(permission)) {
            IRequestPermissionsListener listener = permissionsListener;
            PnPermissionFragment page = permissionPage;
            // The pending fields are cleared before the callbacks run, so a listener that starts a
            // new request from onSuccess or onFailed keeps that new request.
            permissionsListener = null;
            listenerPermissions = null;
            permissionPage = null;
            closePermissionPage(page);
            // Only code 0 succeeds; 100 and every other value go to onFailed.
            if (code == PackageManager.PERMISSION_GRANTED) {
                listener.onSuccess();
            } else {
                listener.onFailed();
            }
        }
    }

    private void closePermissionPage(PnPermissionFragment page) {
        // Nothing is closed when there is no page or no manager. The activity finishes only when
        // removing the page leaves no fragments.
        SingleFragmentManager manager = page == null ? null : page.getSingleFragmentManager();
        if (manager != null) {
            PnLog.d(TAG, "close permission page");
            manager.removeFragment(page);
            if (manager.getFragmentNum() == 0) {
                manager.finishActivity();
            }
        }
    }
}
