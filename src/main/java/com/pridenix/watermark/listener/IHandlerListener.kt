/*
 * Callbacks for an async task's start, progress against a duration, and result.
 */
package com.pridenix.watermark.listener

/**
 * 异步操作回调
 */

interface IHandlerListener {
    fun onBegin()
    fun onProgress(progress: Int, duration: Int)
    fun onEnd(resultCode: Int, resultMsg: String?)


}
