/*
 * Shows a black full-screen view and decodes camera preview frames from the shared frameSource
 * with a ZXing reader that is limited to QR codes. onResume starts the source and onPause stops
 * it, so frames arrive only between those two calls. The first frame that decodes sets handled,
 * and later frames then return at once. The decoded text is handed on the UI thread to the
 * listener held in PnZxingHelper, and the activity finishes.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pn.sdk.utils.PnLog;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫码界面：从相机帧中识别二维码，结果交给 PnZxingHelper 中的回调后关闭
 */
public class CaptureActivity extends Activity implements FrameSource.FrameCallback {

    private static final String TAG = "PnSDK CaptureActivity";

    /**
     * 相机帧来源
     */
    public static FrameSource frameSource = new StubCamera();

    private MultiFormatReader multiFormatReader;
    /**
     * Set once a frame decodes and never reset in this activity, so frames after a decoded one are
     * dropped before any decoding work.
     */
    private boolean handled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        setContentView(layout);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Only QR codes are tried, and TRY_HARDER spends more time per frame in exchange for
        // better detection.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PnLog.v(TAG, "onResume, start camera");
        frameSource.start(this, this);
    }

    @Override
    protected void onPause() {
        PnLog.v(TAG, "onPause, stop camera");
        frameSource.stop();
        super.onPause();
    }

    @Override
    public void onFrame(byte[] yuv, int width, int height) {
        if (handled) {
            return;
        }
        Result rawResult = null;
        try {
            // The crop is the whole frame (left 0, top 0, full width and height) and is not
            // mirrored. For example, a 640x480 frame uses its first 307200 luminance bytes.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            rawResult = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            // 当前帧没有识别到二维码
        } finally {
            // reset runs whether decoding returned or threw, so no state from this frame carries
            // into the next decodeWithState call.
            multiFormatReader.reset();
        }
        if (rawResult == null) {
            PnLog.d(TAG, "onFrame: no QR code found");
            return;
        }
        final String text = rawResult.getText();
        // Marked before posting to the UI thread, so frames that arrive while the post is pending
        // are ignored.
        handled = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleDecode(text);
            }
        });
    }

    private void handleDecode(String text) {
        PnLog.i(TAG, "handleDecode: " + text);
        // When onInternalProcess returns true it has consumed the text and onScanComplete is
        // skipped. With no listener, the text is only logged. finish runs in every case.
        ScanQRListener listener = PnZxingHelper.getScanQRListener();
        if (listener == null) {
            PnLog.e(TAG, "ScanQRListener is null");
        } else if (!listener.onInternalProcess(text)) {
            listener.onScanComplete(text);
        }
        finish();
    }
}
