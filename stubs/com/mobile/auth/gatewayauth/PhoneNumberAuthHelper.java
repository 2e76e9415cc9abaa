/*
 * Stand-in for the Aliyun number authentication SDK (com.mobile.auth.gatewayauth.PhoneNumberAuthHelper),
 * which the registry does not serve. Called members only. Like a phone without a ready SIM card,
 * getLoginToken answers onTokenFailed with the reason; with one, it opens the SDK's authorisation
 * page through an activity result of the calling activity and passes on what comes back (RESULT_OK
 * with the operator's "token" extra: onTokenSuccess; anything else: user cancel).
 */
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one shared helper whose listener is replaced on each getInstance call, and setAuthSDKInfo
 * must come before getLoginToken. getLoginToken checks the stored info, then the SIM state, then
 * the activity, and each failure answers onTokenFailed with JSON. After a successful launch it
 * answers onTokenSuccess twice: first at once with the page-started code, then later with the
 * token from the result.
 */
public class PhoneNumberAuthHelper {
    static final String AUTH_PAGE = "com.mobile.auth.gatewayauth.LoginAuthActivity";

    private static PhoneNumberAuthHelper instance;
    private final Context context;
    private TokenResultListener listener;
    private String sdkInfo;
    private ActivityResultLauncher<Intent> launcher;

    private PhoneNumberAuthHelper(Context context) {
        this.context = context;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper(context.getApplicationContext());
        }
        instance.listener = listener;
        return instance;
    }

    public void setAuthSDKInfo(String info) {
        sdkInfo = info;
    }

    public void getLoginToken(Context activityContext, int timeout) {
        if (TextUtils.isEmpty(sdkInfo)) {
            answer(false, ResultCode.CODE_ERROR_ANALYZE_SDK_INFO, "sdk info is empty", "");
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            answer(false, ResultCode.CODE_ERROR_NO_SIM_FAIL, "no SIM card", "");
            return;
        }
        if (!(activityContext instanceof ComponentActivity)) {
            answer(false, ResultCode.CODE_ERROR_START_AUTHPAGE_FAIL, "auth page needs an activity", "");
            return;
        }
        launcher = ((ComponentActivity) activityContext).getActivityResultRegistry().register("gatewayauth_login",
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        launcher.unregister();
                        String token = result.getData() == null ? "" : result.getData().getStringExtra("token");
                        if (result.getResultCode() == Activity.RESULT_OK && !TextUtils.isEmpty(token)) {
                            answer(true, ResultCode.CODE_SUCCESS, "success", token);
                        } else {
                            answer(false, ResultCode.CODE_ERROR_USER_CANCEL, "user cancel", "");
                        }
                    }
                });
        try {
            launcher.launch(new Intent().setClassName(activityContext, AUTH_PAGE));
        } catch (ActivityNotFoundException e) {
            launcher.unregister();
            answer(false, ResultCode.CODE_ERROR_START_AUTHPAGE_FAIL, "auth page not found", "");
            return;
        }
        answer(true, ResultCode.CODE_START_AUTHPAGE_SUCCESS, "auth page started", "");
    }

    private void answer(boolean success, String code, String msg, String token) {
        if (listener == null) {
            return;
        }
        JSONObject ret = new JSONObject();
        try {
            ret.put("code", code);
            ret.put("msg", msg);
            ret.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (success) {
            listener.onTokenSuccess(ret.toString());
        } else {
            listener.onTokenFailed(ret.toString());
        }
    }
}
