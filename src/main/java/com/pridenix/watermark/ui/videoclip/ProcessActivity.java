/*
 * Previews a local video in a MediaPlayer drawn on a CropFrameView surface, and lets the user pick
 * a time range on a scrolling thumbnail strip plus a crop rectangle, a mirror direction or a
 * speed. It then builds an FFmpeg command for the operation chosen by funType and runs it through
 * FFmpegHandler. initData supplies filePath and funType, and init uses them to decide which
 * controls show. Creating the surface starts the player. onPrepared sizes the range bar and starts
 * thumbnail extraction, and later drags or strip scrolls move mLeftProgressPos and
 * mRightProgressPos and seek the player. mHandler receives both the play timer's ticks and
 * FFmpegHandler's messages. When it gets MSG_FINISH, it opens the result screen with targetPath,
 * which the command builders set together with commandLine.
 */
package com.pridenix.watermark.ui.videoclip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridenix.watermark.R;
import com.pridenix.watermark.ffmpeg.FFmpegHandler;
import com.pridenix.watermark.ffmpeg.FFmpegUtils;
import com.pridenix.watermark.listener.ISingleCallback;
import com.pridenix.watermark.network.https.HttpsManager;
import com.pridenix.watermark.network.listener.IDisponseDataListener;
import com.pridenix.watermark.thread.UiThreadExecutor;
import com.pridenix.watermark.ui.WebActivity;
import com.pridenix.watermark.ui.adapter.VideoClipAdapter;
import com.pridenix.watermark.ui.base.BaseActivity;
import com.pridenix.watermark.ui.model.AppStatesModel;
import com.pridenix.watermark.ui.widget.CropFrameView;
import com.pridenix.watermark.ui.widget.RangeSeekBarView;
import com.pridenix.watermark.ui.widget.SpacesItemDecoration;
import com.pridenix.watermark.ui.widget.TunerView;
import com.pridenix.watermark.utils.ActivityManager;
import com.pridenix.watermark.utils.FileUtil;
import com.pridenix.watermark.utils.FileUtils;
import com.pridenix.watermark.utils.ScreenUtils;
import com.pridenix.watermark.utils.SharedPreferencesUtils;
import com.pridenix.watermark.utils.ThreadPoolUtil;
import com.pridenix.watermark.utils.TimeUtils;
import com.pridenix.watermark.utils.Tools;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;

public class ProcessActivity extends BaseActivity {
    private RecyclerView mRvPreview;
    private VideoClipAdapter mVideoClipAdapter;

    private FFmpegHandler ffmpegHandler;
    /**
     * Written by whichever builder method the operate button picked, and read by executeFFmpegCmd
     * right after. For mirror it is written and read inside the appStates callback instead.
     */
    private String[] commandLine;
    private TextView txtProgress;

    /**
     * False only for funType 5. It is read once, when initRangeSeekBarView builds the bar, so
     * changing it after the player is prepared has no effect.
     */
    private boolean isTouchDown = true;
    private CropFrameView cropFrameView;
    private String filePath;
    /**
     * Going by the branches in init and onViewClick: 2 removes a watermark, 4 crops the frame, 5
     * cuts a time range, 6 mirrors and 7 changes speed.
     */
    private int funType;
    private RadioGroup rgClip;
    private Button mBtnOperate;
    private LinearLayout layoutProgress;
    private TextView mTvTitle;

    @Override
    public void initData() {
        // init reads both filePath and funType, so these extras must be in place before init runs.
        Bundle bundle = getIntent().getExtras();
        filePath = bundle.getString("filePath");
        funType = bundle.getInt("funType");
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_process;
    }

    @Override
    public void init() {
        super.init();
        //标题
        mTvTitle = getView(R.id.tv_title);
        layoutProgress = getView(R.id.layout_progress);
        txtProgress = getView(R.id.txt_progress);
        mTitleLayout = getView(R.id.rl1);
        llVideoBottom = getView(R.id.ll_video_bottom);

        cropFrameView = getView(R.id.cropFrameView);
        setSurfaceViewCorner();

        mSeekBarLayout = getView(R.id.seekBarLayout);
        mBlueProcessIcon = getView(R.id.positionIcon);

        mBtnOperate = getView(R.id.btn_operate);
        // Only registers the surface callback; the player is created later, in surfaceCreated,
        // once a Surface exists to draw on.
        setPlayCallback(filePath, cropFrameView);

        rgClip = getView(R.id.rg_clip);
        rlSpeed = getView(R.id.rl_speed);
        llMirror = getView(R.id.ll_mirror);

        mTvClipTime = getView(R.id.tv_video_clipTime);

        // Each branch sets the title and button text and shows only its own controls. The mirror
        // views are looked up only in the funType 6 branch, so for other types rlHorizontal and
        // the related fields stay null.
        if (funType == 2) {
            mTvTitle.setText(getResources().getString(R.string.txt_clip_remove_watermark));
            mBtnOperate.setText(getResources().getString(R.string.txt_clip_remove_watermark));
            rgClip.setVisibility(View.GONE);
            cropFrameView.setCropFrameShow(true);
        } else if (funType == 4) {
            mTvTitle.setText(getResources().getString(R.string.txt_clip_video_clip));
            mBtnOperate.setText(getResources().getString(R.string.txt_cut_opera));
            rgClip.setVisibility(View.VISIBLE);
            cropFrameView.setCropFrameShow(true);
            // Each choice passes a width and height whose ratio matches the button's label, e.g.
            // 3:4 is 90 by 120 dp. The free option starts from a 100 by 50 dp box.
            rgClip.setOnCheckedChangeListener((group, checkedId) -> {
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rb_11://1:1
                        cropFrameView.setAspectRatio(ScreenUtils.dp2px(100), ScreenUtils.dp2px(100));
                        break;
                    case R.id.rb_34://3:4
                        cropFrameView.setAspectRatio(ScreenUtils.dp2px(90), ScreenUtils.dp2px(120));
                        break;
                    case R.id.rb_916://9:16
                        cropFrameView.setAspectRatio(ScreenUtils.dp2px(90), ScreenUtils.dp2px(160));
                        break;
                    case R.id.rb_43://4:3
                        cropFrameView.setAspectRatio(ScreenUtils.dp2px(120), ScreenUtils.dp2px(90));
                        break;
                    case R.id.rb_169://16:9
                        cropFrameView.setAspectRatio(ScreenUtils.dp2px(160), ScreenUtils.dp2px(90));
                        break;
                    case R.id.rb_free://free
                        cropFrameView.setAspectRatio(ScreenUtils.dp2px(100), ScreenUtils.dp2px(50));
                        break;
                }
            });
        } else if (funType == 5) {
            mTvTitle.setText(getResources().getString(R.string.txt_clip_length_clip));
            mBtnOperate.setText(getResources().getString(R.string.txt_clip_opera));
            llMirror.setVisibility(View.GONE);
            rlSpeed.setVisibility(View.GONE);
            mTvClipTime.setVisibility(View.VISIBLE);
            isTouchDown = false;
        } else if (funType == 6) {
            mTvTitle.setText(getResources().getString(R.string.txt_clip_video_mirror));
            mBtnOperate.setText(getResources().getString(R.string.txt_mirror_opera));
            llMirror.setVisibility(View.VISIBLE);
            rlSpeed.setVisibility(View.GONE);
            rlHorizontal = getView(R.id.rl_mirror_horizontal);
            rlVertical = getView(R.id.rl_mirror_vertical);
            mIvHorizontal = getView(R.id.iv_mirror_horizontal);
            mIvVertical = getView(R.id.iv_mirror_vertical);
            mTvHorizontal = getView(R.id.tv_mirror_horizontal);
            mTvVertical = getView(R.id.tv_mirror_vertical);
        } else if (funType == 7) {
            mTvTitle.setText(getResources().getString(R.string.txt_clip_change_video_speed));
            mBtnOperate.setText(getResources().getString(R.string.txt_speed_opera));
            rlSpeed.setVisibility(View.VISIBLE);
            llMirror.setVisibility(View.GONE);
            TunerView tunerView = getView(R.id.tunerView);
            // speed stays at its default of 1 until the tuner reports a value; speedVideo reads
            // whatever is stored when the button is pressed.
            tunerView.setListener(speed1 -> speed = speed1);
        }

        // These ids are the ones handled by the cases in onViewClick.
        initViewsWithClick(R.id.btn_operate, R.id.iv_process_play, R.id.iv_fillScreen, R.id.iv_back, R.id.rl_mirror_horizontal, R.id.rl_mirror_vertical);
        // mHandler already has its views at this point (txtProgress, layoutProgress, mBtnOperate),
        // so messages from the FFmpeg run can update them.
        ffmpegHandler = new FFmpegHandler(mHandler);

        mTvTotalTime = getView(R.id.tv_process_totalTime);
        mTvProgress = getView(R.id.tv_process_progress);

        mIvPlay = getView(R.id.iv_process_play);
        mRvPreview = getView(R.id.rv_preview);
        mRvPreview.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mVideoClipAdapter = new VideoClipAdapter(this);
        mRvPreview.setAdapter(mVideoClipAdapter);
        // Scrolling the strip shifts the absolute time that the range bar's relative values map
        // to, through scrollPos.
        mRvPreview.addOnScrollListener(mOnScrollListener);
    }

    /**
     * Rounds the preview's corners by 7 dp. The outline size comes from the part of the view that
     * is visible on screen, and setClipToOutline makes the video drawing follow it.
     */
    private void setSurfaceViewCorner() {
        cropFrameView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                Rect selfRect = new Rect(0, 0, rect.right - rect.left, rect.bottom - rect.top);
                outline.setRoundRect(selfRect, ScreenUtils.dp2px(7));
            }
        });
        cropFrameView.setClipToOutline(true);
    }

    private ValueAnimator mRedProgressAnimator;
    private Handler mAnimationHandler = new Handler();
    private int mMaxWidth = ThreadPoolUtil.VIDEO_FRAMES_WIDTH;
    private RangeSeekBarView mRangeSeekBarView;
    /**
     * mLeftProgressPos and mRightProgressPos are absolute positions in the video, in ms: the range
     * bar's values plus scrollPos.
     */
    private long mRightProgressPos;
    private long mLeftProgressPos;
    /**
     * Position in ms that the playback icon animates from: the range start, or where playback was
     * last paused.
     */
    private long mRedProgressBarPos = 0;
    /**
     * How far in ms the strip has been scrolled. The range bar only covers the visible window, so
     * this is added to its values.
     */
    private long scrollPos = 0;
    /**
     * mAverageMsPx is ms of video per pixel of the whole strip. averagePxMs is pixels per ms
     * within the visible range window.
     */
    private float mAverageMsPx;
    private float averagePxMs;
    private int mThumbsTotalCount;
    private LinearLayout mSeekBarLayout;
    private ImageView mBlueProcessIcon;

    /**
     * Runs once per activity because of the null check, so a player re-created for a new surface
     * keeps the first bar. The visible window covers at most 10 s. Example: for 25000 ms,
     * mThumbsTotalCount = 25, mRightProgressPos = 10000, and with mMaxWidth 1000 maxWidth = 100 *
     * 25 = 2500. For 6000 ms there are 10 thumbs, the window ends at 6000 and maxWidth is
     * mMaxWidth.
     */
    private void initRangeSeekBarView(int duration) {
        if (mRangeSeekBarView != null) {
            return;
        }
        mLeftProgressPos = 0;
        //缩略图总宽度
        int maxWidth;
        if (duration <= 10 * 1000) {
            mThumbsTotalCount = 10;
            mRightProgressPos = duration;
            maxWidth = mMaxWidth;
        } else {
            mThumbsTotalCount = (int) (duration * 1.0f / (10 * 1000) * 10);
            mRightProgressPos = 10 * 1000;
            maxWidth = mMaxWidth / 10 * mThumbsTotalCount;
        }
        mRangeSeekBarView = new RangeSeekBarView(this, mLeftProgressPos, mRightProgressPos);
        mRangeSeekBarView.setSelectedMinValue(mLeftProgressPos);
        mRangeSeekBarView.setSelectedMaxValue(mRightProgressPos);
        setStartEndTime(mLeftProgressPos, mRightProgressPos);
        // The bar is given a minimum range of 3000 ms.
        mRangeSeekBarView.setMinShootTime(3 * 1000);
        mRangeSeekBarView.setNotifyWhileDragging(true);
        mRangeSeekBarView.setTouchDown(isTouchDown);
        mRangeSeekBarView.setOnRangeSeekBarChangeListener(mOnRangeSeekBarChangeListener);
        mSeekBarLayout.addView(mRangeSeekBarView);
        // Over the whole strip. In the 25000 ms example this is 25000 / 2500 = 10 ms per pixel,
        // which onScrolled uses to turn scrolled pixels into time.
        mAverageMsPx = duration * 1.0f / maxWidth * 1.0f;
        // Over the visible window only. In the example this is 1000 / 10000 = 0.1 px per ms, which
        // playingAnimation uses to place the icon.
        averagePxMs = mMaxWidth * 1.0f / (mRightProgressPos - mLeftProgressPos);
    }

    /**
     * mStartTime and mEndTime come from the formatted text through TimeUtils.returnSeconde, not
     * from the raw milliseconds, and cutVideo sends those values. mTvTotalTime here shows the
     * range end, replacing the full duration written in onPrepared.
     */
    private void setStartEndTime(long startPosition, long endPosition) {
        String startTime = TimeUtils.formatTime(startPosition);
        mStartTime = TimeUtils.returnSeconde(startTime);
        String endTime = TimeUtils.formatTime(endPosition);
        mEndTime = TimeUtils.returnSeconde(endTime);
        mTvProgress.setText(startTime);
        mTvTotalTime.setText(endTime);
        mTvClipTime.setText(TimeUtils.formatTime(endPosition - startPosition));
    }


    private RangeSeekBarView.OnRangeSeekBarChangeListener mOnRangeSeekBarChangeListener = new RangeSeekBarView.OnRangeSeekBarChangeListener() {

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBarView bar, long minValue, long maxValue, int action, boolean isMin, RangeSeekBarView.Thumb pressedThumb) {

            // The bar's values are relative to the visible window, so adding scrollPos gives
            // positions in the video. The icon restarts from the new left edge.
            mLeftProgressPos = minValue + scrollPos;
            mRedProgressBarPos = mLeftProgressPos;
            mRightProgressPos = maxValue + scrollPos;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // While a thumb is held or dragged, the preview shows the frame at that thumb.
                    // On release it seeks back to the range start, so the next play begins there.
                    seekTo(pressedThumb == RangeSeekBarView.Thumb.MIN ? mLeftProgressPos : mRightProgressPos);
                    break;
                case MotionEvent.ACTION_UP:
                    seekTo(mLeftProgressPos);
                    break;
                default:
                    break;
            }
            setStartEndTime(mLeftProgressPos, mRightProgressPos);
        }
    };

    private boolean isOverScaledTouchSlop;
    private int lastScrollX;
    private int mScaledTouchSlop;

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int scrollX = calcScrollXDistance();
            // Moves smaller than mScaledTouchSlop pixels since the last handled scroll are ignored
            // and lastScrollX is kept, so small moves add up until they cross the threshold.
            if (Math.abs(lastScrollX - scrollX) < mScaledTouchSlop) {
                isOverScaledTouchSlop = false;
                return;
            }
            isOverScaledTouchSlop = true;
            //初始状态
            if (scrollX == -ThreadPoolUtil.RECYCLER_VIEW_PADDING) {
                scrollPos = 0;
            } else {
                scrollPos = (long) (mAverageMsPx * (ThreadPoolUtil.RECYCLER_VIEW_PADDING + scrollX));
            }
            // Back at the start too, the range follows the offset.
            mLeftProgressPos = mRangeSeekBarView.getSelectedMinValue() + scrollPos;
            mRightProgressPos = mRangeSeekBarView.getSelectedMaxValue() + scrollPos;
            mRedProgressBarPos = mLeftProgressPos;
            // The icon's pixel origin depends on scrollPos, so it is hidden until the next play
            // recomputes it.
            mBlueProcessIcon.setVisibility(View.GONE);
            seekTo(mLeftProgressPos);
            setStartEndTime(mLeftProgressPos, mRightProgressPos);
            lastScrollX = scrollX;
        }
    };

    /**
     * Treats every item as being as wide as the first visible one: position times width minus the
     * child's left. Example: item 3, 100 px wide, left at -40 gives 340. The cast assumes the
     * LinearLayoutManager set in init, and a visible child must exist.
     */
    private int calcScrollXDistance() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRvPreview.getLayoutManager();
        int position = layoutManager.findFirstVisibleItemPosition();
        View firstVisibleChildView = layoutManager.findViewByPosition(position);
        int itemWidth = firstVisibleChildView.getWidth();
        return (position) * itemWidth - firstVisibleChildView.getLeft();
    }

    /**
     * Extraction runs in the background. Each non-null bitmap is posted to the UI thread and
     * appended to the adapter in the order the callbacks arrive. Null bitmaps are skipped, so the
     * strip can end up with fewer items than requested.
     */
    private void startShootVideoThumbs(final Context context, final Uri videoUri, int totalThumbsCount, long startPosition, long endPosition) {
        ThreadPoolUtil.shootVideoThumbInBackground(context, videoUri, totalThumbsCount, startPosition, endPosition,
                new ISingleCallback<Bitmap, Integer>() {
                    @Override
                    public void onSingleCallback(final Bitmap bitmap, Integer interval) {
                        if (bitmap != null) {
                            UiThreadExecutor.runTask("", new Runnable() {
                                @Override
                                public void run() {
                                    mVideoClipAdapter.addBitmaps(bitmap);
                                }
                            }, 0L);
                        }
                    }
                });
    }

    private ImageView mIvPlay;

    private float scaleWidth, scaleHeight;//视频宽高度与预览区域比例

    /**
     * Narrows the long position to int for MediaPlayer. mMediaPlayer must already exist when any
     * caller reaches here.
     */
    private void seekTo(long plus) {
        mMediaPlayer.seekTo((int) plus);
    }

    private MediaPlayer mMediaPlayer;
    private Timer mTimer;
    private TextView mTvTotalTime, mTvProgress;
    private int mEndTime;
    private int mStartTime;
    private TextView mTvClipTime;

    /**
     * Each time the surface is created, a new player is built for it. doPlay releases the previous
     * one first.
     */
    private void setPlayCallback(final String filePath, SurfaceView surfaceView) {
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                doPlay(filePath, surfaceHolder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The screen went to the background: playback pauses (the tap's pause).
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) play();
            }
        });
    }

    /**
     * The listeners are attached before prepareAsync, so onPrepared cannot fire before they are
     * set. prepareAsync returns at once, and the duration-based setup happens in onPrepared. Only
     * an IOException from setDataSource is caught.
     */
    private void doPlay(String filePath, Surface surface) {
        if (surface == null || TextUtils.isEmpty(filePath)) {
            return;
        }
        releasePlayer();
        try {
            mMediaPlayer = new MediaPlayer();
            setPrepareListener();
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.setSurface(surface);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A file that can't be opened leaves no unprepared player behind.
            mMediaPlayer.release();
            mMediaPlayer = null;
            Tools.showToast("视频无法播放");
        }
    }

    private void setPrepareListener() {
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Duration in ms. It drives both the range bar and the span of the thumbnail
                // extraction.
                int duration = mp.getDuration();
                mTvTotalTime.setText(TimeUtils.formatTime(duration));
                initRangeSeekBarView(duration);
                // The strip is built once; a player made for a new surface keeps it.
                if (mRvPreview.getItemDecorationCount() == 0) {
                    mRvPreview.addItemDecoration(new SpacesItemDecoration(ThreadPoolUtil.RECYCLER_VIEW_PADDING, mThumbsTotalCount));
                    // The thumbnails span the whole video. Above 10 s there is one per second of
                    // video, e.g. 25 thumbs for 25 s; shorter videos get 10, each covering a tenth
                    // of the duration.
                    startShootVideoThumbs(ProcessActivity.this, Uri.parse(filePath), mThumbsTotalCount, 0, duration);
                }
            }
        });
        //设置播放结束监听
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Returns to the range start and shows the play icon.
                videoComplete();
            }
        });
        //视频大小变化时
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // The preview box is re-sized whenever the player reports the video's dimensions.
                changeVideoSize();
            }
        });
    }

    private boolean isVertical;
    private RelativeLayout rlHorizontal, rlVertical;
    private TextView mTvVertical;
    private TextView mTvHorizontal;
    private ImageView mIvHorizontal;
    private ImageView mIvVertical;

    /**
     * Wide or square videos get a 333 by 187 dp box, and portrait videos get a 150 by 267 dp box.
     * scaleWidth and scaleHeight are computed from the box chosen here; clipVideo and
     * removeVideoWaterMark divide by them.
     */
    private void changeVideoSize() {
        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cropFrameView.getLayoutParams();
        if (videoWidth >= videoHeight) {
            layoutParams.width = ScreenUtils.dp2px(333);
            layoutParams.height = ScreenUtils.dp2px(187);
            layoutParams.setMargins(ScreenUtils.dp2px(13), ScreenUtils.dp2px(23), ScreenUtils.dp2px(13), ScreenUtils.dp2px(46));
        } else {
            layoutParams.width = ScreenUtils.dp2px(150);
            layoutParams.height = ScreenUtils.dp2px(267);
            layoutParams.setMargins(ScreenUtils.dp2px(13), ScreenUtils.dp2px(23), ScreenUtils.dp2px(13), ScreenUtils.dp2px(23));
        }
        // Preview pixels per video pixel, from the box chosen above. Example: a 1920 px wide
        // video and a 999 px preview at 3x density give about 0.52.
        scaleWidth = layoutParams.width / (float) videoWidth;
        scaleHeight = layoutParams.height / (float) videoHeight;
        cropFrameView.setLayoutParams(layoutParams);
    }

    /**
     * Setting the field to null makes the null checks in play, onVideoPause and
     * updateVideoProgress skip work after release.
     */
    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void videoComplete() {
        seekTo(mLeftProgressPos);
        setPlayPauseViewIcon(false);
    }

    /**
     * Seeks back to the range start before pausing, so the next play starts from the left thumb.
     */
    private void onVideoPause() {
        if (mMediaPlayer != null) {
            seekTo(mLeftProgressPos);
            mMediaPlayer.pause();
            setPlayPauseViewIcon(false);
            mBlueProcessIcon.setVisibility(View.GONE);
        }
    }

    private void play() {
        if (mMediaPlayer != null) {
            // The button toggles: start when paused, pause when playing. The icon then follows the
            // player's actual state. Each tap ends the running timer; a start makes a new one.
            if (mTimer != null) mTimer.cancel();
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(SHOW_PROGRESS);
                    }
                }, 0L, 1000L);
                // The icon moves from mRedProgressBarPos to the range end, and the end-of-range
                // check loop starts with it.
                playingRedProgressAnimation();
            } else {
                mMediaPlayer.pause();
                // The progress icon resumes from here, not from the range start.
                mRedProgressBarPos = mMediaPlayer.getCurrentPosition();
                pauseRedProgressAnimation();
            }
            // Reads the player's state after the toggle rather than assuming it, so the icon
            // matches what the player actually did.
            setPlayPauseViewIcon(mMediaPlayer.isPlaying());
        }
    }

    private void setPlayPauseViewIcon(boolean isPlaying) {
        mIvPlay.setImageResource(isPlaying ? R.mipmap.icon_stop : R.mipmap.icon_play);
    }

    /**
     * Any running animator and poll loop are cancelled first, so repeated starts never stack two
     * animations or two loops.
     */
    private void playingRedProgressAnimation() {
        pauseRedProgressAnimation();
        playingAnimation();
        mAnimationHandler.post(mAnimationRunnable);
    }

    private void playingAnimation() {
        if (mBlueProcessIcon.getVisibility() == View.GONE) {
            mBlueProcessIcon.setVisibility(View.VISIBLE);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBlueProcessIcon.getLayoutParams();
        // Positions are made relative to the scrolled window, then scaled and shifted by the
        // padding. Example: padding 30, scrollPos 5000, start 7000, end 12000, 0.1 px/ms gives 230
        // to 730 px. The duration reduces to end minus start, 5000 ms, so the icon moves at
        // playback speed.
        int start = (int) (ThreadPoolUtil.RECYCLER_VIEW_PADDING + (mRedProgressBarPos - scrollPos) * averagePxMs);
        int end = (int) (ThreadPoolUtil.RECYCLER_VIEW_PADDING + (mRightProgressPos - scrollPos) * averagePxMs);
        mRedProgressAnimator = ValueAnimator.ofInt(start, end).setDuration(mRightProgressPos - scrollPos - (mRedProgressBarPos - scrollPos));
        mRedProgressAnimator.setInterpolator(new LinearInterpolator());
        mRedProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.leftMargin = (int) animation.getAnimatedValue();
                mBlueProcessIcon.setLayoutParams(params);
            }
        });
        mRedProgressAnimator.start();
    }

    /**
     * The poll runnable is removed only when the animator is still running.
     */
    private void pauseRedProgressAnimation() {
        mBlueProcessIcon.clearAnimation();
        if (mRedProgressAnimator != null && mRedProgressAnimator.isRunning()) {
            mAnimationHandler.removeCallbacks(mAnimationRunnable);
            mRedProgressAnimator.cancel();
        }
    }

    private Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            updateVideoProgress();
        }
    };

    /**
     * Reposts itself with no delay, so it runs on every pass of the main looper until playback
     * reaches mRightProgressPos. It then resets the icon origin to the range start and pauses,
     * which also seeks back there.
     */
    private void updateVideoProgress() {
        if (mMediaPlayer == null) {
            return;
        }
        long currentPosition = mMediaPlayer.getCurrentPosition();
        if (currentPosition >= mRightProgressPos) {
            mRedProgressBarPos = mLeftProgressPos;
            pauseRedProgressAnimation();
            onVideoPause();
        } else {
            mAnimationHandler.post(mAnimationRunnable);//未到结束位置时继续检查
        }
    }

    /**
     * Sent by the play timer every 1000 ms.
     */
    private static final int SHOW_PROGRESS = 1234;

    /**
     * This handler is also given to FFmpegHandler in init. arg1 of MSG_PROGRESS is a
     * percentage; 0 or less hides the text.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case FFmpegHandler.MSG_PROGRESS:
                    int arg = msg.arg1;
                    if (arg > 0) {
                        txtProgress.setVisibility(View.VISIBLE);
                        txtProgress.setText(String.format(Locale.getDefault(), "%d%%", arg));
                    } else {
                        txtProgress.setVisibility(View.INVISIBLE);
                    }
                    break;
                case FFmpegHandler.MSG_BEGIN:
                    layoutProgress.setVisibility(View.VISIBLE);
                    // The button stays disabled while processing, blocking a second command until
                    // MSG_FINISH.
                    mBtnOperate.setEnabled(false);
                    break;
                case FFmpegHandler.MSG_FINISH:
                    layoutProgress.setVisibility(View.GONE);
                    mBtnOperate.setEnabled(true);
                    // The next screen receives the output path, the title shown here and funType.
                    Bundle bundle = new Bundle();
                    bundle.putString("filePath", targetPath);
                    bundle.putString("title", mTvTitle.getText().toString());
                    bundle.putInt("funType", funType);
                    // Mirror output is scanned into the media store and goes straight to
                    // SaveSuccActivity. Every other type goes to PreviewActivity with the output
                    // file.
                    if(funType==6){
                        saveVideoPhoto();
                        ActivityManager.go2Activity(ProcessActivity.this, SaveSuccActivity.class, bundle);
                    }else{
                        ActivityManager.go2Activity(ProcessActivity.this, PreviewActivity.class, bundle);
                    }
                    break;
                case SHOW_PROGRESS:
                    if (mMediaPlayer != null) {
                        // The TimerTask runs on the timer's own thread, so the position text is
                        // set here on the main thread instead.
                        mTvProgress.setText(TimeUtils.formatTime(mMediaPlayer.getCurrentPosition()));
                    }
                    break;
            }
        }
    };


    private RelativeLayout rlSpeed;
    private float speed = 1;
    private LinearLayout llMirror;
    private LinearLayout llVideoBottom;
    private boolean isFullScreen;
    private RelativeLayout mTitleLayout;
    private String targetPath;


    @Override
    public void onViewClick(@Nullable View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_fillScreen:
                switchFullScreen();
                break;
            case R.id.iv_process_play://播放
                play();
                break;
            case R.id.btn_operate:
                // A missing file ends the click without a message; a non-video file shows a toast.
                if (!FileUtil.checkFileExist(filePath)) return;

                if (!FileUtil.isVideo(filePath)) {
                    Tools.showToast(getString(R.string.wrong_video_format));
                    return;
                }
                // The crop frame is read for every type but only used by watermark removal (2) and
                // crop (4).
                RectF cropFrame = cropFrameView.getCropFrame();
                if (funType == 2) {
                    removeVideoWaterMark(cropFrame);
                } else if (funType == 4) {
                    clipVideo(cropFrame);
                } else if (funType == 5) {
                    cutVideo();
                } else if (funType == 6) {
                    appStates();
                } else if (funType == 7) {
                    speedVideo();
                }
                // Mirror (6) runs its command from appStates' answer.
                if (ffmpegHandler != null && funType != 6) {
                    ffmpegHandler.executeFFmpegCmd(commandLine);
                }
                break;
            case R.id.rl_mirror_horizontal:
                isVertical = false;
                rlHorizontal.setBackground(getResources().getDrawable(R.drawable.bg_blue_1stroke_4radius_shape));
                mIvHorizontal.setImageResource(R.mipmap.icon_fz_sp_selected);
                mTvHorizontal.setTextColor(getResources().getColor(R.color.color_blue_30A0FF));
                rlVertical.setBackground(getResources().getDrawable(R.drawable.bg_gray_e5eaf3_4radius_shape));
                mIvVertical.setImageResource(R.mipmap.icon_fz_sx_default);
                mTvVertical.setTextColor(getResources().getColor(R.color.color_gray_99ADBE));
                break;
            case R.id.rl_mirror_vertical:
                isVertical = true;
                rlVertical.setBackground(getResources().getDrawable(R.drawable.bg_blue_1stroke_4radius_shape));
                mIvVertical.setImageResource(R.mipmap.icon_fz_sx_selected);
                mTvVertical.setTextColor(getResources().getColor(R.color.color_blue_30A0FF));
                rlHorizontal.setBackground(getResources().getDrawable(R.drawable.bg_gray_e5eaf3_4radius_shape));
                mIvHorizontal.setImageResource(R.mipmap.icon_fz_sp_default);
                mTvHorizontal.setTextColor(getResources().getColor(R.color.color_gray_99ADBE));
                break;
        }
    }

    /**
     * Toggles orientation and layout. Leaving full screen restores a match-parent by 187 dp box
     * with no bottom margin, and shows the title bar and bottom controls again.
     */
    private void switchFullScreen() {
        if (isFullScreen) {
            isFullScreen = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dp2px(187));
            linearParams.setMargins(ScreenUtils.dp2px(13), ScreenUtils.dp2px(23), ScreenUtils.dp2px(13), 0);
            cropFrameView.setLayoutParams(linearParams);
            mTitleLayout.setVisibility(View.VISIBLE);
            llVideoBottom.setVisibility(View.VISIBLE);
        } else {
            isFullScreen = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            linearParams.setMargins(0, 0, 0, 0);
            cropFrameView.setLayoutParams(linearParams);

            mTitleLayout.setVisibility(View.GONE);
            llVideoBottom.setVisibility(View.GONE);
        }
    }

    private void speedVideo() {
        // The timestamp in the name gives each run its own output file.
        targetPath = FileUtils.mkDir() + "speedVideo_" + System.currentTimeMillis() + ".mp4";
        commandLine = FFmpegUtils.changeSpeed(filePath, targetPath, speed, false);
    }

    private void mirrorVideo() {
        // Unlike the other builders, the output path comes from FileUtils.getVIDEO_PATH rather
        // than a timestamped name.
        targetPath = FileUtils.getVIDEO_PATH();
        commandLine = FFmpegUtils.filpVideo(filePath, targetPath, isVertical);
    }


    private void cutVideo() {
        targetPath = FileUtils.mkDir() + "cutVideo_" + System.currentTimeMillis() + ".mp4";

        // Both bounds come from setStartEndTime, so they follow the most recent drag or scroll.
        int totalDuration = mEndTime - mStartTime;
        commandLine = FFmpegUtils.cutVideo(filePath, mStartTime, totalDuration, targetPath);
    }

    /**
     * Example: a crop from x 100 to 400 px with scaleWidth 0.52 gives width (int)(300 / 0.52) =
     * 576 and startX (int)(100 / 0.52) = 192. scaleWidth and scaleHeight are only set once
     * onVideoSizeChanged has fired.
     */
    private void clipVideo(RectF cropFrame) {
        // Crop-frame values are preview pixels; dividing by the scale gives video pixels, as for
        // watermark removal.
        int width = (int) ((cropFrame.right - cropFrame.left) / scaleWidth);
        int height = (int) ((cropFrame.bottom - cropFrame.top) / scaleHeight);
        int startX = (int) (cropFrame.left / scaleWidth);
        int startY = (int) (cropFrame.top / scaleHeight);
        targetPath = FileUtils.mkDir() + "clipVideo_" + System.currentTimeMillis() + ".mp4";
        commandLine = FFmpegUtils.clipVideo(filePath, width, height, startX, startY, targetPath);
    }

    private void removeVideoWaterMark(RectF cropFrame) {
        int width = (int) ((cropFrame.right - cropFrame.left) / scaleWidth);
        int height = (int) ((cropFrame.bottom - cropFrame.top) / scaleHeight);
        int startX = (int) ((cropFrame.left) / scaleWidth);
        int startY = (int) ((cropFrame.top) / scaleHeight);

        // A start offset of 0 is passed as 1, so the area handed to removeWaterMark never begins
        // at pixel 0; other offsets pass through unchanged.
        int left = startX == 0 ? 1 : startX;
        int top = startY == 0 ? 1 : startY;

        targetPath = FileUtils.mkDir() + "removeWaterMark_" + System.currentTimeMillis() + ".mp4";
        commandLine = FFmpegUtils.removeWaterMark(filePath, left, top, width, height, targetPath);
    }

    private void appStates() {
        // The request is asynchronous, so the mirror command is built and run only when the answer
        // arrives. Any status other than 1 leaves commandLine unchanged, and nothing is executed.
        HttpsManager.appStates(funType, 4, new IDisponseDataListener() {
            @Override
            public void onSuccess(@Nullable Object data) {
                // The response is cast to AppStatesModel, and its info status selects the branch
                // below.
                AppStatesModel model = (AppStatesModel) data;
                int status = model.getInfo().getStatus();
                // Status 1 builds and runs the mirror command; 2 shows a toast and opens the
                // purchase page with the user id and funType; 3 only shows a toast.
                if (status == 1) {
                    mirrorVideo();
                    ffmpegHandler.executeFFmpegCmd(commandLine);
                } else if (status == 2) {
                    Tools.showToast("非会员且无免费次数");
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "http://m.app.example/video/purchase?appid=1&version_id=100&qd=pridenix&useri_id=" + SharedPreferencesUtils.getUserBean().getId() + "&from_fun=" + funType);
                    ActivityManager.go2Activity(ProcessActivity.this, WebActivity.class, bundle);
                } else if (status == 3) {
                    Tools.showToast("未登录或token失效");
                }
            }

            @Override
            public void onFailure(@Nullable Object data) {
                // A failed request is only logged; nothing runs and no message is shown.
                Log.i("TAG", data.toString());
            }
        });
    }

    private void saveVideoPhoto() {
        // Scanning the file where it lies makes it visible to gallery apps (MediaStore refuses an
        // insert that sets its _data path).
        MediaScannerConnection.scanFile(this, new String[]{targetPath}, null, null);
    }

    /**
     * Besides releasing the player, this stops the per-second timer and drops queued timer ticks,
     * FFmpeg messages and the poll runnable, so none of them runs against the closing screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released here when the screen closes, since surfaceDestroyed only pauses it.
        releasePlayer();
        if (mTimer != null) mTimer.cancel();
        // Passing null removes every queued message and callback on this handler.
        mHandler.removeCallbacksAndMessages(null);
        mAnimationHandler.removeCallbacksAndMessages(null);
    }
}
