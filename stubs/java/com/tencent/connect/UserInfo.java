// Stand-in for the Tencent QQ SDK's user-info call (sign-in service, not served here). With no
// QQ service to ask, every call reports an error, so no login ever succeeds through it.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        listener.onError(new UiError(-1, "QQ service not available", null));
    }
}
