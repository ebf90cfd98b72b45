/*
 * Reads screen size and density from the MyApplication application context and converts between
 * dp, sp and pixels. Each size and dp call fetches fresh DisplayMetrics from the window manager's
 * default display, while the sp conversions read the application resources' metrics. Every result
 * is rounded to the nearest integer by adding 0.5 before truncating.
 */
package com.pridenix.watermark.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import com.pridenix.watermark.ui.MyApplication

object ScreenUtils {
    private val instance = MyApplication.instance()

    private val displayMetrics: DisplayMetrics?
        get() {
            val wm =
                instance.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            if (wm != null) {
                val metrics = DisplayMetrics()
                wm.defaultDisplay.getMetrics(metrics)
                return metrics
            }
            return null
        }

    @JvmStatic
    val screenWidth: Int
        get() {
            val dm = displayMetrics
            // Gives 0 when displayMetrics returns null.
            return dm?.widthPixels ?: 0
        }

    @JvmStatic
    val screenHeight: Int
        get() {
            val dm = displayMetrics
            return dm?.heightPixels ?: 0
        }

    @JvmStatic
    fun dp2px(dpValue: Int): Int {
        val dm = displayMetrics
        // With density 2.75, 10 dp gives 10 * 2.75 + 0.5 = 28.0, so 28 px.
        val scale = dm?.density ?: 0f
        return (dpValue * scale + 0.5f).toInt()
    }

    @JvmStatic
    fun px2dp(pxValue: Int): Int {
        val dm = displayMetrics
        val scale = dm?.density ?: 0f
        return (pxValue / scale + 0.5f).toInt()
    }

    @JvmStatic
    fun sp2px(spValue: Float): Int {
        val scale = instance.resources.displayMetrics.scaledDensity
        return (spValue * scale + 0.5f).toInt()
    }

    @JvmStatic
    fun px2sp(pxValue: Float): Int {
        val scaledDensity = instance.resources.displayMetrics.scaledDensity
        return (pxValue / scaledDensity + 0.5f).toInt()
    }
}
