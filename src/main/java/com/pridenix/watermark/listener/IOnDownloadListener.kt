/*
 * Download callbacks: progress, then failure or success carrying a path.
 */
package com.pridenix.watermark.listener

/**
 * 下载回调
 */

interface IOnDownloadListener {
    fun onDownloading(progress: Int)
    fun onDownloadFailed()
    fun onDownloadSuccess(path: String?)
}
