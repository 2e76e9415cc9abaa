/*
 * Success and failure callbacks for a permission request.
 */
package com.pn.sdk.permissions;

/**
 * PnSDK.requestPermissions 的结果回调
 */
public interface IRequestPermissionsListener {
    void onSuccess();

    void onFailed();
}
