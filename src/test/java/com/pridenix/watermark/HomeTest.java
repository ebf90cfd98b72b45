package com.pridenix.watermark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pridenix.watermark.ui.MainActivity;
import com.pridenix.watermark.ui.dialog.PromptDialog;
import com.pridenix.watermark.ui.login.LoginActivity;
import com.pridenix.watermark.ui.videoclip.SaveActivity;
import com.pridenix.watermark.ui.videoclip.SaveSuccActivity;
import com.youth.banner.Banner;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Screens {
    /**
     * A share text with a page link inside it. The submit test expects the save screen to receive
     * the matching .mp4 address.
     */
    private static final String SHARE = "看看这个视频 http://share.video.example/v/1.html 复制打开";

    @Test
    public void linkFromClipboardPromptOrPasteButton() throws Exception {
        // The clip is set before the activity is built, so the screen already finds it when it
        // starts.
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("", SHARE));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText link = main.findViewById(R.id.edt_paste_url);
        // The prompt must show the clipboard text in full. Confirming it closes the prompt and
        // copies that text into the field.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(SHARE, ((TextView) prompt.findViewById(R.id.tv_dialog_content)).getText().toString());
        click(prompt.findViewById(R.id.tv_dialog_confirm));
        assertFalse(prompt.isShowing());
        assertEquals(SHARE, link.getText().toString());
        // The field is cleared so the check that follows shows the paste button filling it again.
        link.setText("");
        click(main.findViewById(R.id.btn_paste));
        assertEquals(SHARE, link.getText().toString());
    }

    @Test
    public void submitNeedsLoginThenDownloadsTheVideo() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((EditText) main.findViewById(R.id.edt_paste_url)).setText(SHARE);
        // No user is logged in yet, so submitting opens a tips dialog instead of starting a save.
        click(main.findViewById(R.id.btn_submit));
        Dialog tips = ShadowDialog.getLatestDialog();
        assertEquals("温馨提示", ((TextView) tips.findViewById(R.id.tv_dialog_title)).getText().toString());
        click(tips.findViewById(R.id.tv_dialog_confirm));
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        logIn(Robolectric.buildActivity(LoginActivity.class, login).setup().get(), "13800000001");
        // Pausing and resuming the screen makes it check the login again, so the next submit goes
        // ahead.
        controller.pause().resume();   // back on the home page: the login is checked again
        waitForNetwork();

        click(main.findViewById(R.id.btn_submit));
        Intent save = nextStarted();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        assertEquals("http://share.video.example/v/1.mp4", save.getStringExtra("url"));
        TestServer.waitFor(() -> ApiServer.statsCount("appStats:1") == 1);

        // Setting up the save screen starts the download. When it ends, the success screen is
        // started and the save screen finishes.
        SaveActivity saving = Robolectric.buildActivity(SaveActivity.class, save).setup().get();
        Intent saved = nextStarted();
        assertEquals(SaveSuccActivity.class.getName(), saved.getComponent().getClassName());
        assertTrue(saving.isFinishing());
        String path = saved.getStringExtra("filePath");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/share.video.example/v/1.mp4")),
                Files.readAllBytes(Paths.get(path)));
        SaveSuccActivity done = Robolectric.buildActivity(SaveSuccActivity.class, saved).setup().get();
        assertEquals("保存成功，已保存至：" + path,
                ((TextView) done.findViewById(R.id.tv_savesucc_path)).getText().toString());
    }

    @Test
    public void bannerShowsTheAdsAndHowToGetALinkOpensThePrompt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Banner<?, ?> banner = main.findViewById(R.id.banner);
        TestServer.waitFor(() -> banner.getRealCount() == 2);
        click(main.findViewById(R.id.tv_geturl));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof PromptDialog && prompt.isShowing());
        click(prompt.findViewById(R.id.tv_prompt_done));
        assertFalse(prompt.isShowing());
    }
}
