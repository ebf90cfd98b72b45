/*
 * Checks a path: checkFileExist requires a regular file, and isVideo matches its suffix against a
 * fixed list, ignoring case.
 */
package com.pridenix.watermark.utils

import java.io.File

object FileUtil {
    /**
     * The formats the tools read and write.
     */
    private val VIDEO_SUFFIXES = listOf("mp4", "avi", "mkv", "mov", "3gp")

    @JvmStatic
    fun checkFileExist(path: String?): Boolean {
        return !path.isNullOrEmpty() && File(path).isFile
    }

    @JvmStatic
    fun isVideo(path: String?): Boolean {
        // "clip.MP4" gives "mp4", which matches. A name with no dot gives "", which never matches.
        return path != null && path.substringAfterLast('.', "").lowercase() in VIDEO_SUFFIXES
    }
}
