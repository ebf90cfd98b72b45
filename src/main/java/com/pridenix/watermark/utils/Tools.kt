/*
 * Collects small helpers for an Android app: reading plain text from the clipboard, throttling
 * repeated clicks, measuring horizontal scroll in a RecyclerView, matching an 11-digit mobile
 * number, showing short toasts, taking a file extension and decoding an image file into a Bitmap.
 * Only the click throttle keeps state, a last-click time shared by every caller of the object.
 */
package com.pridenix.watermark.utils

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pridenix.watermark.ui.MyApplication

import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.regex.Pattern

import kotlin.jvm.JvmStatic

object Tools {
    fun pasteClipboard(): String {
        val clipboardManager =
                MyApplication.instance().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager? ?: throw NullPointerException()
        // Returns an empty string when there is no clip or it is not plain text; only the first
        // item of the clip is read.
        if (clipboardManager.hasPrimaryClip()) {
            if (clipboardManager.primaryClipDescription!!.hasMimeType(
                            ClipDescription.MIMETYPE_TEXT_PLAIN
                    )) {
                val cd = clipboardManager.primaryClip
                val item = cd!!.getItemAt(0)
                return item.text.toString()
            }
        }
        return ""
    }

    private var lastClickTime: Long = 0

    private const val FAST_CLICK_DELAY_TIME = 1000  //规定的快速点击时间


    /**
     * The time is stored even on a fast click, so clicks at 0, 600 and 1200 ms all count as fast,
     * because each gap is under 1000 ms.
     */
    fun isFastClick(): Boolean {
        var flag = true
        val currentClickTime = System.currentTimeMillis()
        if (currentClickTime - lastClickTime >= FAST_CLICK_DELAY_TIME)
            flag = false
        lastClickTime = currentClickTime
        return flag
    }

    fun RecyclerView.getScollXDistance(): Triple<Int, Int, Int> {
        val layoutManager = layoutManager as LinearLayoutManager
        val position = layoutManager.findFirstVisibleItemPosition()
        val firstVisiableChildView = layoutManager.findViewByPosition(position)
        if (firstVisiableChildView != null) {
            val itemWidth = firstVisiableChildView.width
            // The total offset assumes every item has the first visible item's width: position 3,
            // width 200 and left -50 give 50 and 650.
            return Triple(position, -firstVisiableChildView.left, position * itemWidth - firstVisiableChildView.left)
        }
        return Triple(position, 0, 0)
    }



    //正则验证11位手机号
    fun isMobileNo(mobiles: String): Boolean {
        // matches() needs the whole string to fit: a 1, one of 3 to 9, then nine more digits.
        val p = Pattern.compile("[1][3456789]\\d{9}")
        val m = p.matcher(mobiles)
        return m.matches()
    }

    @JvmStatic
    fun showToast(msg: String?) {
        if (TextUtils.isEmpty(msg)) {
            return
        }
        Toast.makeText(MyApplication.instance(), msg, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun getFormatName(fileName: String): String? {
        val orgName = fileName.trim { it <= ' ' }
        // "a.tar.gz" gives "gz", while "name" splits into one part and gives "".
        val tmpStrings = orgName.split("\\.".toRegex()).toTypedArray()
        return if (tmpStrings.size >= 2) {
            tmpStrings[tmpStrings.size - 1]
        } else ""
    }

    @Throws(IOException::class)
    fun decodeFile(file: String): Bitmap? {
        val inputStream = FileInputStream(file)
        var bitmap: Bitmap? = null
        try {
            bitmap = decodeInputStream(inputStream)
        } finally {
            // Runs even if decoding throws, so the stream is closed in every case.
            inputStream.close()
        }
        return bitmap
    }

    /**
     * 读取文件输入流，生成bitmap，需要主动关闭源文件输入流
     */
    private fun decodeInputStream(inputStream: InputStream): Bitmap? {
        val options = BitmapFactory.Options()
        options.inPurgeable = true
        options.inInputShareable = true
        var bitmap: Bitmap? = null
        try {
            // Any decoding error is swallowed here, so the caller gets null instead of an
            // exception.
            bitmap = BitmapFactory.decodeStream(inputStream, null, options)
        } catch (ignore: Throwable) {
        }
        return bitmap
    }
}
