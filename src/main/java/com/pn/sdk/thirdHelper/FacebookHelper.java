/*
 * Wraps the Facebook SDK for login, link and photo sharing, and app-event logging, behind a
 * singleton created on first use. The constructor reads the app id from a string resource and
 * creates the CallbackManager only when that id is non-empty; most logging methods also return
 * early on an empty id. Login and both share methods register callbacks on that one
 * CallbackManager and then open a Facebook screen, so the host activity must pass its results to
 * onActivityResult before any listener is called. Each event method builds a new AppEventsLogger,
 * and some first ask PnEventHelper whether to skip the event. Instagram sharing is static: it
 * writes a JPEG to the external cache and sends it through a FileProvider URI.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnHelper;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnMessage;
import com.pn.sdk.utils.PnUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class FacebookHelper {

    private static final String TAG = "PnSDK FacebookHelper";

    /**
     * Set by the first getInstance call and never cleared in this class, so the app id read then
     * stays fixed afterwards.
     */
    private static FacebookHelper instance = null;
    private String facebookAppId;
    /**
     * Null when the app id was empty at construction; login and the share methods pass it on as
     * is, and onActivityResult skips it when null.
     */
    private CallbackManager callbackManager;
    private ProfileTracker profileTracker;

    public static FacebookHelper getInstance() {
        if (instance == null) {
            instance = new FacebookHelper();
        }
        return instance;
    }

    private FacebookHelper() {
        // The id is looked up as a resource named "facebook_appid" through PnHelper.getIdentifier,
        // a different source from the config lookup in getFacebookAppId, so the two can disagree.
        facebookAppId = PnApplication.mPnApplication.getString(PnHelper.getIdentifier("facebook_appid", "string"));
        if (!TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId not empty,callbackManager create()");
            callbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * Static config lookup that does not touch the instance field or create the singleton.
     */
    public static String getFacebookAppId() {
        return PnConfigParameterUtil.getConfig("facebook_appid");
    }

    public static boolean hasFacebookAppId() {
        return !TextUtils.isEmpty(getFacebookAppId());
    }

    public String getVersion() {
        String versionName = "";
        // An empty app id yields an empty version string instead of asking the SDK.
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, getVersion false! ");
        } else {
            versionName = FacebookSdk.getSdkVersion();
            PnLog.d(TAG, "facebook >> Version：" + versionName);
        }
        return versionName;
    }

    public void login(Activity ctx, final ILoginListener listener) {
        PnLog.d(TAG, "facebook login");
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A current token that has not expired, together with a cached Profile, reports success
        // with that profile's id without opening the login screen.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {
            Profile user = Profile.getCurrentProfile();
            // With a valid token but no cached Profile, the code falls through to the full login
            // flow.
            if (user != null) {
                listener.onLoginResult(true, user.getId(), "", "");
                return;
            }
        }
        // A new callback bound to this call's listener is registered on each login; the result
        // only arrives once onActivityResult forwards the login request code to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                PnLog.d(TAG, "facebook login onSuccess");
                if (loginResult != null && loginResult.getAccessToken() != null) {
                    String userId = loginResult.getAccessToken().getUserId();
                    PnLog.d(TAG, "userId: " + userId);
                    // Success passes the user id with empty token and message strings; the token
                    // itself is not handed to the listener.
                    listener.onLoginResult(true, userId, "", "");
                } else {
                    PnLog.e(TAG, "loginResult is null ,return!");
                    // A result without an access token counts as a failure with a fixed message,
                    // and the session is cleared through logout.
                    listener.onLoginResult(false, "", "", "Facebook获取AccessToken异常！");
                    logout();
                }
            }

            @Override
            public void onCancel() {
                PnLog.d(TAG, "Facebook login onCancel");
                listener.onLoginResult(false, "", "", "");
            }

            @Override
            public void onError(FacebookException e) {
                PnLog.e(TAG, "Fabcebook onError: " + e.toString());
                if (e != null) {
                    listener.onLoginResult(false, "", "", e.getMessage());
                } else {
                    listener.onLoginResult(false, "", "", "Facebook 登录错误！");
                }
                //logout
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
            }
        });
        // Only the "public_profile" read permission is asked for.
        LoginManager.getInstance().logInWithReadPermissions(ctx, Arrays.asList("public_profile"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PnLog.d(TAG, "requestCode:" + requestCode);
        // Results are dropped when there is no app id or the SDK is not initialized, since there
        // is then no callback to deliver them to.
        if (TextUtils.isEmpty(facebookAppId) || !FacebookSdk.isInitialized()) {
            PnLog.e(TAG, "onActivityResult " + "facebookAppId is empty, or facebook not initialized! facebookAppId: "+facebookAppId);
            return;
        }
        // Only the SDK's login and share request codes are forwarded; any other code, such as
        // GoogleHelper's 9001, ends in the else branch.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() || requestCode == CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode()) {
            if(callbackManager!=null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            PnLog.d(TAG, "not facebook login or share ,return");
        }
    }

    public void logout() {
        PnLog.d(TAG, "facebook logout");
        LoginManager.getInstance().logOut();
    }

    public void completedRegistration() {
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, completedRegistration return! ");
            return;
        }
        PnLog.d(TAG, "completedRegistration");
        // When PnEventHelper reports this event name as tracked, nothing is logged to Facebook
        // here.
        if (PnEventHelper.getInstance().trackedEvent("fb_mobile_complete_registration")) {
            PnLog.d(TAG, "completedRegistration>> 取消统计：fb_mobile_complete_registration");
        } else {
            AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null).logEvent("fb_mobile_complete_registration");
        }
    }

    public void trackAccount(String svrId, Integer level) {
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, trackAccount return! ");
            return;
        }
        PnLog.d(TAG, "trackAccount: svrId:" + svrId + " level:" + level);
        AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null);
        // svrId is only written to the log; level is the event's value to sum, and a null level
        // throws NullPointerException when it is unboxed.
        logger.logEvent("fb_mobile_level_achieved", level);
    }

    public void trackLevel(Integer level) {
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, trackLevel return! ");
            return;
        }
        PnLog.d(TAG, "trackAccount level:" + level);
        // Same event as trackAccount but without a server id; a null level also fails on unboxing.
        AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null);
        logger.logEvent("fb_mobile_level_achieved", level);
    }

    public void evtCompletedTutorial() {
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, evtCompletedTutorial return! ");
            return;
        }
        PnLog.d(TAG, "evtCompletedTutorial");
        if (PnEventHelper.getInstance().trackedEvent("fb_mobile_tutorial_completion")) {
            PnLog.d(TAG, "evtCompletedTutorial>> 取消统计：fb_mobile_tutorial_completion");
        } else {
            // Logged with a value of 0.
            AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null).logEvent("fb_mobile_tutorial_completion", 0);
        }
    }

    public void evtUnlockedAchievement(String description) {
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, evtUnlockedAchievement return! ");
            return;
        }
        PnLog.d(TAG, "facebook evtUnlockedAchievement, description: " + description);
        AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null);
        // Two events are logged: the standard achievement event, then the description used as its
        // own event name.
        logger.logEvent("fb_mobile_achievement_unlocked");
        logger.logEvent(description);
    }

    public void evtTrackTransferred(String evtName) {
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, evtTrackTransferred return! ");
            return;
        }
        PnLog.d(TAG, "evtTrackTransferred:" + evtName);
        AppEventsLogger logger = AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null);
        logger.logEvent(evtName);
    }

    public void feedWithLink(Activity ctx, String message, String url, final IFeedListener listener) {
        // Without the Facebook app installed, a translated alert is shown and the listener is
        // never called.
        if(!PnUtils.isInstalled(ctx, "com.facebook.katana")){
            PnLog.d("FacebookHelper", "Facebook no installed");
            PnMessage.showMessageTranslate("ALERT_INSTALL_FB");
            return;
        }
        PnLog.d(TAG, "Facebook share link");
        // The SDK is initialized on demand before building the dialog; facebookFeedWithImage does
        // not take this step.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(ctx);
        }
        try {
            PnLog.d(TAG, "FacebookHelper---feedWithLink--- ");
            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                    .setQuote(message)
                    .setContentUrl(Uri.parse(url))
                    .build();
            ShareDialog shareDialog = new ShareDialog(ctx);
            // The share result is delivered through callbackManager, so the host must forward the
            // share request code via onActivityResult.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>(){
                @Override
                public void onSuccess(Sharer.Result result) {
                    // onError(null) signals success; "cancel" and "error" mark the other two
                    // outcomes.
                    listener.onError(null);
                    PnLog.d(TAG, "FacebookHelper-----share onSuccess---- ");
                }

                @Override
                public void onCancel() {
                    PnLog.d(TAG, "FacebookHelper-----share onCancel---- ");
                    listener.onError("cancel");
                }

                @Override
                public void onError(FacebookException e) {
                    if (e != null) {
                        e.printStackTrace();
                        PnLog.d(TAG, "FacebookHelper-----share onError---- message"+e.toString());
                    } else {
                        PnLog.d(TAG, "FacebookHelper-----share onError---- ");
                    }
                    listener.onError("error");
                }
            });
            shareDialog.show(shareLinkContent, ShareDialog.Mode.AUTOMATIC);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public void facebookFeedWithImage(Activity ctx, Bitmap image, final IFeedListener listener) {
        if(!PnUtils.isInstalled(ctx, "com.facebook.katana")){
            PnLog.d(TAG, "Facebook no installed");
            PnMessage.showMessageTranslate("ALERT_INSTALL_FB");
            return;
        }
        PnLog.d(TAG, "Facebook share pic");
        try {
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            ShareDialog shareDialog = new ShareDialog(ctx);
            // Same callback contract as feedWithLink: null means success, "cancel" or "error"
            // otherwise.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    PnLog.d(TAG, "FacebookHelper--share image onSuccess-- ");
                    listener.onError(null);
                }

                @Override
                public void onCancel() {
                    PnLog.d(TAG, "FacebookHelper--share image onCancel-- ");
                    listener.onError("cancel");
                }

                @Override
                public void onError(FacebookException e) {
                    e.printStackTrace();
                    if (e != null) {
                        PnLog.d(TAG, "FacebookHelper--share onError-- message" + e.getMessage());
                    } else {
                        PnLog.d(TAG, "FacebookHelper--share onError-- ");
                    }
                    listener.onError("error");
                }
            });
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and independent of the Facebook app id; returns with no message when external storage
     * is not mounted.
     */
    public static void instagramFeed(Activity ctx, Bitmap bitmap) {
        String type = "image/*";
        FileOutputStream fos = null;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        // The name is the current time in milliseconds plus ".jpeg", so each call writes a new
        // file, and this method deletes none of them.
        String path = ctx.getExternalCacheDir().toString() + "/" + System.currentTimeMillis() + ".jpeg";
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            // mkdir creates only the last directory level, not any missing parents.
            file.getParentFile().mkdir();
        }
        PnLog.d(TAG, "instagramFeed-file:" + path);
        try {
            fos = new FileOutputStream(file);
            // JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If the file cannot be opened, the method returns without sharing.
            return;
        }
        try {
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The authority must match a FileProvider declared in the manifest; otherwise
        // getUriForFile throws IllegalArgumentException.
        String authority = PnUtils.getFileproviderAuthorities();
        PnLog.d(TAG, "fileprovider authority: " + authority);
        Uri uri = FileProvider.getUriForFile(ctx, authority, file);
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Limiting the intent to the Instagram package makes resolveActivity return null when that
        // app is missing, which shows the install alert.
        intent.setPackage("com.instagram.android");
        if (ctx.getPackageManager().resolveActivity(intent, 0) != null) {
            ctx.startActivity(Intent.createChooser(intent, "Share to"));
        } else {
            PnLog.d(TAG, "instagram no installed");
            PnMessage.showMessageTranslate("ALERT_INSTALL_INSTAGRAM");
        }
    }

    public void appEventNameRated() {
        if (TextUtils.isEmpty(facebookAppId)) {
            PnLog.d(TAG, "facebookAppId is empty, appEventNameRated return! ");
            return;
        }
        PnLog.d(TAG, "appEventNameRated");
        if (PnEventHelper.getInstance().trackedEvent("fb_mobile_rate")) {
            PnLog.d(TAG, "appEventNameRated>> 取消统计：fb_mobile_rate");
        } else {
            // Logged with a value of 0 and no parameters.
            AppEventsLogger.newLogger(PnApplication.mPnApplication, facebookAppId, null).logEvent("fb_mobile_rate", 0, null);
        }
    }
}
