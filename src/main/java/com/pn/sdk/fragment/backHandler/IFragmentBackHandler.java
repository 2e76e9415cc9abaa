package com.pn.sdk.fragment.backHandler;

/**
 * Fragment 处理返回键，返回 true 表示已处理
 */
public interface IFragmentBackHandler {
    boolean onBackPressed();
}
