// Stand-in for the Alibaba cloud push SDK (not served by the registry): keeps the init config and
// hands out one CloudPushService. register() makes a device id once (a UUID kept in this stand-in's
// SharedPreferences, per app key) and calls back onSuccess with it; without init or without
// key/secret it calls back onFailed. No push server is reached.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

public class PushServiceFactory {
    private static final String PREFS = "alipush_standin";

    private static PushInitConfig sConfig;
    private static PushService sService;

    public static void init(PushInitConfig config) {
        sConfig = config;
    }

    public static CloudPushService getCloudPushService() {
        if (sService == null) {
            sService = new PushService();
        }
        return sService;
    }

    private static class PushService implements CloudPushService {
        private String deviceId;
        private int smallIconId;

        @Override
        public void register(Context context, CommonCallback callback) {
            if (sConfig == null) {
                callback.onFailed("-1", "PushServiceFactory.init was not called");
                return;
            }
            if (TextUtils.isEmpty(sConfig.appKey) || TextUtils.isEmpty(sConfig.appSecret)) {
                callback.onFailed("-2", "appKey or appSecret is empty");
                return;
            }
            Context ctx = context != null ? context : sConfig.application;
            if (ctx == null) {
                callback.onFailed("-3", "no context");
                return;
            }
            SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String key = "deviceId_" + sConfig.appKey;
            String id = sp.getString(key, null);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString().replace("-", "");
                sp.edit().putString(key, id).apply();
            }
            deviceId = id;
            callback.onSuccess(id);
        }

        @Override
        public String getDeviceId() {
            return deviceId;
        }

        @Override
        public void setNotificationSmallIcon(int iconId) {
            smallIconId = iconId;
        }
    }
}
