/*
 * Wraps the Alibaba Cloud phone number auth SDK as a lazily created singleton. Its single token
 * listener routes results to whichever ILoginListener was stored last. login stores the listener
 * and requests a token with a 5000 ms timeout. The SDK answers through onTokenSuccess or
 * onTokenFailed with JSON strings, which parse turns into objects, falling back to an empty object
 * for malformed text.
 */
package com.pn.sdk.ali;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ResultCode;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.pn.sdk.thirdHelper.ILoginListener;
import com.pn.sdk.utils.PnLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阿里云号码认证（本机号码一键登录，atauth）
 */
public class AliMobileLoginHelper {
    private static final String TAG = "PnSDK AliMobileLoginHelper";
    private static final int TOKEN_TIMEOUT = 5000;

    private static AliMobileLoginHelper instance;
    private PhoneNumberAuthHelper mAuthHelper;
    private ILoginListener mLoginListener;

    /**
     * Lives as long as the singleton, so it reads mLoginListener when a callback fires rather than
     * capturing a listener up front.
     */
    private final TokenResultListener mTokenResultListener = new TokenResultListener() {
        @Override
        public void onTokenSuccess(String ret) {
            PnLog.d(TAG, "onTokenSuccess: " + ret);
            JSONObject json = parse(ret);
            String code = json.optString("code");
            // The success callback also fires when the auth page merely opens; that code returns
            // early, so only CODE_SUCCESS reports a login.
            if (TextUtils.equals(code, ResultCode.CODE_START_AUTHPAGE_SUCCESS)) {
                PnLog.d(TAG, "auth page started");
                return;
            }
            if (TextUtils.equals(code, ResultCode.CODE_SUCCESS) && mLoginListener != null) {
                String token = json.optString("token");
                // The same token is passed as both of the first two string arguments, with an
                // empty message.
                mLoginListener.onLoginResult(true, token, token, "");
            }
        }

        @Override
        public void onTokenFailed(String ret) {
            PnLog.e(TAG, "onTokenFailed: " + ret);
            if (mLoginListener != null) {
                // The msg field becomes the message; unparsable text yields an empty string
                // through parse's empty object.
                mLoginListener.onLoginResult(false, "", "", parse(ret).optString("msg"));
            }
        }
    };

    private AliMobileLoginHelper(Context context, String sdkInfo) {
        mAuthHelper = PhoneNumberAuthHelper.getInstance(context, mTokenResultListener);
        mAuthHelper.setAuthSDKInfo(sdkInfo);
    }

    /**
     * 第一次调用时准备号码认证 SDK；listener 不为空时替换等待结果的回调
     */
    public static AliMobileLoginHelper getInstance(Context context, ILoginListener listener, String sdkInfo) {
        // sdkInfo takes effect only on the first call; later calls reuse the existing auth helper
        // and ignore their sdkInfo.
        if (instance == null) {
            PnLog.v(TAG, "init, sdkInfo set: " + !TextUtils.isEmpty(sdkInfo));
            instance = new AliMobileLoginHelper(context, sdkInfo);
        }
        if (listener != null) {
            instance.mLoginListener = listener;
        }
        return instance;
    }

    /**
     * 请求登录 token；成功时 openid 为认证服务返回的 token
     */
    public void login(Activity activity, ILoginListener listener) {
        PnLog.v(TAG, "login()");
        mLoginListener = listener;
        mAuthHelper.getLoginToken(activity, TOKEN_TIMEOUT);
    }

    /**
     * Malformed JSON is logged and becomes an empty object, so the optString calls on it return
     * empty strings.
     */
    private static JSONObject parse(String ret) {
        try {
            return new JSONObject(ret);
        } catch (JSONException e) {
            PnLog.e(TAG, "parse fail: " + ret);
            return new JSONObject();
        }
    }
}
