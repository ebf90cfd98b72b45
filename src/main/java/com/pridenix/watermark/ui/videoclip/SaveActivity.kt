package com.pridenix.watermark.ui.videoclip

import android.media.MediaScannerConnection
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.pridenix.watermark.R
import com.pridenix.watermark.listener.IOnDownloadListener
import com.pridenix.watermark.network.CommonOkHttpClient
import com.pridenix.watermark.ui.base.BaseActivity
import com.pridenix.watermark.utils.ActivityManager
import com.pridenix.watermark.utils.FileUtils
import com.pridenix.watermark.utils.Tools

/**
 * Downloads the video handed in under "url" into the camera folder, showing the percent done,
 * then registers it with the media store and opens SaveSuccActivity.
 */
class SaveActivity : BaseActivity() {
    private var url: String? = null
    private var savePath: String = ""
    private lateinit var mTvProgress: TextView

    override fun getLayoutResId(): Int {
        return R.layout.activity_save
    }

    override fun initData() {
        url = intent.extras?.getString("url")
    }

    override fun init() {
        super.init()
        findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.txt_clip_remove_watermark)
        mTvProgress = findViewById(R.id.tv_save_progress)
        mTvProgress.text = resources.getString(R.string.txt_save_progress, 0)
        initViewsWithClick(R.id.iv_back)
        download()
    }

    override fun onViewClick(v: View?) {
        when (v!!.id) {
            R.id.iv_back -> finish()
        }
    }

    private fun download() {
        if (TextUtils.isEmpty(url)) {
            Tools.showToast("下载失败")
            finish()
            return
        }
        savePath = FileUtils.getVIDEO_PATH()
        CommonOkHttpClient.downloadFile(url!!, savePath, object : IOnDownloadListener {
            override fun onDownloading(progress: Int) {
                mTvProgress.text = resources.getString(R.string.txt_save_progress, progress)
            }

            override fun onDownloadFailed() {
                Tools.showToast("下载失败")
                finish()
            }

            override fun onDownloadSuccess(path: String?) {
                // Ignored when the user has already left this screen.
                if (isFinishing) return
                saveVideoPhoto()
                val bundle = Bundle()
                bundle.putString("filePath", savePath)
                bundle.putString("title", resources.getString(R.string.txt_clip_remove_watermark))
                ActivityManager.go2Activity(this@SaveActivity, SaveSuccActivity::class.java, bundle)
                finish()
            }
        })
    }

    /**
     * 将下载的视频登记到系统相册。The scanner adds the file that is already in the camera folder;
     * a MediaStore insert carrying its path (_data) is refused on Android 10+ (and by Robolectric).
     */
    private fun saveVideoPhoto() {
        MediaScannerConnection.scanFile(this, arrayOf(savePath), arrayOf("video/mp4"), null)
    }
}
