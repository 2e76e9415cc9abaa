/*
 * Looks up string values in the config JSON held by PnApplication. It yields "" when the config is
 * not loaded or the key is absent, so callers test with isEmpty, not for null.
 */
package com.pn.sdk.utils;

import com.pn.sdk.application.PnApplication;

/**
 * 读取 assets/pnsdk/config.json 中的配置
 */
public class PnConfigParameterUtil {
    private static final String TAG = "PnSDK PnConfigParameterUtil";

    public static String getConfig(String key) {
        if (PnApplication.configJSONObject == null) {
            PnLog.e(TAG, "getConfig(" + key + "), configJSONObject is null!");
            return "";
        }
        return PnApplication.configJSONObject.optString(key, "");
    }
}
