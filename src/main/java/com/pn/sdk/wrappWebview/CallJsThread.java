/*
 * A Runnable that evaluates a script in a PnWebView; it must run on the main thread, for example
 * through JsUtils.executeMain.
 */
package com.pn.sdk.wrappWebview;

import com.pn.sdk.utils.PnLog;

/**
 * 在 webview 中执行 javascript:... （需在主线程运行）
 */
public class CallJsThread implements Runnable {
    private static final String TAG = "PnSDK CallJsThread";
    private static final String JS_SCHEME = "javascript:";

    private PnWebView mWebView;
    private String mJs;

    public CallJsThread(PnWebView webView, String js) {
        mWebView = webView;
        mJs = js;
    }

    @Override
    public void run() {
        if (mWebView == null) {
            PnLog.e(TAG, "webview is null, return! js: " + mJs);
            return;
        }
        // evaluateJavascript takes bare script, so a leading javascript: prefix such as onProduct
        // builds is removed; the result callback is null.
        String script = mJs.startsWith(JS_SCHEME) ? mJs.substring(JS_SCHEME.length()) : mJs;
        PnLog.v(TAG, "evaluateJavascript: " + script);
        // evaluateJavascript 不改变页面 url
        mWebView.evaluateJavascript(script, null);
    }
}
