/*
 * Request error carrying a code; msg reports a null message as empty text.
 */
package com.pridenix.watermark.network.exception

/**
 * 网络请求有关异常
 */

class OkHttpException(
    val code: Int, private val rawMsg: Any?
) : Exception() {
    val msg: Any
        get() = rawMsg ?: ""
}
