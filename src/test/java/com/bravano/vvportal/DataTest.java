/*
 * Checks request building, sorting, tab defaults and view state against fixed values, all on the
 * application that AppTest starts. The helper body reverses a signed request: it rebuilds the key
 * from the request's own headers and deciphers X-DT into JSON, so each assertion reads the fields
 * that would be sent. The baby test must wait for the start's promotion cache before it sets its
 * own session. The last test checks a saved state through a Parcel, and then three calls to
 * DesignUtil.checkCoordinatorLayout on one refresh kernel, each given a different parent.
 */
package com.bravano.vvportal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.bravano.vvportal.baby.info.BabyInfo;
import com.bravano.vvportal.exercise.ExerciseInfo.ExerciseItem.ItemTimeLimit;
import com.bravano.vvportal.exercise.ExerciseInfo.ExerciseTab;
import com.bravano.vvportal.network.RequestParams;
import com.bravano.vvportal.qr.UserSession;
import com.google.android.material.appbar.AppBarLayout;
import com.rd.c.c.PositionSavedState;
import com.scwang.smartrefresh.layout.l.DesignUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshKernel;

import org.json.JSONObject;
import org.junit.Test;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Baby records in their requests, exercise tabs and time limits, a view's saved state
 * through a parcel, and a coordinator layout and its app bar wired to a refresh layout.
 */
public class DataTest extends AppTest {

    /** The JSON body of a signed request: X-DT deciphered with the key that its headers give. */
    private static JSONObject body(Map<String, String> params) throws Exception {
        // The key comes from the same four headers the request carries, so the cipher key matches
        // the one the request builder used for the same request.
        String key = RequestParams.signRequestBody(params.get("X-NO"), params.get("X-TS"), params.get("X-APPID"), params.get("X-UID"));
        // X-DT is URL-encoded Base64, so the URL escaping is undone before the Base64 decode; the
        // reverse order would decode escaped characters as Base64.
        byte[] data = Base64.decode(URLDecoder.decode(params.get("X-DT"), "UTF-8"), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The AES key is the 16-byte MD5 digest of the key's UTF-8 bytes, so AES-128; the IV is
        // the first 16 bytes of the decoded data.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(data, 0, 16));
        // The ciphertext is what follows the IV: a 48-byte payload gives 32 bytes to decipher, and
        // PKCS5 padding is stripped by doFinal.
        return new JSONObject(new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));
    }

    @Test
    public void babyRecordsGoOutInTheirRequests() throws Exception {
        // Blocks until the start has filled promoState, so the start's work is done before the
        // session below is put in place.
        await("the start's promotion cache", () -> app.promoState != null);
        // The requests below are built while this user 12 session is app.userInfo.
        app.userInfo = new UserSession(12, 2, 0, 0, 0, "u12", "t", "n", "", "", "", "", 0, 0, 0, 0, "");
        // The last argument is a time in milliseconds; the update below reports 1_700_000_000, so
        // the 999 ms are dropped, not rounded up.
        BabyInfo info = new BabyInfo(2, 1, 7.5, 66.0, 0, 1_700_000_000_999L);

        assertEquals(2, body(RequestParams.buildBabyRecordParams(info)).getInt("recordId"));
        JSONObject update = body(RequestParams.buildBabyUpdateParams(info, false));
        // With false the update omits recordId; with true, checked further on, it carries it.
        assertFalse(update.has("recordId"));
        assertEquals(7.5, update.getDouble("babyWeight"), 0);
        assertEquals(66.0, update.getDouble("babyHeight"), 0);
        assertEquals(1_700_000_000L, update.getLong("updateTime"));
        assertTrue(body(RequestParams.buildBabyUpdateParams(info, true)).has("recordId"));
        BabyInfo older = new BabyInfo(1, 1, 5, 60, 40, 1_695_000_000_000L);
        List<BabyInfo> records = new ArrayList<>(List.of(older, info));
        // The sort puts info (record 2, the later time) ahead of older (record 1, the earlier
        // time), so the list comes back reversed.
        Collections.sort(records);
        assertEquals(List.of(info, older), records);
    }

    @Test
    public void exerciseTabsAndTimeLimits() {
        List<ExerciseTab> tabs = ExerciseTab.createDefaultTabs();
        int[] keys = tabs.stream().mapToInt(tab -> tab.key).toArray();
        // The defaults keep this exact order, not key order: key 9 comes first and key 14 comes
        // last.
        assertEquals("[9, 1, 6, 3, 4, 2, 5, 12, 13, 11, 14]", Arrays.toString(keys));
        // Index 10 is the eleventh tab, key 14, whose label is the app's feedback string.
        assertEquals(app.getString(cn.touchv.av4fj92.R.string.feedback), tabs.get(10).value);

        // The limits take seconds, so the clock's milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        // A limit is valid while now lies between its start and end; the same bounds swapped on
        // the next line make it invalid.
        assertTrue(new ItemTimeLimit(2, now - 10, now + 10).isValid());
        assertFalse(new ItemTimeLimit(2, now + 10, now - 10).isValid());
    }

    @Test
    public void savedStateSurvivesAParcelAndCoordinatorLayoutTurnsOffNestedScroll() {
        PositionSavedState state = new PositionSavedState(View.BaseSavedState.EMPTY_STATE);
        state.setSelectedPosition(3);
        state.setSelectingPosition(5);
        state.setLastSelectedPosition(7);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Reading starts where writing ended unless the parcel is rewound to 0; without this the
        // CREATOR would read past the data.
        parcel.setDataPosition(0);
        PositionSavedState copy = PositionSavedState.CREATOR.createFromParcel(parcel);
        assertEquals("3 5 7", copy.getSelectedPosition() + " " + copy.getSelectingPosition() + " " + copy.getLastSelectedPosition());

        // The anonymous subclass only exposes the protected mKernel, which checkCoordinatorLayout
        // needs.
        var refreshLayout = new SmartRefreshLayout(app) {
            RefreshKernel kernel() {
                return mKernel;
            }
        };
        // Nested scroll starts on, so the assertions that follow show which parents turn it off.
        refreshLayout.setEnableNestedScroll(true);
        // A FrameLayout is no coordinator, so nested scroll stays on.
        DesignUtil.checkCoordinatorLayout(new FrameLayout(app), refreshLayout.kernel(), (refresh, loadMore) -> { });
        assertTrue(refreshLayout.isNestedScrollingEnabled());
        CoordinatorLayout coordinator = new CoordinatorLayout(app);
        coordinator.addView(new View(app));
        // A coordinator with a plain child turns nested scroll off.
        DesignUtil.checkCoordinatorLayout(coordinator, refreshLayout.kernel(), (refresh, loadMore) -> { });
        assertFalse(refreshLayout.isNestedScrollingEnabled());

        // An app bar's offsets, as its screen lays it out expanded and then collapsed, reach the listener.
        Context themed = new ContextThemeWrapper(app, com.google.android.material.R.style.Theme_MaterialComponents_Light);
        // AppBarLayout needs a Material Components theme, so the screen's views are built on the
        // themed context.
        CoordinatorLayout screen = new CoordinatorLayout(themed);
        AppBarLayout bar = new AppBarLayout(themed);
        AppBarLayout.LayoutParams scrolls = new AppBarLayout.LayoutParams(MATCH_PARENT, 100);
        // A 100-pixel scrolling child gives the bar a scroll range of 100, so setExpanded(false)
        // can move it.
        scrolls.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
        bar.addView(new View(themed), scrolls);
        screen.addView(bar, new CoordinatorLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        List<String> updates = new ArrayList<>();
        // Each update is recorded as "refresh loadMore", so the assertions compare plain strings.
        DesignUtil.checkCoordinatorLayout(screen, refreshLayout.kernel(), (refresh, loadMore) -> updates.add(refresh + " " + loadMore));
        for (boolean expanded : new boolean[]{true, false}) {
            bar.setExpanded(expanded, false);
            // setExpanded without animation only takes effect once the screen is measured and laid
            // out, here at 400 by 800 exactly, which dispatches the offset.
            screen.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
            screen.layout(0, 0, 400, 800);
        }
        // Expanded, the first update allows refresh and not load more; collapsed, the last one is
        // the reverse.
        assertEquals("true false", updates.get(0));
        assertEquals("false true", updates.get(updates.size() - 1));
    }
}
