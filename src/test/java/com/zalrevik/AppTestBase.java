/*
 * Sets up each Robolectric app test. Before it, the one backend for the JVM is started or reused
 * and the app's package gets a signature; after it, AnalyticsTrackers' static instance is cleared.
 * Subclasses use waitUntil to pump the main looper until a condition holds, and startNext to take
 * the intent one screen started and build the activity it names.
 */
package com.zalrevik;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as the manifest joins it, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer backend;
    protected Application app;

    @Before
    public void startHost() {
        // start() keeps one server for the whole JVM, so every test gets the same object; nothing
        // here calls its reset().
        backend = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        // a real device signs every installed package; the splash reads the signatures
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1})};
    }

    // Robolectric makes a new application for every test in one JVM, and the application's
    // onCreate may initialize the trackers only once per process: end the "process" here.
    @After
    public void endProcess() throws Exception {
        Field instance = AnalyticsTrackers.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper, letting background work and its callbacks happen, until done holds (10 s at most). */
    protected void waitUntil(BooleanSupplier done) {
        // The 10 s deadline is wall-clock time. Each round advances the paused main looper 100 ms
        // and sleeps 20 ms so other threads can progress. met keeps the last check, so a condition
        // met on the final round still passes.
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        while (!(met = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out", met);
    }

    /** Waits for the next activity that from starts, checks its class and starts it as the host would. */
    protected <T extends Activity> T startNext(Activity from, Class<T> expected) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so the array keeps the one that ended the
        // wait.
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }
}
