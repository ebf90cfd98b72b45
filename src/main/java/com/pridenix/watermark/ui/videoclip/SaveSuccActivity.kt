package com.pridenix.watermark.ui.videoclip

import android.view.View
import android.widget.TextView
import com.pridenix.watermark.R
import com.pridenix.watermark.ui.base.BaseActivity

/**
 * Says where the result was saved. Callers hand "filePath" and "title", and also "funType" and
 * at times "format", which the path's extension already shows.
 */
class SaveSuccActivity : BaseActivity() {
    private var filePath: String? = null
    private var mTitle: String? = null

    override fun getLayoutResId(): Int {
        return R.layout.activity_save_succ
    }

    override fun initData() {
        val extras = intent.extras
        filePath = extras?.getString("filePath")
        mTitle = extras?.getString("title")
    }

    override fun init() {
        super.init()
        findViewById<TextView>(R.id.tv_title).text = mTitle
        findViewById<TextView>(R.id.tv_savesucc_path).text =
            resources.getString(R.string.txt_save_succ_path, filePath)
        initViewsWithClick(R.id.iv_back)
    }

    override fun onViewClick(v: View?) {
        when (v!!.id) {
            R.id.iv_back -> finish()
        }
    }
}
