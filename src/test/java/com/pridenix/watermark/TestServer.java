package com.pridenix.watermark;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pridenix.watermark.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.ApiServer;

/** The server stand-in started in-process, the app pointed at it, and waits on the main looper. */
public final class TestServer {
    private TestServer() {
    }

    /**
     * Starts the stand-in on a free port (its state cleared). Called from @BeforeClass, so that
     * each test's MyApplication, made before @Before, already reaches it.
     */
    public static ApiServer start() throws IOException {
        ApiServer server = ApiServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Called from @After: the app's preferences object outlives a test's application. */
    public static void clearPreferences() {
        SharedPreferencesUtils.INSTANCE.getPreferences().edit().clear().commit();
    }

    /** Runs the main looper until the condition holds (network and ffmpeg threads work meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
