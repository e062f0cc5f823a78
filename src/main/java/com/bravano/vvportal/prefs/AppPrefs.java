/*
 * Keeps the app's persistent settings in one private SharedPreferences store, with static getters
 * and setters per key so callers never handle key strings or defaults. Each getter supplies its
 * own default when the key is absent. Each setter writes through apply(), which updates the
 * in-memory values at once and saves to disk in the background. A few methods also push values
 * into VVPApplication.instance.appInfo so both stay in step: saveAppInfo and setAppTypeAndNotify
 * write and push, and refreshAppInfo reloads from storage. saveAppConfig fills many keys from one
 * ExerciseInfo, which the matching getters later read, and two methods pack several integers into
 * one underscore-joined string.
 */
package com.bravano.vvportal.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import cn.touchv.av4fj92.R;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.exercise.ExerciseInfo;
import com.bravano.vvportal.logs.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public final class AppPrefs {
    /**
     * Opened when the class first loads, so VVPApplication.instance must already be set by then,
     * or the static initializer fails with a NullPointerException. The field is public, so other
     * code can read this same store directly.
     */
    public static SharedPreferences preferences =
        VVPApplication.instance.getSharedPreferences("com.bravano.vvportal",
            Context.MODE_PRIVATE);

    /**
     * Defaults to true, so requests use SSL until disableRequestSsl runs; no method in this class
     * sets the flag back to true.
     */
    public static boolean isRequestSsl() {
        return preferences.getBoolean("request_ssl", true);
    }

    public static void disableRequestSsl() {
        preferences.edit()
            .putBoolean("request_ssl", false).apply();
    }

    public static void setServerTime(long time) {
        preferences.edit()
            .putLong("server_time", time).apply();
    }

    /**
     * With no stored value the default is the current time in seconds, not zero: for example,
     * 1700000123456 ms gives 1700000123. The app start, app stop and statistic send times use the
     * same fallback.
     */
    public static long getServerTime() {
        return preferences.getLong("server_time", System.currentTimeMillis() / 1000);
    }

    public static long getAppStartTime() {
        return preferences.getLong("app_start_time", System.currentTimeMillis() / 1000);
    }

    public static void setAppStartTime(long time) {
        preferences.edit()
            .putLong("app_start_time", time).apply();
    }

    public static long getAppStopTime() {
        return preferences.getLong("app_stop_time", System.currentTimeMillis() / 1000);
    }

    public static void setAppStopTime(long time) {
        preferences.edit()
            .putLong("app_stop_time", time).apply();
    }

    /**
     * Starts at 0 and is never incremented here, so a caller reads it, adds to it and stores the
     * result with setStatisticSendCount.
     */
    public static int getStatisticSendCount() {
        return preferences.getInt("statistic_send_count", 0);
    }

    public static void setStatisticSendCount(int statisticSendCount) {
        preferences.edit()
            .putInt("statistic_send_count", statisticSendCount).apply();
    }

    public static long getStatisticSendTime() {
        return preferences.getLong("statistic_send_time", System.currentTimeMillis() / 1000);
    }

    public static void setStatisticSendTime(long statisticSendTime) {
        preferences.edit()
            .putLong("statistic_send_time", statisticSendTime).apply();
    }

    /**
     * Returns null until a version name has been saved, so callers must handle null.
     */
    public static String getLastVersionName() {
        return preferences.getString("api_domain", null);
    }

    public static void setLastVersionName(String versionName) {
        preferences.edit()
            .putString("api_domain", versionName).apply();
    }

    /**
     * Returns null, not an empty string, until setCurVersion has stored a value.
     */
    public static String getCurVersion() {
        return preferences.getString("cur_version", null);
    }

    public static void setCurVersion(String curVersion) {
        preferences.edit()
            .putString("cur_version", curVersion).apply();
    }


    /**
     * Before setOldVersion has run, this reads the same as appInfo.curVersion, or an empty string
     * when that field is null, so an unsaved old version compares equal to it.
     */
    public static String getOldVersion() {
        return preferences.getString("old_version"
            , VVPApplication.instance.appInfo.curVersion == null ? "" : VVPApplication.instance.appInfo.curVersion);
    }

    public static void setOldVersion(String oldVersion) {
        preferences.edit().putString("old_version", oldVersion).apply();
    }

    /**
     * All four company fields go in one edit, so they are committed together.
     */
    public static void saveCompanyInfo(String companyName, String companyLogo, String companyTel, String companyMail) {
        preferences.edit()
            .putString("company_name", companyName)
            .putString("company_logo", companyLogo)
            .putString("company_tel", companyTel)
            .putString("company_mail", companyMail)
            .apply();
    }

    /**
     * Returns a fixed-order array: index 0 is name, 1 logo, 2 tel and 3 mail. Any field never
     * saved comes back as an empty string rather than null.
     */
    public static String[] getCompanyInfo() {
        String[] s = new String[4];
        s[0] = preferences.getString("company_name", "");
        s[1] = preferences.getString("company_logo", "");
        s[2] = preferences.getString("company_tel", "");
        s[3] = preferences.getString("company_mail", "");
        return s;
    }

    /**
     * Has no setter of its own; only saveAppConfig writes this key, and null means it has never
     * been saved.
     */
    public static String getAppHtmlDomain() {
        return preferences.getString("app_html_domain", null);
    }

    public static int getPackagePage() {
        return preferences.getInt("package_page", 0);
    }

    public static void setPackagePage(int packageScreenType) {
        preferences.edit()
            .putInt("package_page", packageScreenType).apply();
    }

    /**
     * Both update versions default to "-1" when unset. Like update_flag and update_url, they are
     * written only by saveAppConfig.
     */
    public static String getSuggestUpdateVersion() {
        return preferences.getString("suggest_update_version", "-1");
    }

    public static String getForceUpdateVersion() {
        return preferences.getString("force_update_version", "-1");
    }

    public static int getUpdateFlag() {
        return preferences.getInt("update_flag", 0);
    }

    public static String getUpdateUrl() {
        return preferences.getString("update_url", "");
    }

    public static boolean isNotVersion22() {
        return preferences.getBoolean("is_not_version_2_2", false);
    }

    public static void setNotVersion22(boolean notVersion22) {
        preferences.edit()
            .putBoolean("is_not_version_2_2", notVersion22).apply();
    }

    //获取用户标签状态
    public static int getSendUserTag() {
        return preferences.getInt("SEND_USER_TAG", 0);
    }

    /**
     * Unlike the other getters, the caller chooses the default, which is returned as given when no
     * page has been stored.
     */
    public static int getViewerMenuPage(int defaultPage) {
        return preferences.getInt("viewer_menu_page", defaultPage);
    }

    public static void setViewerMenuPage(int p) {
        preferences.edit()
            .putInt("viewer_menu_page", p).apply();
    }

    public static int getViewerEpubMenuPage() {
        return preferences.getInt("viewer_epub_menu_page", 0);
    }

    public static void setViewerEpubMenuPage(int p) {
        preferences.edit()
            .putInt("viewer_epub_menu_page", p).apply();
    }

    public static int getPayMethodIndex() {
        return preferences.getInt("pay_method_index", 0);
    }

    public static void setPayMethodIndex(int i) {
        preferences.edit()
            .putInt("pay_method_index", i).apply();
    }

    public static void setLastSrcVersion(String lastSrcVersion) {
        preferences.edit()
            .putString("last_src_version", lastSrcVersion).apply();
    }

    /**
     * Gives an empty string when unset, whereas getCurVersion gives null.
     */
    public static String getLastSrcVersion() {
        return preferences.getString("last_src_version", "");
    }

    /**
     * GRADE_STATUS, STU_NUM_STATUS and the other upper-case keys are written only by
     * saveAppConfig, so each reads its default until that method has run.
     */
    public static int getGradeStatus() {
        return preferences.getInt("GRADE_STATUS", 0);
    }

    public static int getStuNumStatus() {
        return preferences.getInt("STU_NUM_STATUS", 0);
    }

    public static int getAppChannelStatus() {
        return preferences.getInt("app_channel_status", 0);
    }

    /**
     * Defaults to 1 when unset, although resetCategoryType and saveAppConfig both only ever store
     * 2.
     */
    public static int getCategoryType() {
        return preferences.getInt("category_type", 1);
    }

    // The stored category type is always 2, whatever is passed in.
    public static void resetCategoryType(int n) {
        n = 2;
        preferences.edit()
            .putInt("category_type", n).apply();
        // appInfo gets the same value, so in-memory state matches the store without a reload.
        VVPApplication.instance.appInfo.categoryType = 2;
    }

    /**
     * Private, so outside code sets the type through setAppTypeAndNotify, which also updates
     * appInfo, or through saveAppConfig, which does not.
     */
    private static void setAppType(int type) {
        preferences.edit()
            .putInt("app_type", type).apply();
    }

    /**
     * The app_is, app_ts and app_tstd getters are private and read only by refreshAppInfo; each
     * gives an empty string when unset.
     */
    private static String getAppIs() {
        return preferences.getString("app_is", "");
    }

    private static String getAppTstd() {
        return preferences.getString("app_tstd", "");
    }

    private static String getAppTs() {
        return preferences.getString("app_ts", "");
    }

    /**
     * Stores the three values in one edit, then hands them to appInfo.setIsTsTstd, so memory is
     * current without a call to refreshAppInfo.
     */
    public static void saveAppInfo(String is, String ts, String tstd) {
        preferences.edit()
            .putString("app_is", is)
            .putString("app_ts", ts)
            .putString("app_tstd", tstd)
            .apply();
        VVPApplication.instance.appInfo.setIsTsTstd(is, ts, tstd);
    }

    /**
     * Reloads the stored values into appInfo in the same argument order saveAppInfo uses. Any key
     * never saved reaches appInfo as an empty string.
     */
    public static void refreshAppInfo() {
        String is = getAppIs();
        String ts = getAppTs();
        String tstd = getAppTstd();
        VVPApplication.instance.appInfo.setIsTsTstd(is, ts, tstd);
    }

    /**
     * Starts false and only enableAppEnable changes it; no method here sets it back to false.
     */
    public static boolean isAppEnable() {
        return preferences.getBoolean("app_enable", false);
    }

    public static void enableAppEnable() {
        preferences.edit().putBoolean("app_enable", true).apply();
    }

    /**
     * Defaults to 3 when no type has been stored.
     */
    public static int getAppType() {
        return preferences.getInt("app_type", 3);
    }

    /**
     * Stores the type first, then gives appInfo the same value.
     */
    public static void setAppTypeAndNotify(int type) {
        setAppType(type);
        VVPApplication.instance.appInfo.setAppType(type);
    }

    public static void saveAppConfig(ExerciseInfo config) {
        // Unlike setAppTypeAndNotify, this stores config.index without updating the app type held
        // in appInfo.
        AppPrefs.setAppType(config.index);
        // All keys below go in a single edit and are committed together, apart from app_type,
        // which was written just above. category_type is stored as 2 whatever config holds, matching
        // resetCategoryType.
        preferences.edit()
            .putInt("wx_auto_register", config.groupId)
            .putInt("scan_show_state", config.chapterId)
            .putInt("msg_show_state", config.sectionId)
            .putInt("login_page_state", config.duration)
            .putInt("category_type", 2)
            .putString("force_update_version", config.coverUrl)
            .putString("suggest_update_version", config.contentUrl)
            .putInt("update_flag", config.difficulty)
            .putString("update_url", config.hint)
            .putInt("search_status", config.attempts)
            .putString("search_text", config.answer)
            .putInt("web_open_status", config.mode)
            .putString("app_html_domain", config.groupName)
            .putInt("rel_other_app_id", config.startTime)
            .putInt("rel_other_page_id", config.endTime)
            .putInt("app_channel_status", config.weight)
            .putInt("rel_other_company_id", config.order)
            .putString("coin_name", config.groupCode)
            .putInt("is_recharge", config.viewCount)
            .putInt("LEARN_REPORT_STATUS", config.flags)
            .putString("LEARN_REPORT_URL", config.remark)
            .putInt("ASSIGNMENT_STATUS", config.total)
            .putString("ASSIGNMENT_URL", config.tip)
            .putInt("BABY_STATUS", config.status)
            .putInt("SEND_USER_TAG", config.grade)
            .putInt("GRADE_STATUS", config.rank)
            .putInt("STU_NUM_STATUS", config.score)
            .putString("AGREEMENT_URL", config.subjectName)
            .putString("PRIVACY_URL", config.subjectCode)
            .putString("TRADING_URL", config.tradingUrl)
            .putString("FEEDBACK_URL", config.title)
            .putInt("STAT_POST_COUNT", config.type)
            .apply();
    }

    public static void setCompanyTime(long companyTime) {
        preferences.edit()
            .putLong("company_time", companyTime).apply();
    }

    /**
     * Defaults to 0, not the current time as the server, start, stop and statistic times do.
     */
    public static long getCompanyTime() {
        return preferences.getLong("company_time", 0);
    }

    /**
     * Defaults to 2 when no state has been saved.
     */
    public static int getMobileNetworkState() {
        return preferences.getInt("mobile_network_state", 2);
    }

    public static void setMobileNetworkState(int type) {
        preferences.edit()
            .putInt("mobile_network_state", type).apply();
    }

    /**
     * Both statuses default to -1 until saveAppConfig has stored them; their URLs default to an
     * empty string.
     */
    public static int getLearnReportStatus() {
        return preferences.getInt("LEARN_REPORT_STATUS", -1);
    }

    public static String getLearnReportUrl() {
        return preferences.getString("LEARN_REPORT_URL", "");
    }

    public static int getAssignmentStatus() {
        return preferences.getInt("ASSIGNMENT_STATUS", -1);
    }

    public static String getAssignmentUrl() {
        return preferences.getString("ASSIGNMENT_URL", "");
    }

    /**
     * The login page, message, search, web open and scan states all default to 1 when
     * saveAppConfig has not stored them.
     */
    public static int getLoginPageState() {
        return preferences.getInt("login_page_state", 1);
    }

    public static void setDeviceDefaultOrientation(int o) {
        preferences.edit()
            .putInt("device_default_orientation", o).apply();
    }

    public static int getDeviceDefaultOrientation() {
        return preferences.getInt("device_default_orientation", 0);
    }


    public static int getMsgShowState() {
        return preferences.getInt("msg_show_state", 1);
    }

    /**
     * Each id gets its own key by appending it to "msg_time": for example, id 7 reads "msg_time7".
     * An id never set gives 0.
     */
    public static long getMsgTime(int id) {
        return preferences.getLong("msg_time" + id, 0L);
    }

    public static void setMsgTime(int id, long time) {
        preferences.edit()
            .putLong("msg_time" + id, time).apply();
    }

    public static int getSearchStatus() {
        return preferences.getInt("search_status", 1);
    }

    public static String getSearchText() {
        return preferences.getString("search_text", "");
    }

    public static int getWebOpenStatus() {
        return preferences.getInt("web_open_status", 1);
    }

    public static int getBabyStatus() {
        return preferences.getInt("BABY_STATUS", 2);
    }

    /**
     * wx_auto_register and the three rel_other ids all default to -1 when unset.
     */
    public static int getWxAutoRegister() {
        return preferences.getInt("wx_auto_register", -1);
    }

    public static int getScanShowState() {
        return preferences.getInt("scan_show_state", 1);
    }

    public static int getRelOtherAppId() {
        return preferences.getInt("rel_other_app_id", -1);
    }

    public static int getRelOtherPageId() {
        return preferences.getInt("rel_other_page_id", -1);
    }

    public static int getRelOtherCompanyId() {
        return preferences.getInt("rel_other_company_id", -1);
    }

    public static String getCoinName() {
        return preferences.getString("coin_name", "");
    }

    public static int getIsRecharge() {
        return preferences.getInt("is_recharge", 0);
    }

    public static String getAgreementUrl() {
        return preferences.getString("AGREEMENT_URL", "");
    }

    public static String getPrivacyUrl() {
        return preferences.getString("PRIVACY_URL", "");
    }

    public static String getFeedbackUrl() {
        return preferences.getString("FEEDBACK_URL", "");
    }

    public static String getTradingUrl() {
        return preferences.getString("TRADING_URL", "");
    }

    /**
     * Defaults to 5 until saveAppConfig stores a count.
     */
    public static int getStatPostCount() {
        return preferences.getInt("STAT_POST_COUNT", 5);
    }

    /**
     * Both shown-dialog versions default to an empty string, which never equals a saved non-empty
     * version.
     */
    public static String getShownUpdateDialogVersion() {
        return preferences.getString("shown_update_dialog_version", "");
    }

    public static void setShownUpdateDialogVersion(String version) {
        preferences.edit().putString("shown_update_dialog_version", version).apply();
    }

    public static String getShownUpdateDialogLocalVersion() {
        return preferences.getString("shown_update_dialog_local_version", "");
    }

    public static void setShownUpdateDialogLocalVersion(String version) {
        preferences.edit().putString("shown_update_dialog_local_version", version).apply();
    }

    /**
     * Returns null, not an empty string, until setMarketFlag stores a value.
     */
    public static String getMarketFlag() {
        return preferences.getString("market_flag", null);
    }

    public static void setMarketFlag(String marketFlag) {
        preferences.edit()
            .putString("market_flag", marketFlag).apply();
    }

    public static long getLastClickTime() {
        return preferences.getLong("last_click_time", 0L);
    }

    public static void setLastClickTime(long lastClickTime) {
        preferences.edit()
            .putLong("last_click_time", lastClickTime).apply();
    }

    /**
     * Only markOldDbDeleted changes this flag, and only to true, so once set it stays set.
     */
    public static boolean isOldDbDeleted() {
        return preferences.getBoolean("old_db_deleted", false);
    }

    public static void markOldDbDeleted() {
        preferences.edit()
            .putBoolean("old_db_deleted", true).apply();
    }

    public static int getVersion219Stuff() {
        return preferences.getInt("version_2_19_stuff", 0);
    }

    public static void setVersion219Stuff(int state) {
        preferences.edit()
            .putInt("version_2_19_stuff", state).apply();
    }

    public static void setSeq(int seq) {
        preferences.edit()
            .putInt("seq", seq).apply();
    }

    public static int getSeq() {
        // Defaults to 0; setSeq stores the value as given and nothing here increments it.
        return preferences.getInt("seq", 0);
    }

    /**
     * Packs the three layout values into one string: for example, pageType 1, width 720 and height
     * 1280 give "1_720_1280". The two ids are kept under separate int keys, and each of the three
     * writes is its own edit.
     */
    public static void saveBookBackground(int pageType, int bookWidth, int bookHeight, int pBookId, int lessonId) {
        String background = pageType + "_" + bookWidth + "_" + bookHeight;
        preferences.edit()
            .putString("book_background_str", background)
            .apply();

        preferences.edit()
            .putInt("book_background_p_book_id", pBookId)
            .apply();

        preferences.edit()
            .putInt("book_background_lesson_id", lessonId)
            .apply();
    }

    /**
     * Rebuilds a five-item list of the three packed values followed by pBookId and lessonId. For
     * example, "1_720_1280" with ids 5 and 9 gives [1, 720, 1280, 5, 9]. The ids default to -1.
     */
    public static List<Integer> getBookBackground() {
        List<Integer> list = new ArrayList<>();
        String background = preferences.getString("book_background_str", "");
        int pBookId = preferences.getInt("book_background_p_book_id", -1);
        int lessonId = preferences.getInt("book_background_lesson_id", -1);
        if (background != null) {
            String[] parts = background.split("_");
            try {
                // Anything but exactly three parts gives an empty list; an unsaved empty string
                // splits into one part and ends up here too.
                if (parts.length == 3) {
                    for (String part : parts) {
                        list.add(Integer.parseInt(part));
                    }
                    list.add(pBookId);
                    list.add(lessonId);
                }
            } catch (NumberFormatException e) {
                // The exception is only logged, so the list keeps any values parsed before the bad
                // part and never gets the two ids; for example, "1_x_3" returns [1].
                ErrorLogger.log(e);
            }
        }
        return list;
    }

    public static void setPageBsName(String bsname) {
        preferences.edit().putString("page_bs_name", bsname).apply();
    }

    public static void setPageDisName(String disname) {
        preferences.edit().putString("page_dis_name", disname).apply();
    }

    public static void setPagePerName(String pername) {
        preferences.edit().putString("page_per_name", pername).apply();
    }

    public static void setPageRecName(String recname) {
        preferences.edit().putString("page_rec_name", recname).apply();
    }

    /**
     * Each of the four page-name getters falls back to its own string resource when no name has
     * been saved.
     */
    public static String getPageBsName() {
        return preferences.getString("page_bs_name", VVPApplication.instance.getString(R.string.sts_19007));
    }

    public static String getPageDisName() {
        return preferences.getString("page_dis_name", VVPApplication.instance.getString(R.string.sts_19023));
    }

    public static String getPagePerName() {
        return preferences.getString("page_per_name", VVPApplication.instance.getString(R.string.sts_15023));
    }

    public static String getPageRecName() {
        return preferences.getString("page_rec_name", VVPApplication.instance.getString(R.string.sts_19012));
    }

    public static void setGetAppInfoTime(long time) {
        preferences.edit().putLong("get_app_info_time", time).apply();
    }

    /**
     * Defaults to 0 when no time has been stored.
     */
    public static long getGetAppInfoTime() {
        return preferences.getLong("get_app_info_time", 0L);
    }

    public static boolean isOpenTypeShowForce() {
        return preferences.getBoolean("open_type_show_force", false);
    }

    public static void setOpenTypeShowForce(boolean force) {
        preferences.edit().putBoolean("open_type_show_force", force).apply();
    }

    /**
     * The last book read, packed like saveBookBackground: book, sub id, access time, position and
     * lesson joined by "_", for example "12_1_1700000000_3_45".
     */
    public static void saveLastRead(int bookId, int subId, int accessTime, int position, int lessonId) {
        preferences.edit()
            .putString("last_read", bookId + "_" + subId + "_" + accessTime + "_" + position + "_" + lessonId)
            .apply();
    }

    /**
     * Returns the five values saved by saveLastRead, or an empty list when nothing is saved or a
     * part is not an integer.
     */
    public static List<Integer> getLastRead() {
        List<Integer> list = new ArrayList<>();
        String str = preferences.getString("last_read", "");
        // The unsaved default is an empty string and skips parsing entirely. Otherwise the list
        // gets one entry per "_"-separated part, however many parts there are.
        if (str != null && !str.isEmpty()) {
            try {
                // A negative part such as "-1" still parses, because "_" is the only separator.
                for (String part : str.split("_")) {
                    list.add(Integer.parseInt(part));
                }
            } catch (NumberFormatException e) {
                ErrorLogger.log(e);
                list.clear();
            }
        }
        return list;
    }

}
