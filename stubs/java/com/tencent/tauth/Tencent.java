// Stand-in for the Tencent QQ SDK's entry point (sign-in service, not served here). It only keeps
// the session values the app hands it; it signs no one in.
package com.tencent.tauth;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    private String openId;
    private String accessToken;
    private String expiresIn;

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    public QQToken getQQToken() {
        return new QQToken(openId, accessToken, expiresIn);
    }
}
