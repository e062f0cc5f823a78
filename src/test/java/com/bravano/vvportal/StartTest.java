package com.bravano.vvportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 1: the application starts and the launcher opens the home screen that resolveHomeIntent picks.
 */
public class StartTest extends AppTest {

    @Test
    public void launcherOpensHomeScreen() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertNotNull(app.appInfo);
        assertNotNull(app.requestQueue);

        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertTrue(launcher.isFinishing());

        Intent expected = new Intent();
        app.resolveHomeIntent(expected);
        assertEquals(expected.getComponent(), started.getComponent());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> home = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(home, started).setup();
        assertFalse(controller.get().isFinishing());
    }
}
