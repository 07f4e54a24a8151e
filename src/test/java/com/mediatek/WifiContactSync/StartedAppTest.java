/*
 * Launches the app through Start.launch before each test and keeps its controller, screen and
 * config preferences for subclasses. After each test it presses Back and waits for the screen to
 * finish, so the next test starts fresh.
 */
package com.mediatek.WifiContactSync;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Start;

/** Each test starts the app as the start does, and leaves it with Back. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedAppTest {
    protected ActivityController<? extends Activity> controller;
    protected Activity main;
    protected SharedPreferences config;

    @Before
    public void start() throws Exception {
        controller = Start.launch();
        main = controller.get();
        config = main.getSharedPreferences(ContactSyncConfig.CONFIG_FILE, Activity.MODE_PRIVATE);
    }

    @After
    public void leave() throws Exception {
        // A test that has already finished the screen gets no second Back.
        if (!main.isFinishing()) {
            main.onBackPressed();
            Start.waitFor(main::isFinishing);
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
