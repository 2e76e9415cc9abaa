/*
 * Copies the resultStatus, result and memo entries from the raw payV2 result map into fields; a
 * null map leaves all three null. toString prints all three.
 */
package com.pn.sdk.ali;

import java.util.Map;

/**
 * 支付宝 payV2 返回的结果
 */
public class AliPayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public AliPayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
