/*
 * Runs the account flow end to end against the backend. A phone is registered and logged in, the
 * login is handed to LoginStateManager, and its notice is broadcast; every profile field is then
 * edited through UserInfoBroadcaster, and the session is logged out. Real answers are fetched with
 * answer() and fed in as body and headers. Results are seen through posted events and through
 * broadcasts that receive() collects from the moment it is called, so each listener is registered
 * before the step that triggers it. The second test rewrites request URLs to force SSL, offline
 * and malformed failures.
 */
package com.bravano.vvportal.account.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.event.ViewerLoginEvent;
import com.bravano.vvportal.helper.FileCacheUtil;
import com.bravano.vvportal.login.event.LoginFailEvent;
import com.bravano.vvportal.login.event.LoginResultEvent;
import com.bravano.vvportal.multimedia.event.MultimediaRefreshEvent;
import com.bravano.vvportal.network.ServerApi;
import com.bravano.vvportal.prefs.AppPrefs;
import com.bravano.vvportal.qr.UserSession;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

/**
 * A login from a page, its notice, each profile edit (kept by the backend and in the stored
 * session) and the logout end in their events and broadcasts.
 */
public class LoginStateManagerTest extends AppTest {

    @Test
    public void loginEditsAndLogout() throws Exception {
        launch();
        // The backend's app info gives login mode 1.
        assertTrue(LoginStateManager.isStateOne());
        assertFalse(LoginStateManager.isStateTwo() || LoginStateManager.hasStateThree() || LoginStateManager.isStateNotOneTwoThree());
        // Kept so the test can check that logout restores the guest user id.
        int guestId = app.userInfo.userId;
        // A fresh number, so registration does not collide with an earlier run.
        String phone = LoginTaskRunnerTest.newPhone();
        answer(callback -> ServerApi.register(phone, "pw", callback));

        Answer login = answer(callback -> ServerApi.login(phone, "pw", callback));
        // Headers come first here; the book name and group go along with them, and the
        // LoginResultEvent carries the book name back.
        LoginStateManager.requestLoginInfo(login.headers, login.body, "A Book", "group");
        LoginResultEvent result = awaitEvent(LoginResultEvent.class);
        assertEquals(1, result.result);
        assertEquals("A Book", result.ebookName);
        assertEquals(phone, app.userInfo.phone);

        // This list stays open until the end of the test, where logout_success arrives as its
        // second entry.
        List<Intent> notices = receive("viewer_login_notify", "global_login_notify", "logout_success");
        app.viewerLoginPending = true;
        // With viewerLoginPending set, the notice goes out as viewer_login_notify and
        // loggedInFromViewer becomes true.
        LoginStateManager.handleLoginNotify();
        assertEquals("viewer_login_notify", awaitBroadcast(notices).getAction());
        assertTrue(app.loggedInFromViewer);
        awaitEvent(ViewerLoginEvent.class);
        awaitEvent(MultimediaRefreshEvent.class);

        List<Intent> edits = receive("edit_info_success", "edit_info_fail");
        File head = FileCacheUtil.getHeadImgFile();
        head.getParentFile().mkdirs();
        // These bytes are written as the cached head image; after the edits they are fetched back
        // from the stored head URL and must match.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        Files.write(head.toPath(), png);
        // One value per edit type, with the index equal to the type. Type 4 carries null, and the
        // head image written above is what the stored head URL serves afterwards.
        Object[] values = {new Date(1_500_000_000_000L), 9, 2, "新名字", null, "S-42"};
        for (int type = 0; type < values.length; type++) {
            // count is fixed per pass so the lambda can capture it; the loop waits for exactly one
            // new broadcast per edit.
            int count = type + 1;
            UserInfoBroadcaster.submitEditInfo(type, values[type]);
            await("edit " + type, () -> edits.size() == count);
            assertEquals("edit_info_success", edits.get(type).getAction());
            // Each success carries 1 under KEY_WORKER_DATA and the edit type under
            // KEY_WORKER_DATA_2, which ties the broadcast to its edit.
            assertEquals(1, edits.get(type).getIntExtra("KEY_WORKER_DATA", 0));
            assertEquals(type, edits.get(type).getIntExtra("KEY_WORKER_DATA_2", -1));
        }
        UserSession member = storedSessions()[0];
        // The Date of 1,500,000,000,000 ms is stored as 1,500,000,000, that is, in seconds.
        assertEquals(1_500_000_000L, member.birthday);
        assertEquals(9, member.province);
        assertEquals(2, member.sex);
        assertEquals("新名字", member.nickname);
        assertEquals("S-42", member.studentNumber);
        assertEquals(member.headUrl, app.userInfo.headUrl);
        try (InputStream in = new URL(member.headUrl).openStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }
        Answer again = answer(callback -> ServerApi.login(phone, "pw", callback));
        // A fresh login answer still has the new nickname, so the backend kept the edit, not only
        // the stored session.
        assertEquals("新名字", new JSONObject(again.body).getJSONObject("data").getString("nickname"));

        List<Intent> logout = receive("setting_logout_success", "setting_logout_fail");
        Answer out = answer(ServerApi::logout);
        // Body comes first and headers second here, the reverse of requestLoginInfo.
        UserInfoBroadcaster.requestLogout(out.body, out.headers);
        Intent done = awaitBroadcast(logout);
        assertEquals("setting_logout_success", done.getAction());
        assertEquals(1, done.getIntExtra("KEY_WORKER_DATA", 0));
        // Logout falls back to the guest user id captured at the start and clears the first stored
        // session.
        assertEquals(guestId, app.userInfo.userId);
        assertNull(storedSessions()[0]);
        // handleLogoutSuccess sends logout_success to the notice listener opened earlier.
        LoginStateManager.handleLogoutSuccess();
        await("logout_success", () -> notices.size() == 2);
        assertEquals("logout_success", notices.get(1).getAction());
    }

    @Test
    public void anSslFailureIsRetriedOnceOverHttpAndOtherFailuresAreFinal() {
        launch();
        List<Intent> edits = receive("edit_info_success", "edit_info_fail");
        // As with an https backend that fails its handshake: while SSL is on, requests go over https.
        rewriteUrls(url -> app.requestSsl ? url.replace("http:", "https:") : url);
        // Type 5 is the student number edit, as in the first test. The https attempt fails, the
        // request is retried once over http and succeeds, and the stored SSL preference is turned
        // off.
        UserInfoBroadcaster.submitEditInfo(5, "S-1");
        assertEquals("edit_info_success", awaitBroadcast(edits).getAction());
        assertFalse(AppPrefs.isRequestSsl());

        // SSL is off for good, so a second SSL failure is final.
        rewriteUrls(url -> url.replace("http:", "https:"));
        UserInfoBroadcaster.submitEditInfo(5, "S-2");
        await("the second failure", () -> edits.size() == 2);
        // No retry succeeds this time; the only new broadcast is edit_info_fail.
        assertEquals("edit_info_fail", edits.get(1).getAction());

        // Offline: nothing answers.
        rewriteUrls(url -> url.replaceFirst("//[^/]+", "//127.0.0.1:1"));
        UserInfoBroadcaster.submitEditInfo(3, "offline");
        await("the offline failure", () -> edits.size() == 3);
        assertEquals("edit_info_fail", edits.get(2).getAction());

        // Malformed answers.
        List<Intent> logout = receive("setting_logout_success", "setting_logout_fail");
        // A non-JSON body with no headers ends in the fail broadcast.
        UserInfoBroadcaster.requestLogout("<html>busy</html>", null);
        assertEquals("setting_logout_fail", awaitBroadcast(logout).getAction());
        // Null headers, an empty body and null names end in a LoginFailEvent with code 0.
        LoginStateManager.requestLoginInfo(null, "", null, null);
        assertEquals(0, awaitEvent(LoginFailEvent.class).code);
    }
}
