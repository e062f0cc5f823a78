/*
 * Builds every backend call from a path, a RequestParams map and optional files; post splits these
 * into headers and a form or multipart body before queueing an ApiRequest. Callers either pass an
 * ApiCallback or, in the loader methods, block in postAndWait until the answer arrives or the wait
 * times out. getStatConfig and getStatAccessMethod wrap the callback in an RxJava Single. The
 * shared static state is the per-type throttle map and the SSL switch, which isRetryable turns off
 * and apiUrl reads. WeChat calls are GETs to a separate base URL and carry none of the app's
 * headers.
 */
package com.bravano.vvportal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.core.util.Pair;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.network.upload.FileBytes;
import com.bravano.vvportal.prefs.AppPrefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import cn.touchv.av4fj92.R;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;

/**
 * Sends the app's requests through VVPApplication's Volley queue. Every request to the backend
 * is a POST to the api_base_url setting plus a path: the "X-" entries of the RequestParams map go
 * as HTTP headers, the other entries as form fields (multipart when files are attached).
 * Callbacks arrive on the main thread; the Singles deliver on an io thread.
 */
public final class ServerApi {
    /** Least time between two requests of one type that shouldRequest lets through. */
    private static final long REQUEST_INTERVAL_MS = 5 * 60 * 1000L;
    /**
     * Maps a request type to the System.currentTimeMillis of the last request let through. Entries
     * are never removed, and every access locks on the map itself.
     */
    private static final Map<Integer, Long> lastRequestTimes = new HashMap<>();
    /** Longest wait for a loader's answer: longer than VVPApplication.addRequest's 30 s try and 60 s retry. */
    private static final long REQUEST_WAIT_SECONDS = 100;

    private ServerApi() {
    }

    public static boolean isNetworkConnected() {
        // A null ConnectivityManager is treated as being offline.
        ConnectivityManager cm = (ConnectivityManager) VVPApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, for example in airplane
        // mode.
        return info != null && info.isConnected();
    }

    /**
     * The user requests need a network and a current user, whose ids go into the headers.
     */
    public static boolean isRequestAllowed() {
        // Only checks that userInfo is non-null; none of its fields are looked at.
        return isNetworkConnected() && VVPApplication.instance.userInfo != null;
    }

    /**
     * Throttles automatic refreshes: true when no request of this type went out in the last
     * REQUEST_INTERVAL_MS, and the time is then taken for it.
     */
    public static boolean shouldRequest(DbConnection cs, int type) {
        synchronized (lastRequestTimes) {
            long now = System.currentTimeMillis();
            Long last = lastRequestTimes.get(type);
            // Example: with a stored time of 1,000,000 ms, a call at 1,200,000 (200 s later)
            // returns false and leaves the stored time alone. A call at 1,300,000 (exactly 300 s
            // later) passes and stores 1,300,000, so refused calls never push the window back.
            if (last != null && now - last < REQUEST_INTERVAL_MS) return false;
            lastRequestTimes.put(type, now);
            return true;
        }
    }

    /**
     * True once after an SSL failure: SSL requests are then switched off for good, so the retry
     * goes out over plain HTTP and a second failure is final.
     */
    public static boolean isRetryable(Throwable error) {
        // Walks the whole cause chain, so an SSLException wrapped as the cause of a VolleyError is
        // found too.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof SSLException) {
                // The switch was already thrown by an earlier failure, so this one is final.
                if (!AppPrefs.isRequestSsl()) return false;
                // Both the AppPrefs setting, which this method checks, and the application field,
                // which apiUrl reads, are turned off together. If only one changed, the next
                // failure would be judged, or the next URL built, with the old value.
                AppPrefs.disableRequestSsl();
                VVPApplication.instance.requestSsl = false;
                return true;
            }
        }
        return false;
    }

    /** tag marks the request for VVPApplication.cancelRequestTag. */
    public static void getAppInfo(String tag, ApiCallback callback) throws UnsupportedEncodingException, JSONException {
        // Header-only params leave the form empty, so the body is zero bytes with the url-encoded
        // content type.
        post("/app/info", tag, RequestParams.buildHeaderOnlyParams(), null, callback);
    }

    /** Registers this device: deviceToken is sent as its token, oldToken as the previous one. */
    public static void setToken(String deviceToken, String oldToken, String tag, ApiCallback callback) throws UnsupportedEncodingException, JSONException {
        post("/app/token", tag, RequestParams.buildDeviceParams(deviceToken, oldToken), null, callback);
    }

    public static void getGuestUserId(String tag, ApiCallback callback) throws UnsupportedEncodingException, JSONException {
        post("/user/guest", tag, RequestParams.buildHeaderOnlyParams(), null, callback);
    }

    public static Single<Pair<String, Map<String, String>>> getStatConfig() {
        return single("/stat/config");
    }

    public static Single<Pair<String, Map<String, String>>> getStatAccessMethod() {
        return single("/stat/access");
    }

    /** Activates with an activation code. */
    public static void active(String code, ApiCallback callback) throws UnsupportedEncodingException, JSONException {
        // No tag is given, so this and the other untagged calls can't be cancelled through
        // cancelRequestTag.
        post("/user/activate", null, RequestParams.buildAccountCodeParams(code), null, callback);
    }

    public static void fetchMessageList(String userId, int msgType, ApiCallback callback) throws UnsupportedEncodingException, JSONException {
        // userId is parsed as an int here, so a non-numeric id throws NumberFormatException before
        // anything is queued. The message type travels in the query string, not in the form.
        post("/message/list?type=" + msgType, null, RequestParams.buildUserIdParams(Integer.parseInt(userId)), null, callback);
    }

    /** msgTime is the time of the newest message of this type already held. */
    public static void fetchMessages(String userId, int type, long msgTime, ApiCallback callback) throws UnsupportedEncodingException, JSONException {
        post("/message/data?type=" + type, null, RequestParams.buildTimeParams(msgTime, Integer.parseInt(userId)), null, callback);
    }

    /**
     * Sends one user-info field (RequestParams.createRequest types). When that type has nothing to
     * send, the callback gets an error.
     */
    public static void saveUserInfo(int type, Object info, ApiCallback callback) throws UnsupportedEncodingException, JSONException {
        RequestData rd = RequestParams.createRequest("", type, info);
        // post iterates params, so a null map must be caught first. The error then reaches the
        // callback synchronously on the calling thread, not through Volley.
        if (rd.params == null) {
            callback.onError(new IllegalArgumentException("nothing to send for user info type " + type));
            return;
        }
        post("/user/edit", null, rd.params, rd.files, callback);
    }

    /** The answers go to LoginTaskRunner (login, register, bind, password) and LoginStateManager. */
    public static void login(String account, String password, ApiCallback callback) throws UnsupportedEncodingException, JSONException {
        post("/user/login", null, RequestParams.buildAccountLoginParams(account, password), null, callback);
    }

    public static void register(String account, String password, ApiCallback callback) throws UnsupportedEncodingException, JSONException {
        post("/user/register", null, RequestParams.buildAccountPasswordParams(account, password), null, callback);
    }

    /** Changes the signed-in member's password. */
    public static void changePassword(String account, String oldPass, String newPass, ApiCallback callback) throws UnsupportedEncodingException, JSONException {
        post("/user/password", null, RequestParams.buildPasswordParams(account, oldPass, newPass, true), null, callback);
    }

    /**
     * Binds the third-party user kept after sign-in (userInfoThird) to the phone pn. Returns false,
     * sending nothing, when no such user is kept.
     */
    public static boolean bind(String pn, String code, ApiCallback callback) throws UnsupportedEncodingException, JSONException {
        RequestData rd = RequestParams.createUserRequest(pn, code);
        if (rd == null) return false;
        post("/user/social_bind", null, rd.params, rd.files, callback);
        return true;
    }

    /** The answer goes to UserInfoBroadcaster.requestLogout. */
    public static void logout(ApiCallback callback) throws UnsupportedEncodingException, JSONException {
        post("/user/logout", null, RequestParams.buildUserParams(), null, callback);
    }

    /**
     * Third-party sign-in. Returns false, sending nothing, when there is no request to send.
     */
    public static boolean sendLoginRequest(RequestData requestData, ApiCallback callback) {
        if (requestData == null || requestData.params == null) return false;
        post("/user/social_login", null, requestData.params, requestData.files, callback);
        return true;
    }

    /** The user's purchases changed since delta (Unix seconds; 0 for all). */
    public static String requestBuyList(String tag, int delta) throws Exception {
        // Reads userInfo.userId directly, so a current user must exist, as isRequestAllowed
        // checks, or this throws NullPointerException.
        return postAndWait("/user/buy_list", tag, RequestParams.buildTimeParams(delta, VVPApplication.instance.userInfo.userId));
    }

    /** A store page of the app appId: its columns, their series and books, and its categories. */
    public static String requestPageData(String pageId, int appId, String tag) throws Exception {
        return postAndWait("/store/page", tag, RequestParams.buildPageParams(pageId, appId));
    }

    /** The series that seriesIds lists (comma-separated), with their books. */
    public static String requestMoreData(String seriesIds) throws Exception {
        return postAndWait("/store/more", null, RequestParams.buildSeriesParams(seriesIds));
    }

    public static String postPersonalAction(String navigation, int action) throws Exception {
        return postAndWait("/personal/action", null, RequestParams.buildAccountActionParams(navigation, action));
    }

    /** The services of this type that the navigation entry offers. */
    public static String requestServiceStatus(String navigation, int type) throws Exception {
        // Uri.encode stops the navigation value from splitting the query: "a b&c" becomes
        // "a%20b%26c".
        return postAndWait("/service/status?nav=" + Uri.encode(navigation) + "&type=" + type, null,
                RequestParams.buildUserIdParams(VVPApplication.instance.userInfo.userId));
    }

    /** formJson is the form's fields as a JSON object. */
    public static String submitForm(String navigation, String formJson) throws Exception {
        return postAndWait("/personal/form?nav=" + Uri.encode(navigation), null, RequestParams.buildItemDataParams(formJson));
    }

    /** The messages of this type newer than msgTime, as fetchMessages asks, but waited for. */
    public static String requestMessages(String tag, int type, long msgTime) throws Exception {
        return postAndWait("/message/data?type=" + type, tag,
                RequestParams.buildTimeParams(msgTime, VVPApplication.instance.userInfo.userId));
    }

    /** The books that match any of the space-separated keywords. */
    public static String search(String keyWords) throws Exception {
        // companyId() yields -1 when the app's company id is not a number.
        return postAndWait("/search", null, RequestParams.buildKeywordParams(keyWords, companyId()));
    }

    public static String requestKeywords(String locale) throws Exception {
        return postAndWait("/search/keywords?locale=" + Uri.encode(locale), null, RequestParams.buildUserSimpleParams());
    }

    /** The book or series (with its books) that a scanned code names. */
    public static String requestItem(int itemId, int itemType, int companyId, String itemIdentifier) throws Exception {
        return postAndWait("/item/info", null, RequestParams.buildServiceOrItemParams(false, -1, -1, companyId, itemId,
                itemIdentifier, "", itemType));
    }

    /** One book with its lessons. */
    public static String requestBook(int bookId, String bookIdentifier, String companyIdentifier, String tag) throws Exception {
        return postAndWait("/book/info", tag, RequestParams.buildBookIdentifierParams(bookId, bookIdentifier, companyIdentifier));
    }

    public static void requestWechatAccessToken(String code, String appId, String secret, ApiCallback callback) {
        // appendQueryParameter encodes each value, so a code containing '+' or '/' arrives intact.
        // get sends no headers or body, and the reply's text is decoded by ApiRequest's charset
        // rule.
        Uri uri = Uri.parse(wechatUrl("/sns/oauth2/access_token")).buildUpon()
                .appendQueryParameter("appid", appId)
                .appendQueryParameter("secret", secret)
                .appendQueryParameter("code", code)
                .appendQueryParameter("grant_type", "authorization_code")
                .build();
        get(uri.toString(), callback);
    }

    public static void requestWechatUserInfo(String accessToken, String openId, ApiCallback callback) {
        Uri uri = Uri.parse(wechatUrl("/sns/userinfo")).buildUpon()
                .appendQueryParameter("access_token", accessToken)
                .appendQueryParameter("openid", openId)
                .build();
        get(uri.toString(), callback);
    }

    private static String apiUrl(String path) {
        String base = VVPApplication.instance.getString(R.string.api_base_url);
        // Once SSL requests are switched off (isRetryable), an https base is used over http.
        if (!VVPApplication.instance.requestSsl && base.startsWith("https://")) {
            // Only the scheme changes; host and path stay as they were.
            base = "http://" + base.substring("https://".length());
        }
        // The path is appended as is: it starts with '/' and may carry its own query, as in
        // "/message/list?type=2".
        return base + path;
    }

    private static String wechatUrl(String path) {
        return VVPApplication.instance.getString(R.string.wechat_api_base_url) + path;
    }

    /** The response body and headers of a request whose params need no user. */
    private static Single<Pair<String, Map<String, String>>> single(final String path) {
        // Single.create runs post on each subscribe, so every subscriber sends its own request and
        // nothing is sent before one subscribes. observeOn then moves delivery from the callback's
        // thread to an io thread.
        return Single.<Pair<String, Map<String, String>>>create(emitter ->
                post(path, null, RequestParams.buildHeaderOnlyParams(), null, new ApiCallback() {
                    @Override
                    public void onSuccess(String response, Map<String, String> headers) {
                        emitter.onSuccess(Pair.create(response, headers));
                    }

                    @Override
                    public void onError(Throwable error) {
                        // tryOnError drops the error when the subscriber is already disposed,
                        // instead of passing it to RxJava's global error handler.
                        emitter.tryOnError(error);
                    }
                })).observeOn(Schedulers.io());
    }

    private static int companyId() {
        try {
            // Integer.parseInt throws NumberFormatException for a null string as well, so both
            // null and non-numeric ids give -1.
            return Integer.parseInt(VVPApplication.instance.appInfo.companyId);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Sends a request and waits for its answer: for the loaders, which run on worker threads and
     * return what they load. Offline it fails at once, as Volley fails without a connection.
     */
    private static String postAndWait(String path, String tag, Map<String, String> params) throws Exception {
        // Checked up front so the caller fails at once instead of waiting on the future.
        if (!isNetworkConnected()) throw new NoConnectionError();
        // The future is never set as the request's listener; it only serves as a blocking holder
        // that the callback below fills by hand.
        RequestFuture<String> future = RequestFuture.newFuture();
        post(path, tag, params, null, new ApiCallback() {
            @Override
            public void onSuccess(String response, Map<String, String> headers) {
                future.onResponse(response);
            }

            @Override
            public void onError(Throwable error) {
                // Non-Volley errors are wrapped, so the ExecutionException from get always carries
                // a VolleyError as its cause.
                future.onErrorResponse(error instanceof VolleyError ? (VolleyError) error : new VolleyError(error));
            }
        });
        // Blocks the calling thread. The callback is delivered on the main thread, so waiting on
        // the main thread could only end in TimeoutException after 100 s. get can also throw
        // InterruptedException, or ExecutionException wrapping the error.
        return future.get(REQUEST_WAIT_SECONDS, TimeUnit.SECONDS);
    }

    private static void get(String url, ApiCallback callback) {
        VVPApplication.instance.addRequest(new ApiRequest(Request.Method.GET, url, null, null, null, callback));
    }

    private static void post(String path, String tag, Map<String, String> params, Map<String, FileBytes> files,
                             ApiCallback callback) {
        // Headers go in a HashMap, where order doesn't matter; fields go in a LinkedHashMap so the
        // body keeps the order RequestParams gave.
        Map<String, String> headers = new HashMap<>();
        Map<String, String> fields = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // The prefix test is case-sensitive, so a key like "x-foo" is sent as a form field.
            if (e.getKey().startsWith("X-")) {
                headers.put(e.getKey(), e.getValue());
            } else {
                fields.put(e.getKey(), e.getValue());
            }
        }
        byte[] body;
        String contentType;
        if (files != null && !files.isEmpty()) {
            // The boundary is "----vvp" plus 32 hex digits from a UUID with its dashes removed,
            // random enough that it won't realistically appear in field values or file bytes.
            String boundary = "----vvp" + UUID.randomUUID().toString().replace("-", "");
            body = multipart(fields, files, boundary);
            contentType = "multipart/form-data; boundary=" + boundary;
        } else {
            // Example: fields a = "1 2" and b = null give "a=1%202&b=". Uri.encode writes a space
            // as %20, not '+'.
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue() == null ? "" : e.getValue()));
            }
            // With no fields, this is an empty body that still carries the form content type.
            body = sb.toString().getBytes(StandardCharsets.UTF_8);
            contentType = "application/x-www-form-urlencoded; charset=UTF-8";
        }
        ApiRequest request = new ApiRequest(Request.Method.POST, apiUrl(path), headers, body, contentType, callback);
        // Only tagged requests can be cancelled by tag through VVPApplication.cancelRequestTag.
        if (tag != null) request.setTag(tag);
        VVPApplication.instance.addRequest(request);
    }

    private static byte[] multipart(Map<String, String> fields, Map<String, FileBytes> files, String boundary) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                // Text fields come before the files. Each part is "--boundary", a
                // Content-Disposition line, a blank line, then the value and CRLF; a null value
                // becomes an empty one.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                        + (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, FileBytes> e : files.entrySet()) {
                FileBytes file = e.getValue();
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"; filename=\"" + file.fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                // File bytes are written raw, followed by CRLF before the next boundary line.
                out.write(file.data);
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The closing delimiter is the boundary followed by "--", which ends the body.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // ByteArrayOutputStream does not throw.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
