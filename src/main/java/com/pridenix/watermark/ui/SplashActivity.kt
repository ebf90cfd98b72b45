package com.pridenix.watermark.ui

import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.pridenix.watermark.R
import com.pridenix.watermark.network.https.HttpsManager
import com.pridenix.watermark.network.listener.IDisponseDataListener
import com.pridenix.watermark.ui.base.BaseActivity
import com.pridenix.watermark.ui.model.AdModel
import com.pridenix.watermark.utils.ActivityManager
import com.pridenix.watermark.utils.loadAdImage

class SplashActivity : BaseActivity() {

    private var mTimer: CountDownTimer? = null

    override fun getLayoutResId() = R.layout.activity_splash

    override fun initData() {

    }

    override fun init() {
        super.init()
        initViewsWithClick(R.id.btn_skip)
        // The countdown and skip button start once the ad request is answered, with or without
        // an ad.
        HttpsManager.getAd(1,object :IDisponseDataListener{
            override fun onSuccess(resultObj: Any?) {
                resultObj as AdModel
                val imageView = findViewById<ImageView>(R.id.iv_splash)
                // Expects a non-null info list with at least one entry; otherwise this throws, and
                // CommonJsonCallback hands the exception to onFailure.
                imageView.loadAdImage(resultObj.info!![0].ad_img)
                countDown()
            }

            // With no ad (no network, a bad answer) the countdown still leads on to the main screen.
            override fun onFailure(reasonObj: Any?) {
                Log.i("TAG", reasonObj.toString())
                countDown()
            }

        })
    }


    private fun countDown() {
        // An answer that comes after the user left the splash starts nothing.
        if (isDestroyed) return
        val btnSkip = findViewById<Button>(R.id.btn_skip)
        btnSkip.visibility = View.VISIBLE
        mTimer = object : CountDownTimer((5 * 1000).toLong(), 1000) {
            override fun onTick(l: Long) {
                val btnSkip = findViewById<Button>(R.id.btn_skip)
                // Integer division truncates, so 4999 ms left shows 4 seconds.
                btnSkip.text = "跳过(" + l / 1000 + "秒)"
            }

            override fun onFinish() {
                ActivityManager.go2Activity(this@SplashActivity, MainActivity::class.java)
                finish()
            }
        }
        mTimer!!.start()
    }

    override fun onViewClick(view: View?) {
        // The skip button becomes visible only in countDown, which sets mTimer on the same thread,
        // so mTimer is non-null by the time it can be clicked.
        mTimer!!.cancel()
        ActivityManager.go2Activity(this, MainActivity::class.java)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the splash (back) ends the countdown, so it opens no main screen later.
        mTimer?.cancel()
    }
}
