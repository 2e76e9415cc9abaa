package com.pn.sdk.thirdHelper;

/**
 * 分享结果回调：error 为 null 表示分享成功，"cancel" 取消，"error" 失败
 */
public interface IFeedListener {
    void onError(String error);
}
