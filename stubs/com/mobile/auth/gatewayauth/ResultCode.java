/*
 * Stand-in for the Aliyun number authentication SDK's ResultCode (com.mobile.auth.gatewayauth),
 * which the registry does not serve. The codes this stand-in answers with.
 */
package com.mobile.auth.gatewayauth;

public class ResultCode {
    public static final String CODE_SUCCESS = "600000";
    public static final String CODE_START_AUTHPAGE_SUCCESS = "600001";
    public static final String CODE_ERROR_START_AUTHPAGE_FAIL = "600002";
    public static final String CODE_ERROR_NO_SIM_FAIL = "600007";
    public static final String CODE_ERROR_ANALYZE_SDK_INFO = "600017";
    public static final String CODE_ERROR_USER_CANCEL = "700000";
}
