/*
 * Two lookups against the host app: a resource id by name and type in the app's own package, and
 * whether the Tencent QQ SDK class is on the classpath.
 */
package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

public class PnHelper {
    private static final String TAG = "PnSDK PnHelper";

    /**
     * 按名字取应用包下的资源id
     */
    public static int getIdentifier(String name, String type) {
        // Resources.getIdentifier returns 0 when no such resource exists.
        return PnApplication.mPnApplication.getResources().getIdentifier(name, type, PnApplication.mPnApplication.getPackageName());
    }

    /**
     * 是否集成了QQ SDK
     */
    public static boolean hasTencent() {
        try {
            // Class.forName also runs the class's static initialiser; NoClassDefFoundError is
            // caught as well, for a class that is present but cannot be loaded.
            Class.forName("com.tencent.tauth.Tencent");
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            PnLog.d(TAG, "hasTencent: false");
            return false;
        }
    }
}
