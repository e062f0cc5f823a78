/*
 * Plain holder of the running app's identity, server address, token, modes and storage paths.
 * Building one reads AppPrefs for the app mode and category type, and FileCacheUtil for the two
 * directories, so these fields hold the stored values as of construction only. The guide switch
 * and the two login switches are written together by setIsTsTstd and read by three tests against
 * the text "1".
 */
package com.bravano.vvportal.qr;

import com.bravano.vvportal.helper.FileCacheUtil;
import com.bravano.vvportal.prefs.AppPrefs;

/**
 * Settings of the running app. The app mode and category type start from their stored values,
 * and the file paths from the app's storage, so VVPApplication.instance must be set first.
 */
public class AppInfo {

    public String packageName;
    public int platform;
    public String deviceModel;
    public String companyId;
    public String companyIdentifier;
    public String appId;
    public String appIdentifier;
    public String oldVersion;
    public String curVersion;
    public String socialId;
    public String token;
    public String baseUrl;

    /**
     * 1 and 4 open the book store at start, 9 the micro library, any other the book sets.
     */
    public int appMode = AppPrefs.getAppType();
    public int loginMode;
    public int categoryType = AppPrefs.getCategoryType();

    /**
     * Downloaded books (book mode 103) are saved under bookPath, page caches under cachePath.
     */
    public String bookPath = FileCacheUtil.getBookStorageDir().getAbsolutePath();
    public String cachePath = FileCacheUtil.getBookCacheDir().getAbsolutePath();

    /**
     * The three switches that AppPrefs.saveAppInfo stores, each "1" when on.
     */
    public String guideState = "";
    public String unionIdLoginState = "";
    public String openIdLoginState = "";

    /**
     * Only the in-memory mode changes; nothing here writes it back to AppPrefs.
     */
    public void setAppType(int type) {
        appMode = type;
    }

    /**
     * is turns the guide on, ts asks for WeChat union-id login and tstd for open-id login. A null
     * value counts as off.
     */
    public void setIsTsTstd(String is, String ts, String tstd) {
        guideState = is;
        unionIdLoginState = ts;
        openIdLoginState = tstd;
    }

    /**
     * Comparing from the literal keeps a null state from throwing, and "true" or " 1" also read as
     * off.
     */
    public boolean isGuideEnabled() {
        return "1".equals(guideState);
    }

    public boolean isUnionIdLogin() {
        return "1".equals(unionIdLoginState);
    }

    public boolean isOpenIdLogin() {
        return "1".equals(openIdLoginState);
    }
}
