/*
 * Opens this app's notification settings screen from the application context, choosing the intent
 * by platform version.
 */
package com.pn.sdk.firebase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

public class FirebaseHelper {

    private static final String TAG = "PnSDK FirebaseHelper";

    /**
     * 打开应用的系统通知设置
     */
    public static void goNotifactionSetting() {
        PnLog.v(TAG, "goNotifactionSetting");
        Context context = PnApplication.mPnApplication;
        Intent intent;
        // Before Android 8.0 (O) there is no per-app notification settings action, so the app
        // details page is opened through a package: URI instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        } else {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
