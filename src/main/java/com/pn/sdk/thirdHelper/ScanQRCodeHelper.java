/*
 * Opens the ZXing CaptureActivity to scan a QR code. It first installs a listener on PnZxingHelper
 * that forwards the scanned content to the caller's PnScanQRListener. On Android M and later it
 * checks the camera runtime permission. If the permission is granted it launches at once; if not,
 * it asks PnSDK.requestPermissions and launches after a grant, but only while the app is in the
 * foreground. Older versions launch without a check.
 */
package com.pn.sdk.thirdHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.PnZxingHelper;
import com.google.zxing.client.android.ScanQRListener;
import com.pn.sdk.PnSDK;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.utils.PnLog;

/**
 * 打开新扫码界面
 */
public class ScanQRCodeHelper {

    private static final String TAG = "PnSDK ScanQRCodeHelper";
    /**
     * 摄像头权限
     */
    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;

    /**
     * 启动扫码界面
     * @param activity
     */
    private static void startActivity(Context activity){
        PnLog.d(TAG,"start scan QR code Activty....");
        Intent scanIntent = new Intent(activity, CaptureActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets this start the activity from any Context, which is why the
        // parameter is typed Context rather than Activity.
        scanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(scanIntent);
    }

    /**
     * 打开扫码界面
     * @param activity
     * @param scanQRListener
     */
    public static void openScanQRCode(final Activity activity, final PnSDK.PnScanQRListener scanQRListener) {
        PnLog.v(TAG,"openScanQRCode");

        // Forwards the raw content to the caller, then returns true. onInternalProcess always
        // returns false.
        ScanQRListener captureListener = new ScanQRListener() {
            @Override
            public boolean onScanComplete(String content) {
                scanQRListener.onScanComplete(content);
                return true;
            }

            @Override
            public boolean onInternalProcess(String content) {
                return false;
            }
        };
        // Registered before the permission check, so it is in place by the time CaptureActivity
        // can deliver a result on any launch path.
        PnZxingHelper.setScanQRListener(captureListener);

        int checkCameraPermission;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkCameraPermission = ContextCompat.checkSelfPermission(activity, CAMERA_PERMISSION);
                if (checkCameraPermission== PackageManager.PERMISSION_GRANTED) {
                    startActivity(activity);
                }else {
                    // When permission is denied, the result is only logged, and the caller's scan
                    // listener is never called.
                    PnSDK.requestPermissions(activity, new IRequestPermissionsListener() {
                        @Override
                        public void onSuccess() {
                            PnLog.d(TAG,"授权成功～");
                            if (PnApplication.isForground) {
                                //仅在应用处于前台时启动扫码界面
                                ScanQRCodeHelper.startActivity(activity);
                            }
                        }

                        @Override
                        public void onFailed() {
                            PnLog.d(TAG,"授权失败～");
                        }
                    }, false, CAMERA_PERMISSION);
                }
            }else{
                startActivity(activity);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
