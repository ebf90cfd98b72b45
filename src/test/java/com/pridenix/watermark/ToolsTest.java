/*
 * Exercises each Tools-tab tool end to end: a tap on MainActivity, a picker result carrying the
 * file, the tool screen built from the intent MainActivity started, and a run whose output goes on
 * to the preview or the save-success screen. Playback is played out by hand through the surface
 * callbacks and ShadowMediaPlayer, since nothing real renders. The tools' outputs are real files,
 * checked with ffprobe and with gray frames compared pixel by pixel. main and controller carry the
 * host screen and the last opened tool between helpers within one test; JUnit makes a fresh
 * instance per test, so they start empty each time.
 */
package com.pridenix.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridenix.watermark.ui.MainActivity;
import com.pridenix.watermark.ui.WebActivity;
import com.pridenix.watermark.ui.videoclip.ConvertFormatActivity;
import com.pridenix.watermark.ui.videoclip.ImgWaterMarkActivity;
import com.pridenix.watermark.ui.videoclip.PreviewActivity;
import com.pridenix.watermark.ui.videoclip.ProcessActivity;
import com.pridenix.watermark.ui.videoclip.SaveSuccActivity;
import com.pridenix.watermark.utils.FileUtils;
import com.pridenix.watermark.utils.SharedPreferencesUtils;
import com.pridenix.watermark.utils.ThreadPoolUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.ApiServer;

/** The Tools tab's tools and the preview, run on real clips with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ToolsTest extends Screens {
    /**
     * A lavfi test pattern at 320x180 and 25 fps is the input of most generated clips and images;
     * gray and diff rely on this 320-pixel width.
     */
    private static final String CLIP = "testsrc=size=320x180:rate=25";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the create listener to the MediaPlayer made last, so play and the assertions act on
     * the player the screen holds now, including one made again after hide.
     */
    private MediaPlayer player;
    private ShadowMediaPlayer shadowPlayer;

    @Before
    public void setUp() {
        // Both storage permissions are granted before any screen is built, so no tool stops at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setCreateListener((p, shadow) -> {
            player = p;
            shadowPlayer = shadow;
        });
    }

    @Test
    public void watermarkRemovalBlursTheFramedRegion() throws Exception {
        File clip = clip("in.mp4");
        // The watermark entry must pass funType 2, which openTool asserts along with the file
        // path.
        ProcessActivity tool = openTool(R.id.tv_clip_remove_watermark, clip, ProcessActivity.class, 2);
        play(tool, R.id.cropFrameView, clip);
        // To the background and back: the new player keeps the strip as it was.
        hide(tool, R.id.cropFrameView);
        play(tool, R.id.cropFrameView, clip);
        // Still one item decoration after hide and a second play, so replaying does not add
        // another.
        assertEquals(1, ((RecyclerView) tool.findViewById(R.id.rv_preview)).getItemDecorationCount());
        click(tool, R.id.btn_operate);
        File out = result(2);
        assertEquals("320,180", probe(out, "stream=width,height"));
        // The frame sits in the middle: blurred there, untouched in the top band.
        assertTrue(diff(gray(out, "null"), gray(clip, "null"), 144, 82, 32, 16) > 10);
        assertTrue(diff(gray(out, "null"), gray(clip, "null"), 0, 0, 320, 40) < 2);
    }

    @Test
    public void imageWatermarkRemovalBlursTheFramedRegion() throws Exception {
        // One frame of the test pattern written as JPEG.
        File image = make("in.jpg", "-f", "lavfi", "-i", CLIP, "-frames:v", "1");
        // funType 3 is the image tool; openTool checks that its picker asks the image store rather
        // than the video store.
        ImgWaterMarkActivity tool = openTool(R.id.tv_clip_img_remove_watermark, image, ImgWaterMarkActivity.class, 3);
        assertEquals("图片去水印", ((TextView) tool.findViewById(R.id.btn_operate)).getText().toString());
        // An image needs no player: creating the surface is enough for the screen to draw the
        // picture and its frame.
        show(tool, R.id.cropFrameView);
        click(tool, R.id.btn_operate);
        File out = result(3);
        assertTrue(out.getName().endsWith(".jpg"));
        assertEquals("320,180", probe(out, "stream=width,height"));
        assertTrue(diff(gray(out, "null"), gray(image, "null"), 144, 82, 32, 16) > 10);
        assertTrue(diff(gray(out, "null"), gray(image, "null"), 0, 0, 320, 40) < 2);
    }

    @Test
    public void cropCutsTheChosenSquare() throws Exception {
        File clip = clip("in.mp4");
        ProcessActivity tool = openTool(R.id.tv_clip_video_clip, clip, ProcessActivity.class, 4);
        play(tool, R.id.cropFrameView, clip);
        tool.findViewById(R.id.rb_11).performClick();
        // The square's 100 dp over the 333 dp wide box maps to 100 × 320 / 333 ≈ 96.1, so 96
        // pixels each way.
        click(tool, R.id.btn_operate);
        // 100 dp of the 333x187 dp box over a 320x180 clip.
        assertEquals("96,96", probe(result(4), "stream=width,height"));
    }

    @Test
    public void trimKeepsTheDraggedRange() throws Exception {
        File clip = clip("in.mp4");
        ProcessActivity tool = openTool(R.id.tv_clip_length_clip, clip, ProcessActivity.class, 5);
        play(tool, R.id.cropFrameView, clip);
        LinearLayout bars = tool.findViewById(R.id.seekBarLayout);
        // The last child of the seek bar layout is the range bar that gets dragged.
        View bar = bars.getChildAt(bars.getChildCount() - 1);
        // The handle moves from the left padding to 30% of the usable width: 0.3 × 4 s = 1.2 s,
        // shown as 00:00:01, and the run keeps about 3 s of the 4 s clip.
        float left = ThreadPoolUtil.RECYCLER_VIEW_PADDING, to = left + 0.3f * (bar.getWidth() - 2 * left);
        // Down, move and up at the bar's vertical middle make one drag gesture.
        touch(bar, MotionEvent.ACTION_DOWN, left);
        touch(bar, MotionEvent.ACTION_MOVE, to);
        touch(bar, MotionEvent.ACTION_UP, to);
        assertEquals("00:00:01", text(tool, R.id.tv_process_progress));
        click(tool, R.id.btn_operate);
        assertEquals(3.0, duration(result(5)), 0.1);
    }

    @Test
    public void trimRangeFollowsTheStripScrolledAndBackToItsStart() throws Exception {
        // A 20 s clip gives play 20 thumbnails (max(10, 20000 / 1000) = 20), so the strip is wide
        // enough to scroll.
        File clip = make("long.mp4", "-f", "lavfi", "-i", CLIP, "-t", "20", "-pix_fmt", "yuv420p");
        ProcessActivity tool = openTool(R.id.tv_clip_length_clip, clip, ProcessActivity.class, 5);
        play(tool, R.id.cropFrameView, clip, 20_000);
        RecyclerView strip = tool.findViewById(R.id.rv_preview);
        // Scrolling half the strip's width moves the range start off zero; the same amount back
        // must return it exactly to 00:00:00.
        strip.scrollBy(strip.getWidth() / 2, 0);
        assertNotEquals("00:00:00", text(tool, R.id.tv_process_progress));
        strip.scrollBy(-strip.getWidth() / 2, 0);
        assertEquals("00:00:00", text(tool, R.id.tv_process_progress));
        // After the round trip the total still reads 00:00:10 for the 20 s clip.
        assertEquals("00:00:10", text(tool, R.id.tv_process_totalTime));
    }

    @Test
    public void mirrorFlipsTheVideoForAUserWithAFreeSave() throws Exception {
        // With one free save granted, the run ends on the save-success screen, which saved checks,
        // rather than on the preview.
        login("13800000006", 1);
        File clip = clip("in.mp4");
        ProcessActivity tool = openTool(R.id.tv_clip_video_mirror, clip, ProcessActivity.class, 6);
        play(tool, R.id.cropFrameView, clip);
        click(tool, R.id.rl_mirror_vertical);
        click(tool, R.id.btn_operate);
        File out = saved(6);
        // Across the whole frame the output matches the input run through vflip and differs
        // clearly from the unflipped input.
        assertTrue(diff(gray(out, "null"), gray(clip, "vflip"), 0, 0, 320, 180) < 2);
        assertTrue(diff(gray(out, "null"), gray(clip, "null"), 0, 0, 320, 180) > 10);
    }

    @Test
    public void speedPlaysTheClipTwiceAsFast() throws Exception {
        File clip = clip("in.mp4");
        ProcessActivity tool = openTool(R.id.tv_clip_change_video_speed, clip, ProcessActivity.class, 7);
        play(tool, R.id.cropFrameView, clip);
        ((LinearLayout) tool.findViewById(R.id.tunerView)).getChildAt(4).performClick();
        // The tuner choice made above runs the 4 s clip at double speed, so the result lasts 2 s
        // within 0.1 s.
        click(tool, R.id.btn_operate);
        assertEquals(2.0, duration(result(7)), 0.1);
        assertEquals("100%", text(tool, R.id.txt_progress));
        // The progress timers started by playing on this screen must all stop once it is
        // destroyed.
        playPauseAndClose(R.id.iv_process_play);
    }

    @Test
    public void convertWritesThe3gpContainerForAUserWithAFreeSave() throws Exception {
        login("13800000008", 1);
        File clip = clip("in.mp4");
        ConvertFormatActivity tool = openTool(R.id.tv_clip_format_trans, clip, ConvertFormatActivity.class, 8);
        // This screen draws on surfaceView and has no rv_preview, so play skips the thumbnail
        // wait.
        play(tool, R.id.surfaceView, clip);
        assertEquals("当前格式：mp4", text(tool, R.id.tv_format_curFormat));
        RecyclerView formats = tool.findViewById(R.id.rv_formatlist);
        // Position 4 of the format list is 3gp, as the label asserted next shows.
        formats.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals("转换格式：3gp", text(tool, R.id.tv_format_convertFormat));
        click(tool, R.id.btn_format_convert);
        File out = saved(8);
        assertTrue(out.getName().endsWith(".3gp"));
        // The container's major brand 3gp6 and the h264 video stream confirm the conversion.
        assertEquals("3gp6", probe(out, "format_tags=major_brand"));
        assertEquals("h264", probe(out, "stream=codec_name"));
        playPauseAndClose(R.id.play);
    }

    @Test
    public void previewPlaysTheResultAndSavesItOnceTheUserHasAFreeSave() throws Exception {
        // No free saves, so the first save sends the user to the purchase page; the returned id is
        // checked in its URL.
        int user = login("13800000016", 0);
        // An absolute path is used as given by make, so the result sits in the app's own folder,
        // as a tool's output would.
        File result = make(FileUtils.mkDir() + "cutVideo_1.mp4", "-f", "lavfi", "-i", CLIP, "-t", "4", "-pix_fmt", "yuv420p");
        PreviewActivity preview = preview(result, 5);
        play(preview, R.id.cropFrameView, result);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.include_video_control).getVisibility());
        assertTrue(preview.findViewById(R.id.iv_video_play).isEnabled());
        // The total time comes from the 4000 ms duration that play registers.
        assertEquals("00:00:04", text(preview, R.id.tv_video_total));
        // To the background while playing: paused, the icon offers play again.
        click(preview, R.id.iv_video_play);
        // Hiding destroys the surface while playing; the player must pause and the icon change
        // back.
        hide(preview, R.id.cropFrameView);
        assertFalse(player.isPlaying());
        assertEquals(R.mipmap.icon_player_bf, shadowOf(((ImageView) preview.findViewById(R.id.iv_video_play)).getDrawable()).getCreatedFromResId());
        // Playing again makes a new player, which the create listener stores in player.
        play(preview, R.id.cropFrameView, result);
        playPauseAndClose(R.id.iv_video_play);
        // Unpaid: the purchase page for this user and tool.
        click(preview, R.id.btn_save);
        // The purchase URL ends with this user's id and the preview's funType 5.
        assertTrue(next(WebActivity.class).getStringExtra("url").endsWith("useri_id=" + user + "&from_fun=5"));
        // One free save on the server is enough for the second save to succeed.
        ApiServer.grantFreeTimes("13800000016", 1);
        click(preview, R.id.btn_save);
        File saved = new File(next(SaveSuccActivity.class).getStringExtra("filePath"));
        assertEquals(new File(FileUtils.getCAMERA_PATH()), saved.getParentFile());
        // Saving moves the result into the camera folder: the new file exists and the old one is
        // gone, and it is reported to the media scanner.
        assertTrue(saved.isFile() && !result.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
    }

    @Test
    public void previewShowsTheImageAndSavesItOnlyForALoggedInUser() throws Exception {
        // A plain red 320x180 JPEG stands in the app folder like a tool's image output.
        File result = make(FileUtils.mkDir() + "imgNotWatermark_1.jpg", "-f", "lavfi", "-i", "color=red:size=320x180", "-frames:v", "1");
        PreviewActivity preview = preview(result, 3);
        Bitmap shown = show(preview, R.id.cropFrameView).shown;
        // Robolectric records how the bitmap was decoded: 320x180 fitted to 333 wide gives 180 ×
        // 333 / 320 ≈ 187.3, so 333 x 187.
        assertTrue(shadowOf(shown).getDescription().contains("file:" + result.getPath() + " scaled to 333 x 187"));
        click(preview, R.id.btn_save);
        // Without a login the server refuses the save and the reply is only a toast.
        TestServer.waitFor(() -> "未登录或token失效".equals(ShadowToast.getTextOfLatestToast()));
        login("13800000003", 1);
        click(preview, R.id.btn_save);
        File saved = new File(next(SaveSuccActivity.class).getStringExtra("filePath"));
        assertTrue(saved.getName().endsWith(".jpg") && saved.isFile() && !result.exists());
    }

    @Test
    public void processRefusesOtherFileTypesAndEndsTheOverlayAfterAFailedRun() throws Exception {
        // A webm file: the tool refuses it by type before any run, so no screen is started.
        File webm = make("in.webm", "-f", "lavfi", "-i", CLIP, "-t", "1");
        ProcessActivity tool = openTool(R.id.tv_clip_length_clip, webm, ProcessActivity.class, 5);
        click(tool, R.id.btn_operate);
        assertEquals(app.getString(R.string.wrong_video_format), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The mp4 name passes the type check, but the content makes ffmpeg fail.
        File broken = new File(Environment.getExternalStorageDirectory(), "broken.mp4");
        Files.write(broken.toPath(), "not a video".getBytes());
        tool = openTool(R.id.tv_clip_length_clip, broken, ProcessActivity.class, 5);
        play(tool, R.id.cropFrameView, broken);
        click(tool, R.id.btn_operate);
        View overlay = tool.findViewById(R.id.layout_progress);
        // Waits until ffmpeg has logged under its handler's tag and the progress overlay is gone;
        // then the operate button must be usable again.
        TestServer.waitFor(() -> !ShadowLog.getLogsForTag("FFmpegHandler").isEmpty() && overlay.getVisibility() == View.GONE);
        assertTrue(tool.findViewById(R.id.btn_operate).isEnabled());
    }

    @Test
    public void filesThatCannotBeOpenedAreSaidSo() throws Exception {
        File notAnImage = new File(Environment.getExternalStorageDirectory(), "notes.jpg");
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // decoded as a device does: null
        ImgWaterMarkActivity image = openTool(R.id.tv_clip_img_remove_watermark, notAnImage, ImgWaterMarkActivity.class, 3);
        show(image, R.id.cropFrameView);
        assertEquals("无法读取所选文件", ShadowToast.getTextOfLatestToast());

        // This file is never created, so the player cannot open it.
        File gone = new File(FileUtils.mkDir() + "cutVideo_2.mp4");
        // ShadowMediaPlayer throws FileNotFoundException when this path is set as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone.getPath()), new FileNotFoundException(gone.getPath()));
        preview(gone, 5);
        // preview's return value is not kept; controller holds the screen just built.
        show(controller.get(), R.id.cropFrameView);
        assertEquals("视频无法播放", ShadowToast.getTextOfLatestToast());
        // The END state means the screen released the player after the failure.
        assertEquals(ShadowMediaPlayer.State.END, shadowPlayer.getState());
        controller.pause().stop().destroy();
    }

    // ---- the user's and the host's parts ----

    private MainActivity main;
    /** The tool or preview last opened. */
    private ActivityController<? extends Activity> controller;

    /** Taps the tool on the Tools tab, answers the picker with the file and opens the tool. */
    private <T extends Activity> T openTool(int entry, File file, Class<T> screen, int funType) throws ReflectiveOperationException {
        // Built once per test and reused for every tool the test opens; the left tab shows the
        // tools.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.rb_tab_left).performClick();
        }
        // click resets the fast-click time, so back-to-back taps on entries are not dropped.
        click(main, entry);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // funType 3 expects the image store, every other funType the video store.
        assertEquals(funType == 3 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Answers the picker as the gallery would: RESULT_OK with the file's URI.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // MainActivity then starts the tool screen with the file path and funType as extras.
        Intent open = next(screen);
        assertEquals(file.getPath(), open.getStringExtra("filePath"));
        assertEquals(funType, open.getIntExtra("funType", 0));
        // Built from that very intent, so the tool sees exactly what MainActivity passed;
        // controller replaces any screen opened earlier.
        controller = Robolectric.buildActivity(screen, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.cast(controller.get());
    }

    /** The window system's surface; what is drawn on it lands in shown. */
    static final class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Its width equals the 411 of the configured screen width.
         */
        final Bitmap shown = Bitmap.createBitmap(411, 400, Bitmap.Config.ARGB_8888);

        @Override
        public Canvas lockCanvas() {
            // Every lockCanvas draws into the same bitmap, so each frame overwrites the last.
            return new Canvas(shown);
        }

        @Override
        public Surface getSurface() {
            // A new Surface over a fresh SurfaceTexture on each call, enough for a player to be
            // given a display.
            return new Surface(new SurfaceTexture(false));
        }
    }

    private static Set<SurfaceHolder.Callback> callbacks(Activity screen, int surfaceView) {
        SurfaceView view = screen.findViewById(surfaceView);
        // The callbacks the screen added to the shadow's fake holder, which the real window would
        // otherwise call.
        return ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().getCallbacks();
    }

    private Screen show(Activity screen, int surfaceView) {
        Screen holder = new Screen();
        for (SurfaceHolder.Callback callback : callbacks(screen, surfaceView)) {
            // Each callback gets this holder, so the screen draws into its bitmap.
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    /** The screen goes to the background: the host destroys its surface. */
    private static void hide(Activity screen, int surfaceView) {
        for (SurfaceHolder.Callback callback : callbacks(screen, surfaceView)) {
            // A fresh holder each time, so the callbacks get a different object from the one they
            // were created with.
            callback.surfaceDestroyed(new Screen());
        }
    }

    private void play(Activity screen, int surfaceView, File clip) {
        play(screen, surfaceView, clip, 4000);
    }

    /** The host plays the clip (320x180) on the screen's surface: prepared, sized, frames. */
    private void play(Activity screen, int surfaceView, File clip, int durationMs) {
        // Lets ShadowMediaPlayer prepare this path with the given duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 200));
        // One thumbnail per second but at least ten: 4000 ms gives 10 frames 400 ms apart, 20000
        // ms gives 20 frames 1000 ms apart.
        int thumbs = Math.max(10, durationMs / 1000);
        for (int i = 0; i < thumbs; i++) {
            // Frame times are in microseconds: i × (durationMs / thumbs) × 1000.
            ShadowMediaMetadataRetriever.addFrame(clip.getPath(), i * (durationMs / thumbs) * 1000L, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        }
        show(screen, surfaceView);
        // Creating the surface lets the screen make its player; 300 ms of looper time lets it
        // prepare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ReflectionHelpers.setField(shadowPlayer, "videoWidth", 320);
        ReflectionHelpers.setField(shadowPlayer, "videoHeight", 180);
        // The video size is set by reflection and the screen's size listener is called by hand
        // with the same 320x180.
        MediaPlayer.OnVideoSizeChangedListener sized = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        sized.onVideoSizeChanged(player, 320, 180);
        RecyclerView strip = screen.findViewById(R.id.rv_preview);
        if (strip != null) {
            // Only screens with a thumbnail strip wait for every frame to load.
            TestServer.waitFor(() -> strip.getAdapter().getItemCount() == thumbs);
        }
    }

    /** Play, pause, play, then the screen closes: none of its progress timers outlives it. */
    private void playPauseAndClose(int playButton) throws ReflectiveOperationException {
        // java.util.Timer names its threads Timer-N, so their count measures the progress timers
        // alive.
        long before = timerThreads();
        // Three taps: play, pause, play, leaving a timer running when the screen closes.
        for (int i = 0; i < 3; i++) {
            click(controller.get(), playButton);
        }
        controller.pause().stop().destroy();
        // Waits until the Timer- thread count is back to where it was before the taps.
        TestServer.waitFor(() -> timerThreads() == before);
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static void click(Activity screen, int id) throws ReflectiveOperationException {
        click(screen.findViewById(id));
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at the current uptime and mid-height, with no meta keys.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    /** Logs in through the login screen (the code the stand-in sends is filled in by the app). */
    private static int login(String phone, int freeSaves) throws ReflectiveOperationException {
        // Granted before logging in, so the new session already has its free saves.
        ApiServer.grantFreeTimes(phone, freeSaves);
        logIn(phone);
        // The id the login screen stored, used by callers to check purchase URLs.
        return SharedPreferencesUtils.getUserBean().getId();
    }

    private PreviewActivity preview(File result, int funType) {
        Intent intent = new Intent(app, PreviewActivity.class).putExtra("filePath", result.getPath())
                .putExtra("title", "result").putExtra("funType", funType);
        // The preview is built directly, with the extras a tool's run would pass.
        controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        return (PreviewActivity) controller.get();
    }

    private Intent next(Class<? extends Activity> screen) {
        Intent[] started = new Intent[1];
        // Waits for any start, then asserts it is the expected screen.
        TestServer.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private Intent opened(Class<? extends Activity> screen, int funType) {
        Intent intent = next(screen);
        assertEquals(funType, intent.getIntExtra("funType", 0));
        // The file passed on must already exist.
        assertTrue(new File(intent.getStringExtra("filePath")).isFile());
        return intent;
    }

    /** The file a tool's run handed to the preview. */
    private File result(int funType) {
        return new File(opened(PreviewActivity.class, funType).getStringExtra("filePath"));
    }

    /** The file a tool saved to the gallery, as the success screen names it. */
    private File saved(int funType) {
        Intent intent = opened(SaveSuccActivity.class, funType);
        File out = new File(intent.getStringExtra("filePath"));
        // The saved file lies in the camera folder and was reported to the media scanner.
        assertEquals(new File(FileUtils.getCAMERA_PATH()), out.getParentFile());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getPath()));
        SaveSuccActivity succ = Robolectric.buildActivity(SaveSuccActivity.class, intent).setup().get();
        // The success screen built from the same intent must show the saved path in its formatted
        // text.
        assertEquals(app.getString(R.string.txt_save_succ_path, out.getPath()), text(succ, R.id.tv_savesucc_path));
        return out;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // ---- ffmpeg's part: clips and what the tools wrote ----

    private static File clip(String name) throws Exception {
        // A 4 s clip with a sine audio track; -shortest ends it with the shorter stream and
        // yuv420p keeps the pixel format common.
        return make(name, "-f", "lavfi", "-i", CLIP, "-f", "lavfi", "-i", "sine", "-t", "4", "-pix_fmt", "yuv420p", "-shortest");
    }

    private static File make(String path, String... input) throws Exception {
        // Relative names go under external storage, absolute paths are used as given.
        File file = path.startsWith("/") ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
        // -v error prints only errors and -y overwrites a file left from an earlier run.
        List<String> command = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-v", "error", "-y"));
        command.addAll(List.of(input));
        command.add(file.getPath());
        run(command.toArray(new String[0]));
        return file;
    }

    private static byte[] run(String... command) throws Exception {
        // ffmpeg's stderr goes to the test output; stdout is captured as the result.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] out = process.getInputStream().readAllBytes();
        // A nonzero exit fails the test with the command line as message; stdout is read fully
        // before waiting, so a full pipe cannot stall the process.
        assertEquals(String.join(" ", command), 0, process.waitFor());
        return out;
    }

    private static String probe(File file, String entries) throws Exception {
        // nw=1:nk=1 prints bare values one per line; joined with commas, width and height read
        // "320,180".
        return new String(run("/usr/bin/ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries,
                "-of", "default=nw=1:nk=1", file.getPath())).trim().replace('\n', ',');
    }

    private static double duration(File file) throws Exception {
        return Double.parseDouble(probe(file, "format=duration"));
    }

    /** The first frame (320x180) in gray, after the filter. */
    private static byte[] gray(File file, String filter) throws Exception {
        // The filter runs first and the gray format comes next; rawvideo then gives one byte per
        // pixel, 320 × 180 = 57600 bytes for the frame.
        return run("/usr/bin/ffmpeg", "-v", "error", "-i", file.getPath(), "-vf", filter + ",format=gray",
                "-frames:v", "1", "-f", "rawvideo", "-");
    }

    /** Mean absolute difference of two gray frames in a rectangle. */
    private static double diff(byte[] a, byte[] b, int x, int y, int w, int h) {
        long sum = 0;
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                // row × 320 + col indexes the 320-wide frame; & 0xff reads each byte as 0 to 255.
                sum += Math.abs((a[row * 320 + col] & 0xff) - (b[row * 320 + col] & 0xff));
            }
        }
        // Divides by the area, for example 32 × 16 = 512 pixels for the middle box.
        return sum / (double) (w * h);
    }
}
