// Stand-in for the Alibaba cloud push SDK (not served by the registry): the push service that
// PushServiceFactory.getCloudPushService() returns.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    /** Registers the device with the app key given to PushServiceFactory.init; answers through the callback. */
    void register(Context context, CommonCallback callback);

    /** The device id made by a successful register, null before that. */
    String getDeviceId();

    void setNotificationSmallIcon(int iconId);
}
