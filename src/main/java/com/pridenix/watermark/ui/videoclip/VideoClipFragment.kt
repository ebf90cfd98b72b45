/*
 * Each tap on a tool entry stores that tool's number in funType and opens the system picker. When
 * the picker answers, onActivityResult turns the chosen URI into a file path with getFilePath. It
 * then starts the matching screen with "filePath" and "funType". funType is a field because it
 * must last from the tap until the picker's result.
 */
package com.pridenix.watermark.ui.videoclip

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import com.pridenix.watermark.R
import com.pridenix.watermark.ui.base.BaseFragment
import com.pridenix.watermark.utils.ActivityManager
import com.pridenix.watermark.utils.Tools

/**
 * The Tools tab: each entry lets the user pick a video (an image for funType 3) and opens the
 * tool with "filePath" and "funType".
 */
class VideoClipFragment : BaseFragment() {
    /**
     * The request code that marks picker results in onActivityResult.
     */
    private val PICK_CODE = 200

    /**
     * The tool of the last tapped entry, read again when the picker answers.
     */
    private var funType = 0

    override fun getLayoutResId(): Int {
        return R.layout.fragment_video_clip
    }

    override fun initData() {
    }

    override fun init() {
        super.init()
        initViewsWithClick(
            R.id.tv_clip_remove_watermark,
            R.id.tv_clip_img_remove_watermark,
            R.id.tv_clip_video_clip,
            R.id.tv_clip_length_clip,
            R.id.tv_clip_video_mirror,
            R.id.tv_clip_change_video_speed,
            R.id.tv_clip_format_trans
        )
    }

    override fun onViewClick(v: View?) {
        // Entry ids map to the numbers 2 through 8; any other id returns before pickFile and
        // leaves funType as it was.
        funType = when (v!!.id) {
            R.id.tv_clip_remove_watermark -> 2
            R.id.tv_clip_img_remove_watermark -> 3
            R.id.tv_clip_video_clip -> 4
            R.id.tv_clip_length_clip -> 5
            R.id.tv_clip_video_mirror -> 6
            R.id.tv_clip_change_video_speed -> 7
            R.id.tv_clip_format_trans -> 8
            else -> return
        }
        pickFile()
    }

    /**
     * 打开系统相册选择视频（图片去水印选择图片）
     */
    private fun pickFile() {
        val intent = Intent(Intent.ACTION_PICK)
        // Only 3 (image watermark removal) picks from images; every other tool picks a video.
        if (funType == 3) {
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        } else {
            intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*")
        }
        startActivityForResult(intent, PICK_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Cancelled picks, other request codes and results without a URI are ignored.
        if (requestCode != PICK_CODE || resultCode != Activity.RESULT_OK || uri == null) {
            return
        }
        val filePath = getFilePath(uri)
        if (TextUtils.isEmpty(filePath)) {
            Tools.showToast("无法读取所选文件")
            return
        }
        val bundle = Bundle()
        bundle.putString("filePath", filePath)
        bundle.putInt("funType", funType)
        // 3 opens ImgWaterMarkActivity, 8 opens ConvertFormatActivity, and 2, 4, 5, 6 and 7 all
        // open ProcessActivity.
        val clazz = when (funType) {
            3 -> ImgWaterMarkActivity::class.java
            8 -> ConvertFormatActivity::class.java
            else -> ProcessActivity::class.java
        }
        ActivityManager.go2Activity(activity, clazz, bundle)
    }

    /**
     * A file: URI's path, or the media store's DATA column of a content: URI; null when unknown.
     */
    private fun getFilePath(uri: Uri): String? {
        if ("file" == uri.scheme) {
            return uri.path
        }
        var path: String? = null
        val cursor = requireActivity().contentResolver.query(
            uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null
        )
        cursor?.use {
            val index = it.getColumnIndex(MediaStore.MediaColumns.DATA)
            // A missing DATA column (index -1) or an empty cursor leaves the path null, and
            // onActivityResult then shows a toast.
            if (index >= 0 && it.moveToFirst()) {
                path = it.getString(index)
            }
        }
        return path
    }
}
