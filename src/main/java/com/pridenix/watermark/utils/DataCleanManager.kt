/*
 * Measures a file or folder tree in bytes, turns a byte count into a short text and empties
 * folders. getFileSize and deleteFilesByDirectory both recurse through subfolders. The cleaning
 * calls remove a folder's contents but keep the folder itself.
 */
package com.pridenix.watermark.utils

import com.pridenix.watermark.ui.MyApplication
import java.io.File
import java.text.DecimalFormat

/**
 * Cache size and cleaning.
 */
object DataCleanManager {

    /**
     * Bytes in the file, or in every file under the folder; 0 when it does not exist.
     */
    @JvmStatic
    fun getFileSize(file: File?): Long {
        if (file == null || !file.exists()) return 0
        if (!file.isDirectory) return file.length()
        var size = 0L
        // When listFiles returns null (the folder cannot be read), nothing is added, so that
        // branch counts as 0.
        file.listFiles()?.forEach { size += getFileSize(it) }
        return size
    }

    /**
     * Readable size, e.g. 0B, 512B, 1.50KB, 2.00MB, 1.00GB.
     */
    @JvmStatic
    fun FormetFileSize(fileS: Long): String {
        val df = DecimalFormat("0.00")
        // Each unit is chosen by the first bound the value falls below. For example, 1023 gives
        // "1023B", 1536 gives 1536 / 1024.0 = 1.5, shown as "1.50KB", and 1048576 gives "1.00MB".
        // A negative value stays in bytes.
        return when {
            fileS < 1024 -> "${fileS}B"
            fileS < 1024 * 1024 -> df.format(fileS / 1024.0) + "KB"
            // 1024 * 1024 * 1024 fits in an Int, so the bound does not overflow before it is
            // compared with the Long.
            fileS < 1024 * 1024 * 1024 -> df.format(fileS / (1024.0 * 1024)) + "MB"
            else -> df.format(fileS / (1024.0 * 1024 * 1024)) + "GB"
        }
    }

    /**
     * 清除本应用内部缓存(/data/data/包名/cache)
     */
    @JvmStatic
    fun cleanInternalCache() {
        deleteFilesByDirectory(MyApplication.instance().cacheDir)
    }

    /**
     * 清除自定义路径下的文件，文件夹本身保留
     */
    @JvmStatic
    fun cleanCustomCache(filePath: String?) {
        // A null or empty path does nothing, instead of becoming File("").
        if (filePath.isNullOrEmpty()) return
        deleteFilesByDirectory(File(filePath))
    }

    private fun deleteFilesByDirectory(directory: File?) {
        if (directory == null || !directory.isDirectory) return
        directory.listFiles()?.forEach {
            if (it.isDirectory) {
                deleteFilesByDirectory(it)
            }
            // The subfolder is emptied first, because File.delete fails on a folder that is not
            // empty. Failures are ignored, so any leftover files stay in place.
            it.delete()
        }
    }
}
