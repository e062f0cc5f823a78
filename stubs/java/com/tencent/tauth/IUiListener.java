// Stand-in for the Tencent QQ SDK's result listener (sign-in service, not served here).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
