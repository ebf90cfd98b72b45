/*
 * Runs the splash screen in two unusual cases: every request answered with an HTML page instead of
 * JSON, and the back key pressed while the countdown runs. The first test points the app's proxy
 * at a local HttpServer for its duration; Screens' tearDown points it back at the API server
 * afterwards.
 */
package com.pridenix.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.pridenix.watermark.ui.MainActivity;
import com.pridenix.watermark.ui.SplashActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start's splash when the ad can't be had, and when the user leaves it (StartTest counts launches). */
@RunWith(RobolectricTestRunner.class)
public class SplashTest extends Screens {
    @Test
    public void anAnswerThatIsNoJsonStillCountsDownToMain() throws Exception {
        // A network that answers every request with its own page (e.g. a hotel's sign-in page).
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same 200 answer with an HTML body, so each JSON reply the app
        // expects fails to parse.
        portal.createContext("/", exchange -> {
            byte[] page = "<html>请先登录网络</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        try {
            // proxyTo also evicts pooled connections, so no request goes out over a connection
            // already open to the API server.
            proxyTo(portal.getAddress().getPort());
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Button skip = splash.findViewById(R.id.btn_skip);
            // The skip button becoming visible marks that the countdown has started even though no
            // ad could be loaded.
            TestServer.waitFor(() -> skip.getVisibility() == View.VISIBLE);
            // Five seconds of looper time runs the countdown to its end, after which the next real
            // start must be MainActivity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            // Stopped in finally so a failed assertion leaves no server bound to the port; a delay
            // of 0 closes it at once.
            portal.stop(0);
        }
    }

    @Test
    public void backDuringTheCountdownOpensNoMainScreenLater() {
        // Kept as a controller so the finished screen can be taken through pause, stop and destroy
        // after back.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Button skip = splash.get().findViewById(R.id.btn_skip);
        TestServer.waitFor(() -> skip.getVisibility() == View.VISIBLE);
        back(splash.get());
        assertTrue(splash.get().isFinishing());
        // Destroyed before any idling, so a countdown step still queued would run against a screen
        // that is gone.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Drains every start made since; intents with no component compare as null and pass.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals(MainActivity.class.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        }
    }
}
