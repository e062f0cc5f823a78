// Stand-in for the Tencent QQ SDK's user-info call (sign-in service, not served here). With no
// QQ service to ask, it signs no one in by itself: it answers only for the QQ users that a caller
// (a test) has handed it with signIn, by the open id and access token of the session; any other
// call reports an error.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserInfo {
    private static final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /** A QQ user signed in with this open id and access token; profile is what QQ tells of it. */
    public static void signIn(String openId, String accessToken, JSONObject profile) {
        profiles.put(openId + "\n" + accessToken, profile);
    }

    /**
     * Answers at once from profiles given to signIn, unlike the QQ SDK, which fetches the profile
     * from QQ's server.
     */
    public void getUserInfo(IUiListener listener) {
        JSONObject profile = profiles.get(token.getOpenId() + "\n" + token.getAccessToken());
        if (profile == null) {
            listener.onError(new UiError(-1, "QQ service not available", null));
        } else {
            listener.onComplete(profile);
        }
    }
}
