package com.pn.sdk.thirdHelper;

/**
 * 第三方登录结果回调；失败时 openid、token 为空，alert 为给用户的提示（可为空）
 */
public interface ILoginListener {
    void onLoginResult(boolean success, String openid, String token, String alert);
}
