package com.pridenix.watermark.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.pridenix.watermark.listener.ISingleCallback
import java.util.concurrent.Executors

object ThreadPoolUtil {
    /**
     * Space left and right of the thumbnail strip, 35 dp.
     */
    @JvmField
    val RECYCLER_VIEW_PADDING = ScreenUtils.dp2px(35)

    /**
     * The strip's width for ten thumbnails: the screen less the padding on both sides.
     */
    @JvmField
    val VIDEO_FRAMES_WIDTH = ScreenUtils.screenWidth - RECYCLER_VIEW_PADDING * 2

    private val executor = Executors.newCachedThreadPool()

    /**
     * On a background thread, takes count frames evenly spaced from startMs (frame i at
     * startMs + i * (endMs - startMs) / count), scales each to a thumb a tenth of
     * VIDEO_FRAMES_WIDTH wide and hands it to callback with i. Missing frames are skipped.
     */
    @JvmStatic
    fun shootVideoThumbInBackground(context: Context, videoUri: Uri, count: Int, startMs: Long, endMs: Long,
                                    callback: ISingleCallback<Bitmap, Int>) {
        executor.execute {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, videoUri)
                val interval = (endMs - startMs) / count
                val thumbWidth = VIDEO_FRAMES_WIDTH / 10
                for (i in 0 until count) {
                    val frame = retriever.getFrameAtTime((startMs + i * interval) * 1000,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: continue
                    val thumbHeight = maxOf(1, thumbWidth * frame.height / frame.width)
                    callback.onSingleCallback(Bitmap.createScaledBitmap(frame, thumbWidth, thumbHeight, false), i)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                retriever.release()
            }
        }
    }
}
