/*
 * Application subclass that sets up process-wide state in onCreate and keeps it in public fields
 * reached through the static instance. The startup sequence reads stored preferences, builds the
 * network queue, thread pools and EventBus, and records install and version details in appInfo. It
 * then loads user data on the calling thread and hands old-database cleanup and resource syncing
 * to cachedExecutor. Static helpers and other methods later read and change these shared fields,
 * such as the promotion cache, page flags, tag lists and badge count. Most of them expect onCreate
 * to have assigned instance and run initAppState first.
 */
package com.bravano.vvportal;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;

import cn.touchv.av4fj92.R;

import com.android.awsomedemo.DemoTool;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.qr.SessionInfo;
import com.bravano.vvportal.database.StatisticDatabase;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.database.helper.manager.DbConnection;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseManager;
import com.bravano.vvportal.database.helper.manager.ResourceDatabaseConnection;
import com.bravano.vvportal.database.dao.resource.SyncHelper;
import com.bravano.vvportal.database.dao.user.UserDataHelper;
import com.bravano.vvportal.fragment.dialog.AppDialog;
import com.bravano.vvportal.bootstrap.QrCodeHelper;
import com.bravano.vvportal.bootstrap.AppInitHelper;
import com.bravano.vvportal.bootstrap.AppModeChecker;
import com.bravano.vvportal.bootstrap.DataMigrator;
import com.bravano.vvportal.bootstrap.AppStartupHelper;
import com.bravano.vvportal.config.AppVersion;
import com.bravano.vvportal.device.DeviceUtil;
import com.bravano.vvportal.image.ImageCache;
import com.bravano.vvportal.logs.AppLogger;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.network.ServerApi;
import com.bravano.vvportal.network.ApiDataLoader;
import com.bravano.vvportal.network.ApiRequest;
import com.bravano.vvportal.microlib.MicroLibActivity;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.promo.entity.PromoState;
import com.bravano.vvportal.promo.entity.PromoInfo;
import com.bravano.vvportal.account.task.XgPushHelper;
import com.bravano.vvportal.statistic.data.StatisticDao;
import com.bravano.vvportal.helper.FileCacheUtil;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.database.SQLiteDatabase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

import me.leolin.shortcutbadger.ShortcutBadger;

public final class VVPApplication extends MultiDexApplication {
    /**
     * Set in onCreate before any other setup, because the static helpers here (badge, pending
     * position, statistics) all reach the application through it.
     */
    public static VVPApplication instance;
    public int appMode;
    public boolean skipStartup;
    public static int pendingMode = -1;
    public int requestSeq;

    public RequestQueue requestQueue;

    public SessionInfo session;
    public AppDialog dialog;

    public ImageLoader imageLoader;
    public com.bravano.vvportal.image.PageImageLoader pageImageLoader;
    public com.bravano.vvportal.image.BookImageLoader bookImageLoader;
    public ExecutorService cachedExecutor;
    public ExecutorService cachedExecutorSecondary;

    public int clickableTime;
    public int clickableTimeEpubx;
    public long serverTime;

    /**
     * Read by getModeTagA and getModeTagB; appMode values 1, 2 and 3 are the only ones these
     * helpers single out.
     */
    private boolean isModeOne() {
        return appMode == 1;
    }

    private boolean isModeTwo() {
        return appMode == 2;
    }

    private boolean isModeThree() {
        return appMode == 3;
    }

    public boolean versionChanged;

    public boolean appStateReady;
    public boolean requestSsl;
    public String pageBsName;
    public ArrayList<String> tagList;
    public ArrayList<String> tagValueList;

    public com.bravano.vvportal.statistic.data.StatisticRecord statisticSetting;
    public com.bravano.vvportal.statistic.data.StatisticRecord statisticSettingSecond;

    public com.bravano.vvportal.qr.ThemeColors themeColors;
    public com.bravano.vvportal.qr.AppInfo appInfo;
    public String channelId;

    public com.bravano.vvportal.qr.UserSession userInfo;
    public com.bravano.vvportal.qr.UserSession userInfoSecond;

    public com.bravano.vvportal.baby.info.BabyProfile babyUser;
    public com.bravano.vvportal.qr.UserSession userInfoThird;
    public Bitmap socialAvatar;

    public boolean hasPendingPush;

    public boolean loginChecked;
    public boolean updateChecked;
    public boolean pushHandled;

    public boolean animationEnabled = false;
    public boolean activityEnabled = false;
    public boolean courseEnabled = false;
    public boolean shareEnabled = false;
    public boolean commentEnabled = false;

    public String socialToken;

    public PromoInfo defaultBookSet;
    public PromoState promoState;
    public com.bravano.vvportal.qr.OrderInfo defaultBookSetInfo = null;

    public int lastBookId = -1;
    public int lastBookType = -1;

    public boolean bannerShown = false;
    public boolean nextPageRequested = false;
    public int pendingBookId = -1;
    public boolean favoriteChanged = false;
    public boolean importantChanged = false;
    public boolean newestChanged = false;

    public int pendingPosition = -1;

    public boolean viewerLoginPending;
    public boolean loggedInFromViewer;
    public boolean viewerClosed;
    public boolean bookOpenedFromViewer;
    public boolean pendingOpen;
    public boolean wechatPending;
    public boolean payFromViewer;
    public boolean viewerPaySuccess;

    /**
     * Fills appInfo with package, platform code, device model and default ids. Then it adds
     * version and social-id data, which both need appInfo.packageName or appInfo to exist first.
     */
    private void initPackageInfo() {
        appInfo = new com.bravano.vvportal.qr.AppInfo();
        appInfo.packageName = getPackageName();
        appInfo.platform = 902;
        appInfo.deviceModel = Build.MODEL + "_" + Build.VERSION.RELEASE;
        // 默认companyId为-1,appId为-1
        appInfo.companyId = "-1";
        appInfo.appId = "-1";
        initVersionInfo();
        initSocialId();
    }

    /**
     * Reads the pixel at (0, 0) of the app_theme_pixel bitmap, so the theme colour comes from that
     * resource image and not from a colour value.
     */
    private void initThemePixel() {
        this.themeColors = new com.bravano.vvportal.qr.ThemeColors();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScreenDensity = 1;
        Bitmap themePixel = BitmapFactory.decodeResource(getResources(), R.mipmap.app_theme_pixel, options);
        this.themeColors.pixel = themePixel.getPixel(0, 0);
    }

    /**
     * Registers a global header factory for every SmartRefreshLayout created afterwards; it
     * differs from setDefaultHeaderCreatorB only in the order of the two primary colours.
     */
    public static void setDefaultHeaderCreatorA() {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, refreshLayout) -> {
            refreshLayout.setPrimaryColorsId(R.color.common_title_color, R.color.c_f3f3f3);
            return new ClassicsHeader(context)
                    .setTextSizeTitle(14.0F)
                    .setTextSizeTime(12.0F)
                    .setDrawableSize(14.0F)
                    .setEnableLastTime(false);
        });
    }

    public static void setDefaultFooterCreator() {
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, refreshLayout) -> new ClassicsFooter(context)
                .setDrawableSize(20.0F));
    }

    /**
     * The header variant onCreate installs: c_f3f3f3 first, then common_title_color.
     */
    public static void setDefaultHeaderCreatorB() {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, refreshLayout) -> {
            refreshLayout.setPrimaryColorsId(R.color.c_f3f3f3, R.color.common_title_color);
            return new ClassicsHeader(context)
                    .setTextSizeTitle(14.0F)
                    .setTextSizeTime(12.0F)
                    .setDrawableSize(14.0F)
                    .setEnableLastTime(false);
        });
    }

    private void onPostInit() {
    }

    private boolean shouldSkipStartup() {
        return false;
    }

    /**
     * versionChanged is true on the first launch (nothing stored) or when AppVersion.versionName
     * differs from the stored name. The new name is saved straight away, so the flag is true for
     * one launch only after an upgrade.
     */
    private void checkVersionChange() {
        String lastVersionName = AppPrefs.getLastVersionName();
        versionChanged = TextUtils.isEmpty(lastVersionName) || !lastVersionName.equals(AppVersion.versionName);
        AppPrefs.setLastVersionName(AppVersion.versionName);
    }

    /**
     * Uses the static instance as context, so it works only after onCreate has assigned it; a null
     * notification is passed through as is.
     */
    public static void applyBadgeCount(int count, Notification notification) {
        ShortcutBadger.applyNotification(instance, notification, count);
    }

    /**
     * Writes to the shared instance, so screens that read pendingPosition and newestChanged see
     * the change right away.
     */
    public static void setPendingPosition(int position, boolean flag) {
        VVPApplication.instance.newestChanged = flag;
        VVPApplication.instance.pendingPosition = position;
    }

    /**
     * checkDatabaseExists runs first and synchronously, so its preference flag is settled before
     * the two background tasks start.
     */
    private void initStartup() {
        checkDatabaseExists();
        clearOldDatabasesAsync();
        initDatabaseAsync();
    }

    /**
     * Acts only while the isNotVersion22 flag is false. If vvportal_2_2.db is in the list, the
     * method returns and the flag stays false, so the check repeats next launch. Once the scan
     * finds no such file, the flag becomes true and later launches skip the scan.
     */
    private void checkDatabaseExists() {
        if (!AppPrefs.isNotVersion22()) {
            String[] databaseList = databaseList();
            if (databaseList != null) {
                for (String s : databaseList) {
                    if (s.equals("vvportal_2_2.db")) {
                        return;
                    }
                }
            }
            // Only reached when no old vvportal_2_2 database is present
            AppPrefs.setNotVersion22(true);
        }
    }

    /**
     * Runs once per install: after both old databases are deleted, markOldDbDeleted stops later
     * launches from repeating it. Any exception is logged, and the flag stays unset so the cleanup
     * is retried.
     */
    private void clearOldDatabasesAsync() {
        cachedExecutor.execute(() -> {
            try {
                if (!AppPrefs.isOldDbDeleted()) {
                    deleteDatabase("startiadownload.db");
                    deleteDatabase("vvportal_2_2.db");
                    AppPrefs.markOldDbDeleted();
                    AppStartupHelper.clearCache();
                    AppStartupHelper.prepare();
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        });
    }

    @SuppressLint("CheckResult")
    public static void loadStatisticCache() {
        if (instance.statisticSetting == null || instance.statisticSettingSecond == null) {
            StatisticDao dao = StatisticDatabase.getInstance(instance).statisticDao();
            final com.bravano.vvportal.statistic.data.StatisticRecord localStatisticRecord1 = dao.findByType(1);
            final com.bravano.vvportal.statistic.data.StatisticRecord localStatisticRecord2 = dao.findByType(2);
            // Ask the server when a stored record is missing or has expired
            if (localStatisticRecord1 == null || localStatisticRecord2 == null || Math.min(localStatisticRecord1.expireTime, localStatisticRecord2.expireTime) <= System.currentTimeMillis() / 1000) {
                try {
                    ServerApi.getStatAccessMethod().subscribe((pair, apiException) -> {
                        if (pair != null) {
                            ApiDataLoader.saveStatSetting(pair);
                        }
                    });
                } catch (Exception e) {
                    // A failure to build or subscribe to the request is only printed; the fields
                    // stay null and a later call tries again.
                    e.printStackTrace();
                }
            } else {
                instance.statisticSetting = localStatisticRecord1;
                instance.statisticSettingSecond = localStatisticRecord2;
            }
        }
    }

    /**
     * Keeps two stored versions. On first run both are set to the installed one. If the stored
     * current version differs, it becomes the old version and the installed one becomes current.
     * Otherwise the stored old version is reused. Example: stored "1.0", installed "1.1", giving
     * oldVersion "1.0" and stored current "1.1". If the package lookup fails, curVersion stays "".
     */
    private void initVersionInfo() {
        String curVersion = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(appInfo.packageName, 0);
            curVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.logError(e);
        }
        String version = AppPrefs.getCurVersion();
        if (TextUtils.isEmpty(version)) {
            AppPrefs.setOldVersion(curVersion);
            AppPrefs.setCurVersion(curVersion);
            appInfo.oldVersion = curVersion;
        } else if (!version.equals(curVersion)) {
            AppPrefs.setOldVersion(version);
            AppPrefs.setCurVersion(curVersion);
            appInfo.oldVersion = version;
        } else {
            appInfo.oldVersion = AppPrefs.getOldVersion();
        }
        appInfo.curVersion = curVersion;
    }

    /**
     * Must run before initStartup and before initDatabaseAsync, which submit work to
     * cachedExecutor created here. imageLoader is built after requestQueue because it wraps that
     * queue.
     */
    private void initAppState() {
        appStateReady = true;
        requestSsl = AppPrefs.isRequestSsl();
        pageBsName = AppPrefs.getPageBsName();
        clickableTime = getResources().getInteger(R.integer.clickable_time);
        clickableTimeEpubx = getResources().getInteger(R.integer.clickable_time_epubx);
        serverTime = AppPrefs.getServerTime();
        cachedExecutor = Executors.newCachedThreadPool();
        cachedExecutorSecondary = Executors.newCachedThreadPool();
        pageImageLoader = new com.bravano.vvportal.image.PageImageLoader();
        bookImageLoader = new com.bravano.vvportal.image.BookImageLoader();
        requestQueue = Volley.newRequestQueue(this);
        imageLoader = new ImageLoader(requestQueue, new ImageCache());
        VolleyLog.DEBUG = false;
        tagList = new ArrayList<>();
        tagValueList = new ArrayList<>();
        // 默认注册 EventBus
        EventBusBuilder eventBusBuilder = EventBus.builder();
        eventBusBuilder.addIndex(new AppEventReceiver());
        eventBusBuilder.installDefaultEventBus();
    }

    /**
     * Compares the stored social id with the value DemoTool.socialETeemo returns. If nothing is
     * stored, the current value is stored. If they differ, DataMigrator is given the old stored id
     * before the new one is saved. If they match, nothing is written.
     */
    private void initSocialId() {
        appInfo.socialId = AppPrefs.getLastSrcVersion();
        String socialETeemo = DemoTool.socialETeemo();
        if (TextUtils.isEmpty(appInfo.socialId)) {
            appInfo.socialId = socialETeemo;
        } else if (!appInfo.socialId.equals(socialETeemo)) {
            // 不一致,启动迁移策略
            DataMigrator.getInstance().migrate(appInfo.socialId);
        } else {
            return;
        }
        AppPrefs.setLastSrcVersion(socialETeemo);
    }

    /**
     * Lookup order is preferences, then FileCacheUtil.getMarketChannel, then the fallback "1". The
     * result is saved, so later launches take it from preferences and skip the file lookup.
     */
    private void initChannelId() {
        channelId = AppPrefs.getMarketFlag();
        if (TextUtils.isEmpty(channelId)) {
            channelId = FileCacheUtil.getMarketChannel(Integer.MAX_VALUE);
            if (TextUtils.isEmpty(channelId)) channelId = "1";
            AppPrefs.setMarketFlag(channelId);
        }
    }

    private void loadSqlCipher() {
        SQLiteDatabase.loadLibs(this);
    }

    /**
     * If the first check reports no support, the result comes from removeCount, which also tries
     * to clear the launcher badge.
     */
    public static boolean isBadgeSupported() {
        return ShortcutBadger.isBadgeCounterSupported(instance) || ShortcutBadger.removeCount(instance);
    }

    private void logDisplayMetrics() {
        ErrorLogger.log("density->" + DeviceUtil.getDisplayMetrics().density);
        ErrorLogger.log("widthPX->" + DeviceUtil.getDisplayMetrics().widthPixels);
        ErrorLogger.log("heightPX->" + DeviceUtil.getDisplayMetrics().heightPixels);
    }

    /**
     * Runs on cachedExecutor, so onCreate does not wait for the resource sync. Local data is
     * synced before remote data on the same connection. The finally block closes the database even
     * when a sync throws.
     */
    private void initDatabaseAsync() {
        cachedExecutor.execute(() -> {
            initDefaultCreators();
            final ResourceDatabaseConnection dbConnection = ResourceDatabaseManager.getInstance().openDatabase();
            try {
                SyncHelper.getInstance().syncLocalData(dbConnection);
                SyncHelper.getInstance().syncRemoteData(dbConnection);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                ResourceDatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Runs on the thread that calls onCreate and only when AppPrefs.isAppEnable is true. Cached
     * app state is loaded only if loadUsers left userInfo null. App info is requested only while
     * no token is stored, with the current millisecond time passed as both arguments.
     */
    private void initUserDatabase() {
        if (AppPrefs.isAppEnable()) {
            DbConnection connection = DatabaseManager.getInstance().openDatabase();
            try {
                AppPrefs.refreshAppInfo();
                UserDataHelper.getInstance().loadUsers(connection);
                if (instance.userInfo == null) {
                    AppInitHelper.loadCachedAppState(connection, null, null, false);
                }
                if (TextUtils.isEmpty(instance.appInfo.token)) {
                    String time = String.valueOf(System.currentTimeMillis());
                    AppInitHelper.requestAppInfo(time, time);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Pairs with openDatabase above, so every open is matched by a close whatever
                // happens in the try block.
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    public void initSocialSdks() {
        DemoTool.socialEJanna(this);
        DemoTool.socialEKatarina(Runtime.getRuntime());
        DemoTool.socialEAkali(this);
        DemoTool.socialEAnnie(this);
    }

    /**
     * Checks run in a fixed order: book store mode wins over micro library mode, and any other
     * mode opens BookSetActivity. Only the micro library target gets the IS_PURE extra.
     */
    public void resolveHomeIntent(Intent intent) {
        if (AppModeChecker.isBookStoreMode()) {
            intent.setClass(this, BookStoreActivity.class);
        } else if (AppModeChecker.isMicroLibMode()) {
            intent.setClass(this, MicroLibActivity.class);
            intent.putExtra("IS_PURE", true);
        } else {
            intent.setClass(this, BookSetActivity.class);
        }
    }

    /**
     * Registers only when XgPushHelper reports a configuration and a session is present; the
     * account is the session's userId as a string, and success or failure is not acted on.
     */
    public void registerXgPush(com.bravano.vvportal.qr.UserSession userSession) {
        if (XgPushHelper.isXgConfigured() && userSession != null) {
            XGPushManager.registerPush(this, String.valueOf(userSession.userId), new XGIOperateCallback() {
                @Override
                public void onSuccess(Object data, int flag) {
                }

                @Override
                public void onFail(Object data, int errCode, String msg) {
                }
            });
        }
    }

    /**
     * Each request gets a 30000 ms timeout, one retry and a backoff multiplier of 1.0 before it is
     * queued, so one call makes at most two attempts.
     */
    public void addRequest(ApiRequest request) {
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0F));
        requestQueue.add(request);
    }

    public void cancelRequestTag(String t) {
        // The null check keeps a null tag from reaching Volley's cancelAll.
        if (t != null) requestQueue.cancelAll(t);
    }

    /**
     * tagList and tagValueList are parallel lists: index i in one pairs with index i in the other,
     * so entries must be added and cleared together.
     */
    public void addTagPair(String title, String content) {
        tagList.add(title);
        tagValueList.add(content);
    }

    public void clearTagPairs() {
        tagList.clear();
        tagValueList.clear();
        // The lists were just emptied, so this sets the badge count to 0.
        applyBadgeCount(tagList.size(), null);
    }

    /**
     * Returns "-1" when appMode is 1, 2 or 3, and null for any other mode.
     */
    public String getModeTagA() {
        if (isModeOne()) {
            return "-1";
        } else if (isModeTwo()) {
            return "-1";
        } else if (isModeThree()) {
            return "-1";
        }
        return null;
    }

    /**
     * Like getModeTagA but without mode 1: "-1" for modes 2 and 3, null otherwise.
     */
    public String getModeTagB() {
        if (isModeTwo()) {
            return "-1";
        } else if (isModeThree()) {
            return "-1";
        }
        return null;
    }

    /**
     * Reload happens only if either cached value is missing; then both are read again from
     * QrCodeHelper's cache. This method is called from the background sync task as well as from
     * other code.
     */
    public void initDefaultCreators() {
        // 内存中有缓存
        if (VVPApplication.instance.defaultBookSet != null && VVPApplication.instance.promoState != null) return;
        this.defaultBookSet = QrCodeHelper.loadCachedPromotion();
        this.promoState = QrCodeHelper.loadCachedDistributor();
    }

    public void onHook() {}

    /**
     * Returns the shared page state to its defaults: pendingPosition -1, newestChanged false and
     * nextPageRequested false.
     */
    public void resetFlags() {
        setPendingPosition(-1, false);

        VVPApplication.instance.nextPageRequested = false;
    }

    /**
     * Expects userInfo and appInfo to be set. The guide is shown only to a non-visitor user, when
     * appInfo enables it and no baby profile is loaded.
     */
    public boolean canShowGuide() {
        if (instance.userInfo.isVisitor()) {
            return false;
        }

        if (!instance.appInfo.isGuideEnabled()) {
            return false;
        }

        if (instance.babyUser != null) {
            return false;
        }

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Everything below depends on instance being assigned. initAppState builds the executors,
        // queue and EventBus used by later steps. initPackageInfo needs appInfo before version and
        // social-id handling. initUserDatabase runs synchronously before initStartup starts the
        // background database work.
        if (this.shouldSkipStartup()) return;
        instance = this;
        requestSeq = AppPrefs.getSeq();
        ErrorLogger.init();
        setDefaultHeaderCreatorB();
        setDefaultFooterCreator();
        this.initAppState();
        this.initChannelId();
        this.initThemePixel();
        this.initPackageInfo();
        checkVersionChange();
        AppStartupHelper.prepare();
        AppLogger.init();
        initUserDatabase();
        initStartup();
        loadSqlCipher();
        initSocialSdks();
        logDisplayMetrics();
        onPostInit();
    }
}
