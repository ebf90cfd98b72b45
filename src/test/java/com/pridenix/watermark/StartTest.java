/*
 * Launches the splash screen against the API server, follows its countdown on the main looper to
 * MainActivity and checks that the app reported its start to the server exactly once.
 */
package com.pridenix.watermark;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.pridenix.watermark.ui.MainActivity;
import com.pridenix.watermark.ui.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Screens {
    @Test
    public void launchReportsStartShowsSplashAdAndCountsDownToMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Button skip = splash.findViewById(R.id.btn_skip);
        TestServer.waitFor(() -> skip.getVisibility() == View.VISIBLE);
        // After 1.5 s of looper time the skip label shows three seconds left; four more seconds
        // take the countdown past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("跳过(3秒)", skip.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Opening MainActivity also finishes the splash screen.
        assertEquals(true, splash.isFinishing());
        // MyApplication reported the day's first launch.
        TestServer.waitFor(() -> ApiServer.statsCount("appStartStats") == 1);
    }
}
