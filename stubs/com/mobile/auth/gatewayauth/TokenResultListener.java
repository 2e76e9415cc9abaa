/*
 * Stand-in for the Aliyun number authentication SDK's TokenResultListener
 * (com.mobile.auth.gatewayauth), which the registry does not serve. Answers are JSON strings with
 * "code", "msg" and "token".
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
