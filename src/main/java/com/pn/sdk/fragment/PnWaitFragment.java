package com.pn.sdk.fragment;

/**
 * 等待页（wait.html 由 Bundle 传入），JsApi 按类名关闭
 */
public class PnWaitFragment extends BaseFragment {
}
