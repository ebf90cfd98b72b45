/*
 * Holds one OkHttpClient that every call here shares, with a cookie jar, 30 s connect, read and
 * write timeouts, and redirects followed. post hands the answer to CommonJsonCallback.
 * downloadFile streams the body to disk on OkHttp's worker thread and posts each listener call
 * through mDeliveryHandler to the main thread. Both return the Call so the caller can cancel it.
 */
package com.pridenix.watermark.network

import android.os.Handler
import android.os.Looper
import com.pridenix.watermark.listener.IOnDownloadListener
import com.pridenix.watermark.network.cookie.SimpleCookieJar
import com.pridenix.watermark.network.listener.DisponseDataHandle
import com.pridenix.watermark.network.response.CommonJsonCallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 请求发送：one shared OkHttpClient for the API calls and downloads.
 */
object CommonOkHttpClient {

    private const val TIME_OUT = 30L

    private val mOkHttpClient: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(SimpleCookieJar())
        .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
        .readTimeout(TIME_OUT, TimeUnit.SECONDS)
        .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Bound to the main looper so download listeners can touch views directly.
     */
    private val mDeliveryHandler = Handler(Looper.getMainLooper())

    /**
     * Sends the request; the answer reaches handle's listener through CommonJsonCallback.
     */
    @JvmStatic
    fun post(request: Request, handle: DisponseDataHandle): Call {
        val call = mOkHttpClient.newCall(request)
        call.enqueue(CommonJsonCallback(handle))
        return call
    }

    /**
     * Downloads url into the file destPath (parent folders made, an existing file replaced).
     * Every listener call is posted to the main thread: onDownloading(0..100) as the percent
     * changes (only when the length is known), then onDownloadSuccess(destPath) or, on a network
     * error, a non-2xx answer or a write error, onDownloadFailed().
     */
    @JvmStatic
    fun downloadFile(url: String, destPath: String, listener: IOnDownloadListener): Call {
        val call = mOkHttpClient.newCall(Request.Builder().url(url).build())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mDeliveryHandler.post { listener.onDownloadFailed() }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // A non-2xx status is thrown so that the catch below reports it through
                        // onDownloadFailed like any other error.
                        if (!it.isSuccessful) throw IOException("HTTP " + it.code())
                        val body = it.body()!!
                        // This is -1 when the server sends no length; then no progress is posted.
                        val total = body.contentLength()
                        val file = File(destPath)
                        file.parentFile?.mkdirs()
                        var done = 0L
                        var lastPercent = -1
                        body.byteStream().use { input ->
                            FileOutputStream(file).use { output ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    val len = input.read(buffer)
                                    if (len == -1) break
                                    output.write(buffer, 0, len)
                                    done += len
                                    if (total > 0) {
                                        // Example: 1,000,000 of 2,000,000 bytes gives 50. A post
                                        // is made only when this whole number changes, so there
                                        // are at most 101 posts whatever the file size.
                                        val percent = (done * 100 / total).toInt()
                                        if (percent != lastPercent) {
                                            lastPercent = percent
                                            mDeliveryHandler.post { listener.onDownloading(percent) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // This is posted after response.use has closed the body and the output file,
                    // so the file is complete when the listener sees it.
                    mDeliveryHandler.post { listener.onDownloadSuccess(destPath) }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Catches the thrown status, read and write errors and runtime errors such as
                    // a null body, so each answered request ends in exactly one final listener
                    // call.
                    mDeliveryHandler.post { listener.onDownloadFailed() }
                }
            }
        })
        return call
    }
}
