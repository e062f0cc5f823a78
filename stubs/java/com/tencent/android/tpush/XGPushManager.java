// Stand-in for the XG push SDK's manager (push service, not served here). There is no push
// server to register with: the device's registration is kept in the service's own settings, and
// nothing is ever pushed.
package com.tencent.android.tpush;

import android.content.Context;

public final class XGPushManager {
    private XGPushManager() {
    }

    /** Registers the device for the account's pushes; it replaces the account registered before. */
    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        // Saves the account locally; the XG SDK registers it with its server.
        context.getSharedPreferences("xg_push", Context.MODE_PRIVATE).edit().putString("account", account).commit();
        if (callback != null) {
            callback.onSuccess(account, 0);
        }
    }
}
