/*
 * Signs in through QQ and WeChat via ThirdPartyLoginHelper and follows each sign-in to the
 * backend's social login answer. The QQ path takes a Tencent client and a QqLoginResult built from
 * openid, token and expiry. The WeChat path sends an auth request, then hands a reply carrying an
 * auth code to handleWechatResponse. A known member is logged in and stored; a new WeChat user
 * comes back as a ThirdPartyUserEvent and then binds a phone through LoginTaskRunner. An unknown
 * QQ id, an unbound WeChat member and an unknown code all end in failure events.
 */
package com.bravano.vvportal.account.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.login.event.BindResultEvent;
import com.bravano.vvportal.login.event.LoginFailEvent;
import com.bravano.vvportal.login.event.LoginStateEvent;
import com.bravano.vvportal.login.event.NeedBindEvent;
import com.bravano.vvportal.login.event.QqLoginResult;
import com.bravano.vvportal.login.event.ThirdPartyUserEvent;
import com.bravano.vvportal.network.ServerApi;
import com.bravano.vvportal.qr.UserSession;
import com.bravano.vvportal.social.WechatInfoEvent;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Test;

/**
 * QQ sign-in through the Tencent stand-in and WeChat sign-in through WeChat's web API, each
 * ending as the backend's /user/social_login answers.
 */
public class ThirdPartyLoginHelperTest extends AppTest {

    private static QqLoginResult qqSession(String openId) throws Exception {
        // Built from the JSON fields openid, access_token and expires_in; the open id picks the
        // backend member.
        return new QqLoginResult(new JSONObject().put("openid", openId).put("access_token", "qq-token").put("expires_in", "7776000"));
    }

    /**
     * The app asks WeChat to sign in; WeChat answers with an auth code, which its reply screen hands
     * on with the mode that the request kept.
     */
    private void signInWithWechat(String code) {
        ThirdPartyLoginHelper.sendWechatAuth(WXAPIFactory.createWXAPI(app, "wx-demo-app", false), 2);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        ThirdPartyLoginHelper.handleWechatResponse(resp, "wx-demo-app", "wx-demo-secret", app.appMode);
    }

    @Test
    public void qqMemberSignsInAndANewWechatUserBindsAPhone() throws Exception {
        launch();
        // Sets up the QQ profile for open id qq-open-1002 before the login runs.
        UserInfo.signIn("qq-open-1002", "qq-token", new JSONObject().put("nickname", "QQ读者").put("province", "天津"));
        ThirdPartyLoginHelper.handleQqLogin(new Tencent(), qqSession("qq-open-1002"));
        // LoginStateEvent marks the finished QQ login; user 1002 is then both the current user and
        // the first stored session.
        awaitEvent(LoginStateEvent.class);
        assertEquals(1002, app.userInfo.userId);
        UserSession stored = storedSessions()[0];
        assertEquals(1002, stored.userId);
        // The signed-in member's account is registered for pushes.
        assertEquals("1002", app.getSharedPreferences("xg_push", 0).getString("account", null));

        signInWithWechat("wx-code-new");
        UserSession third = awaitEvent(ThirdPartyUserEvent.class).session;
        assertEquals("新读者", third.nickname);
        // The app info asks for union-id sign-in.
        assertEquals(5, third.userType);
        assertEquals("wx-union-new", third.unionId);
        assertEquals(2, third.province);

        String phone = LoginTaskRunnerTest.newPhone();
        // The bind goes out with a null second argument after the WeChat user event; the result
        // keeps that user's union id and nickname together with the new phone.
        Answer bind = answer(callback -> ServerApi.bind(phone, null, callback));
        LoginTaskRunner.postBindResult(bind.body, bind.headers);
        assertEquals(1, awaitEvent(BindResultEvent.class).result);
        assertEquals(phone, app.userInfo.phone);
        assertEquals("wx-union-new", app.userInfo.unionId);
        assertEquals("新读者", app.userInfo.nickname);
    }

    @Test
    public void unboundUnknownAndUnsignedUsersAreRefused() throws Exception {
        launch();
        // An open id the backend does not know ends in a LoginFailEvent.
        ThirdPartyLoginHelper.handleQqLogin(new Tencent(), qqSession("qq-open-nobody"));
        awaitEvent(LoginFailEvent.class);

        signInWithWechat("wx-code-1003");
        // This code gives a WeChat member who has not bound a phone, answered with a NeedBindEvent
        // that carries no session.
        assertNull(awaitEvent(NeedBindEvent.class).session);

        // Cleared so that the LoginFailEvent awaited below comes from this sign-in and not from
        // the QQ failure.
        events.clear();
        signInWithWechat("wx-code-forged");
        // The WeChat info step reports failure before the login fails.
        assertFalse(awaitEvent(WechatInfoEvent.class).success);
        awaitEvent(LoginFailEvent.class);
    }
}
