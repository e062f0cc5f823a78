/*
 * Robolectric base class that runs the real app and rewinds the shared sandbox between tests.
 * Before each test it binds app, subscribes to every EventBus event and asks the backend to reset.
 * After each test it stops the app, empties the settings and nulls the singletons, the bus and the
 * throttle, so the next test starts as a new process would. Helpers wait on the main looper for
 * events, broadcasts, answers and on-screen text, and restartApp reruns onCreate on the same
 * files.
 */
package com.bravano.vvportal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.RoomDatabase;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.bravano.vvportal.database.dao.main.UserSessionDao;
import com.bravano.vvportal.database.helper.manager.DatabaseManager;
import com.bravano.vvportal.helper.BroadcastSender;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.network.ApiCallback;
import com.bravano.vvportal.qr.UserSession;

import cn.touchv.av4fj92.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the started app. Robolectric starts the application before each test
 * in one shared sandbox, so what a process restart would clear (EventBus's default instance, the
 * singletons bound to the previous test's context, the request throttle) is cleared after each,
 * and so are the settings, as on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Singletons that hold a context or a database of their own. */
    private static final String[] SINGLETONS = {
            "database.helper.manager.DatabaseManager", "database.helper.manager.ResourceDatabaseManager",
            "database.PromoDatabase", "database.StatisticDatabase", "database.ClassroomDatabase",
            "download.DownloadManager", "download.NoteHighlightManager",
    };

    /**
     * Simple names in the prefs package; each of these classes must keep its SharedPreferences in
     * a static field named preferences.
     */
    private static final String[] PREFERENCES = {"AppPrefs", "EpubPrefs", "FunctionPrefs", "MultimediaPrefs", "ThemePrefs"};

    protected VVPApplication app;
    /** Every EventBus event posted while the test runs. */
    protected final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUpApp() {
        app = VVPApplication.instance;
        // onAnyEvent takes Object, so with EventBus's default event inheritance every posted event
        // reaches it; register throws if a class has no @Subscribe method.
        EventBus.getDefault().register(this);
        // The backend stand-in's data as its files hold it, whatever earlier tests changed.
        try {
            HttpURLConnection reset = (HttpURLConnection) new URL(app.getString(R.string.api_base_url) + "/dev/reset").openConnection();
            reset.setRequestMethod("POST");
            // getResponseCode is what sends the POST; the reply body is never read.
            reset.getResponseCode();
            reset.disconnect();
        } catch (IOException e) {
            // Tests that need the backend fail on their own.
        }
    }

    @Subscribe
    public void onAnyEvent(Object event) {
        // By default subscribers run on the posting thread, so events can arrive from worker
        // threads while the test reads the list, and the copy-on-write list allows that.
        events.add(event);
    }

    /** Waits for the first posted event of this type and returns it. */
    protected <T> T awaitEvent(Class<T> type) {
        await(type.getSimpleName(), () -> events.stream().anyMatch(type::isInstance));
        // Returns the earliest event of the type, so a second wait for the same type returns the
        // first event again.
        return type.cast(events.stream().filter(type::isInstance).findFirst().get());
    }

    protected void goOffline() {
        // getActiveNetworkInfo then returns null.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @After
    public void tearDownApp() throws Exception {
        // Runs first, so the executors have ended before the settings are emptied; commit below
        // writes the cleared settings synchronously.
        stopApp();
        // The settings classes keep the first test's preferences for the whole sandbox: empty them.
        for (String name : PREFERENCES) preferences(Class.forName("com.bravano.vvportal.prefs." + name)).edit().clear().commit();
    }

    /** The preferences that a settings class keeps in a static field. */
    protected static SharedPreferences preferences(Class<?> prefsClass) throws Exception {
        // Throws NoSuchFieldException when the class lacks the field; get(null) works because the
        // field is static.
        Field field = prefsClass.getDeclaredField("preferences");
        field.setAccessible(true);
        return (SharedPreferences) field.get(null);
    }

    /** The stored users: the member first, the guest second; an empty slot is null. */
    protected static UserSession[] storedSessions() {
        // The database is closed right after the read, matching the single open call.
        UserSession[] sessions = UserSessionDao.getInstance().loadSessions(DatabaseManager.getInstance().openDatabase());
        DatabaseManager.getInstance().closeDatabase();
        return sessions;
    }

    /** Ends the running app as a process end would; the app's files and settings stay. */
    protected void stopApp() throws Exception {
        try {
            // A screen's request in flight is answered first: its worker, left waiting on the
            // stopped queue, would give up later and close the next app's databases.
            long end = System.currentTimeMillis() + 10_000;
            // Waits at most ten seconds while either executor has an active thread, idling the
            // main looper on each pass so callbacks that the workers post can run and let them
            // finish.
            while (System.currentTimeMillis() < end && (busy(app.cachedExecutor) || busy(app.cachedExecutorSecondary))) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            // Runs even when the wait throws or is interrupted.
            endApp();
        }
    }

    /**
     * Counts only threads running a task, so tasks that are queued but not yet started read as
     * idle.
     */
    private static boolean busy(ExecutorService executor) {
        return ((ThreadPoolExecutor) executor).getActiveCount() > 0;
    }

    private void endApp() throws Exception {
        // Stopped first, so no network reply is dispatched during shutdown.
        app.requestQueue.stop();
        for (ExecutorService executor : new ExecutorService[]{app.cachedExecutor, app.cachedExecutorSecondary}) {
            executor.shutdown();
            // shutdown lets queued tasks finish; each wait is capped at ten seconds and its result
            // is ignored.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        // With the default bus gone, the next EventBus.getDefault() builds a fresh one with none
        // of this test's subscribers.
        setStatic(EventBus.class, "defaultInstance", null);
        // The broadcast receivers that the ended app's screens registered.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // The item the ended app was playing.
        setStatic(MultimediaService.class, "currentItem", null);
        for (String name : SINGLETONS) {
            Field field = Class.forName("com.bravano.vvportal." + name).getDeclaredField("instance");
            field.setAccessible(true);
            // Room databases are closed before they are dropped; every listed class must have a
            // static field named instance, or this throws.
            if (field.get(null) instanceof RoomDatabase) ((RoomDatabase) field.get(null)).close();
            field.set(null, null);
        }
        // Empties ServerApi's map of last request times, which is the request throttle.
        Field times = Class.forName("com.bravano.vvportal.network.ServerApi").getDeclaredField("lastRequestTimes");
        times.setAccessible(true);
        ((Map<?, ?>) times.get(null)).clear();
    }

    /**
     * Starts the launcher as the system does (with the backend up, it registers the app and a
     * guest) and returns the home screen it opens.
     */
    protected static Intent launch() {
        // setup runs the activity through create, start and resume; the wait ends once the
        // launcher finishes, and the returned Intent is the screen it started, or null.
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        await("the launcher to open home", launcher::isFinishing);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Starts the app again on the same files and settings, as the next launch would. */
    protected void restartApp() throws Exception {
        stopApp();
        // These fields are nulled before onCreate, so nothing the stopped run loaded carries into
        // the new start.
        app.userInfo = null;
        app.userInfoSecond = null;
        app.statisticSetting = null;
        app.statisticSettingSecond = null;
        app.defaultBookSet = null;
        app.promoState = null;
        app.onCreate();
        // endApp dropped the old default bus, so this subscribes to the new one.
        EventBus.getDefault().register(this);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, or fails after twenty seconds. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Idles before each check, so work posted to the main looper runs first; after twenty
            // seconds, fail throws an AssertionError.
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
        // The receiver stays registered and appends every matching broadcast as it arrives.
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
        // Returns the first broadcast received, not the most recent one.
        return received.get(0);
    }

    /** One request as a screen sends it through ServerApi. */
    protected interface Call {
        void send(ApiCallback callback) throws Exception;
    }

    /** The backend's answer to a request: its text and headers, as a screen hands them on. */
    protected static final class Answer {
        public String body;
        public Map<String, String> headers;
    }

    protected static Answer answer(Call call) throws Exception {
        Answer answer = new Answer();
        AtomicBoolean done = new AtomicBoolean();
        // onError throws an AssertionError that carries the error; onSuccess sets done last, after
        // body and headers are stored.
        call.send(new ApiCallback() {
            @Override
            public void onSuccess(String response, Map<String, String> headers) {
                answer.body = response;
                answer.headers = headers;
                done.set(true);
            }

            @Override
            public void onError(Throwable error) {
                throw new AssertionError(error);
            }
        });
        await("the answer", done::get);
        return answer;
    }

    /** Sends the app's requests to the URLs this makes of theirs (https, or a closed port). */
    protected void rewriteUrls(HurlStack.UrlRewriter rewriter) {
        app.requestQueue.stop();
        // HurlStack passes each request URL through rewriter before connecting, and Volley fails
        // the request when the rewriter returns null.
        app.requestQueue = Volley.newRequestQueue(app, new HurlStack(rewriter));
    }

    /** The texts that the screen shows, in view order. */
    protected static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Texts come in depth-first order, each parent before its children.
        for (TextView view : shown(activity.getWindow().getDecorView(), new ArrayList<>())) texts.add(view.getText().toString());
        return texts;
    }

    /** Waits for the text to show, and clicks its row: the first of its view and its parents that takes clicks. */
    protected static void click(Activity activity, String text) {
        await(text, () -> texts(activity).contains(text));
        // The first shown TextView whose text matches exactly wins, and the climb below stops at
        // the first ancestor with a click listener.
        View view = shown(activity.getWindow().getDecorView(), new ArrayList<>()).stream()
                .filter(v -> text.equals(v.getText().toString())).findFirst().get();
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Idles so the main-thread work posted by the click runs before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<TextView> shown(View view, List<TextView> found) {
        // A view that is not VISIBLE hides its whole subtree, so texts inside a GONE layout are
        // never listed.
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) found.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
