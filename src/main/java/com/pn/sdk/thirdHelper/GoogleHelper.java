/*
 * Runs Google Sign-In through static state shared by all callers. signIn builds or reuses a
 * GoogleSignInClient, remembers the listener, and starts the sign-in screen with a fixed request
 * code. The host activity must pass its results to onActivityResult, which reads the finished
 * sign-in task and reports exactly one outcome to the stored listener. signOut uses the same
 * client, building one without an ID token request if none exists.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;

public class GoogleHelper {

    private static final String TAG = "PnSDK GoogleHelper";

    /**
     * Request code for the sign-in screen; onActivityResult ignores every other code.
     */
    private static final int RC_SIGN_IN = 9001;

    private static GoogleSignInClient mGoogleSignInClient;
    /**
     * Only the listener from the most recent signIn receives the result, since each call replaces
     * it.
     */
    private static ILoginListener loginListener;

    /**
     * Starts from the games sign-in defaults; "idtoken" adds an ID token request for the server
     * client id read from config, and any other value, including the empty string from signOut,
     * asks only for the account id.
     */
    private static void initGoogleSignInClient(Activity ctx, String id_type) {
        GoogleSignInOptions gso = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        if (TextUtils.equals(id_type, "idtoken")) {
            String server_client_id = PnConfigParameterUtil.getConfig("google_service_client_id");
            gso = new GoogleSignInOptions.Builder(gso)
                    .requestIdToken(server_client_id)
                    .requestId()
                    .build();
        } else {
            gso = new GoogleSignInOptions.Builder(gso)
                    .requestId()
                    .build();
        }

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(ctx.getApplicationContext(), gso);
    }

    public static void signIn(Activity ctx, String id_type, @NonNull ILoginListener listener) {
        PnLog.d(TAG, "GooglHelper-->login");
        // A client that signOut or an earlier sign-in built may lack the ID token request, so an
        // "idtoken" sign-in always builds its own.
        if (mGoogleSignInClient == null || TextUtils.equals(id_type, "idtoken")) {
            initGoogleSignInClient(ctx, id_type);
        }
        loginListener = listener;
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result comes back to the host activity, which must hand it to onActivityResult.
        ctx.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public static void signOut(Activity activity) {
        if (mGoogleSignInClient == null) {
            // Signing out before any sign-in builds a client without the ID token request; the
            // outcome is only logged.
            initGoogleSignInClient(activity, "");
        }
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        PnLog.d(TAG, "Google signOut+++++" + task.isSuccessful());
                    }
                });
    }

    public static void onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
        PnLog.d(TAG, "requestCode:" + requestCode);
        if (requestCode != RC_SIGN_IN) {
            PnLog.d(TAG, "not google login return");
            return;
        }

        // A sign-in result that arrives when no listener has been stored is dropped.
        if (loginListener == null) {
            PnLog.e(TAG, "loginListener is null, return!");
            return;
        }

        // result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Google Sign In was successful ");
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    String openid = account.getId();
                    // The ID token is null unless the client was built with "idtoken", so callers
                    // get it only from that path.
                    String idToken = account.getIdToken();
                    // An account without an id is reported as a failure with a fixed message.
                    if (!TextUtils.isEmpty(openid)) {
                        loginListener.onLoginResult(true, openid, idToken, "");
                    } else {
                        loginListener.onLoginResult(false, "", "", "Google登录获取openid失败！");
                    }
                    PnLog.d(TAG, "GoogleHelper--------personId:" + openid);
                } else {
                    PnLog.e(TAG, "task is failed! " + "Google sign in failed ");
                    Exception exception = task.getException();
                    if (exception != null) {
                        PnLog.e(TAG, "task is failed! " + "Google sign in failed toString: " + exception.toString());
                        // "4:" means Play Game Service is unavailable on this device
                        String message = exception.getMessage();
                        // Only the exact messages "4: " or "4:" match; for example "4: " is
                        // reported as "4: Play Game Service unavailable".
                        if (!TextUtils.isEmpty(message) && (message.equals("4: ") || message.equals("4:"))) {
                            PnLog.d(TAG, "exception.getMessage() is  4: ");
                            loginListener.onLoginResult(false, "", "", exception.getMessage() + "Play Game Service unavailable");
                        } else {
                            PnLog.d(TAG, "exception.getMessage() is " + exception.getMessage());
                            loginListener.onLoginResult(false, "", "", exception.getMessage());
                        }
                    } else {
                        PnLog.e(TAG, "task is failed! " + "Google sign in failed exception is null! ");
                        // A failed task with no exception still reaches the listener, with a fixed
                        // message.
                        loginListener.onLoginResult(false, "", "", "Google登录发生未知异常.");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Google sign in failed");
                if (e != null) {
                    loginListener.onLoginResult(false, "", "", e.getMessage());
                } else {
                    loginListener.onLoginResult(false, "", "", "Google登录发生未知异常！");
                }
            }
        }
    }
}
