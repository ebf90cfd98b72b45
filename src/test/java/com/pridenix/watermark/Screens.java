package com.pridenix.watermark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pridenix.watermark.network.CommonOkHttpClient;
import com.pridenix.watermark.ui.login.LoginActivity;
import com.pridenix.watermark.utils.Tools;

import java.lang.reflect.Field;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

/**
 * The screen tests' base: the server stand-in and preferences as in StartTest, and what a user
 * does: tap, log in, wait for the app's requests to be answered.
 */
abstract class Screens {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        TestServer.clearPreferences();
        proxyTo(server.port());
    }

    /** Sends the app's requests to another server on this machine (pooled connections dropped). */
    static void proxyTo(int port) throws ReflectiveOperationException {
        System.setProperty("http.proxyPort", String.valueOf(port));
        client().connectionPool().evictAll();
    }

    private static OkHttpClient client() throws ReflectiveOperationException {
        Field field = CommonOkHttpClient.class.getDeclaredField("mOkHttpClient");
        field.setAccessible(true);
        return (OkHttpClient) field.get(null);
    }

    /** A tap over 1 s after the last: Tools.isFastClick drops quicker ones (on the real clock). */
    static void click(View view) throws ReflectiveOperationException {
        Field lastClick = Tools.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, System.currentTimeMillis() - 1500);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The back key pressed and let go. */
    static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Waits for the next started screen (BaseActivity's permission requests passed over). */
    static Intent nextStarted() {
        Intent[] next = new Intent[1];
        TestServer.waitFor(() -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction());
        });
        return next[0];
    }

    /** Logs in on the login screen: phone, SMS code (filled in by the app), agreement, login. */
    static void logIn(LoginActivity login, String phone) throws ReflectiveOperationException {
        ((EditText) login.findViewById(R.id.edt_login_username)).setText(phone);
        click(login.findViewById(R.id.tv_login_getsmscode));
        EditText code = login.findViewById(R.id.edt_login_code);
        TestServer.waitFor(() -> code.length() > 0);
        ((CheckBox) login.findViewById(R.id.cb_login_checked)).setChecked(true);
        click(login.findViewById(R.id.btn_login_login));
        TestServer.waitFor(login::isFinishing);
    }

    static void logIn(String phone) throws ReflectiveOperationException {
        logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone);
    }

    /** Runs the main looper until every API request sent so far is answered and handled. */
    static void waitForNetwork() throws ReflectiveOperationException {
        Dispatcher dispatcher = client().dispatcher();
        TestServer.waitFor(() -> dispatcher.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
