/*
 * Stand-in for the TapTap login SDK (com.taptap.sdk.TapLoginHelper), which the registry does not
 * serve. Called members only. Like a phone without the TapTap app, startTapLogin answers
 * onLoginError; when the app is installed it asks the app for sign-in through an activity result of
 * the calling activity and passes on what comes back (RESULT_OK with "access_token" and "openid",
 * or "error"; anything else is a cancel).
 */
package com.taptap.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Keeps all its state in static fields, so init and registerLoginCallback must be called first:
 * startTapLogin returns silently without a callback and reports an error without a client id. The
 * result handler stores the profile before it reports success, so getCurrentProfile already holds
 * the openid when onLoginSuccess runs, and logout clears only that profile.
 */
public class TapLoginHelper {
    public static final String SCOPE_PUBLIC_PROFILE = "public_profile";
    static final String TAPTAP_PACKAGE = "com.taptap";
    static final String ACTION_AUTHORIZE = "com.taptap.sdk.action.AUTHORIZE";

    private static String clientId;
    private static TapLoginResultCallback loginCallback;
    private static ActivityResultLauncher<Intent> launcher;
    private static Profile currentProfile;

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken accessToken);

        void onLoginCancel();

        void onLoginError(AccountGlobalError globalError);
    }

    /**
     * Returns a fixed string in this stub, unlike the TapTap SDK, which reports its own version.
     */
    public static String getSdkVersion() {
        return "0.0.0-standin";
    }

    public static void init(Context context, String id) {
        clientId = id;
    }

    public static void registerLoginCallback(TapLoginResultCallback callback) {
        loginCallback = callback;
    }

    public static void startTapLogin(Activity activity, String... scopes) {
        if (loginCallback == null) {
            return;
        }
        if (TextUtils.isEmpty(clientId)) {
            loginCallback.onLoginError(new AccountGlobalError("clientId is empty"));
            return;
        }
        try {
            activity.getPackageManager().getPackageInfo(TAPTAP_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            loginCallback.onLoginError(new AccountGlobalError("TapTap is not installed"));
            return;
        }
        if (!(activity instanceof ComponentActivity)) {
            loginCallback.onLoginError(new AccountGlobalError("activity can not receive the result"));
            return;
        }
        launcher = ((ComponentActivity) activity).getActivityResultRegistry().register("taptap_login",
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        launcher.unregister();
                        onAuthorizeResult(result.getResultCode(), result.getData());
                    }
                });
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.setPackage(TAPTAP_PACKAGE);
        intent.putExtra("client_id", clientId);
        intent.putExtra("scope", TextUtils.join(",", scopes));
        try {
            launcher.launch(intent);
        } catch (ActivityNotFoundException e) {
            launcher.unregister();
            loginCallback.onLoginError(new AccountGlobalError("TapTap can not sign in"));
        }
    }

    private static void onAuthorizeResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            loginCallback.onLoginCancel();
            return;
        }
        String error = data.getStringExtra("error");
        if (!TextUtils.isEmpty(error)) {
            loginCallback.onLoginError(new AccountGlobalError(error));
            return;
        }
        currentProfile = new Profile(data.getStringExtra("openid"));
        loginCallback.onLoginSuccess(new AccessToken(data.getStringExtra("access_token")));
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void logout() {
        currentProfile = null;
    }
}
