/*
 * Event with a success flag and two optional texts; the one-argument constructor leaves openId and
 * nickname null, so readers must check them.
 */
package com.bravano.vvportal.social;

/**
 * A WeChat sign-in step. On success without a server login it carries the open id and
 * nickname.
 */
public class WechatInfoEvent {

    public boolean success;
    public String openId;
    public String nickname;

    public WechatInfoEvent(boolean success) {
        this.success = success;
    }

    public WechatInfoEvent(boolean success, String openId, String nickname) {
        this.success = success;
        this.openId = openId;
        this.nickname = nickname;
    }
}
