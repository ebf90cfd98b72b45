package com.pridenix.watermark.thread

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

object UiThreadExecutor {
    /**
     * Runs task on the main thread after delayMs; id is the message token.
     */
    @JvmStatic
    fun runTask(id: String, task: Runnable, delayMs: Long) {
        Handler(Looper.getMainLooper()).postAtTime(task, id, SystemClock.uptimeMillis() + delayMs)
    }
}
