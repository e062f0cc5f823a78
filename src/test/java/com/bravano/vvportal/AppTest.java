package com.bravano.vvportal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import com.bravano.vvportal.helper.BroadcastSender;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the started app. Robolectric starts the application before each test
 * in one shared sandbox, so what a process restart would clear (EventBus's default instance, the
 * singletons bound to the previous test's context, the request throttle) is cleared after each,
 * and so are the settings, which a new install would not have.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Singletons that hold a context or a database of their own. */
    private static final String[] SINGLETONS = {
            "database.helper.manager.DatabaseManager", "database.helper.manager.ResourceDatabaseManager",
            "database.PromoDatabase", "database.StatisticDatabase", "database.ClassroomDatabase",
            "download.DownloadManager",
    };
    /** Settings classes that keep their preferences in a static field from the first start on. */
    private static final String[] PREFS = {
            "prefs.AppPrefs", "prefs.EpubPrefs", "prefs.FunctionPrefs", "prefs.MultimediaPrefs", "prefs.ThemePrefs",
    };

    protected VVPApplication app;

    @Before
    public void setUpApp() {
        app = VVPApplication.instance;
    }

    @After
    public void tearDownApp() throws Exception {
        stopApp();
        for (String name : PREFS) {
            Field field = Class.forName("com.bravano.vvportal." + name).getDeclaredField("preferences");
            field.setAccessible(true);
            ((SharedPreferences) field.get(null)).edit().clear().commit();
        }
    }

    /** Ends the running app as a process end would; the app's files and settings stay. */
    protected void stopApp() throws Exception {
        app.requestQueue.stop();
        for (ExecutorService executor : new ExecutorService[]{app.cachedExecutor, app.cachedExecutorSecondary}) {
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        setStatic(EventBus.class, "defaultInstance", null);
        for (String name : SINGLETONS) {
            setStatic(Class.forName("com.bravano.vvportal." + name), "instance", null);
        }
        Field times = Class.forName("com.bravano.vvportal.network.ServerApi").getDeclaredField("lastRequestTimes");
        times.setAccessible(true);
        ((Map<?, ?>) times.get(null)).clear();
    }

    /** Starts the app again on the same files and settings, as the next launch would. */
    protected void restartApp() throws Exception {
        stopApp();
        app.userInfo = null;
        app.userInfoSecond = null;
        app.statisticSetting = null;
        app.statisticSettingSecond = null;
        app.defaultBookSet = null;
        app.promoState = null;
        app.onCreate();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Collects the app's local broadcasts of these actions, in order. */
    protected static List<Intent> receive(String... actions) {
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        BroadcastSender.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Waits for the first broadcast of one of these actions and returns it. */
    protected static Intent awaitBroadcast(List<Intent> received) {
        await("a broadcast", () -> !received.isEmpty());
        return received.get(0);
    }
}
