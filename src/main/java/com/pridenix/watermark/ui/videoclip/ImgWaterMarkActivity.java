/*
 * Shows a chosen image in a SurfaceView and, when the user confirms, removes a watermark from the
 * region under the crop frame by running an FFmpeg command on the original file. drawBitmap
 * decodes the file, stretches it into one of two fixed box sizes and stores the display-to-source
 * scale factors. removeImgWaterMark later uses those factors to turn the frame's view coordinates
 * back into source pixels. FFmpegHandler reports begin, progress and finish through mHandler,
 * which drives the progress overlay and opens PreviewActivity with the output file. The scale
 * factors are only set once the surface has been created and drawn.
 */
package com.pridenix.watermark.ui.videoclip;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridenix.watermark.R;
import com.pridenix.watermark.ffmpeg.FFmpegHandler;
import com.pridenix.watermark.ffmpeg.FFmpegUtils;
import com.pridenix.watermark.ui.base.BaseActivity;
import com.pridenix.watermark.ui.widget.CropFrameView;
import com.pridenix.watermark.utils.ActivityManager;
import com.pridenix.watermark.utils.FileUtil;
import com.pridenix.watermark.utils.FileUtils;
import com.pridenix.watermark.utils.ScreenUtils;
import com.pridenix.watermark.utils.Tools;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class ImgWaterMarkActivity extends BaseActivity {
    private TextView mTvTitle;
    private int funType;
    private String filePath;
    private CropFrameView cropFrameView;
    private LinearLayout layoutProgress;
    private TextView txtProgress;
    private FFmpegHandler ffmpegHandler;
    /**
     * Box width divided by source image width, set on every draw; dividing a view-space x or width
     * by it gives source pixels.
     */
    private float scaleWidth;
    /**
     * Same ratio for the vertical axis; it can differ from scaleWidth because the image is
     * stretched, not letterboxed.
     */
    private float scaleHeight;
    private String[] commandLine;
    /**
     * Kept as a field because the finish message, handled later on the main thread, needs it to
     * open the preview.
     */
    private String targetPath;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_img_watermark;
    }

    @Override
    public void initData() {
        Bundle bundle = getIntent().getExtras();
        // Both keys must be in the launching intent's extras; filePath is decoded on draw and
        // later passed to FFmpeg.
        filePath = bundle.getString("filePath");
        funType = bundle.getInt("funType");
    }

    @Override
    public void init() {
        super.init();
        mTvTitle = getView(R.id.tv_title);
        mTvTitle.setText(getResources().getString(R.string.txt_clip_img_remove_watermark));
        layoutProgress = getView(R.id.layout_progress);
        txtProgress = getView(R.id.txt_progress);
        cropFrameView = getView(R.id.cropFrameView);
        cropFrameView.setCropFrameShow(true);
        setSurfaceViewCorner();
        setImgCallBack(cropFrameView);
        initViewsWithClick(R.id.btn_operate, R.id.iv_back);
        // Passing mHandler routes the FFmpeg job's status messages back to this activity's handler
        // below.
        ffmpegHandler = new FFmpegHandler(mHandler);
    }

    private void setSurfaceViewCorner() {
        cropFrameView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                // The global rect is only used for its size; the next line rebuilds it at the
                // origin so the outline is in the view's own coordinates.
                view.getGlobalVisibleRect(rect);
                Rect selfRect = new Rect(0, 0, rect.right - rect.left, rect.bottom - rect.top);
                outline.setRoundRect(selfRect, ScreenUtils.dp2px(7));
            }
        });
        // Without clipping, the outline would only affect shadows and the 7dp rounded corners
        // would not show.
        cropFrameView.setClipToOutline(true);
    }

    private void setImgCallBack(SurfaceView surfaceView) {
        surfaceView.getHolder().addCallback(
                new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        // surfaceCreated fires each time the surface is rebuilt, so the file is
                        // decoded again and the scale factors are reset each time.
                        drawBitmap(holder);
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                    }
                }
        );
    }

    private void drawBitmap(SurfaceHolder holder) {
        if (holder == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        // A file that doesn't decode (not an image, unreadable) is said so and not drawn.
        if (bitmap == null) {
            Tools.showToast("无法读取所选文件");
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cropFrameView.getLayoutParams();
        int newWidth;
        int newHeight;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Square and wider images get the landscape box (333x187dp); taller ones get the portrait
        // box (150x267dp), which has a smaller bottom margin.
        if (width >= height) {
            newWidth = ScreenUtils.dp2px(333);
            newHeight = ScreenUtils.dp2px(187);
            layoutParams.setMargins(ScreenUtils.dp2px(13), ScreenUtils.dp2px(23), ScreenUtils.dp2px(13), ScreenUtils.dp2px(46));
        } else {
            newWidth = ScreenUtils.dp2px(150);
            newHeight = ScreenUtils.dp2px(267);
            layoutParams.setMargins(ScreenUtils.dp2px(13), ScreenUtils.dp2px(23), ScreenUtils.dp2px(13), ScreenUtils.dp2px(23));
        }
        // Example: a 2000x1000 image in a 1000x560px box gives scaleWidth 0.5 and scaleHeight
        // 0.56, so the picture is distorted to fill the box exactly.
        scaleWidth = ((float) newWidth) / width;
        scaleHeight = ((float) newHeight) / height;
        layoutParams.width = newWidth;
        layoutParams.height = newHeight;
        cropFrameView.setLayoutParams(layoutParams);
        // Scaled to exactly the box size, so the frame's coordinates match the bitmap drawn at
        // (0,0).
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        // Only the scaled copy is drawn, so the full-size decode is released straight away (unless
        // it already had the box's size and is the very bitmap drawn).
        if (!bitmap.isRecycled() && newBitmap != bitmap) {
            bitmap.recycle();
        }
        // The canvas must be posted back with unlockCanvasAndPost before the surface can be locked
        // again.
        Canvas canvas = holder.lockCanvas();
        canvas.drawBitmap(newBitmap, 0, 0, paint);
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void onViewClick(@Nullable View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_operate:
                // The crop frame is passed in view pixels of the displayed box; conversion to
                // source pixels happens in removeImgWaterMark.
                removeImgWaterMark(filePath, cropFrameView.getCropFrame());
                break;
            default:
                break;
        }
    }

    private void removeImgWaterMark(String filePath, RectF cropRectF) {
        if (!FileUtil.checkFileExist(filePath)) {
            return;
        }
        String suffix = FileUtils.getFileSuffix(filePath);
        // Example: with scaleWidth 0.5, a frame from left 100 to right 300 becomes x=200 and
        // width=400 in the source; the casts truncate the fractions.
        int width = (int) ((cropRectF.right - cropRectF.left) / scaleWidth);
        int height = (int) ((cropRectF.bottom - cropRectF.top) / scaleHeight);
        int x = (int) (cropRectF.left / scaleWidth);
        int y = (int) (cropRectF.top / scaleHeight);
        // The timestamp keeps each run's output name distinct, and the source suffix is reused for
        // the output file.
        targetPath = FileUtils.mkDir() + "imgNotWatermark_" +
                System.currentTimeMillis() + suffix;
        // An offset that works out to 0 is sent as 1; width and height are sent as computed.
        commandLine = FFmpegUtils.removeImgWaterMark(filePath, x == 0 ? 1 : x, y == 0 ? 1 : y, width, height, targetPath);
        if (ffmpegHandler != null) {
            ffmpegHandler.executeFFmpegCmd(commandLine);
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // processing started
                case FFmpegHandler.MSG_BEGIN:
                    layoutProgress.setVisibility(View.VISIBLE);
                    break;
                // progress update, arg1 is the percentage
                case FFmpegHandler.MSG_PROGRESS:
                    int progress = msg.arg1;
                    // A zero reading hides the percentage text but keeps its space, so the layout
                    // doesn't shift.
                    if (progress > 0) {
                        txtProgress.setVisibility(View.VISIBLE);
                        txtProgress.setText(String.format(Locale.getDefault(), "%d%%", progress));
                    } else {
                        txtProgress.setVisibility(View.INVISIBLE);
                    }
                    break;
                // processing finished
                case FFmpegHandler.MSG_FINISH:
                    // The output path, the screen title and the incoming funType are handed to the
                    // preview screen.
                    layoutProgress.setVisibility(View.GONE);
                    Bundle bundle = new Bundle();
                    bundle.putString("filePath", targetPath);
                    bundle.putString("title", mTvTitle.getText().toString());
                    bundle.putInt("funType", funType);
                    ActivityManager.go2Activity(ImgWaterMarkActivity.this, PreviewActivity.class, bundle);
                    break;
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued FFmpeg messages so none are handled against views of a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
    }
}
