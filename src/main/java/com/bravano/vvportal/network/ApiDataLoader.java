/*
 * Turns each server answer into stored rows and in-memory app state. Every path starts at parse,
 * which splits the envelope. The upper methods get the response text from their caller, while the
 * loaders further down make their own request through ServerApi and wait for it. Book and series
 * rows go through saveBooksAndSeries and saveBook, so the store page, more-data, search, scan and
 * book loaders all write them the same way. User changes update the stored session and
 * VVPApplication.instance.userInfo.
 */
package com.bravano.vvportal.network;

import android.content.ContentValues;

import androidx.core.util.Pair;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.account.task.ThirdPartyLoginHelper;
import com.bravano.vvportal.database.StatisticDatabase;
import com.bravano.vvportal.database.dao.book.BookStoreQuery;
import com.bravano.vvportal.database.dao.main.UserSessionDao;
import com.bravano.vvportal.database.dao.page.PageNameDao;
import com.bravano.vvportal.database.dao.resource.LessonDao;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.qr.AppInfo;
import com.bravano.vvportal.qr.BookInfo;
import com.bravano.vvportal.qr.MsgItem;
import com.bravano.vvportal.qr.PageConfig;
import com.bravano.vvportal.qr.QrResult;
import com.bravano.vvportal.qr.UserSession;
import com.bravano.vvportal.statistic.data.StatisticDao;
import com.bravano.vvportal.statistic.data.StatisticRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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

    /**
     * Only static members are used, so no instance is ever made.
     */
    private ApiDataLoader() {
    }

    /** The envelope of one response. */
    public static final class Result {
        /**
         * This is 0 when the answer has no code, so a missing code never counts as success.
         */
        public final int code;
        public final String msg;
        /**
         * Holds whatever "data" held: a JSONObject, a JSONArray, a string, a number, or null when
         * absent. Callers test its type before using it.
         */
        public final Object data;

        Result(int code, String msg, Object data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }

        public boolean isSuccess() {
            return code == 1;
        }

        /**
         * Gives null for missing or non-object data, e.g. an array answer, so callers check before
         * reading fields.
         */
        JSONObject dataObject() {
            return data instanceof JSONObject ? (JSONObject) data : null;
        }
    }

    /**
     * Throws JSONException when the text is not a JSON object. msg is "" when absent.
     */
    static Result parse(String response) throws JSONException {
        JSONObject jo = new JSONObject(response);
        return new Result(jo.optInt("code", 0), jo.optString("msg"), jo.opt("data"));
    }

    /** Null when the object holds no user. */
    private static UserSession readUser(JSONObject u) {
        // A user needs a userId key. Every other field falls back when absent: 0 for numbers, ""
        // for texts, 0.0 for balance.
        if (u == null || !u.has("userId")) return null;
        // The arguments must follow the UserSession constructor's order exactly. Many neighbours
        // share a type, so a swap among them would still compile.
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
        // A refusal or non-object data changes nothing, but the result is still returned so the
        // caller sees the code.
        if (result.isSuccess() && data != null) {
            AppInfo appInfo = VVPApplication.instance.appInfo;
            // Each field keeps its current value when its key is absent, so a partial answer
            // updates only what it carries.
            appInfo.token = data.optString("token", appInfo.token);
            appInfo.companyId = data.optString("companyId", appInfo.companyId);
            appInfo.companyIdentifier = data.optString("companyIdentifier", appInfo.companyIdentifier);
            appInfo.appId = data.optString("appId", appInfo.appId);
            appInfo.appIdentifier = data.optString("appIdentifier", appInfo.appIdentifier);
            appInfo.baseUrl = data.optString("baseUrl", appInfo.baseUrl);
            appInfo.loginMode = data.optInt("loginMode", appInfo.loginMode);
            // appType is applied only when present. The three switches below are saved even when
            // missing, as "".
            if (data.has("appType")) {
                AppPrefs.setAppTypeAndNotify(data.optInt("appType"));
            }
            AppPrefs.saveAppInfo(data.optString("is"), data.optString("ts"), data.optString("tstd"));
            // The time is kept in seconds by integer division, e.g. 5500 ms becomes 5.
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
        // A refusal leaves the token unchanged. On success, a missing data object or a missing
        // token key falls back to deviceToken.
        if (result.isSuccess()) {
            JSONObject data = result.dataObject();
            VVPApplication.instance.appInfo.token = data != null ? data.optString("token", deviceToken) : deviceToken;
        }
        return result.code;
    }

    /** The guest user; stored, or null on failure. */
    public static UserSession parseMemberInfo(DbConnection db, String response, Map<String, String> headers) throws JSONException {
        Result result = parse(response);
        // A refusal returns null before data is read. A success without userId also returns null
        // and stores nothing.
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
        // Data must be a JSON string. A number or an object gives "", just as a refusal does.
        return result.isSuccess() && result.data instanceof String ? (String) result.data : "";
    }

    /**
     * Statistic settings: data is an array of {"type", "expireTime"}; type 1 and type 2 become the
     * app's two settings. Called on an io thread, so any failure is logged here.
     */
    public static void saveStatSetting(Pair<String, Map<String, String>> pair) {
        try {
            // pair.first is the response body; the headers in pair.second are not read.
            Result result = parse(pair.first);
            // Returning early leaves both in-memory settings as they were.
            if (!result.isSuccess() || !(result.data instanceof JSONArray)) return;
            JSONArray list = (JSONArray) result.data;
            StatisticDao dao = StatisticDatabase.getInstance(VVPApplication.instance).statisticDao();
            for (int i = 0; i < list.length(); i++) {
                JSONObject jo = list.getJSONObject(i);
                StatisticRecord record = new StatisticRecord();
                record.type = jo.optInt("type");
                record.expireTime = jo.optLong("expireTime");
                // Every record is inserted, whatever its type. Types other than 1 and 2 are only
                // stored.
                dao.insert(record);
                // The setting is assigned as each record arrives, so a later record of the same
                // type replaces an earlier one.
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

    /** Nothing in the app reads the statistic config, so only its answer is checked (and a refusal logged). */
    public static void saveStatConfig(Pair<String, Map<String, String>> pair) {
        try {
            Result result = parse(pair.first);
            // Only a refusal is logged; a success does nothing further.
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
            // A success whose data holds no user still returns 1 but changes nothing.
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
        // The user is read whatever the code, so [0] alone does not show success. [1] is the code
        // as an Integer.
        return new Object[]{readUser(result.dataObject()), result.code};
    }

    /**
     * login, register and bind share parseLoginResult, so each one replaces the current user on
     * success and returns the code.
     */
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
        // Only the code is returned; nothing is stored.
        return parse(response).code;
    }

    /** A successful edit may return the updated user, which then replaces the current one. */
    public static int parseEditInfoResult(DbConnection db, String response, Map<String, String> headers) throws JSONException {
        Result result = parse(response);
        if (result.isSuccess()) {
            UserSession us = readUser(result.dataObject());
            if (us != null) {
                // The session is stored first and then becomes the in-memory user, so both hold
                // the same object.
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
        // A visitor is never deleted, and a null current user leaves everything as it is. The code
        // is returned either way.
        if (result.isSuccess() && us != null && !us.isVisitor()) {
            UserSessionDao.getInstance().deleteUser(db, us.userId);
            // userInfoSecond is taken as it stands; if it is null, the current user becomes null.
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
        // qrResult may be null here. A success leaves its error code untouched.
        if (!result.isSuccess() && qrResult != null) {
            qrResult.errorCode = result.code;
        }
        return result.code;
    }

    /** Message types: the app's notices (loadMessages) and the user's own (loadPersonalMessages). */
    private static final int MSG_TYPE_SYSTEM = 1;
    private static final int MSG_TYPE_PERSONAL = 2;

    // The loaders below run on worker threads: each waits for its answer, stores what it carries
    // and returns its result. A loader that returns no code throws on a refusal, as on a network
    // failure, so that its caller reports the failure.

    private static Result requireSuccess(String response) throws JSONException, IOException {
        // A refusal becomes an IOException, so callers handle it as they handle a network failure.
        // Code 3, for example, ends with "refused with code 3".
        Result result = parse(response);
        if (!result.isSuccess()) throw new IOException("refused with code " + result.code);
        return result;
    }

    private static JSONArray list(Object value) {
        // Anything that is not an array, including null or absent data, becomes an empty array, so
        // the loops over it run zero times.
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    /** The ids of a JSON array, comma-separated, as the tables keep id lists. */
    private static String joinIds(JSONArray ids) {
        // For example, [3, 7] gives "3,7". A null or empty array gives "", and an element that is
        // not a number becomes 0.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (sb.length() > 0) sb.append(',');
            sb.append(ids.optInt(i));
        }
        return sb.toString();
    }

    /**
     * Turns where-clause values into strings through String.valueOf, so a null becomes "null".
     */
    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) a[i] = String.valueOf(values[i]);
        return a;
    }

    /** Stores the books (with their lessons) and the series that the object lists. */
    private static void saveBooksAndSeries(DbConnection db, ResourceDatabaseConnection resDb, JSONObject data) throws JSONException {
        JSONArray books = list(data.opt("books"));
        // Books are saved before series, so the books a series lists are already stored when the
        // series row is written.
        for (int i = 0; i < books.length(); i++) saveBook(db, resDb, books.getJSONObject(i));
        JSONArray series = list(data.opt("series"));
        for (int i = 0; i < series.length(); i++) {
            JSONObject jo = series.getJSONObject(i);
            ContentValues v = new ContentValues();
            v.put("series_id", jo.optInt("seriesId"));
            v.put("series_app_id", 1542691681);
            v.put("series_identifier", jo.optString("identifier"));
            v.put("series_company_id", jo.optInt("companyId"));
            v.put("series_company_identifier", jo.optString("companyIdentifier"));
            v.put("series_name", jo.optString("name"));
            v.put("series_type", jo.optInt("type"));
            v.put("series_cover", jo.optString("cover"));
            // bookIds is kept as a comma-separated string, and as "" when absent.
            v.put("series_book_id", joinIds(jo.optJSONArray("bookIds")));
            v.put("series_current_price", jo.optDouble("price", 0));
            v.put("series_intro", jo.optString("intro"));
            v.put("series_page_id", jo.optInt("pageId"));
            // Rows are replaced by series_id, so a series sent again overwrites its row.
            BookStoreQuery.getInstance().replaceRow(db, "series", "series_id", v);
        }
    }

    private static void saveBook(DbConnection db, ResourceDatabaseConnection resDb, JSONObject jo) throws JSONException {
        ContentValues v = new ContentValues();
        v.put("book_id", jo.optInt("bookId"));
        v.put("book_identifier", jo.optString("identifier"));
        v.put("book_company_id", jo.optInt("companyId"));
        v.put("book_company_identifier", jo.optString("companyIdentifier"));
        v.put("book_name", jo.optString("name"));
        v.put("book_author", jo.optString("author"));
        // Every saved book is marked open, whatever the answer says.
        v.put("book_open", 1);
        v.put("book_type", jo.optInt("type"));
        v.put("book_cover", jo.optString("cover"));
        v.put("book_trial_page", jo.optInt("trialPage"));
        v.put("book_current_price", jo.optDouble("price", 0));
        v.put("book_intro", jo.optString("intro"));
        List<ContentValues> lessons = new ArrayList<>();
        JSONArray list = list(jo.opt("lessons"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject lesson = list.getJSONObject(i);
            ContentValues l = new ContentValues();
            l.put("lesson_id", lesson.optInt("lessonId"));
            l.put("resource_id", lesson.optInt("resourceId"));
            // The order is the lesson's position in the array, e.g. the third lesson gets 2.
            l.put("lesson_order", i);
            l.put("title", lesson.optString("title"));
            lessons.add(l);
            // Each lesson's file name is written per resource inside the loop, before the book and
            // its lessons are saved together.
            LessonDao.getInstance().setFileName(resDb, lesson.optInt("resourceId"), lesson.optString("file"));
        }
        BookStoreQuery.getInstance().saveBook(db, resDb, v, lessons);
    }

    /**
     * The current user's purchases changed since delta (Unix seconds, 0 for all); each replaces
     * the stored row of the same item.
     */
    public static int getBuyList(DbConnection db, String tag, int delta) throws Exception {
        // The member id is read before the request, so userInfo must be set. Every row is tagged
        // with this id.
        int memberId = VVPApplication.instance.userInfo.userId;
        Result result = parse(ServerApi.requestBuyList(tag, delta));
        if (result.isSuccess()) {
            JSONArray list = list(result.data);
            for (int i = 0; i < list.length(); i++) {
                JSONObject jo = list.getJSONObject(i);
                ContentValues v = new ContentValues();
                v.put("id", jo.optInt("itemId"));
                v.put("type", jo.optInt("itemType"));
                v.put("company_id", jo.optInt("companyId"));
                v.put("member_id", memberId);
                v.put("price", jo.optDouble("price", 0));
                v.put("name", jo.optString("name"));
                v.put("cover", jo.optString("cover"));
                v.put("time", jo.optLong("time"));
                // Each row replaces only the stored row with the same item id, type and member, so
                // purchases missing from this answer stay stored.
                BookStoreQuery.getInstance().replaceRows(db, "buy_record", "id=? AND type=? AND member_id=?",
                        args(v.get("id"), v.get("type"), memberId), Collections.singletonList(v));
            }
        }
        return result.code;
    }

    /**
     * A store page (pageIndex) of the app columnIndex names: its name, its columns (channels,
     * which replace the page's stored ones), their series and books, and its categories. The
     * second value is the page's PageConfig on success.
     */
    public static Pair<Integer, Object> getPageData(DbConnection db, ResourceDatabaseConnection resDb, String pageIndex,
                                                    int tab, int columnId, int columnIndex, int page, String tag) throws Exception {
        // Only pageIndex, columnIndex and tag reach the request. On a refusal or non-object data
        // the pair is (code, null), and nothing is stored.
        Result result = parse(ServerApi.requestPageData(pageIndex, columnIndex, tag));
        JSONObject data = result.dataObject();
        if (!result.isSuccess() || data == null) return Pair.create(result.code, null);
        PageConfig config = new PageConfig();
        // The page id comes from the answer, not from pageIndex. It keys the page name, the
        // channels' in_page and the returned PageConfig.
        config.id = data.optInt("pageId");
        config.name = data.optString("name");
        // The page name is saved before the books and series.
        PageNameDao.savePageName(db, config.id, columnIndex, config.name);
        saveBooksAndSeries(db, resDb, data);
        List<ContentValues> channels = new ArrayList<>();
        JSONArray list = list(data.opt("channels"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject jo = list.getJSONObject(i);
            ContentValues v = new ContentValues();
            v.put("channel_id", jo.optInt("channelId"));
            // columnIndex is stored as the channel's app id and is part of the key that replaces
            // the page's channels.
            v.put("channel_app_id", columnIndex);
            v.put("channel_name", jo.optString("name"));
            v.put("channel_type", jo.optInt("type"));
            v.put("channel_order", jo.optInt("order"));
            v.put("channel_series_id", joinIds(jo.optJSONArray("seriesIds")));
            v.put("channel_location", jo.optInt("location"));
            v.put("in_page", config.id);
            channels.add(v);
        }
        // All channels are written in one call keyed by page and columnIndex, after the loop has
        // built them.
        BookStoreQuery.getInstance().replaceRows(db, "channel", "in_page=? AND channel_app_id=?", args(config.id, columnIndex), channels);
        list = list(data.opt("categories"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject jo = list.getJSONObject(i);
            ContentValues v = new ContentValues();
            v.put("category_id", jo.optInt("categoryId"));
            v.put("category_app_id", columnIndex);
            v.put("category_channel_id", jo.optInt("channelId"));
            v.put("category_name", jo.optString("name"));
            v.put("category_book_count", jo.optInt("bookCount"));
            v.put("category_order", jo.optInt("order"));
            // Unlike channels, categories are replaced one by one by id, so categories missing
            // from the answer stay stored.
            BookStoreQuery.getInstance().replaceRow(db, "category_new", "category_id", v);
            JSONArray children = list(jo.opt("children"));
            for (int j = 0; j < children.length(); j++) {
                JSONObject child = children.getJSONObject(j);
                ContentValues c = new ContentValues();
                c.put("category_child_id", child.optInt("categoryId"));
                c.put("category_child_app_id", columnIndex);
                // A child row takes its parent's channel id and category id rather than its own.
                c.put("category_channel_id", jo.optInt("channelId"));
                c.put("category_parent_id", jo.optInt("categoryId"));
                c.put("category_name", child.optString("name"));
                c.put("category_book_count", child.optInt("bookCount"));
                c.put("category_order", child.optInt("order"));
                BookStoreQuery.getInstance().replaceRow(db, "category_child_new", "category_child_id", c);
            }
        }
        return Pair.create(result.code, config);
    }

    /** The series that moreTagList names (ids, comma-separated), stored with their books. */
    public static Object getMoreData(DbConnection db, ResourceDatabaseConnection resDb, String moreTagList) throws Exception {
        // A refusal throws. A success without object data stores nothing but still reads back.
        JSONObject data = requireSuccess(ServerApi.requestMoreData(moreTagList)).dataObject();
        if (data != null) saveBooksAndSeries(db, resDb, data);
        // The result is read from the store, not from the answer, so series stored earlier under
        // these ids appear too.
        return BookStoreQuery.getInstance().getBookSets(db, moreTagList);
    }

    public static int postPersonalAction(DbConnection db, String navigation, int param) throws Exception {
        // Only the code is returned; nothing is stored.
        return parse(ServerApi.postPersonalAction(navigation, param)).code;
    }

    /** The user's new personal messages, stored; see loadMessages. */
    public static void loadPersonalMessages(DbConnection db, ResourceDatabaseConnection resDb, String tag,
                                            boolean ignoreOld, int companyId, int pageId) throws Exception {
        // The stored messages are not returned here, unlike in loadMessages.
        storeMessages(db, tag, MSG_TYPE_PERSONAL, ignoreOld);
    }

    /**
     * The app's messages newer than the newest one held (all of them with ignoreOld), stored for
     * the user; returns them as an ArrayList of MsgItem.
     */
    public static Object loadMessages(DbConnection db, ResourceDatabaseConnection resDb, String tag,
                                      boolean ignoreOld, int companyId, int pageId) throws Exception {
        return storeMessages(db, tag, MSG_TYPE_SYSTEM, ignoreOld);
    }

    /**
     * The newest time among the held and the new messages is kept per type (AppPrefs.setMsgTime),
     * so that the next request of this type asks from there.
     */
    private static ArrayList<MsgItem> storeMessages(DbConnection db, String tag, int type, boolean ignoreOld) throws Exception {
        // userInfo must be set, because its id tags every stored message.
        int userId = VVPApplication.instance.userInfo.userId;
        // This is the held time for this type. It is also the floor of the time saved at the end.
        long newest = AppPrefs.getMsgTime(type);
        // ignoreOld asks from 0, but the saved time still starts at the held one, so it never
        // moves back. Example: held 1000, new messages at 900 and 1200, saved 1200.
        JSONArray list = list(requireSuccess(ServerApi.requestMessages(tag, type, ignoreOld ? 0 : newest)).data);
        ArrayList<MsgItem> messages = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject jo = list.getJSONObject(i);
            MsgItem item = new MsgItem();
            item.id = jo.optInt("messageId");
            item.type = type;
            item.title = jo.optString("title");
            item.content = jo.optString("content");
            item.time = jo.optLong("time");
            ContentValues v = new ContentValues();
            v.put("message_id", item.id);
            v.put("user_id", userId);
            v.put("type", type);
            v.put("title", item.title);
            v.put("content", item.content);
            v.put("time", item.time);
            // Rows are keyed by message and user, so a message fetched again overwrites only that
            // user's row.
            BookStoreQuery.getInstance().replaceRows(db, "message", "message_id=? AND user_id=?", args(item.id, userId),
                    Collections.singletonList(v));
            messages.add(item);
            newest = Math.max(newest, item.time);
        }
        // The time is saved even when no message came, which leaves it unchanged.
        AppPrefs.setMsgTime(type, newest);
        return messages;
    }

    /** The services of this type that the navigation entry offers the user; they replace the stored ones of the type. */
    public static int requestServiceStatus(DbConnection db, String navigation, int type) throws Exception {
        Result result = parse(ServerApi.requestServiceStatus(navigation, type));
        if (result.isSuccess()) {
            JSONArray list = list(result.data);
            List<ContentValues> rows = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject jo = list.getJSONObject(i);
                ContentValues v = new ContentValues();
                v.put("web_url_id", jo.optInt("webUrlId"));
                v.put("series_id", jo.optInt("seriesId"));
                v.put("web_order", jo.optInt("order"));
                v.put("service_type", type);
                v.put("service_id", jo.optInt("serviceId"));
                rows.add(v);
            }
            // One call replaces every row of this service type with the rows built from the whole
            // list.
            BookStoreQuery.getInstance().replaceRows(db, "rel_web_url_series", "service_type=?", args(type), rows);
        }
        return result.code;
    }

    public static void submitForm(DbConnection db, String navigation, Map<String, String> formMap) throws Exception {
        // The form map becomes a JSON object string. A refusal throws, and a success returns
        // nothing.
        requireSuccess(ServerApi.submitForm(navigation, new JSONObject(formMap).toString()));
    }

    /**
     * The books that match any of the keywords, stored and read back; the search is kept as a
     * search record. No match is an empty list.
     */
    public static ArrayList<BookInfo> search(DbConnection db, ResourceDatabaseConnection resDb, String keyWords) throws Exception {
        // A refusal throws before the search record is written.
        JSONArray list = list(requireSuccess(ServerApi.search(keyWords)).data);
        ContentValues record = new ContentValues();
        record.put("keyword", keyWords);
        // This time is in milliseconds, unlike the app info fetch time, which is in seconds.
        record.put("time", System.currentTimeMillis());
        // Records are keyed by keyword, so repeating a search updates its time.
        BookStoreQuery.getInstance().replaceRow(db, "search_record", "keyword", record);
        ArrayList<BookInfo> books = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            saveBook(db, resDb, list.getJSONObject(i));
            // Each book is read back from the store right after it is saved, so the list holds the
            // stored form.
            books.add(BookStoreQuery.getInstance().getBook(db, resDb, list.getJSONObject(i).optInt("bookId")));
        }
        return books;
    }

    /** The server's search keywords for the locale; they replace the stored ones. */
    public static ArrayList<String> loadKeywords(DbConnection db, String locale) throws Exception {
        JSONArray list = list(requireSuccess(ServerApi.requestKeywords(locale)).data);
        ArrayList<String> keywords = new ArrayList<>();
        List<ContentValues> rows = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            keywords.add(list.getString(i));
            ContentValues v = new ContentValues();
            v.put("keyword", list.getString(i));
            // The order is the keyword's position in the answer, e.g. the first keyword gets 0.
            v.put("keyword_order", i);
            rows.add(v);
        }
        BookStoreQuery.getInstance().replaceRows(db, "search_keyword", null, null, rows);
        return keywords;
    }

    /**
     * The book, or the series with its books, that a scanned code names; stored when save is set.
     * A refusal's code is kept as the QR result's error code, which picks its message.
     */
    public static int loadItem(DbConnection db, int itemId, int itemType, int companyId, String itemIdentifier,
                               QrResult qrResult, boolean save) throws Exception {
        Result result = parse(ServerApi.requestItem(itemId, itemType, companyId, itemIdentifier));
        if (!result.isSuccess()) {
            // qrResult must not be null. It is written on a refusal and may be written on a
            // success.
            qrResult.errorCode = result.code;
        } else if (save && result.dataObject() != null) {
            // The resource database is opened only when saving, and it is closed in finally even
            // if saving throws.
            ResourceDatabaseConnection resDb = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                saveBooksAndSeries(db, resDb, result.dataObject());
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        }
        // A code that names its item only by identifier takes the item's id from the answer.
        if (result.isSuccess() && qrResult.itemId < 1 && result.dataObject() != null) {
            // itemType 2 is read as a series; any other type is read as a book.
            boolean series = itemType == 2;
            JSONArray items = list(result.dataObject().opt(series ? "series" : "books"));
            // The first listed item's id is taken; with an empty list the id stays as it was. This
            // runs even when save is false.
            if (items.length() > 0) qrResult.itemId = items.getJSONObject(0).optInt(series ? "seriesId" : "bookId");
        }
        return result.code;
    }

    /** One book with its lessons, stored. */
    public static int loadBook(DbConnection db, ResourceDatabaseConnection resDb, BookInfo book, String tag) throws Exception {
        // The book's id, idf and cidf all go to the request.
        Result result = parse(ServerApi.requestBook(book.id, book.idf, book.cidf, tag));
        // A success without object data returns the code but stores nothing.
        if (result.isSuccess() && result.dataObject() != null) saveBook(db, resDb, result.dataObject());
        return result.code;
    }
}
