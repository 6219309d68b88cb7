package com.pelrevex.configuration;

import static org.junit.Assert.assertTrue;

import com.pelrevex.configuration.stubs.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user does, with the stand-in devices advertising, and stops it after each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Host host;
    protected MainActivity activity;

    @Before
    public void startApp() {
        host = new Host();
        activity = host.start();
    }

    @After
    public void stopApp() {
        host.stop();
    }

    protected String title() {
        return String.valueOf(activity.getTitle());
    }

    protected static void runUntil(String what, java.util.function.BooleanSupplier condition, long ms) {
        assertTrue(what, Host.runUntil(condition, ms));
    }
}
