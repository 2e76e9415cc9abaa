/*
 * URL-decodes strings as UTF-8. It maps null to "" and returns the input unchanged when decoding
 * throws, e.g. on a malformed "%zz" escape.
 */
package com.pn.sdk.utils;

import java.net.URLDecoder;

public class CometUtility {
    private static final String TAG = "PnSDK CometUtility";

    public static String urldecode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            PnLog.e(TAG, "urldecode exception: " + e.getMessage());
            return s;
        }
    }
}
