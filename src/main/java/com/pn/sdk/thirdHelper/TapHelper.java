/*
 * Runs a TapTap login and turns its callbacks into a single ILoginListener result. login reads
 * tap_client_id from config, initialises TapLoginHelper, registers the callback and only then
 * starts the login, so the callback is in place before any result. logout delegates to
 * TapLoginHelper.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.text.TextUtils;

import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;

/**
 * TapTap 登录
 */
public class TapHelper {
    private static final String TAG = "PnSDK TapHelper";

    public static String getTapVer() {
        return TapLoginHelper.getSdkVersion();
    }

    public static void login(Activity activity, final ILoginListener listener) {
        PnLog.v(TAG, "login()");
        String clientId = PnConfigParameterUtil.getConfig("tap_client_id");
        // A missing client id fails at once, with empty strings and no alert, before the TapTap
        // SDK is touched.
        if (TextUtils.isEmpty(clientId)) {
            PnLog.e(TAG, "tap_client_id not config, return!");
            listener.onLoginResult(false, "", "", "");
            return;
        }
        TapLoginHelper.init(activity.getApplicationContext(), clientId);
        TapLoginHelper.registerLoginCallback(new TapLoginHelper.TapLoginResultCallback() {
            @Override
            public void onLoginSuccess(AccessToken accessToken) {
                Profile profile = TapLoginHelper.getCurrentProfile();
                // Success also requires a profile with an openid; a null profile or an empty
                // openid is reported as a failed login.
                String openid = profile == null ? "" : profile.getOpenid();
                PnLog.d(TAG, "onLoginSuccess, openid: " + openid);
                if (TextUtils.isEmpty(openid)) {
                    listener.onLoginResult(false, "", "", "");
                    return;
                }
                listener.onLoginResult(true, openid, accessToken.access_token, "");
            }

            @Override
            public void onLoginCancel() {
                PnLog.d(TAG, "onLoginCancel");
                // Cancel is reported as a failure with an empty alert, so by its arguments alone
                // it looks the same as the missing-config case.
                listener.onLoginResult(false, "", "", "");
            }

            @Override
            public void onLoginError(AccountGlobalError globalError) {
                PnLog.e(TAG, "onLoginError: " + globalError.getMessage());
                // Only the error path passes a message, and it becomes the alert meant for the
                // user.
                listener.onLoginResult(false, "", "", globalError.getMessage());
            }
        });
        TapLoginHelper.startTapLogin(activity, TapLoginHelper.SCOPE_PUBLIC_PROFILE);
    }

    public static void logout() {
        PnLog.v(TAG, "logout()");
        TapLoginHelper.logout();
    }
}
