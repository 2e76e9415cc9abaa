/*
 * Reads identifier, uid and provider from the payload of the JWT stored under "jwt" in PnSP. The
 * token is split on dots, the second part is base64url-decoded into JSON, and the three claims are
 * copied into a JwtInfo whose fields default to "". Callers therefore always get a non-null
 * object, with empty strings after any failure.
 */
package com.pn.sdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * 解析 PnSP 中保存的 jwt（只读 payload，不校验签名）
 */
public class PnJwtUtil {
    private static final String TAG = "PnSDK PnJwtUtil";

    public static JwtInfo parseJwt() {
        JwtInfo info = new JwtInfo();
        String jwt = (String) PnSP.get("jwt", "");
        if (TextUtils.isEmpty(jwt)) {
            PnLog.d(TAG, "parseJwt: no jwt");
            return info;
        }
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            PnLog.e(TAG, "parseJwt: invalid jwt");
            return info;
        }
        try {
            // URL_SAFE with NO_PADDING matches JWT segments, which use - and _ and omit trailing
            // '='.
            byte[] bytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            info.identifier = claims.optString("identifier", "");
            info.uid = claims.optString("uid", "");
            info.provider = claims.optString("provider", "");
        } catch (Exception e) {
            PnLog.e(TAG, "parseJwt exception: " + e.getMessage());
        }
        return info;
    }

    /**
     * Fields are assigned only by parseJwt; other code can only read them through the getters.
     */
    public static class JwtInfo {
        private String identifier = "";
        private String uid = "";
        private String provider = "";

        public String getIdentifier() {
            return identifier;
        }

        public String getUid() {
            return uid;
        }

        public String getProvider() {
            return provider;
        }
    }
}
