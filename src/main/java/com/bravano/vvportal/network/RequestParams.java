/*
 * Builds the parameter maps that network calls send. Most builders assemble a JSON body from
 * shared base objects, then pass its text and a code string to one of two header writers, which
 * add X-* entries to the same map. buildTokenObject supplies app, company, market and version
 * fields, and buildUserObject or buildUserIdObject add the user from
 * VVPApplication.instance.userInfo. putCommonHeaders goes through putHeaders and putUserHeaders
 * through putHeadersWithIds; both end in putHeaderFields, which writes time, sequence and
 * signature headers and puts the body in X-DT. Each header build advances the shared request
 * sequence and saves it to AppPrefs, so call order sets each request's X-SEQ.
 */
package com.bravano.vvportal.network;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.awsomedemo.DemoTool;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.baby.info.BabyInfo;
import com.bravano.vvportal.baby.info.BabyProfile;
import com.bravano.vvportal.bootstrap.ItemTypeUtil;
import com.bravano.vvportal.database.entity.AssignmentRecord;
import com.bravano.vvportal.device.DeviceUtil;
import com.bravano.vvportal.helper.CacheKeyUtils;
import com.bravano.vvportal.helper.FileCacheUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.upload.FileBytes;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.qr.PurchaseInfo;
import com.bravano.vvportal.qr.UserSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams {

    /**
     * Pattern "z" formats only the zone of the given time, for X-TZ, using Locale.CHINA; this one
     * instance is used by every header build.
     */
    private static SimpleDateFormat timeZoneFormat = new SimpleDateFormat("z", Locale.CHINA);

    // 生成用户信息请求参数
    public static RequestData createRequest(String json, int type, Object param) throws UnsupportedEncodingException, JSONException {
        // type picks the body that buildUserInfoObject returns. 0 is birthday, 1 is province, 2 is
        // sex, 3 is nickname, 4 is the user fields alone and 5 is the student number; param must
        // suit that case's cast.
        JSONObject object = buildUserInfoObject(type, param);
        RequestData requestData = new RequestData(json, null, null);
        // A null body (empty nickname, null student number or unknown type) returns the request
        // with only the json. It has no params or files, and no sequence number is used, since
        // putCommonHeaders never runs.
        if (object == null) {
            return requestData;
        }
        // putCommonHeaders fills the map with the X-* entries, including the body in X-DT, and
        // setParams then attaches the map to the request.
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72918");
        requestData.setParams(paramMap);
        // Only type 4 sends a file: attachLogo reads the cached head image as "logo". Other types
        // keep the null files given to the constructor.
        if (type == 4) {
            attachLogo(requestData);
        }
        return requestData;
    }

    /**
     * Returns null when no third-party session is stored in VVPApplication.instance.userInfoThird.
     * The bitmap sent as the avatar is VVPApplication.instance.socialAvatar.
     */
    static RequestData createUserRequest(String pn, String code) throws UnsupportedEncodingException, JSONException {
        UserSession ti = VVPApplication.instance.userInfoThird;
        if (ti == null) {
            return null;
        }
        // Every profile field comes from the stored third-party session, so the request reflects
        // whatever was saved there when this runs. The fixed X-F code "72922" is used.
        return createSocialLoginRequest(ti.token, ti.unionId, ti.userType, ti.province, ti.sex, ti.nickname, VVPApplication.instance.socialAvatar, pn, code, "72922");
    }

    /**
     * The body starts from buildTokenObject, not buildUserObject, so it has no user fields. The
     * headers still carry the current user, or "-1" with none, through putCommonHeaders, and
     * fNetwork becomes X-F.
     */
    public static RequestData createSocialLoginRequest(String token, String unionId, int userType, int province, int sex, String nickname, Bitmap headerBitmap, String pn, String code, String fNetwork) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildTokenObject();
        object.put("thirdUserToken", token);
        object.put("unionId", unionId);
        object.put("userType", userType);
        object.put("province", province);
        object.put("sex", sex);
        object.put("nickname", nickname);

        // Empty or null code and pn are left out of the body, not sent as empty strings.
        if (!TextUtils.isEmpty(code)) {
            object.put("code", code);
        }
        if (!TextUtils.isEmpty(pn)) {
            object.put("pn", pn);
        }

        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), fNetwork);

        // The files map is always created. It stays empty when headerBitmap is null or compressing
        // fails, because putLogo only logs the error.
        HashMap<String, FileBytes> files = new HashMap<>();
        putLogo(headerBitmap, files);

        // The json slot is "" here, while createRequest passes the caller's json through.
        return new RequestData("", paramMap, files);
    }

    /**
     * Concatenating with "" gives the decimal text, e.g. 1234L becomes "1234".
     */
    private static String longToString(long l) {
        return "" + l;
    }

    static HashMap<String, String> buildBaseParams() throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72932");
        return paramMap;
    }

    static HashMap<String, String> buildCourseParams(int courseId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("course_id", String.valueOf(courseId));
        HashMap<String, String> paramMap = new HashMap<>();
        // putUserHeaders sends the body as plain JSON with X-NO "-1". Builders that call
        // putCommonHeaders instead pass the socialEMissFortune and socialEAshe values to
        // putHeaderFields.
        putUserHeaders(paramMap, object.toString(), "72958");
        return paramMap;
    }

    static HashMap<String, String> buildBookGroupParams(int bookId, int groupId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("bookId", String.valueOf(bookId));
        object.put("groupId", String.valueOf(groupId));
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72978");
        return paramMap;
    }

    static HashMap<String, String> buildServiceParams(int userId, int serviceId, int serviceType) throws UnsupportedEncodingException, JSONException {
        // buildUserIdObject writes the userId argument into the body, while the headers take the
        // stored user's id, so the two can differ.
        JSONObject object = buildUserIdObject(userId);
        object.put("serviceId", String.valueOf(serviceId));
        object.put("serviceType", String.valueOf(serviceType));
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72930");
        return paramMap;
    }

    public static HashMap<String, String> buildCardItemParams(int bookId, int itemId, int cardId, int groupId, String itemName) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("bookId", String.valueOf(bookId));
        // cardsId and groupId go in as JSON numbers while bookId is text, so 7 appears as "7" for
        // the book and 7 for the others.
        object.put("cardsId", cardId);
        object.put("groupId", groupId);

        // idArr always holds exactly one object, with item_id and item_name.
        JSONArray array = new JSONArray();
        JSONObject objectItem = new JSONObject();
        objectItem.put("item_id", itemId);
        objectItem.put("item_name", itemName);

        array.put(objectItem);

        object.put("idArr", array);
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72973");
        return paramMap;
    }

    static HashMap<String, String> buildCategoryPageParams(int channelId, int categoryId, int companyId, String companyIdentifier, int page, boolean onlyNode) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("categoryId", String.valueOf(categoryId));
        object.put("channelId", String.valueOf(channelId));
        object.put("companyId", String.valueOf(companyId));
        object.put("companyIdentifier", companyIdentifier);
        object.put("page", String.valueOf(page));
        // onlyNode true is sent as "1" and false as "2", not as 1 and 0.
        object.put("onlyNode", String.valueOf(onlyNode ? 1 : 2));

        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72908");
        return paramMap;
    }

    static HashMap<String, String> buildPayParams(int payType, String itemId, int ownerAppCompanyId, int ownerAppId, int itemType, String lessonId, int partWholeStatus, boolean fullPayChInEnableClassify) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        // The itemType sent is the value resolveItemType derives from itemType and
        // ownerAppCompanyId, not the raw argument.
        int payItemType = ItemTypeUtil.resolveItemType(itemType, ownerAppCompanyId);
        object.put("payMethod", String.valueOf(payType));
        object.put("itemId", itemId);
        object.put("itemType", String.valueOf(payItemType));
        object.put("ip_id", String.valueOf(ownerAppId));
        object.put("lesson_id", lessonId);
        // When fullPayChInEnableClassify is set, part_whole_status is forced to 1 and
        // team_buying_status to "1"; otherwise partWholeStatus passes through and team buying is
        // "0". The first is a number, the second text.
        object.put("part_whole_status",  fullPayChInEnableClassify ? 1 : partWholeStatus);
        object.put("team_buying_status", fullPayChInEnableClassify ? "1" : "0");

        // initDefaultCreators runs before defaultBookSet is read, so the check below sees whatever
        // that call set.
        VVPApplication.instance.initDefaultCreators();
        // Creator fields are added only when defaultBookSet is valid and its cUserId differs from
        // the current user id as text. User 42 with cUserId "42" sends none of them. userInfo is
        // read only after isValid() passes, so it must be set whenever the set is valid.
        if (VVPApplication.instance.defaultBookSet.isValid() && !String.valueOf(VVPApplication.instance.userInfo.userId).equals(VVPApplication.instance.defaultBookSet.cUserId)) {
            object.put("c_id", VVPApplication.instance.defaultBookSet.cId);
            object.put("c_u_id", VVPApplication.instance.defaultBookSet.cUserId);
            object.put("d_id", VVPApplication.instance.defaultBookSet.dId);
            object.put("start_time", VVPApplication.instance.defaultBookSet.startTime);
            object.put("end_time", VVPApplication.instance.defaultBookSet.endTime);
        }

        HashMap<String, String> paramMap = new HashMap<>();
        // Sent through putCommonHeaders, so X-UID reflects the stored user or "-1".
        putCommonHeaders(paramMap, object.toString(), "72942");
        return paramMap;
    }

    static HashMap<String, String> buildSeriesPageParams(int seriesId, String seriesIdentifier, int companyId, String companyIdentifier, int page) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("seriesId", String.valueOf(seriesId));
        object.put("seriesIdentifier", seriesIdentifier);
        object.put("companyId", String.valueOf(companyId));
        object.put("companyIdentifier", companyIdentifier);
        object.put("page", String.valueOf(page));

        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72906");
        return paramMap;
    }

    public static HashMap<String, String> buildBookLessonParams(int bookId, String bookIdentifier, int companyId, String companyIdentifier, int ownerAppCompanyId, int lessonId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();

        object.put("bookId", String.valueOf(bookId));
        // String.valueOf turns a null bookIdentifier into the text "null", while a null
        // companyIdentifier on the next line removes that key from the object.
        object.put("bookIdentifier", String.valueOf(bookIdentifier));
        object.put("companyId", String.valueOf(companyId));
        object.put("companyIdentifier", companyIdentifier);
        object.put("appCompanyId", String.valueOf(ownerAppCompanyId));
        object.put("lessonId", String.valueOf(lessonId));

        putCommonHeaders(paramMap, object.toString(), "72977");
        return paramMap;
    }

    /**
     * Unlike most builders, it adds no X-* headers and no JSON body. The fields go in as plain map
     * entries, plus signPwd computed from them.
     */
    public static HashMap<String, String> buildSignedLessonParams(int bookId, String bookIdentifier, int companyId, String companyIdentifier, int ownerAppCompanyId, int lessonId, int ownerAppId, int userId) {
        HashMap<String, String> paramMap = new HashMap<>();

        // Every value is stored as a string so the same text feeds the signature below.
        paramMap.put("userId", String.valueOf(userId));
        paramMap.put("bookId", String.valueOf(bookId));
        paramMap.put("bookIdentifier", String.valueOf(bookIdentifier));
        paramMap.put("companyId", String.valueOf(companyId));
        paramMap.put("companyIdentifier", companyIdentifier);
        paramMap.put("appCompanyId", String.valueOf(ownerAppCompanyId));
        paramMap.put("lessonId", String.valueOf(lessonId));
        paramMap.put("s_id", String.valueOf(ownerAppId));

        String salt = "SIGN_SALT_PLACEHOLDER";

        // The signature input order is userId, companyId, companyIdentifier, bookId,
        // bookIdentifier, lessonId, appCompanyId, s_id, then the salt. It differs from the
        // insertion order above; changing either order or any value changes signPwd.
        String signPwd = DemoTool.socialESona(new String[]{paramMap.get("userId"), paramMap.get("companyId"),
                paramMap.get("companyIdentifier"), paramMap.get("bookId"), paramMap.get("bookIdentifier"),
                paramMap.get("lessonId"), paramMap.get("appCompanyId"), paramMap.get("s_id"), salt});

        paramMap.put("signPwd", signPwd);
        return paramMap;
    }

    static HashMap<String, String> buildReadingTimeParams(int bookId, String bookIdentifier, int companyId, String companyIdentifier, long time) throws UnsupportedEncodingException, JSONException {
        // A one-element array with numeric bookId, companyId and time.
        JSONArray array = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("bookId", bookId);
        jsonObject.put("bookIdentifier", bookIdentifier);
        jsonObject.put("companyId", companyId);
        jsonObject.put("companyIdentifier", companyIdentifier);
        jsonObject.put("time", time);
        array.put(jsonObject);

        JSONObject object = buildUserObject();
        // list is stored with array.toString(), so the body holds JSON text inside a string field
        // rather than a nested array.
        object.put("list", array.toString());
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72934");
        return paramMap;
    }

    public static HashMap<String, String> buildBookUserParams(int bookId, String bookIdentifier, String companyIdentifier) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("b_id", String.valueOf(bookId));
        object.put("b_idf", bookIdentifier);
        object.put("c_idf", companyIdentifier);
        // u_idf is read straight from userInfo, so userInfo must be set here, although
        // buildUserObject above accepts a null userInfo.
        object.put("u_idf", VVPApplication.instance.userInfo.userIdentifier);
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72936");
        return paramMap;
    }

    static HashMap<String, String> buildTimeParams(long time, int userId) throws UnsupportedEncodingException, JSONException {
        // The time goes in as text, and the body's userId is the argument while X-UID is the
        // stored user.
        JSONObject object = buildUserIdObject(userId);
        object.put("time", String.valueOf(time));
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72926");
        return paramMap;
    }

    public static HashMap<String, String> buildUserDataParams(BabyProfile profile) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("userId", profile.userId);
        object.put("userStage", profile.userStage);
        // The profile holds milliseconds and the body gets whole seconds: 1,700,000,000,999
        // becomes 1700000000. babyBirthday below is converted the same way.
        object.put("userDueDate", profile.userDueDate / 1000L);
        object.put("userGestationalWeeks", profile.gestationalWeeks);
        object.put("babySex", profile.babySex);
        object.put("babyBirthday", profile.babyBirthday / 1000L);
        object.put("babyName", profile.babyName);
        object.put("babyBloodType", profile.babyBloodType);
        object.put("babyRareDisease", profile.getBabyRareDisease());
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72968");
        return paramMap;
    }

    public static HashMap<String, String> buildBabyRecordParams(BabyInfo info) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("recordId", info.birthOrder);
        object.put("userId", info.sex);
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72970");
        return paramMap;
    }

    public static HashMap<String, String> buildBabyUpdateParams(BabyInfo info, boolean addIfNo) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        // recordId is sent only when addIfNo is true; otherwise the body has no record reference.
        if (addIfNo) {
            object.put("recordId", info.birthOrder);
        }
        object.put("userId", info.sex);
        object.put("babyWeight", info.weight);
        object.put("babyHeight", info.height);
        object.put("babyHeadCircumference", info.head);
        // Integer division truncates to whole seconds, so 1,234,999 ms becomes 1234.
        object.put("updateTime", info.timestamp / 1000L);

        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72969");
        return paramMap;
    }

    public static HashMap<String, String> buildPurchaseParams(PurchaseInfo data) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        //用户id
        object.put("userId", data.userId);
        object.put("companyId", data.companyId);
        object.put("itemType", data.itemType);
        //业务id
        object.put("itemId", data.itemId);
        //业务期限ＩＤ
        object.put("itemPeriodId", data.itemPeriodId);
        //用户登录token
        object.put("token", data.token);
        //应用id
        object.put("appId", data.appId);
        object.put("c_id", data.cId);
        object.put("d_id", data.dId);
        object.put("start_time", data.startTime);
        object.put("end_time", data.endTime);

        //分销商id
        object.put("distributor_id", data.distributorId);
        //促销id
        object.put("promotion_id", data.promotionId);

        object.put("lesson_id", data.lessonId);
        // isWhole forces part_whole_status to 1 and team_buying_status to 1; otherwise
        // partWholeStatus and 0 go through. Both are numbers here, while buildPayParams sends
        // team_buying_status as text.
        object.put("part_whole_status", data.isWhole ? 1 : data.partWholeStatus);
        object.put("team_buying_status", data.isWhole ? 1 : 0);

        // The user fields from buildUserObject come first and the data fields put after them
        // replace any with the same key, such as userId, companyId, appId and token.
        putCommonHeaders(paramMap, object.toString(), "72960");
        return paramMap;
    }

    static HashMap<String, String> buildAccountCodeParams(String code) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("code", code);
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72928");
        return paramMap;
    }

    /**
     * The body has no user fields; the headers carry the current user, or "-1" when none is set.
     */
    static HashMap<String, String> buildAccountActionParams(String account, int action) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildTokenObject();
        object.put("account", account);
        object.put("action", String.valueOf(action));

        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72912");
        return paramMap;
    }

    static HashMap<String, String> buildItemParams(String bookId, String identifier, int itemId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("bookId", bookId);
        object.put("ItemIdentifier", identifier);
        object.put("ItemId", itemId);
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72950");
        return paramMap;
    }

    static HashMap<String, String> buildLoginParams(String account, String pwd, int userType, String pn) throws UnsupportedEncodingException, JSONException {
        // The login body starts from buildTokenObject, so it has no user fields. pn is sent as
        // user_login_token and userType as text.
        JSONObject object = buildTokenObject();
        object.put("account", account);
        object.put("password", pwd);
        object.put("user_login_token", pn);
        object.put("user_type", String.valueOf(userType));
        HashMap<String, String> paramMap = new HashMap<>();
        // putUserHeaders gives putHeaderFields the very values it compares against, so X-NO is
        // "-1", X-AS is "" and X-DT is this plain body.
        putUserHeaders(paramMap, object.toString(), "72920");
        return paramMap;
    }

    public static HashMap<String, String> buildPaySourceParams(String url, String openid, String trueName) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();

        // paysource is the fixed value "6". It, true_name and openID are written both as plain map
        // entries and into the body, and the header writer then adds X-* entries to the same map.
        paramMap.put("paysource", String.valueOf(6));
        paramMap.put("true_name", trueName);
        paramMap.put("openID", openid);
        object.put("paysource", String.valueOf(6));
        object.put("true_name", trueName);
        object.put("openID", openid);

        putCommonHeaders(paramMap, object.toString(), "72956");
        return paramMap;
    }

    public static HashMap<String, String> buildNoteParams(String userId, String bookId, String ranges, String notetime) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();

        // The note fields travel only as plain map entries. The JSON body in X-DT holds just the
        // token and user fields.
        paramMap.put("userId", userId);
        paramMap.put("b_id", bookId);
        paramMap.put("ranges", ranges);
        paramMap.put("notetime", notetime);
        putCommonHeaders(paramMap, object.toString(), "72957");
        return paramMap;
    }

    public static HashMap<String, String> buildBookListParams(String bookId, String appId, String categoryId, String pageNum, String pageRecord) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        object.put("bookId", bookId);
        object.put("appId", appId);
        object.put("categoryId", categoryId);
        object.put("pageNum", pageNum);
        object.put("pageRecord", pageRecord);
        putUserHeaders(paramMap, object.toString(), "72965");
        return paramMap;
    }

    public static HashMap<String, String> buildBookCompanyParams(String bookId, String oldBookId, String oldBookIdentifier, String groupId, String companyId, String companyIdentifier) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();

        object.put("sBookId", oldBookId);
        object.put("sBookIdentifier", oldBookIdentifier);
        object.put("companyId", String.valueOf(companyId));
        object.put("companyIdentifier", companyIdentifier);
        // appCompanyId is the running app's company id, not the companyId argument. String.valueOf
        // on the String companyId turns null into "null".
        object.put("appCompanyId", String.valueOf(VVPApplication.instance.appInfo.companyId));
        object.put("bookId", bookId);
        object.put("groupId", groupId);

        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72972");
        return paramMap;
    }

    static HashMap<String, String> buildSearchParams(String bookId, String ownerAppKey, String keyword, String currentPage, String pageRecord, String searchRange, String searchType) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("subId", ownerAppKey);
        object.put("bookId", bookId);
        object.put("searchText", keyword);
        object.put("searchType", searchType);
        object.put("pageNum", currentPage);
        object.put("pageRecord", pageRecord);
        // searchRange goes out as compId and ownerAppKey as subId.
        object.put("compId", searchRange);
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72962");
        return paramMap;
    }

    static HashMap<String, String> buildPasswordParams(String account, String oldPass, String newPass, boolean login) throws UnsupportedEncodingException, JSONException {
        JSONObject object;
        // A logged-in change uses the user body and also sends old. The other path uses the token
        // body, with no user fields and no old password.
        if (login) {
            object = buildUserObject();
        } else {
            object = buildTokenObject();
        }
        object.put("account", account);
        object.put("password", newPass);
        if (login) {
            object.put("old", oldPass);
        }
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72917");
        return paramMap;
    }

    static HashMap<String, String> buildBookKeyParams(HashMap<String, String> map, HashMap<String, String> companyIdentifierMap) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();

        JSONArray list = new JSONArray();
        // The keys of map drive the loop, so HashMap iteration order sets the array order, and an
        // empty map gives "[]". companyIdentifierMap is only looked up, never iterated.
        for (String key : map.keySet()) {
            String bookIdentifier = map.get(key);
            String companyIdentifier = companyIdentifierMap.get(key);
            JSONObject obj = new JSONObject();
            obj.put("b_id", key);
            obj.put("b_idf", bookIdentifier);
            // When companyIdentifierMap has no entry for key, the value is null and org.json drops c_idf
            // from that entry rather than storing null.
            obj.put("c_idf", companyIdentifier);
            list.put(obj);
        }
        // Stored as text, so the body carries the array as a JSON string.
        object.put("book_key_str", list.toString());
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72940");
        return paramMap;
    }

    public static HashMap<String, String> buildAssignmentParams(List<AssignmentRecord> dataList) throws UnsupportedEncodingException, JSONException {
        HashMap<String, String> paramMap = new HashMap<>();
        JSONObject object = buildUserObject();

        JSONArray assignmentList = new JSONArray();

        // One object per record, in list order; an empty list sends an empty array.
        for (AssignmentRecord record : dataList) {
            JSONObject obj = new JSONObject();
            obj.put("userId", record.userId);
            obj.put("assignmentId", record.assignmentId);
            obj.put("assignmentBp", record.assignmentBp);

            assignmentList.put(obj);
        }

        // Here the array is nested as a real JSON array, not as text as in book_key_str.
        object.put("assignmentData", assignmentList);

        putCommonHeaders(paramMap, object.toString(), "72966");
        return paramMap;
    }

    /**
     * Returns only the two arrays as JSON text, with no headers, user or token fields. Neither
     * argument may be null, since toString is called on both.
     */
    public static HashMap<String, String> buildMaterialParams(JSONArray materialRecordsList, JSONArray previousMaterialList) {
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("previousMaterialList", previousMaterialList.toString());
        paramMap.put("materialRecordList", materialRecordsList.toString());

        return paramMap;
    }

    public static HashMap<String, String> buildSignedDataParams(JSONObject jo, String app_key, String session_token, String version_name, String signKey) {
        HashMap<String, String> paramMap = new HashMap<>();

        // Plain concatenation in the order app key, session token, version name, sign key; a null
        // part becomes the text "null". Only the hash from CacheKeyUtils.hashSignature is sent, as
        // AS, with the raw object text as DT.
        String signature = app_key + session_token + version_name + signKey;

        signature = CacheKeyUtils.hashSignature(signature);
        paramMap.put("AS",signature);
        paramMap.put("DT", jo.toString());
        return paramMap;
    }

    static HashMap<String, String> buildServiceOrItemParams(boolean isService, int serviceId, int serviceType, int companyId, int itemId, String itemIdentifier, String title, int itemType) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();

        // isService picks a service body (numeric flag 1, serviceId, serviceType) or an item body
        // (flag 0, resolved item type, id, identifier and title).
        if (isService) {
            object.put("isService", 1);
            object.put("serviceId", String.valueOf(serviceId));
            object.put("serviceType", String.valueOf(serviceType));
        } else {
            int type = ItemTypeUtil.resolveItemType(itemType, companyId);
            object.put("isService", 0);
            object.put("itemType", String.valueOf(type));
            object.put("itemId", String.valueOf(itemId));
            // String.valueOf turns a null identifier or title into "null" rather than dropping the
            // key.
            object.put("itemIdentifier", String.valueOf(itemIdentifier));
            object.put("itemTitle", String.valueOf(title));
        }

        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72943");
        return paramMap;
    }


    static HashMap<String, String> buildSeriesNerfParams(boolean isNerf, int seriesId, String seriesIdentifier, int ownerCompanyId, String ownerAppKey) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("seriesId", String.valueOf(seriesId));
        object.put("seriesIdentifier", seriesIdentifier);
        object.put("companyId", String.valueOf(ownerCompanyId));
        // appCompanyId is the running app's company id; the owner company goes under companyId.
        object.put("appCompanyId", String.valueOf(VVPApplication.instance.appInfo.companyId));
        object.put("companyIdentifier", ownerAppKey);
        // nerf is "2" when isNerf is true and "1" otherwise.
        object.put("nerf", String.valueOf(isNerf ? 2 : 1));

        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72905");
        return paramMap;
    }

    static HashMap<String, String> buildBookNerfParams(boolean isNerf, String ownerAppKey, String bookIdentifier, int bookId, int companyId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("companyId", String.valueOf(companyId));
        object.put("companyIdentifier", ownerAppKey);
        object.put("appCompanyId", String.valueOf(VVPApplication.instance.appInfo.companyId));
        object.put("bookId", String.valueOf(bookId));
        object.put("bookIdentifier", bookIdentifier);
        // Same nerf mapping as buildSeriesNerfParams: true gives "2", false gives "1".
        object.put("nerf", String.valueOf(isNerf ? 2 : 1));

        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72904");
        return paramMap;
    }

    /**
     * Returns null for an empty or null nickname (3), a null student number (5) or any type
     * outside 0 to 5, and createRequest then adds no headers. Types 0, 3 and 5 cast param and
     * throw ClassCastException on a wrong type.
     */
    private static JSONObject buildUserInfoObject(int type, Object param) throws JSONException {
        switch (type) {
            case 0:
                Date d = (Date) param;
                long now = System.currentTimeMillis();
                // A null Date means now. The milliseconds are divided by 1000, so
                // 1,234,567,890,123 becomes "1234567890".
                if (d != null) now = d.getTime();
                now = now / 1000;
                JSONObject objectT = buildUserObject();
                objectT.put("birthday", String.valueOf(now));
                return objectT;
            case 1:
                // String.valueOf sends a null param as the text "null"; case 2 does the same.
                String provinceStr = String.valueOf(param);
                JSONObject objectP = buildUserObject();
                objectP.put("province", provinceStr);
                return objectP;
            case 2:
                String sexStr = String.valueOf(param);
                JSONObject objectS = buildUserObject();
                objectS.put("sex", sexStr);
                return objectS;
            case 3:
                String name = (String) param;
                if (TextUtils.isEmpty(name)) return null;
                JSONObject objectN = buildUserObject();
                objectN.put("nickname", name);
                return objectN;
            case 4:
                return buildUserObject();
            case 5:
                String stuNum = (String) param;
                // Only null is rejected; an empty student number is sent as "".
                if (stuNum == null) return null;
                JSONObject object = buildUserObject();
                object.put("studentNumber", stuNum);
                return object;
        }
        return null;
    }

    // 上传用头像
    private static void putLogo(Bitmap headerBitmap, HashMap<String, FileBytes> files) {
        ByteArrayOutputStream stream = null;
        try {
            // A null bitmap leaves files unchanged, so the request goes out without a logo.
            if (headerBitmap != null) {

                stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 does not change the bytes.
                headerBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                files.put("logo", new FileBytes("logo", stream.toByteArray()));
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            if (stream != null) try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void attachLogo(RequestData rd) {
        // If the cached head image is missing, the method returns before setFiles, so rd keeps the
        // files it was built with.
        File file = FileCacheUtil.getHeadImgFile();
        if (!file.exists()) return;
        HashMap<String, FileBytes> files = new HashMap<>();
        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            outputStream = new ByteArrayOutputStream();
            int b;
            // Copies one byte per call; the buffered stream keeps each read from going to the file
            // directly.
            while ((b = bufferedInputStream.read()) != -1) {
                outputStream.write(b);
            }
            files.put("logo", new FileBytes("logo", outputStream.toByteArray()));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedInputStream != null) bufferedInputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        rd.setFiles(files);
    }

    /**
     * A later put with the same key replaces the earlier value, e.g. a plain entry that shares an
     * X-* header name.
     */
    private static void putParam(Map<String, String> paramMap, String key, String value) {
        paramMap.put(key, value);
    }

    private static void putHeaders(Map<String, String> paramMap, String userId, String userType, String json, String fNetwork) throws UnsupportedEncodingException {
        // Passes the socialEMissFortune and socialEAshe values as the version and type that
        // putHeaderFields compares against the socialESivir and socialELux values.
        putHeaderFields(paramMap, userId, userType, DemoTool.socialEMissFortune(), DemoTool.socialEAshe(), json, fNetwork);
    }

    /**
     * Writes the headers in a fixed order. X-NO must be computed before X-AS and X-DT because both
     * take it as input.
     */
    private static void putHeaderFields(Map<String, String> paramMap, String userId, String userType, String secretVersion, String secretType, String json, String fNetwork) throws UnsupportedEncodingException {
        // One time value feeds X-TS, X-TZ and every signature, so they agree within a request.
        long currentTime = System.currentTimeMillis();
        String timestamp = longToString(currentTime);
        String appId = String.valueOf(1542691681);
        putParam(paramMap, "X-APPID", appId);
        putParam(paramMap, "X-UID", userId);
        putParam(paramMap, "X-UT", userType);
        putParam(paramMap, "X-VER", DemoTool.socialETeemo());
        putParam(paramMap, "X-OS", "2");
        // channelId from the app instance is also an input to every signature built below.
        putParam(paramMap, "X-MK", VVPApplication.instance.channelId);
        putParam(paramMap, "X-TS", timestamp);
        putParam(paramMap, "X-TZ", timeZoneFormat.format(new Date(currentTime)));
        putParam(paramMap, "X-TK", VVPApplication.instance.appInfo.token);
        putParam(paramMap, "X-AT", secretVersion);
        putParam(paramMap, "X-CT", secretType);
        // Post-increment: the header carries the value before the increment, and the incremented
        // value is stored. For example, requestSeq 7 sends "7" and leaves 8 in the field and in
        // AppPrefs.
        putParam(paramMap, "X-SEQ", String.valueOf(VVPApplication.instance.requestSeq++));
        // Saving right after the increment keeps the stored sequence equal to the field. A map
        // that is built but never sent still uses up a number.
        AppPrefs.setSeq(VVPApplication.instance.requestSeq);
        putParam(paramMap, "X-F", fNetwork);
        // X-NO is "-1" only when both version and type match the socialESivir and socialELux
        // values, as on the putHeadersWithIds path. Otherwise buildHeaderSignature mixes in a
        // random UUID, so equal inputs still give different X-NO values.
        String XNO = secretVersion.equals(DemoTool.socialESivir()) && secretType.equals(DemoTool.socialELux()) ? "-1" : buildHeaderSignature(timestamp, appId,
                userId);
        putParam(paramMap, "X-NO", XNO);
        // X-AS is empty whenever the version matches socialESivir, even if the type does not;
        // otherwise it is derived from X-NO.
        String XAS = secretVersion.equals(DemoTool.socialESivir()) ? "" : buildSignatureWithType(XNO, timestamp, appId, userId);
        putParam(paramMap, "X-AS", XAS);
        // the body is sent as plain JSON or encrypted and URL-encoded, depending on the content type
        if (secretType.equals(DemoTool.socialELux()))
        {
            putParam(paramMap, "X-DT", json);
        }
        else
        {
            // The first argument to socialECaitlyn comes from signRequestBody over this request's
            // X-NO and timestamp, so X-DT is tied to X-NO. The result is URL-encoded as UTF-8,
            // which is why UnsupportedEncodingException is declared.
            String XDTRAW = signRequestBody(XNO, timestamp, appId, userId);
            String XDTResult = DemoTool.socialECaitlyn(XDTRAW, json);
            XDTResult = URLEncoder.encode(XDTResult, "UTF-8");
            putParam(paramMap, "X-DT", XDTResult);
        }
    }

    /**
     * The random UUID makes each result differ even when token, time and user repeat.
     */
    private static String buildHeaderSignature(String timestamp, String appId, String userId) {
        return DemoTool.socialESona(new String[]{VVPApplication.instance.appInfo.token, UUID.randomUUID().toString(), timestamp,
                appId, userId, DemoTool.socialETeemo(), "2", VVPApplication.instance.channelId});
    }

    /**
     * Input order is the socialECassiopeia value for the application, X-NO, the socialEVayne
     * value, timestamp, app id, user id, the socialETeemo value, "2" and the channel id.
     * Reordering changes the result.
     */
    private static String buildSignatureWithType(String XNO, String timestamp, String appId, String userId) {
        return DemoTool.socialESona(new String[]{DemoTool.socialECassiopeia(VVPApplication.instance),
                XNO, DemoTool.socialEVayne(), timestamp, appId, userId, DemoTool.socialETeemo(), "2", VVPApplication.instance.channelId});
    }

    public static HashMap<String, String> buildDefaultParams() throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72967");
        return paramMap;
    }

    public static HashMap<String, String> buildBookLthParams(int bookId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("bookId", String.valueOf(bookId));
        // lth is always "-1".
        object.put("lth", "-1");
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72974");
        return paramMap;
    }

    public static HashMap<String, String> buildBookIdArrParams(int bookId, int ownerAppId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("bookId", String.valueOf(bookId));
        JSONArray array = new JSONArray();
        // idArr holds the single ownerAppId, as text.
        array.put(String.valueOf(ownerAppId));
        object.put("idArr", array);
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72975");
        return paramMap;
    }

    static HashMap<String, String> buildNewsActionParams(int itemId, int typeId, int op) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("newsId", String.valueOf(itemId));
        object.put("service_type", String.valueOf(typeId));
        object.put("action_type", String.valueOf(op));
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72933");
        return paramMap;
    }

    static HashMap<String, String> buildBookIdentifierParams(int bookId, String bookIdentifier, String companyIdentifier) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("companyIdentifier", companyIdentifier);
        object.put("bookIdentifier", bookIdentifier);
        object.put("bookId", String.valueOf(bookId));
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72935");
        return paramMap;
    }

    public static HashMap<String, String> buildOrderNoParams(PurchaseInfo data) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        object.put("orderNo", data.orderNo);
        putCommonHeaders(paramMap, object.toString(), "72961");
        return paramMap;
    }

    public static HashMap<String, String> buildItemDataParams(String value) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("itemData", value);
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72971");
        return paramMap;
    }

    static HashMap<String, String> buildPageParams(String pageId, int appId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        // time is always "0", and appId goes out as relOtherAppId.
        object.put("time", "0");
        object.put("pageId", pageId);
        object.put("relOtherAppId", String.valueOf(appId));
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72903");
        return paramMap;
    }


    public static HashMap<String, String> buildBookChannelParams(String bookId, String channelId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        object.put("bookId", bookId);
        object.put("channelId", channelId);

        putUserHeaders(paramMap, object.toString(), "72964");
        return paramMap;
    }

    static HashMap<String, String> buildBookSearchParams(String bookId, String page, String length, String groupId, String groupIdentifier, String searchKeyword) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("bookId", bookId);
        object.put("page", page);
        object.put("length", length);
        object.put("groupId", groupId);
        object.put("groupIdentifier", groupIdentifier);
        // searchKeyword goes out as resultSearchKw; page and length are passed as given text.
        object.put("resultSearchKw", searchKeyword);
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72951");
        return paramMap;
    }

    static HashMap<String, String> buildSeriesKeyParams(HashMap<String, String> map, HashMap<String, String> companyIdentifierMap) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        JSONArray array = new JSONArray();
        for (String key : map.keySet()) {
            String seriesIdentifier = map.get(key);
            String companyIdentifier = companyIdentifierMap.get(key);
            JSONObject obj = new JSONObject();
            obj.put("s_id", key);
            obj.put("s_idf", seriesIdentifier);
            // As in buildBookKeyParams, a key missing from companyIdentifierMap yields null here,
            // and org.json then leaves c_idf out of that entry.
            obj.put("c_idf", companyIdentifier);
            array.put(obj);
        }
        // Stored as text, like book_key_str, so the array travels as a JSON string.
        object.put("series_key_str", array.toString());
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72941");
        return paramMap;
    }

    /**
     * With no user set, as before a login or a guest registration, the user id and type are "-1",
     * as buildHeaderOnlyParams and buildDeviceParams send them.
     */
    private static void putCommonHeaders(Map<String, String> paramMap, String json, String fNetwork) throws UnsupportedEncodingException {
        UserSession ui = VVPApplication.instance.userInfo;
        String userId = ui == null ? "-1" : String.valueOf(ui.userId);
        String userType = ui == null ? "-1" : String.valueOf(ui.userType);
        putHeaders(paramMap, userId, userType, json, fNetwork);
    }

    private static void putHeadersWithIds(Map<String, String> paramMap, String userId, String userType, String json, String fNetwork) throws UnsupportedEncodingException {
        // Passes the socialESivir and socialELux values, the pair putHeaderFields tests for, so
        // X-NO becomes "-1", X-AS "" and X-DT the plain json.
        putHeaderFields(paramMap, userId, userType, DemoTool.socialESivir(), DemoTool.socialELux(), json, fNetwork);
    }

    /**
     * Same inputs as buildSignatureWithType, except that the first is the app token and the third
     * the socialEQuinn value. Its result is the first argument to socialECaitlyn for X-DT.
     */
    public static String signRequestBody(String XNO, String timestamp, String appId, String userId)
    {
        return DemoTool.socialESona(new String[]{VVPApplication.instance.appInfo.token, XNO, DemoTool.socialEQuinn(), timestamp,
                appId, userId, DemoTool.socialETeemo(), "2", VVPApplication.instance.channelId});
    }

    public static HashMap<String, String> buildPlainParams() throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72977");
        return paramMap;
    }

    static HashMap<String, String> buildSeriesParams(String json) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        // series holds the caller's json as a string value, so it is escaped inside the body
        // rather than nested.
        object.put("series", json);
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72911");
        return paramMap;
    }

    static HashMap<String, String> buildKeywordParams(String keyword, int ownerAppCompanyId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("keyword", keyword);
        object.put("companyId", String.valueOf(ownerAppCompanyId));
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72910");
        return paramMap;
    }

    static HashMap<String, String> buildPageBookParams(String pageId, String bookId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("pageId", pageId);
        object.put("bookId", bookId);
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72947");
        return paramMap;
    }

    public static HashMap<String, String> buildStudentParams(String classId, String userId, String studentNum) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("groupId", classId);
        object.put("userId", userId);
        // A null student number is sent as "" so the key is always present.
        object.put("studentNumber", studentNum == null ? "" : studentNum);
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72963");
        return paramMap;
    }

    static HashMap<String, String> buildBookSearchPageParams(String bookId, String ownerAppKey, String keyword, String currentPage, String pageRecord, String searchRange) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("subId", ownerAppKey);
        object.put("bookId", bookId);
        object.put("searchText", keyword);
        object.put("pageNum", currentPage);
        object.put("pageRecord", pageRecord);
        // Same mapping as buildSearchParams, without searchType: ownerAppKey is subId and
        // searchRange is compId.
        object.put("compId", searchRange);
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72949");
        return paramMap;
    }

    /**
     * userId comes from the argument, not from userInfo, yet it is written only when userInfo is
     * set; identifier and type always come from userInfo.
     */
    private static JSONObject buildUserIdObject(int userId) throws JSONException {
        JSONObject object = buildTokenObject();
        if (VVPApplication.instance.userInfo != null) {
            object.put("userId", String.valueOf(userId));
            object.put("userIdentifier", VVPApplication.instance.userInfo.userIdentifier);
            object.put("userType", String.valueOf(VVPApplication.instance.userInfo.userType));
        }

        return object;
    }

    /**
     * Like putCommonHeaders, it sends "-1" for the user id and type when no user is set.
     */
    private static void putUserHeaders(Map<String, String> paramMap, String json, String fNetwork) throws UnsupportedEncodingException {
        UserSession ui = VVPApplication.instance.userInfo;
        String userId = ui == null ? "-1" : String.valueOf(ui.userId);
        String userType = ui == null ? "-1" : String.valueOf(ui.userType);
        putHeadersWithIds(paramMap, userId, userType, json, fNetwork);
    }

    public static HashMap<String, String> buildBookParams(int bookId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        object.put("bookId", String.valueOf(bookId));
        putUserHeaders(paramMap, object.toString(), "72980");
        return paramMap;
    }

    public static HashMap<String, String> buildQrParams(String url) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        // qr_id carries the url argument unchanged.
        object.put("qr_id", url);
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72954");
        return paramMap;
    }

    static HashMap<String, String> buildAppBookParams(String appKey, String bookId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("appId", appKey);
        object.put("bookId", bookId);
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72953");
        return paramMap;
    }

    /**
     * Base of almost every body: app token, company, app id, market and version. distributor_id
     * and promotion_id are added only when promoState.isValid() holds, so the keys are absent
     * rather than empty otherwise.
     */
    private static JSONObject buildTokenObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("token", VVPApplication.instance.appInfo.token);
        object.put("companyId", String.valueOf(VVPApplication.instance.appInfo.companyId));
        object.put("companyIdentifier", VVPApplication.instance.appInfo.companyIdentifier);
        object.put("appId", String.valueOf(1542691681));
        object.put("appIdentifier", VVPApplication.instance.appInfo.appIdentifier);
        object.put("marketId", VVPApplication.instance.channelId);
        object.put("v", DemoTool.socialETeemo());

        // initDefaultCreators runs before promoState is read, so the check below sees whatever
        // that call set.
        VVPApplication.instance.initDefaultCreators();

        if (VVPApplication.instance.promoState.isValid()) {
            object.put("distributor_id", VVPApplication.instance.promoState.distributorId);
            object.put("promotion_id", VVPApplication.instance.promoState.promotionId);
        }

        return object;
    }

    public static String signSessionToken(String currentTimestamp)
    {
        // Signs only the app token, the socialEQuinn value, the given timestamp and "2"; no user,
        // app id or channel enters it.
        return DemoTool.socialESona(new String[] {VVPApplication.instance.appInfo.token, DemoTool.socialEQuinn(), currentTimestamp, "2"});
    }

    static HashMap<String, String> buildTokenParams(int userId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72909");
        return paramMap;
    }

    /**
     * A plain map with no headers, token or user fields.
     */
    public static HashMap<String, String> buildBookIdsParams(String bookIds, String userId) {
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("userId", userId);
        paramMap.put("bookIds", bookIds);

        return paramMap;
    }

    /**
     * Token fields plus userId, userIdentifier and userType. With no userInfo the body silently
     * has only the token fields.
     */
    private static JSONObject buildUserObject() throws JSONException {
        JSONObject object = buildTokenObject();
        UserSession ui = VVPApplication.instance.userInfo;
        if (ui != null) {
            object.put("userId", String.valueOf(ui.userId));
            object.put("userIdentifier", VVPApplication.instance.userInfo.userIdentifier);
            object.put("userType", String.valueOf(VVPApplication.instance.userInfo.userType));
        }

        return object;
    }

    /**
     * Same body as buildDefaultParams and buildUserDefaultParams; only the X-F code differs.
     */
    static HashMap<String, String> buildEmptyUserParams() throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72931");
        return paramMap;
    }




    public static HashMap<String, String> buildBookOnlyParams(int bookId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        object.put("bookId", String.valueOf(bookId));
        putUserHeaders(paramMap, object.toString(), "72979");
        return paramMap;
    }

    /**
     * Built from scratch rather than from buildTokenObject, so no company, user or promotion
     * fields are sent.
     */
    private static JSONObject buildDeviceObject(String token, String oldToken) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("token", token);
        object.put("os", "2");
        object.put("osEdition", VVPApplication.instance.appInfo.deviceModel);
        // deviceType is "2" for a tablet and "1" otherwise.
        object.put("deviceType", DeviceUtil.isTablet() ? "2" : "1");
        object.put("deviceModel", VVPApplication.instance.appInfo.deviceModel);
        object.put("screenSize", String.valueOf(DeviceUtil.getScreenSize()));
        object.put("market", VVPApplication.instance.channelId);
        object.put("appId", String.valueOf(1542691681));
        // oldToken is sent as "" when AppPrefs.isNotVersion22() is true, and as given otherwise.
        object.put("oldToken", AppPrefs.isNotVersion22() ? "" : oldToken);
        object.put("v", DemoTool.socialETeemo());
        return object;
    }

    static HashMap<String, String> buildUserSimpleParams() throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();

        putUserHeaders(paramMap, object.toString(), "72925");
        return paramMap;
    }

    static HashMap<String, String> buildUserIdParams(int userId) throws UnsupportedEncodingException, JSONException {
        // The body's userId is the argument, while putUserHeaders takes X-UID from the stored
        // user.
        JSONObject object = buildUserIdObject(userId);
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72929");
        return paramMap;
    }

    static HashMap<String, String> buildAccountPasswordParams(String account, String password) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildTokenObject();
        object.put("account", account);
        object.put("password", password);
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72915");
        return paramMap;
    }

    static HashMap<String, String> buildUserDefaultParams() throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72946");
        return paramMap;
    }

    static HashMap<String, String> buildMessageParams(int messageId) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("message_id", String.valueOf(messageId));
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72927");
        return paramMap;
    }

    static HashMap<String, String> buildAccountLoginParams(String account, String psw) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildTokenObject();
        object.put("account", account);
        object.put("password", psw);
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72914");
        return paramMap;
    }

    static HashMap<String, String> buildHeaderOnlyParams() throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildTokenObject();
        HashMap<String, String> paramMap = new HashMap<>();
        // User id and type are fixed to "-1" whatever userInfo holds, and the body has only the
        // token fields.
        putHeaders(paramMap, "-1", "-1", object.toString(), "72902");
        return paramMap;
    }

    static HashMap<String, String> buildDeviceParams(String deviceToken, String oldToken) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildDeviceObject(deviceToken, oldToken);
        HashMap<String, String> paramMap = new HashMap<>();
        // Device registration also fixes the header user to "-1"; the device token goes into the
        // body's token field.
        putHeaders(paramMap, "-1", "-1", object.toString(), "72901");
        return paramMap;
    }

    public static HashMap<String, String> buildUserCodeNoAuthParams() throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72955");
        return paramMap;
    }

    /**
     * This overload uses the token body with account and code. The one-argument
     * buildAccountCodeParams uses the user body with code only and a different X-F code.
     */
    static HashMap<String, String> buildAccountCodeParams(String account, String code) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildTokenObject();
        object.put("account", account);
        object.put("code", code);
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72913");
        return paramMap;
    }

    /**
     * The body has no user fields; the headers carry the current user, or "-1" when none is stored.
     */
    public static HashMap<String, String> buildTokenOnlyParams() throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildTokenObject();
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72959");
        return paramMap;
    }

    static HashMap<String, String> buildUserCodeParams(String account, String code) throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        object.put("account", account);
        object.put("code", code);
        HashMap<String, String> paramMap = new HashMap<>();
        // Same account and code fields as the two-argument buildAccountCodeParams, but on the user
        // body and with X-F "72952".
        putCommonHeaders(paramMap, object.toString(), "72952");
        return paramMap;
    }

    public static HashMap<String, String> buildUserOnlyParams() throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        // Same body and header path as buildUserPlainParams; only the X-F code differs.
        putUserHeaders(paramMap, object.toString(), "72976");
        return paramMap;
    }

    public static HashMap<String, String> buildUserPlainParams() throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        putUserHeaders(paramMap, object.toString(), "72981");
        return paramMap;
    }

    static HashMap<String, String> buildUserParams() throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        // Same body and header path as buildUserCommonParams; only the X-F code differs.
        putCommonHeaders(paramMap, object.toString(), "72919");
        return paramMap;
    }

    static HashMap<String, String> buildUserCommonParams() throws UnsupportedEncodingException, JSONException {
        JSONObject object = buildUserObject();
        HashMap<String, String> paramMap = new HashMap<>();
        putCommonHeaders(paramMap, object.toString(), "72916");
        return paramMap;
    }
}
