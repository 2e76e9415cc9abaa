/*
 * Contract between a camera frame producer and its consumer: start begins delivering YUV preview
 * frames to the callback, and stop ends delivery.
 */
package com.google.zxing.client.android;

import android.app.Activity;

/**
 * 相机帧来源：start 后把预览帧（YUV，前 width*height 字节为亮度）交给回调，stop 后不再回调
 */
public interface FrameSource {

    interface FrameCallback {
        void onFrame(byte[] yuv, int width, int height);
    }

    void start(Activity activity, FrameCallback callback);

    void stop();
}
