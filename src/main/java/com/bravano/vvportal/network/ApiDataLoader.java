package com.bravano.vvportal.network;

import androidx.core.util.Pair;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.account.task.ThirdPartyLoginHelper;
import com.bravano.vvportal.database.StatisticDatabase;
import com.bravano.vvportal.database.dao.main.UserSessionDao;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.qr.AppInfo;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.QrResult;
import com.bravano.vvportal.qr.UserSession;
import com.bravano.vvportal.statistic.data.StatisticDao;
import com.bravano.vvportal.statistic.data.StatisticRecord;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses server responses into the app's data and stores them. Every response is a JSON object
 * {"code": int, "msg": text, "data": ...}; code 1 is success, and methods that return an int
 * return that code. A user is a JSON object whose keys are the UserSession field names.
 */
public final class ApiDataLoader {

    private ApiDataLoader() {
    }

    /** The envelope of one response. */
    public static final class Result {
        public final int code;
        public final String msg;
        public final Object data;

        Result(int code, String msg, Object data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }

        public boolean isSuccess() {
            return code == 1;
        }

        JSONObject dataObject() {
            return data instanceof JSONObject ? (JSONObject) data : null;
        }
    }

    static Result parse(String response) throws JSONException {
        JSONObject jo = new JSONObject(response);
        return new Result(jo.optInt("code", 0), jo.optString("msg"), jo.opt("data"));
    }

    /** Null when the object holds no user. */
    private static UserSession readUser(JSONObject u) {
        if (u == null || !u.has("userId")) return null;
        return new UserSession(u.optInt("userId"), u.optInt("userType"), u.optInt("sex"),
                u.optLong("birthday"), u.optDouble("balance", 0.0), u.optString("userIdentifier"),
                u.optString("token"), u.optString("nickname"), u.optString("unionId"),
                u.optString("phone"), u.optString("email"), u.optString("headUrl"),
                u.optInt("province"), u.optInt("city"), u.optLong("expireTime"),
                u.optInt("grade"), u.optString("studentNumber"));
    }

    /**
     * App registration data: token, company and app ids, resource baseUrl, loginMode, appType and
     * the is/ts/tstd switches. On success the app counts as enabled and the fetch time is kept.
     */
    public static Result parseAppInfo(DbConnection db, String response, Map<String, String> headers) throws JSONException {
        Result result = parse(response);
        JSONObject data = result.dataObject();
        if (result.isSuccess() && data != null) {
            AppInfo appInfo = VVPApplication.instance.appInfo;
            appInfo.token = data.optString("token", appInfo.token);
            appInfo.companyId = data.optString("companyId", appInfo.companyId);
            appInfo.companyIdentifier = data.optString("companyIdentifier", appInfo.companyIdentifier);
            appInfo.appId = data.optString("appId", appInfo.appId);
            appInfo.appIdentifier = data.optString("appIdentifier", appInfo.appIdentifier);
            appInfo.baseUrl = data.optString("baseUrl", appInfo.baseUrl);
            appInfo.loginMode = data.optInt("loginMode", appInfo.loginMode);
            if (data.has("appType")) {
                AppPrefs.setAppTypeAndNotify(data.optInt("appType"));
            }
            AppPrefs.saveAppInfo(data.optString("is"), data.optString("ts"), data.optString("tstd"));
            AppPrefs.setGetAppInfoTime(System.currentTimeMillis() / 1000L);
            AppPrefs.enableAppEnable();
        }
        return result;
    }

    /**
     * Device registration. The app token is the one the server returns, else the device token
     * that was sent (deviceToken).
     */
    public static int parseToken(DbConnection db, Map<String, String> headers, String response,
                                 String oldToken, String deviceToken, String timestamp) throws JSONException {
        Result result = parse(response);
        if (result.isSuccess()) {
            JSONObject data = result.dataObject();
            VVPApplication.instance.appInfo.token = data != null ? data.optString("token", deviceToken) : deviceToken;
        }
        return result.code;
    }

    /** The guest user; stored, or null on failure. */
    public static UserSession parseMemberInfo(DbConnection db, String response, Map<String, String> headers) throws JSONException {
        Result result = parse(response);
        if (!result.isSuccess()) return null;
        UserSession us = readUser(result.dataObject());
        if (us != null) {
            UserSessionDao.getInstance().saveSession(db, us);
        }
        return us;
    }

    /** The path of a local resource under appInfo.baseUrl, or "" on failure. */
    public static String parseLocalResource(DbConnection db, String response) throws JSONException {
        Result result = parse(response);
        return result.isSuccess() && result.data instanceof String ? (String) result.data : "";
    }

    /**
     * Statistic settings: data is an array of {"type", "expireTime"}; type 1 and type 2 become the
     * app's two settings. Called on an io thread, so any failure is logged here.
     */
    public static void saveStatSetting(Pair<String, Map<String, String>> pair) {
        try {
            Result result = parse(pair.first);
            if (!result.isSuccess() || !(result.data instanceof JSONArray)) return;
            JSONArray list = (JSONArray) result.data;
            StatisticDao dao = StatisticDatabase.getInstance(VVPApplication.instance).statisticDao();
            for (int i = 0; i < list.length(); i++) {
                JSONObject jo = list.getJSONObject(i);
                StatisticRecord record = new StatisticRecord();
                record.type = jo.optInt("type");
                record.expireTime = jo.optLong("expireTime");
                dao.insert(record);
                if (record.type == 1) {
                    VVPApplication.instance.statisticSetting = record;
                } else if (record.type == 2) {
                    VVPApplication.instance.statisticSettingSecond = record;
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /** Minimal for now: the statistic config has no holder to go into yet. */
    public static void saveStatConfig(Pair<String, Map<String, String>> pair) {
        try {
            Result result = parse(pair.first);
            if (!result.isSuccess()) {
                ErrorLogger.log("stat config refused: " + result.code);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Account login: on success the returned user replaces the current one (stored and
     * registered for push). register and bind answer the same way.
     */
    public static int parseLoginResult(DbConnection db, String response, Map<String, String> headers) throws JSONException {
        Result result = parse(response);
        if (result.isSuccess()) {
            UserSession us = readUser(result.dataObject());
            if (us != null) {
                ThirdPartyLoginHelper.saveUserAndLogin(db, us);
            }
        }
        return result.code;
    }

    /** Third-party login: [0] the returned user or null, [1] the code. Nothing is stored here. */
    public static Object[] parseLoginResult(Map<String, String> headers, String response) throws JSONException {
        Result result = parse(response);
        return new Object[]{readUser(result.dataObject()), result.code};
    }

    public static int login(DbConnection db, String response, Map<String, String> headers) throws JSONException {
        return parseLoginResult(db, response, headers);
    }

    public static int register(DbConnection db, String response, Map<String, String> headers) throws JSONException {
        return parseLoginResult(db, response, headers);
    }

    public static int bind(DbConnection db, String response, Map<String, String> headers) throws JSONException {
        return parseLoginResult(db, response, headers);
    }

    public static int changePassword(DbConnection db, String response, Map<String, String> headers) throws JSONException {
        return parse(response).code;
    }

    /** A successful edit may return the updated user, which then replaces the current one. */
    public static int parseEditInfoResult(DbConnection db, String response, Map<String, String> headers) throws JSONException {
        Result result = parse(response);
        if (result.isSuccess()) {
            UserSession us = readUser(result.dataObject());
            if (us != null) {
                UserSessionDao.getInstance().saveSession(db, us);
                VVPApplication.instance.userInfo = us;
            }
        }
        return result.code;
    }

    /** On success the member is removed and the guest becomes the current user again. */
    public static int parseLogoutResult(DbConnection db, String response, Map<String, String> headers) throws JSONException {
        Result result = parse(response);
        UserSession us = VVPApplication.instance.userInfo;
        if (result.isSuccess() && us != null && !us.isVisitor()) {
            UserSessionDao.getInstance().deleteUser(db, us.userId);
            VVPApplication.instance.userInfo = VVPApplication.instance.userInfoSecond;
        }
        return result.code;
    }

    /**
     * The answer to an activation. A failure code is kept as the QR result's error code, which
     * picks its message.
     */
    public static int activate(DbConnection db, String response, QrResult qrResult, boolean fromServer,
                               String extra, String extra2, Map<String, String> headers) throws JSONException {
        Result result = parse(response);
        if (!result.isSuccess() && qrResult != null) {
            qrResult.errorCode = result.code;
        }
        return result.code;
    }

    // The loaders below fetch their own data; the requests they need come with a later issue.
    // Until then an int loader answers 0 (failure) and the others throw, so callers report failure.

    public static int getBuyList(DbConnection db, String tag, int delta) {
        return 0;
    }

    public static Pair<Integer, Object> getPageData(DbConnection db, ResourceDatabaseConnection resDb, String pageIndex,
                                                    int tab, int columnId, int columnIndex, int page, String tag) {
        return Pair.create(0, null);
    }

    public static Object getMoreData(DbConnection db, ResourceDatabaseConnection resDb, String moreTagList) {
        throw new UnsupportedOperationException("more data: not available yet");
    }

    public static int postPersonalAction(DbConnection db, String navigation, int param) {
        return 0;
    }

    public static void loadPersonalMessages(DbConnection db, ResourceDatabaseConnection resDb, String tag,
                                            boolean ignoreOld, int companyId, int pageId) {
        throw new UnsupportedOperationException("personal messages: not available yet");
    }

    public static Object loadMessages(DbConnection db, ResourceDatabaseConnection resDb, String tag,
                                      boolean ignoreOld, int companyId, int pageId) {
        throw new UnsupportedOperationException("messages: not available yet");
    }

    public static int requestServiceStatus(DbConnection db, String navigation, int type) {
        return 0;
    }

    public static void submitForm(DbConnection db, String navigation, Map<String, String> formMap) {
        throw new UnsupportedOperationException("forms: not available yet");
    }

    public static ArrayList<BookInfo> search(DbConnection db, ResourceDatabaseConnection resDb, String keyWords) {
        throw new UnsupportedOperationException("search: not available yet");
    }

    public static ArrayList<String> loadKeywords(DbConnection db, String locale) {
        throw new UnsupportedOperationException("keywords: not available yet");
    }
}
