/*
 * Drives QQ and WeChat sign-in from the provider SDK's reply to a server login, reporting each
 * stage to subscribers on the default EventBus. For QQ, the token is set on the Tencent object,
 * the profile is fetched, and loadQqUserInfo builds a social login request. For WeChat, the auth
 * code is exchanged for an access token and the profile is fetched. handleWechatUserInfo then
 * either submits a login or only posts the openid and nickname. Both login submissions end in
 * completeLogin, which reads the server's result code and either asks for binding, keeps a
 * provisional third-party session in VVPApplication, or stores the user and posts a login-state
 * change. Work after each network reply is moved to the shared secondary executor, and errors post
 * a LoginFailEvent.
 */
package com.bravano.vvportal.account.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.LocalDataStore;
import com.bravano.vvportal.database.dao.query.SearchQuery;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ApiCallback;
import com.bravano.vvportal.network.ApiDataLoader;
import com.bravano.vvportal.network.RequestData;
import com.bravano.vvportal.network.RequestParams;
import com.bravano.vvportal.network.ServerApi;
import com.bravano.vvportal.login.event.LoggedOutEvent;
import com.bravano.vvportal.login.event.LoginFailEvent;
import com.bravano.vvportal.login.event.LoginStateEvent;
import com.bravano.vvportal.login.event.NeedBindEvent;
import com.bravano.vvportal.login.event.QqLoginResult;
import com.bravano.vvportal.login.event.ThirdPartyUserEvent;
import com.bravano.vvportal.qr.UserSession;
import com.bravano.vvportal.social.WechatInfoEvent;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLoginHelper {

    /**
     * Posted beside postLoginFailure on every WeChat failure, so WeChat-specific listeners also
     * hear of it.
     */
    public static void postWechatInfoFailure() {
        EventBus.getDefault().post(new WechatInfoEvent(false));
    }

    /**
     * uiLibraryResponse.data must hold the SDK's JSONObject. Any other type throws
     * ClassCastException inside the task, which becomes a login failure.
     */
    public static void handleQqLogin(final Tencent tencent, final QqLoginResult uiLibraryResponse) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            try {
                handleQqUserInfo(tencent, uiLibraryResponse);
            } catch (Exception e) {
                postLoginFailure();
                ErrorLogger.logError(e);
            }
        });
    }

    /**
     * The token exchange is started from the calling thread; only the parsing and the next request
     * move to the executor. A null body, an error, or a reply lacking access_token or openid each
     * post both failure events.
     */
    public static void handleWechatResponse(final SendAuth.Resp resp, final String wxAppId, final String wxSecret, final int type) {
        ServerApi.requestWechatAccessToken(resp.code, wxAppId, wxSecret, new ApiCallback() {
            @Override
            public void onSuccess(String s, Map<String, String> map) {
                if (s != null) {
                    VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
                        try {
                            JSONObject respJo = new JSONObject(s);
                            String access_token = respJo.getString("access_token");
                            String openId = respJo.getString("openid");
                            // type is carried through to handleWechatUserInfo, where 2 means
                            // submit a login and anything else means only post the profile.
                            fetchWechatUserInfo(access_token, openId, type);
                        } catch (Exception e) {
                            postLoginFailure();
                            postWechatInfoFailure();
                            e.printStackTrace();
                        }
                    });
                } else {
                    postLoginFailure();
                    postWechatInfoFailure();
                }
            }

            @Override
            public void onError(Throwable error) {
                postLoginFailure();
                postWechatInfoFailure();
            }
        });
    }

    public static void sendWechatAuth(IWXAPI iwxapi, int appMode) {
        SendAuth.Req req = new SendAuth.Req();
        //授权读取用户信息
        req.scope = "snsapi_userinfo";
        // The state is a fresh random UUID plus a fixed suffix, so each request gets a different
        // value.
        req.state = UUID.randomUUID().toString() + "wxstate";
        // appMode and wechatPending are set before sendReq, so they are already in place whenever
        // the reply is handled.
        VVPApplication.instance.appMode = appMode;
        VVPApplication.instance.wechatPending = true;
        iwxapi.sendReq(req);
    }

    /**
     * Missing fields become empty strings through optString rather than throwing. The openid and
     * token are set on mTencent before getQQToken, so the UserInfo request uses them.
     */
    private static void handleQqUserInfo(final Tencent mTencent, QqLoginResult uiLibraryResponse) {
        JSONObject response = (JSONObject) uiLibraryResponse.data;
        String openId = response.optString("openid");
        String accessToken = response.optString("access_token");
        String expires = response.optString("expires_in");
        mTencent.setOpenId(openId);
        mTencent.setAccessToken(accessToken, expires);
        QQToken qqToken = mTencent.getQQToken();
        UserInfo info = new UserInfo(VVPApplication.instance, qqToken);
        // The listener receives the profile JSON on completion and moves that work to the
        // executor. Error and cancel both end as a login failure.
        info.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(final Object response) {
                loadQqUserInfo(response, mTencent);
            }

            @Override
            public void onError(UiError error) {
                postLoginFailure();
            }

            @Override
            public void onCancel() {
                postLoginFailure();
            }
        });
    }

    private static void loadQqUserInfo(final Object response, final Tencent mTencent) {
        VVPApplication.instance.cachedExecutorSecondary.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // The openid comes from mTencent, set in handleQqUserInfo, not from the
                    // profile reply.
                    String openId = mTencent.getOpenId();
                    JSONObject json = (JSONObject) response;

                    String nickname = json.optString("nickname");
                    String imgUrl = json.optString("figureurl_qq_2");
                    String provinceStr = json.optString("province");
                    String sexStr = json.optString("gender");
                    int sex = parseSexCode(sexStr);
                    // An empty avatar URL skips the download, and a failed download also leaves
                    // head null. Either way the login continues without a picture.
                    Bitmap head = null;
                    if (!TextUtils.isEmpty(imgUrl)) {
                        head = downloadBitmap(imgUrl);
                    }
                    // Province is the 1-based index of the first exact match in R.array.province,
                    // and defaults to 1. A match at index 4 gives 5; an empty or unmatched name
                    // stays 1, the same as a match at index 0.
                    int province = 1;
                    if (!TextUtils.isEmpty(provinceStr)) {
                        String[] ps = VVPApplication.instance.getResources().getStringArray(R.array.province);
                        for (int i = 0; i < ps.length; i++) {
                            if (provinceStr.equals(ps[i])) {
                                province = i + 1;
                                break;
                            }
                        }
                    }

                    final int finalProvince = province;
                    final Bitmap finalHead = head;
                    // The login type 3 used here is also passed to completeLogin, which stores it
                    // in the provisional session when the server answers 4013.
                    RequestData requestData = RequestParams.createSocialLoginRequest(openId, "", 3, finalProvince, sex,
                            nickname, finalHead, null
                            , null, "72921");
                    boolean success = ServerApi.sendLoginRequest(requestData, new ApiCallback() {
                        @Override
                        public void onSuccess(String s, Map<String, String> map) {
                            completeLogin(map, s, openId, 3, finalProvince, sex, nickname, finalHead, null);
                        }

                        @Override
                        public void onError(Throwable error) {
                            // resend the same request when the error allows a retry
                            if (ServerApi.isRetryable(error)) {
                                // This same callback is passed again, so a later retryable error
                                // resends the request through the same path.
                                ServerApi.sendLoginRequest(requestData, this);
                            } else {
                                postLoginFailure();
                            }
                        }
                    });
                    // A false return from sendLoginRequest is reported as a login failure at once.
                    if (!success) {
                        ThirdPartyLoginHelper.postLoginFailure();
                    }

                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    ThirdPartyLoginHelper.postLoginFailure();
                }
            }
        });
    }

    /**
     * openid and unionid are required: getString throws when either is missing, and the catch
     * posts both failure events. The nickname is re-decoded by taking its ISO-8859-1 bytes and
     * reading them as UTF-8.
     */
    private static void handleWechatUserInfo(final String resp, final boolean clear, final int type) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject(resp);

                String openId = jsonObject.getString("openid");
                String unionId = jsonObject.getString("unionid");
                String nickName = new String(jsonObject.optString("nickname").getBytes("ISO-8859-1"), "UTF-8");
                String headImageUrl = jsonObject.optString("headimgurl");
                String provinceStr = jsonObject.optString("province");
                int sex = jsonObject.optInt("sex");
                // Only type 2 logs in, which is always the case when called from
                // loginWithWechatCode. Profiles fetched through fetchWechatUserInfo use the
                // caller's type and clear false.
                if (type == 2) {
                    submitThirdPartyLogin(resp, clear, openId, unionId, nickName, headImageUrl, provinceStr, sex);
                } else {
                    handleLoginSuccess(openId, nickName);
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
                postLoginFailure();
                postWechatInfoFailure();
            }
        });

    }

    /**
     * Runs on the executor task of handleWechatUserInfo, so the avatar download blocks only that
     * task. Any exception propagates there and ends as both failure events.
     */
    private static void submitThirdPartyLogin(final String resp, final boolean clear,
                                              final String openId, String unionId, final String nickName, String headImageUrl,
                                              String provinceStr, final int sex) throws UnsupportedEncodingException, JSONException {
        Bitmap head = null;
        int province = 1;
        if (!TextUtils.isEmpty(headImageUrl)) {
            head = downloadBitmap(headImageUrl);
        }
        if (!TextUtils.isEmpty(provinceStr)) {
            // Unlike the QQ path, provinces are matched against R.array.province_pinyin, with the
            // same 1-based index and default of 1.
            String[] ps = VVPApplication.instance.getResources().getStringArray(R.array.province_pinyin);
            for (int i = 0; i < ps.length; i++) {
                if (provinceStr.equals(ps[i])) {
                    province = i + 1;
                    break;
                }
            }
        }

        final int finalProvince = province;
        final Bitmap finalHead = head;

        int loginType;
        // Type 5 is chosen when the app is set for unionid login, or when it is not set for openid
        // login and clear is true; otherwise the type is 4. For example, with both settings false,
        // loginWithWechatCode (clear true) gives 5 and a fetched profile (clear false) gives 4.
        if (VVPApplication.instance.appInfo.isUnionIdLogin()
                || (!VVPApplication.instance.appInfo.isOpenIdLogin() && clear)) {
            loginType = 5;
        } else {
            loginType = 4;
        }

        final int finalLoginType = loginType;
        RequestData requestData = RequestParams.createSocialLoginRequest(openId, unionId, loginType,
                finalProvince, sex, nickName, finalHead, null, null,
                "72921");

        boolean success = ServerApi.sendLoginRequest(requestData, new ApiCallback() {
            @Override
            public void onError(Throwable error) {
                // resend the same request when the error allows a retry
                if (ServerApi.isRetryable(error)) {
                    ServerApi.sendLoginRequest(requestData, this);
                } else {
                    postLoginFailure();
                }
            }

            @Override
            public void onSuccess(String s, Map<String, String> map) {
                // resp, the full WeChat profile JSON, is passed as socialToken so completeLogin
                // can read its unionid.
                completeLogin(map, s, openId, finalLoginType, finalProvince, sex, nickName, finalHead, resp);
            }
        });
        if (!success) {
            postLoginFailure();
        }
    }

    /**
     * headers and response go to ApiDataLoader.parseLoginResult, whose array must hold the session
     * at index 0 and the int code at index 1.
     */
    private static void completeLogin(final Map<String, String> headers, final String response,
                                      final String openId, final int type, final int province,
                                      final int sex, final String nickName, final Bitmap socialAvatar,
                                      final String socialToken) {
        VVPApplication.instance.cachedExecutorSecondary.execute(() -> {
            DbConnection cs = DatabaseManager.getInstance().openDatabase();
            try {
                Object[] result = ApiDataLoader.parseLoginResult(headers, response);
                final UserSession us = (UserSession) result[0];
                int apiResultCode = (int) result[1];
                // Code 1216 posts a NeedBindEvent with the parsed session. Code 4013 builds a
                // provisional session from the social profile instead of using the server's. Any
                // other code stores the parsed session if there is one, and otherwise fails.
                if (apiResultCode == 1216) {
                    postLoginNeedBind(us);
                } else if (apiResultCode == 4013) {
                    // With no socialToken, as on the QQ path, unionid is empty. Otherwise it is
                    // read from the stored profile JSON, and a malformed string throws into the
                    // catch.
                    UserSession uThird = new UserSession(0, type, sex, 0L, 0.0, "", openId, nickName, socialToken == null ? "" : new JSONObject(socialToken).optString("unionid"), "", "", "", province, 0, 0L, 0, "");
                    // These fields are set before the event is posted, so a subscriber reading
                    // them finds this login's user, avatar and raw profile.
                    VVPApplication.instance.userInfoThird = uThird;
                    VVPApplication.instance.socialAvatar = socialAvatar;
                    VVPApplication.instance.socialToken = socialToken;
                    postLoginSuccess(uThird);
                } else {
                    if (us != null) {
                        saveUserAndLogin(cs, us);
                        // false marks this as a non-web login in the LoginStateEvent.
                        postLoginStateChanged(false);
                    } else {
                        postLoginFailure();
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
                postLoginFailure();
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * cs must already be open, as completeLogin provides. Stored data for this user id is cleared
     * before the session is saved, made the in-memory user, and registered for push.
     */
    public static void saveUserAndLogin(DbConnection cs, UserSession us) {
        SearchQuery.getInstance().clearUserData(cs, us.userId);
        LocalDataStore.saveUser(us);
        VVPApplication.instance.userInfo = us;
        VVPApplication.instance.registerXgPush(us);
    }

    public static void postLoginStateChanged(boolean isWeb) {
        EventBus.getDefault().post(new LoginStateEvent(isWeb));
    }

    /**
     * Entry point for a WeChat profile JSON obtained elsewhere; clear true and type 2 mean it
     * always submits a login.
     */
    public static void loginWithWechatCode(final String userInfoJson) {
        handleWechatUserInfo(userInfoJson, true, 2);
    }

    public static void postWechatInfo(String openId, String nickname) {
        EventBus.getDefault().post(new WechatInfoEvent(true, openId, nickname));
    }

    private static void postLoginNeedBind(UserSession us) {
        EventBus.getDefault().post(new NeedBindEvent(us));
    }

    public static void postLoginFailure() {
        EventBus.getDefault().post(new LoginFailEvent());
    }

    public static void postLoggedOut() {
        EventBus.getDefault().post(new LoggedOutEvent());
    }

    /**
     * Returns null when the connection or read fails, when memory runs out while decoding, or when
     * BitmapFactory cannot decode the stream. It blocks the calling thread, and its callers here
     * run it on the executor.
     */
    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection con;
        InputStream in;
        Bitmap bitmap;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setDoInput(true);
            con.connect();
            in = con.getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (OutOfMemoryError | IOException e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Passes clear false, so the login type in submitThirdPartyLogin depends only on the
     * unionid-login setting.
     */
    private static void fetchWechatUserInfo(String token, String openId, final int type) {
        ServerApi.requestWechatUserInfo(token, openId, new ApiCallback() {
            @Override
            public void onSuccess(String s, Map<String, String> map) {
                handleWechatUserInfo(s, false, type);

            }

            @Override
            public void onError(Throwable error) {
                postLoginFailure();
                postWechatInfoFailure();
            }
        });
    }

    /**
     * On the non-login WeChat path, only the openid and nickname reach subscribers.
     */
    private static void handleLoginSuccess(String openId, String nickName) {
        postWechatInfo(openId, nickName);
    }

    private static void postLoginSuccess(UserSession uThird) {
        EventBus.getDefault().post(new ThirdPartyUserEvent(uThird));
    }

    /**
     * Compares against two localised resource strings: a match with the first gives 1, a match
     * with the second gives 2. Anything else gives 0, including the empty string optString returns
     * for a missing gender.
     */
    private static int parseSexCode(String sex) {
        int sexCode = 0;
        String male = VVPApplication.instance.getResources().getString(R.string.sts_15010);
        String female = VVPApplication.instance.getResources().getString(R.string.sts_15013);
        if (sex.equals(male)) {
            sexCode = 1;
        } else if (sex.equals(female)) {
            sexCode = 2;
        }
        return sexCode;
    }

}
