/*
 * Drives the settings screen against the in-process API server, checking the version check, cache
 * cleaning, account deletion and log out. A user is logged in through the real login screen where
 * one is needed, or written straight into preferences where the server must reject it. Screens
 * clears the preferences and points the proxy back at the API server after each test, so every
 * test builds its own user and screens from nothing.
 */
package com.pridenix.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pridenix.watermark.ui.mine.SettingsActivity;
import com.pridenix.watermark.ui.model.UserBean;
import com.pridenix.watermark.utils.SharedPreferencesUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Screens {
    @Test
    public void versionCheckCacheCleanAndDeleteAccount() throws Exception {
        // A 2048-byte file in a subfolder of the cache gives the cache size a known value: 2048 /
        // 1024 = 2.00KB, as asserted below.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumbs/a.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        // Logging in first is what makes the log-out button visible and lets the deletion request
        // carry a session the server accepts.
        logIn("13800000006");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView cacheSize = settings.findViewById(R.id.tv_settings_cacheSize);
        assertEquals("2.00KB", cacheSize.getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_settings_exitLogin).getVisibility());

        // This first check runs before any version is published, so only the up-to-date toast
        // follows and no dialog opens.
        click(settings.findViewById(R.id.ll_settings_version));
        TestServer.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // Once version 101 is published, the second check finds it; the dialog shows the given
        // notes and its confirm opens the apk link.
        ApiServer.publishVersion(101, "http://service.app.example/apk/101.apk", "修复问题");
        click(settings.findViewById(R.id.ll_settings_version));
        waitForNetwork();
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("修复问题", ((TextView) update.findViewById(R.id.tv_dialog_content)).getText().toString());
        click(update.findViewById(R.id.tv_dialog_confirm));
        // nextStarted passes over permission requests, so this is the first real start after
        // confirming: a view intent on the apk link.
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://service.app.example/apk/101.apk", download.getDataString());
        // Cleaning is checked right after the click, with no waiting: the toast, the 0B label and
        // the deleted file.
        click(settings.findViewById(R.id.ll_settings_cleanCache));
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0B", cacheSize.getText().toString());
        assertFalse(cached.exists());

        click(settings.findViewById(R.id.ll_settings_delAccount));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.tv_dialog_content)).getText().toString().startsWith("确定要注销该账号吗？"));
        // The screen finishes only after the server answers the deletion; waitFor keeps the main
        // looper running until then.
        click(confirm.findViewById(R.id.tv_dialog_confirm));
        TestServer.waitFor(settings::isFinishing);
        assertEquals("注销成功！", ShadowToast.getTextOfLatestToast());
        assertNull(SharedPreferencesUtils.getUserBean());
    }

    @Test
    public void logOutForgetsTheUser() throws Exception {
        logIn("13800000007");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.findViewById(R.id.btn_settings_exitLogin));
        // Finishing is asserted at once, so log out needs no network answer, only the looper idle
        // that click already runs.
        assertTrue(settings.isFinishing());
        assertNull(SharedPreferencesUtils.getUserBean());
    }

    @Test
    public void aSessionTheServerRefusesHidesLogOutAndCannotBeDeleted() throws Exception {
        // The server has never issued the token "stale", so the screen's session check fails;
        // waitForNetwork lets that answer be handled before visibility is read.
        SharedPreferencesUtils.setUserBean(new UserBean(1, "13800000008", "stale", 0, 0, 0));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitForNetwork();
        assertEquals(View.GONE, settings.findViewById(R.id.btn_settings_exitLogin).getVisibility());
        click(settings.findViewById(R.id.ll_settings_delAccount));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm));
        // The server's refusal shows only as its message in a toast, and the screen stays open.
        TestServer.waitFor(() -> "未登录或token失效".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(settings.isFinishing());
    }
}
