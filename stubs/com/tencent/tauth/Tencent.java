// Stand-in for the Tencent QQ open SDK (not served by the registry). QQ sign-in is an outside app,
// so this answers as on a phone: login() without the QQ app (com.tencent.mobileqq) installed calls
// onError("QQ not installed"); with it installed, it starts QQ for result (REQUEST_LOGIN).
// onActivityResultData turns QQ's answer (RESULT_OK + JSON extra "key_response") into onComplete,
// RESULT_CANCELED into onCancel, anything else into onError, and keeps openid/token as the session
// until logout().
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tencent.connect.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String KEY_RESPONSE = "key_response";

    private static boolean sPermissionGranted;
    private static String sDeviceModel;
    private static Tencent sInstance;

    private final String appId;
    private String openId;
    private String accessToken;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static void setIsPermissionGranted(boolean granted, String model) {
        sPermissionGranted = granted;
        sDeviceModel = model;
    }

    /** Null when appId is empty; the same instance again for the same appId. */
    public static Tencent createInstance(String appId, Context context, String authorities) {
        if (TextUtils.isEmpty(appId)) {
            return null;
        }
        if (sInstance == null || !appId.equals(sInstance.appId)) {
            sInstance = new Tencent(appId);
        }
        return sInstance;
    }

    public void login(Activity activity, IUiListener listener, HashMap<String, Object> params) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(-1, "QQ not installed", QQ_PACKAGE + " is not installed"));
            return;
        }
        Intent intent = new Intent("action_login");
        intent.setPackage(QQ_PACKAGE);
        intent.putExtra("client_id", appId);
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                intent.putExtra(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        try {
            activity.startActivityForResult(intent, Constants.REQUEST_LOGIN);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-2, "QQ login not available", e.getMessage()));
        }
    }

    public void logout(Context context) {
        openId = null;
        accessToken = null;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != Constants.REQUEST_LOGIN || listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return;
        }
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(response)) {
            listener.onError(new UiError(-3, "no login response", "resultCode " + resultCode));
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad login response", e.getMessage()));
            return;
        }
        if (sInstance != null) {
            sInstance.openId = json.optString("openid", null);
            sInstance.accessToken = json.optString("access_token", null);
        }
        listener.onComplete(json);
    }
}
