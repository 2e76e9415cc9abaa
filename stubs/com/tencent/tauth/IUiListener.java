// Stand-in for the Tencent QQ open SDK (not served by the registry): the listener login answers through.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();

    void onWarning(int code);
}
