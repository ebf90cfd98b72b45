/*
 * Previews a video passed in the intent extras, lets the user pick a target container format from
 * a fixed list, and converts the file with FFmpeg once a server check allows it. Playback starts
 * only when the SurfaceView's surface is created; a MediaPlayer is prepared asynchronously, and
 * its onPrepared enables the controls and sizes the seek bar. A one-second Timer posts tick
 * messages to mHandler, which also receives FFmpegHandler's begin, progress and finish messages.
 * init relies on initData having already filled filePath and mList. On finish the output file is
 * media-scanned and the result screen is opened with its path and format.
 */
package com.pridenix.watermark.ui.videoclip;

import android.content.pm.ActivityInfo;
import android.graphics.Outline;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvoro.lib_common_ui.recyclerview.listener.IOnItemClickListener;
import com.pridenix.watermark.R;
import com.pridenix.watermark.ffmpeg.FFmpegHandler;
import com.pridenix.watermark.ffmpeg.FFmpegUtils;
import com.pridenix.watermark.network.https.HttpsManager;
import com.pridenix.watermark.network.listener.IDisponseDataListener;
import com.pridenix.watermark.ui.WebActivity;
import com.pridenix.watermark.ui.adapter.FormatAdapter;
import com.pridenix.watermark.ui.base.BaseActivity;
import com.pridenix.watermark.ui.model.AppStatesModel;
import com.pridenix.watermark.ui.model.FormatBean;
import com.pridenix.watermark.utils.ActivityManager;
import com.pridenix.watermark.utils.FileUtils;
import com.pridenix.watermark.utils.ScreenUtils;
import com.pridenix.watermark.utils.SharedPreferencesUtils;
import com.pridenix.watermark.utils.TimeUtils;
import com.pridenix.watermark.utils.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;

public class ConvertFormatActivity extends BaseActivity {

    private MediaPlayer mMediaPlayer;
    private Timer mTimer;
    /**
     * Source video path from the "filePath" extra; used both for the preview player and as
     * FFmpeg's input.
     */
    private String filePath;
    private String targetPath; //转换后的路径
    /**
     * Chosen target extension, initially the first list entry; it is also the suffix of the output
     * file name.
     */
    private String formatStr;
    private ImageView mIvPlay;

    /**
     * Toggled only by switchFullScreen, which picks layout and orientation from its current value.
     */
    private boolean isFullScreen; //是否全屏播放
    private SurfaceView surfaceView;
    private ConstraintLayout mTitleLayout, mContentLayout;
    private SeekBar mSeekBar;
    private TextView mTvProgress, mTvTotalTime, mTvConvertFormat;
    private RelativeLayout rlVideoControl;
    private List<FormatBean> mList;

    private FFmpegHandler ffmpegHandler;
    private LinearLayout layoutProgress;
    private TextView txtProgress;
    /**
     * Argument array built by FFmpegUtils.transformVideo; when it is null no conversion is
     * started.
     */
    private String[] commandLine;
    private int funType; //功能id
    
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread creating
     * the activity, the main thread; Timer ticks and FFmpeg callbacks both reach the views through
     * it.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case FFmpegHandler.MSG_BEGIN:
                    layoutProgress.setVisibility(View.VISIBLE);
                    break;

                case FFmpegHandler.MSG_PROGRESS:
                    // A progress of 0 or less hides the percent text rather than showing "0%"; a
                    // value of 37 shows as "37%".
                    int progress = msg.arg1;
                    if (progress > 0){
                        txtProgress.setVisibility(View.VISIBLE);
                        txtProgress.setText(String.format(Locale.getDefault(),"%d%%",progress));
                    } else {
                        txtProgress.setVisibility(View.INVISIBLE);
                    }
                    break;

                case FFmpegHandler.MSG_FINISH:
                    layoutProgress.setVisibility(View.GONE);

                    // Extras for SaveSuccActivity: output path, chosen format, screen title and a
                    // function id.
                    Bundle bundle = new Bundle();
                    bundle.putString("filePath",targetPath);
                    bundle.putString("format",formatStr);
                    bundle.putString("title",getResources().getString(R.string.txt_clip_format_trans));
                    bundle.putInt("funType",8);
                    // The output is scanned before the result screen is opened, so it can already
                    // be found by gallery apps.
                    saveVideoPhoto();
                    ActivityManager.go2Activity(ConvertFormatActivity.this, SaveSuccActivity.class,bundle);
                    break;

                // Tick from the Timer started in play(); moves the time label and the seek bar to
                // the player's position in milliseconds, the same unit as the seek bar maximum set
                // to the duration in onPrepared.
                case 1234:
                    if(mMediaPlayer != null){
                        mTvProgress.setText(TimeUtils.formatTime(mMediaPlayer.getCurrentPosition()));
                        mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                    }
                    break;
            }
        }
    };

    @Override
    public void initData() {
        Bundle bundle = getIntent().getExtras();
        filePath = bundle.getString("filePath");
        // funType is later sent to the server state check and appended to the purchase page
        // request.
        funType = bundle.getInt("funType");

        initFormatData();
    }

    /**
     * 初始化格式列表数据
     */
    private void initFormatData() {
        // Exactly one entry, mp4, starts selected, matching the default formatStr that init takes
        // from index 0.
        mList = new ArrayList<>();
        mList.add(new FormatBean("mp4",true));
        mList.add(new FormatBean("avi",false));
        mList.add(new FormatBean("mkv",false));
        mList.add(new FormatBean("mov",false));
        mList.add(new FormatBean("3gp",false));
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_convert_format;
    }

    @Override
    public void init() {
        super.init();

        ((TextView)getView(R.id.txt_title)).setText(getResources().getString(R.string.txt_clip_format_trans));

        layoutProgress = getView(R.id.layout_progress);
        txtProgress = getView(R.id.txt_progress);

        mTitleLayout = getView(R.id.consl_title);
        mContentLayout = getView(R.id.consl_content);

        surfaceView = getView(R.id.surfaceView);
        setSurfaceViewCorner();
        // Playback waits for the surface: the callback registered here starts it in
        // surfaceCreated, and each re-creation of the surface plays from a new player.
        setPlayCallback(filePath,surfaceView);

        TextView txt_curFormat = getView(R.id.tv_format_curFormat);
        // Shows the source's format as Tools.getFormatName derives it from the path, after a
        // "current format" label.
        txt_curFormat.setText("当前格式："+ Tools.getFormatName(filePath));

        mTvConvertFormat = getView(R.id.tv_format_convertFormat);

        formatStr = mList.get(0).getFormat();
        SpannableString spannableString = new SpannableString("转换格式："+formatStr);
        // The label "转换格式：" is five characters long, so the span from 5 to the end colors only the
        // format; for "mp4" it covers 5 to 8.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_blue_30A0FF)),5,spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvConvertFormat.setText(spannableString);

        initControl();

        RecyclerView recyclerView = getView(R.id.rv_formatlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        FormatAdapter formatAdapter = new FormatAdapter(this, R.layout.item_format, mList);
        recyclerView.setAdapter(formatAdapter);
        formatAdapter.setOnItemClickListener(new IOnItemClickListener() {
            @Override
            public void onItemClick(@Nullable View view, @Nullable RecyclerView.ViewHolder holder, int position) {
                // The clicked row becomes the only selected entry and formatStr follows it; the
                // whole list is redrawn so every mark is updated.
                formatStr = mList.get(position).getFormat();
                for (int i = 0; i < mList.size(); i++) {
                    FormatBean formatBean = mList.get(i);
                    if (position == i){
                        formatBean.setSelected(true);
                    } else {
                        formatBean.setSelected(false);
                    }
                }
                SpannableString spannableString = new SpannableString("转换格式："+formatStr);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_blue_30A0FF)),5,spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTvConvertFormat.setText(spannableString);
                formatAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean onItemLongClick(@Nullable View view, @Nullable RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        // FFmpegHandler reports through mHandler, so its begin, progress and finish messages are
        // handled in handleMessage above.
        ffmpegHandler = new FFmpegHandler(mHandler);

        initViewsWithClick(R.id.iv_back,R.id.btn_format_convert,R.id.play,R.id.iv_fillScreen);
    }

    /**
     * 设置SurfaceView的圆角
     */
    private void setSurfaceViewCorner() {
        surfaceView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                // Only the visible size is used: the rectangle is rebuilt at origin 0,0 so the
                // rounded outline lies in the view's own coordinates, with a 7 dp corner radius.
                Rect selfRect = new Rect(0, 0, rect.right - rect.left, rect.bottom - rect.top);
                outline.setRoundRect(selfRect, ScreenUtils.dp2px(7));
            }
        });
        surfaceView.setClipToOutline(true);
    }

    private void initControl() {
        rlVideoControl = getView(R.id.rl_videoControl);
        mIvPlay = getView(R.id.play);
        // Play stays disabled until onPrepared enables it, so taps before the player is ready do
        // nothing.
        mIvPlay.setEnabled(false);
        mTvTotalTime = getView(R.id.tv_totalTime);
        mTvProgress = getView(R.id.tv_progress);
        mSeekBar = getView(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds because the maximum is the duration; the player
                // seeks once, when the finger lifts, not on every drag step.
                mMediaPlayer.seekTo(seekBar.getProgress());
            }
        });
    }

    private void setPlayCallback(String filePath, SurfaceView surfaceView) {
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Each new surface gets a fresh player through doPlay, which releases any previous
                // one first.
                doPlay(filePath,holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The screen went to the background: playback pauses (the tap's pause).
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) play();
            }
        });
    }

    /**
     * 播放
     * @param filePath
     * @param surface
     */
    private void doPlay(String filePath, Surface surface) {
        // With no surface or no path nothing is played and the old player, if any, stays as it is.
        if (surface == null || TextUtils.isEmpty(filePath)){
            return;
        }
        // Keeps at most one MediaPlayer alive; the old one is stopped and released before a new
        // one is made.
        releasePlayer();
        try {
            mMediaPlayer = new MediaPlayer();
            // Listeners are set before prepareAsync, so onPrepared and size changes are not
            // missed.
            setPrepareListener();
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.setSurface(surface);
            // prepareAsync returns at once; the controls come up later in onPrepared when the
            // player is ready.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A file that can't be opened leaves no unprepared player behind, and says so.
            mMediaPlayer.release();
            mMediaPlayer = null;
            Tools.showToast("视频无法播放");
        }
    }

    private void setPrepareListener() {
        if (mMediaPlayer == null){
            return;
        }
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

            @Override
            public void onPrepared(MediaPlayer mp) {
                rlVideoControl.setVisibility(View.VISIBLE);
                mIvPlay.setEnabled(true);
                int duration = mp.getDuration();
                mSeekBar.setMax(duration);
                mTvTotalTime.setText(TimeUtils.formatTime(duration));
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end the video is rewound to the start and paused, and the button shows
                // the play icon again.
                mp.seekTo(0);
                mp.pause();
                mIvPlay.setImageResource(R.mipmap.icon_player_bf);
            }
        });

        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                changeVideoSize();
            }
        });
    }

    private void changeVideoSize() {
        // Called from the size-changed listener, so the player exists and reports the decoded
        // frame size.
        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        // Landscape or square video gets a 333 x 187 dp box, portrait a 150 x 267 dp box; both are
        // about 1.78 to 1, and the portrait box has equal top and bottom margins of 23 dp.
        if (videoWidth >= videoHeight){ //横向铺满
            layoutParams.width = ScreenUtils.dp2px(333);
            layoutParams.height = ScreenUtils.dp2px(187);
            layoutParams.setMargins(ScreenUtils.dp2px(13),ScreenUtils.dp2px(23),ScreenUtils.dp2px(13),ScreenUtils.dp2px(46));
        } else {
            layoutParams.width = ScreenUtils.dp2px(150);
            layoutParams.height = ScreenUtils.dp2px(267);
            layoutParams.setMargins(ScreenUtils.dp2px(13),ScreenUtils.dp2px(23),ScreenUtils.dp2px(13),ScreenUtils.dp2px(23));
        }
        surfaceView.setLayoutParams(layoutParams);
    }

    private void releasePlayer() {
        if(mMediaPlayer != null){
            // The player is stopped before release, then the field is cleared so later null checks
            // skip it.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onViewClick(@Nullable View view) {
        // Routes the four views registered in init through initViewsWithClick.
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;

            case R.id.play:
                play();
                break;

            case R.id.iv_fillScreen:
                switchFullScreen();
                break;

            case R.id.btn_format_convert:
                appStates();
                break;
        }
    }

    /**
     * Toggles play and pause; with no player yet the tap is ignored.
     */
    private void play() {
        if (mMediaPlayer != null){
            // Each tap ends the running timer; a start makes a new one.
            if (mTimer != null) mTimer.cancel();
            if (!mMediaPlayer.isPlaying()){
                mMediaPlayer.start();
                mTimer = new Timer();
                // The first tick fires at once (delay 0), then every 1000 ms; the task runs on the
                // Timer's own thread, so it only posts a message for the main thread.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(1234);
                    }
                },0,1000);
                mIvPlay.setImageResource(R.mipmap.icon_player_zt);
            } else {
                mMediaPlayer.pause();
                mIvPlay.setImageResource(R.mipmap.icon_player_bf);
            }
        }
    }

    private void switchFullScreen(){
        // Leaving full screen: back to portrait, a full-width 187 dp box with side and top
        // margins, and the title and content areas shown again.
        if (isFullScreen) {
            isFullScreen = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    ScreenUtils.dp2px(187));
            layoutParams.setMargins(ScreenUtils.dp2px(13),ScreenUtils.dp2px(23),ScreenUtils.dp2px(13),0);
            surfaceView.setLayoutParams(layoutParams);
            mTitleLayout.setVisibility(View.VISIBLE);
            mContentLayout.setVisibility(View.VISIBLE);
        } else {
            // Entering full screen: landscape, the surface fills its parent with no margins, and
            // the title and content areas are removed from the layout.
            isFullScreen = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0,0,0,0);
            surfaceView.setLayoutParams(layoutParams);
            mTitleLayout.setVisibility(View.GONE);
            mContentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 查看当前功能是否可以使用
     */
    private void appStates() {
        // Conversion runs only on status 1; status 2 shows a toast and opens the purchase page in
        // WebActivity with the user id and funType; status 3 only shows a toast; any other status
        // does nothing.
        HttpsManager.appStates(funType, 4, new IDisponseDataListener() {
            @Override
            public void onSuccess(@Nullable Object response) {
                AppStatesModel appStatesModel = (AppStatesModel) response;
                int status = appStatesModel.getInfo().getStatus();
                if (status == 1){
                    convertFormat();
                } else if (status == 2){
                    Tools.showToast("非会员且无免费次数");
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "http://m.videoshop.example/video/purchase?appid=1&version_id=100&qd=pridenix&useri_id="
                            + SharedPreferencesUtils.getUserBean().getId()+"&from_fun="+funType);
                    ActivityManager.go2Activity(ConvertFormatActivity.this,WebActivity.class,bundle);
                } else if (status == 3){
                    Tools.showToast("未登录或token失效");
                }
            }

            @Override
            public void onFailure(@Nullable Object reasonObj) {
                Log.i("TAG",reasonObj.toString());
            }
        });
    }

    /**
     * 格式转换
     */
    private void convertFormat(){
        // Output goes to the camera folder as "video_" plus the current milliseconds plus the
        // chosen extension, e.g. video_<millis>.avi when avi is picked, so each conversion gets a
        // new name.
        targetPath = FileUtils.getCAMERA_PATH()+"video_"+System.currentTimeMillis()+"."+formatStr;
        commandLine = FFmpegUtils.transformVideo(filePath,targetPath,formatStr);
        // If no command is built, FFmpeg is not run and no begin, progress or finish message
        // arrives, so the progress layout stays hidden.
        if (ffmpegHandler != null && commandLine != null){
            ffmpegHandler.executeFFmpegCmd(commandLine);
        }
    }

    /**
     * 保存视频
     */
    private void saveVideoPhoto() {
        // Scanning the file where it lies makes it visible to gallery apps (MediaStore refuses an
        // insert that sets its _data path).
        MediaScannerConnection.scanFile(this, new String[]{targetPath}, null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player and ends the progress timer when the screen goes away.
        releasePlayer();
        if (mTimer != null) mTimer.cancel();
    }
}
