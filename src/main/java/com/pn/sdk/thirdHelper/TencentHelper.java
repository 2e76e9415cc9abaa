/*
 * Wraps the Tencent QQ SDK for login and logout. init reads the "qq_appid" config and creates the
 * shared Tencent instance. login stores the caller's ILoginListener in a static field and starts
 * the SDK login with loginListener. The host activity must pass its results to onActivityResult,
 * which hands REQUEST_LOGIN results back to the SDK with that same listener. BaseUiListener sends
 * every SDK outcome to doComplete: a success carries a JSONObject, while an empty response, error,
 * cancel or warning carries null. loginListener turns that into one onLoginResult call. login and
 * logout return early until init has created mTencent.
 */
package com.pn.sdk.thirdHelper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnLog;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ SDK接入
 */
public class TencentHelper{

    private static final String TAG = "PnSDK TencentHelper";

    /** 腾讯QQ授权Help **/
    public static Tencent mTencent;

    /**
     * SDK QQ登录回调
     */
    private static ILoginListener pnLoginListener;
    /**
     * 登录回调
     */
    static IUiListener loginListener = new BaseUiListener(){
        @Override
        protected void doComplete(JSONObject values) {
            PnLog.d(TAG, "qq loginListener , AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
            if (pnLoginListener == null) {
                PnLog.e(TAG, "pnLoginListener is null,return!");
                return;
            }
            // A null value stands for every failure path in BaseUiListener: an empty response,
            // error, cancel or warning.
            if (values == null) {
                PnLog.d(TAG, "qqLoginListener , values is null!");
                pnLoginListener.onLoginResult(false, "", "", "");
                return;
            }
            String ret ="";
            String access_token="";
            String openid="";

            // Missing keys stay "". A JSONException keeps whatever was read before it, so a
            // response without "ret" is reported as a failure.
            try{
                if (values.has("ret")) {
                    ret = values.getString("ret");
                }
                if (values.has("access_token")) {
                    access_token = values.getString("access_token");
                }
                if (values.has("openid")) {
                    openid = values.getString("openid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //0是成功
            if(ret.equals("0")){
                PnLog.d(TAG, "loginListener,ret 0");
                pnLoginListener.onLoginResult(true, openid, access_token,"");
            } else {
                PnLog.d(TAG, "loginListener,ret " + ret);
                pnLoginListener.onLoginResult(false, "", "", "");
            }
        }
    };

    public static void init(Activity activity) {
        PnLog.v(TAG,"init()");
        String appId = getAppId();
        if(TextUtils.isEmpty(appId)){
            PnLog.d(TAG,"appId is empty,return.");
            return;
        }
        //同意可以获取设备信息
        Tencent.setIsPermissionGranted(true, Build.MODEL);
        mTencent = Tencent.createInstance(appId, activity, "");
        if (mTencent==null){
            PnLog.e(TAG, "Tencent instance create fail!");
        }
    }

    /**
     * Returns "" rather than null when the key is missing, and init's isEmpty check stops on
     * either.
     */
    private static String getAppId() {
        PnLog.v(TAG,"**--getAppId()--**");

        String appId = PnConfigParameterUtil.getConfig("qq_appid");
        if (TextUtils.isEmpty(appId)){
            PnLog.e(TAG,"getAppId()>> not config qq appId , please check! return empty!");
            appId = "";
        }else{
            PnLog.i_permission(TAG,"appId :"+appId);
        }

        return appId;
    }

    public static void login(Activity activity, ILoginListener listener) {
        PnLog.v(TAG,"login()");
        if (mTencent==null){
            PnLog.d(TAG,"mTencent is null, return");
            return;
        }
        pnLoginListener = listener;

        PnLog.v(TAG,"isSessionValid false");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Only sensor-landscape activities set KEY_RESTORE_LANDSCAPE to false; other orientations
        // leave the key unset.
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            params.put(Constants.KEY_RESTORE_LANDSCAPE, false);
        }
        // Requests scope "all", turns off QR-code login and shows the download URL.
        params.put(Constants.KEY_SCOPE, "all");
        params.put(Constants.KEY_QRCODE,false);
        params.put(Constants.KEY_ENABLE_SHOW_DOWNLOAD_URL,true);
        mTencent.login(activity, loginListener, params);
    }

    public static void logout(Activity activity) {
        PnLog.v(TAG,"logout()");
        if (mTencent==null){
            PnLog.d(TAG,"mTencent is null, return");
            return;
        }
        mTencent.logout(activity);
    }

    /**
     * Must be called from the host Activity's onActivityResult so that login results reach
     * loginListener; other request codes are ignored.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        // QQ的授权请求返回结果
        switch (requestCode) {
            case Constants.REQUEST_LOGIN:
                Tencent.onActivityResultData(requestCode, resultCode, data,loginListener);
                break;
            default:
                break;
        }
    }

    /**
     * Turns the IUiListener callbacks into doComplete calls, so a subclass only needs to handle a
     * JSONObject or null.
     */
    private static class BaseUiListener implements IUiListener {

        public void onComplete(Object response) {
            PnLog.d(TAG,"onComplete: ");

            if (response==null){
                PnLog.e(TAG,"返回为空,登录失败");
                doComplete(null);
            }else {
                JSONObject jsonResponse = (JSONObject) response;
                // An empty JSON object is treated as a failed login and passed on as null.
                if (jsonResponse.length() == 0) {
                    PnLog.e(TAG,"返回空字符串,登录失败");
                    doComplete(null);
                }else {
                    PnLog.i_permission(TAG,"登录成功");
                    doComplete(jsonResponse);
                }
            }
        }

        /**
         * Does nothing by default; loginListener overrides it to report the result.
         */
        protected void doComplete(JSONObject values) {

        }

        public void onError(UiError e) {
            PnLog.e(TAG,"onError code:" + e.errorCode + ", msg:"
                    + e.errorMessage + ", detail:" + e.errorDetail);
            doComplete(null);
        }

        public void onCancel() {
            PnLog.d(TAG,"onCancel");
            doComplete(null);
        }

        public void onWarning(int i) {
            PnLog.d(TAG,"onWarning: " + i);
            doComplete(null);
        }
    }
}
