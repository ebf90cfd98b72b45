/*
 * Keeps a process-wide reference to the Application. On creation it sends an app-start report when
 * TimeUtils says this is the day's first login. Success and failure of that report are only
 * logged.
 */
package com.pridenix.watermark.ui

import android.app.Application
import android.util.Log
import com.pridenix.watermark.network.https.HttpsManager
import com.pridenix.watermark.network.listener.IDisponseDataListener
import com.pridenix.watermark.utils.TimeUtils
import kotlin.properties.Delegates

class MyApplication : Application() {

    companion object {
        /**
         * Delegates.notNull throws IllegalStateException if instance() is called before onCreate
         * assigns it.
         */
        private var instance: MyApplication by Delegates.notNull()

        fun instance(): MyApplication {
            return instance
        }
    }


    override fun onCreate() {
        super.onCreate()
        // Assigned before the request starts, because the response callback loads the key file
        // through instance().
        instance = this
        if (TimeUtils.isTodayFirstLogin())
            appStartStates()
    }

    /**
     * 活跃度统计接口
     */
    private fun appStartStates() {
        HttpsManager.appStartStates(object : IDisponseDataListener {
            override fun onSuccess(resultObj: Any?) {
                Log.i("TAG", "$resultObj")
            }

            override fun onFailure(reasonObj: Any?) {
                Log.i("TAG", "$reasonObj")
            }
        })
    }
}
