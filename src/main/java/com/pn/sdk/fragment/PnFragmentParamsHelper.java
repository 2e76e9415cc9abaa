/*
 * Builds the argument Bundles for each web page Fragment from launch Intents. Each public method
 * picks an HTML page under JsApi.HTML_BASE_PATH, a type constant from PnMainActivity and a payload
 * string, then passes them to createParams, which writes url, type, an optional result and
 * openBilling. Among the createParams callers, only the main and payment pages set openBilling
 * true. getOpenUrlParams builds its Bundle directly with an external url and no result.
 */
package com.pn.sdk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.wrappWebview.JsApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各页面 Fragment 的参数：url、type、result（页面数据）、openBilling
 */
public class PnFragmentParamsHelper {
    private static final String TAG = "PnSDK PnFragmentParamsHelper";

    public static Bundle getMainParams() {
        return createParams("main.html", PnMainActivity.TYPE_MAIN, null, true);
    }

    /**
     * The payment page prefers the "result" extra and falls back to "extra" when result is null or
     * empty; if both are empty, no result key is written.
     */
    public static Bundle getPaymentParmas(Intent intent) {
        String result = intent.getStringExtra("result");
        if (TextUtils.isEmpty(result)) {
            result = intent.getStringExtra("extra");
        }
        return createParams("payment.html", PnMainActivity.TYPE_PAYMENT, result, true);
    }

    public static Bundle getAppReviewParams(Intent intent) {
        return createParams("appreview.html", PnMainActivity.TYPE_APP_REVIEW, intent.getStringExtra("extra"), false);
    }

    public static Bundle getNavigateParams(Intent intent) {
        String type = intent.getStringExtra("type");
        // Any type other than bugreport opens usercenter.html, but the type string itself is
        // passed on unchanged, even when it is null.
        String page = TextUtils.equals(type, PnMainActivity.TYPE_BUGREPORT) ? "bugreport.html" : "usercenter.html";
        return createParams(page, type, intent.getStringExtra("extra"), false);
    }

    public static Bundle getServiceParams(Intent intent) {
        return createParams("service.html", PnMainActivity.TYPE_OPEN_SERVICE, intent.getStringExtra("extra"), false);
    }

    public static Bundle getRequestLoginParams(Intent intent) {
        // The three login extras are packed into one JSON string so the page receives them as a
        // single result; JSONObject.put drops a key whose extra is null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("provider", intent.getStringExtra("provider"));
            jsonObject.put("openid", intent.getStringExtra("openid"));
            jsonObject.put("extra", intent.getStringExtra("extra"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createParams("requestlogin.html", PnMainActivity.TYPE_REQUEST_LOGIN, jsonObject.toString(), false);
    }

    public static Bundle getRequestSmsLoginParams(Intent intent) {
        return createParams("smslogin.html", PnMainActivity.TYPE_REQUEST_SMS_LOGIN, intent.getStringExtra("extra"), false);
    }

    public static Bundle getRequestPermissionParams(Intent intent) {
        // The permissions array is added beside the common keys rather than as the result string;
        // it is null when the Intent lacks it.
        Bundle bundle = createParams("permission.html", PnMainActivity.TYPE_PERMISSION, null, false);
        bundle.putStringArray("permissions", intent.getStringArrayExtra("permissions"));
        return bundle;
    }

    public static Bundle getOpenUrlParams(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putString("url", intent.getStringExtra("openUrl"));
        bundle.putString("type", PnMainActivity.TYPE_OPEN_URL);
        // 与 JsApi 302 打开的新页面一致（BaseFragment 默认可支付）
        bundle.putBoolean("openBilling", true);
        PnLog.d(TAG, "params: " + bundle);
        return bundle;
    }

    /**
     * result is stored only when non-empty, so pages can test for the key's absence; url is always
     * the base path plus the page name.
     */
    private static Bundle createParams(String page, String type, String result, boolean openBilling) {
        Bundle bundle = new Bundle();
        bundle.putString("url", JsApi.HTML_BASE_PATH + page);
        bundle.putString("type", type);
        if (!TextUtils.isEmpty(result)) {
            bundle.putString("result", result);
        }
        bundle.putBoolean("openBilling", openBilling);
        PnLog.d(TAG, "params: " + bundle);
        return bundle;
    }
}
