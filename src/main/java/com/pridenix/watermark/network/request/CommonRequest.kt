/*
 * Builds a POST whose form-encoded body carries each entry of the params' urlParams; null params
 * send an empty form.
 */
package com.pridenix.watermark.network.request

import okhttp3.FormBody
import okhttp3.Request

/**
 * 创建请求
 */
object CommonRequest {

    /**
     * POST of the params' urlParams as an application/x-www-form-urlencoded body.
     */
    fun createPostRequest(url: String, params: RequestParams?): Request {
        val bodyBuilder = FormBody.Builder()
        if (params != null) {
            for ((key, value) in params.urlParams) {
                bodyBuilder.add(key, value)
            }
        }
        return Request.Builder().url(url).post(bodyBuilder.build()).build()
    }
}
