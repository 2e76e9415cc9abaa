/*
 * Stand-in for the device camera (the phone's camera preview that feeds CaptureActivity).
 * Frames come only from a caller's feed(...): each fed image becomes one luminance frame, handed
 * to the started callback at once, or at the next start(). With nothing fed it delivers no frames.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;

public class StubCamera implements FrameSource {

    private FrameSource.FrameCallback callback;
    private byte[] pendingFrame;
    private int pendingWidth;
    private int pendingHeight;

    @Override
    public synchronized void start(Activity activity, FrameSource.FrameCallback callback) {
        this.callback = callback;
        deliver();
    }

    @Override
    public synchronized void stop() {
        callback = null;
    }

    /**
     * Holds the image in front of the camera: one frame for the decoder.
     */
    public void feed(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        feed(pixels, width, height);
    }

    /**
     * ARGB pixels, row by row.
     */
    public synchronized void feed(int[] pixels, int width, int height) {
        byte[] luminance = new byte[width * height];
        for (int i = 0; i < luminance.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            luminance[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
        }
        pendingFrame = luminance;
        pendingWidth = width;
        pendingHeight = height;
        deliver();
    }

    private void deliver() {
        if (callback == null || pendingFrame == null) {
            return;
        }
        byte[] frame = pendingFrame;
        pendingFrame = null;
        callback.onFrame(frame, pendingWidth, pendingHeight);
    }
}
