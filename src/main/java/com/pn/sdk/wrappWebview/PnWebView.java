/*
 * A WebView with JavaScript, DOM storage and file access enabled. It holds a page-data string and
 * pushes Play Billing product details into the page as a JSON array passed to PnSDK.onProduct.
 * That script runs on the main thread through JsUtils and CallJsThread, so onProduct can be called
 * from any thread.
 */
package com.pn.sdk.wrappWebview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.utils.PnLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.List;

public class PnWebView extends WebView {
    private static final String TAG = "PnSDK PnWebView";

    // 页面数据，页面通过 JsApi pageData 读取
    private String pageData;

    public PnWebView(Context context) {
        super(context);
        init();
    }

    public PnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // 加载 file:///android_asset 下的本地页面
        settings.setAllowFileAccess(true);
    }

    public void setPageData(String pageData) {
        PnLog.d(TAG, "setPageData: " + pageData);
        this.pageData = pageData;
        // The hook is called after the field is set, so an override that reads getPageData sees
        // the new value.
        onPageData();
    }

    public String getPageData() {
        return pageData;
    }

    /**
     * 页面数据设置后回调，子类可覆盖
     */
    public void onPageData() {
    }

    /**
     * 商品列表交给页面：PnSDK.onProduct([{productid, price, currency, amount, micros}])
     */
    public void onProduct(List<SkuDetails> skuDetailsList) {
        JSONArray jsonArray = new JSONArray();
        // A null list still calls the page, with an empty array.
        if (skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                JSONObject product = new JSONObject();
                // If a put throws, the object is still added with whatever fields were set before
                // it.
                try {
                    product.put("productid", skuDetails.getSku());
                    product.put("price", skuDetails.getPrice());
                    product.put("currency", skuDetails.getPriceCurrencyCode());
                    // Example: 1990000 micros scale to 1.990000, strip to 1.99 and print "1.99";
                    // 10000000 strips to 1E+1 and toPlainString prints "10".
                    product.put("amount", BigDecimal.valueOf(skuDetails.getPriceAmountMicros(), 6).stripTrailingZeros().toPlainString());
                    product.put("micros", skuDetails.getPriceAmountMicros());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(product);
            }
        }
        String js = "javascript:PnSDK.onProduct(" + jsonArray.toString() + ")";
        PnLog.d(TAG, "onProduct: " + js);
        JsUtils.executeMain(new CallJsThread(this, js));
    }
}
