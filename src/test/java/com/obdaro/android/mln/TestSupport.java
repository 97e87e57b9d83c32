package com.obdaro.android.mln;

import static org.junit.Assert.fail;

import android.os.Looper;

import com.obdaro.android.mln.application.MobileLocalNews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared by the tests: the backend replacement and waiting for the app's background work. */
public final class TestSupport {

    private TestSupport() {}

    public static StubServer server() {
        return StubServer.start();
    }

    public static MobileLocalNews app() {
        return (MobileLocalNews) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }

    /** Starts the server and waits until the app's warden has its settings and navigation. */
    public static void loadSettingsAndNavigation() {
        server();
        waitFor(() -> app().getContentWarden().getNavigation().isPresent(), 20000);
    }
}
