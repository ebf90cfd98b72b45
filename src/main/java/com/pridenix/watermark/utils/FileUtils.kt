package com.pridenix.watermark.utils

import android.os.Environment
import java.io.File

object FileUtils {
    /**
     * The app's own folder on external storage, ending in "/". Read each time, as the storage
     * root can change (a new one per test under Robolectric).
     */
    @JvmStatic
    val PATH: String
        get() = Environment.getExternalStorageDirectory().absolutePath + "/PrideWatermark/"

    /**
     * PATH, made if missing.
     */
    @JvmStatic
    fun mkDir(): String = makeDir(PATH)

    /**
     * The gallery's camera folder (DCIM/Camera), made if missing, ending in "/".
     */
    @JvmStatic
    fun getCAMERA_PATH(): String = makeDir(
            Environment.getExternalStorageDirectory().absolutePath + "/" + Environment.DIRECTORY_DCIM + "/Camera/")

    /**
     * A new .mp4 path in the camera folder that no file has yet.
     */
    @JvmStatic
    fun getVIDEO_PATH(): String {
        val time = System.currentTimeMillis()
        var i = 0
        var file = File(getCAMERA_PATH() + "VID_" + time + ".mp4")
        while (file.exists()) file = File(getCAMERA_PATH() + "VID_" + time + "_" + ++i + ".mp4")
        return file.absolutePath
    }

    /**
     * The suffix with its dot (".jpg"), or "" when the name has none.
     */
    @JvmStatic
    fun getFileSuffix(path: String): String {
        val name = File(path).name
        val dot = name.lastIndexOf('.')
        return if (dot >= 0) name.substring(dot) else ""
    }

    /**
     * Renames src to dest, or copies and deletes it when a rename can't (another file system).
     */
    @JvmStatic
    fun moveFileTo(src: File, dest: File): Boolean {
        if (!src.isFile) return false
        dest.parentFile?.mkdirs()
        if (src.renameTo(dest)) return true
        return try {
            src.copyTo(dest, true)
            src.delete()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun makeDir(path: String): String {
        File(path).mkdirs()
        return path
    }
}
