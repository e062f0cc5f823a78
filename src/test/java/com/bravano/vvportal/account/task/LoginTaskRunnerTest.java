/*
 * Feeds the backend's register, change-password and login answers into LoginTaskRunner and checks
 * the event each one posts and the user it stores. The first test takes one phone through
 * register, a password change and a failed login with the old password. It then logs in a fixed
 * backend member with no user stored and restarts the app to check that the session is loaded
 * again.
 */
package com.bravano.vvportal.account.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.login.event.LoginResultEvent;
import com.bravano.vvportal.login.event.PasswordResultEvent;
import com.bravano.vvportal.login.event.RegisterResultEvent;
import com.bravano.vvportal.network.ServerApi;

import org.junit.Test;

/**
 * Each account answer of the backend posts its result event; a login is stored, so the
 * next start loads it. (A bind follows a third-party sign-in: ThirdPartyLoginHelperTest.)
 */
public class LoginTaskRunnerTest extends AppTest {

    /** A phone number that no earlier run registered. */
    static String newPhone() {
        // Puts 139 in front of eight zero-padded digits from System.nanoTime; a nanoTime ending in
        // 00012345 gives 13900012345.
        return String.format("139%08d", System.nanoTime() % 100_000_000L);
    }

    @Test
    public void accountAnswersPostTheirResultsAndTheLoginLastsToTheNextStart() throws Exception {
        launch();
        String phone = newPhone();
        Answer register = answer(callback -> ServerApi.register(phone, "first", callback));
        LoginTaskRunner.postRegisterResult(register.body, register.headers);
        assertEquals(1, awaitEvent(RegisterResultEvent.class).result);
        assertEquals(phone, app.userInfo.phone);

        Answer password = answer(callback -> ServerApi.changePassword(phone, "first", "second", callback));
        LoginTaskRunner.postPasswordResult(password.body, password.headers);
        assertEquals(1, awaitEvent(PasswordResultEvent.class).result);
        // The old password no longer signs in.
        Answer old = answer(callback -> ServerApi.login(phone, "first", callback));
        LoginTaskRunner.postLoginResult(true, old.body, old.headers);
        // A login with the old password posts result 4005.
        assertEquals(4005, awaitEvent(LoginResultEvent.class).result);
        // Clears the collected events so the next awaitEvent cannot return the 4005 result.
        events.clear();

        // No user stored, as after a failed guest step: the login still goes out.
        app.userInfo = null;
        Answer login = answer(callback -> ServerApi.login("13800000001", "secret1", callback));
        LoginTaskRunner.postLoginResult(true, login.body, login.headers);
        LoginResultEvent result = awaitEvent(LoginResultEvent.class);
        assertEquals(1, result.result);
        // isMobile is true for a phone login.
        assertTrue(result.isMobile);
        assertEquals(1001, app.userInfo.userId);

        // restartApp loads the app again, so user id 1001 afterwards comes from the stored
        // session.
        restartApp();
        assertEquals(1001, app.userInfo.userId);
        assertEquals("读者小王", app.userInfo.nickname);
    }

    @Test
    public void aMalformedAnswerPostsZero() {
        launch();
        // A non-JSON body with null headers posts result 0.
        LoginTaskRunner.postRegisterResult("<html>busy</html>", null);
        assertEquals(0, awaitEvent(RegisterResultEvent.class).result);
    }
}
