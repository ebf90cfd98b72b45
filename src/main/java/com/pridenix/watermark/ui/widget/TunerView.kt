/*
 * Shows a row of equal-width speed labels, one per entry in speeds, and keeps exactly one
 * highlighted. Tapping a label runs select, which stores the speed, recolours every label and
 * reports the choice to the listener. The constructor selects 1.0x before any listener can be set,
 * so that first pick is never reported.
 */
package com.pridenix.watermark.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.pridenix.watermark.R
import com.pridenix.watermark.utils.ScreenUtils

/**
 * A row of speed choices ("0.5x" … "2.0x"); a tap picks one and hands it to the listener.
 * 1.0x is picked at first.
 */
class TunerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Receives the chosen speed on every tap, including a tap on the speed that is already picked.
     */
    fun interface OnSpeedChangeListener {
        fun onSpeedChange(speed: Float)
    }

    /**
     * Speeds atempo (0.5 to 100) and setpts both take.
     */
    private val speeds = floatArrayOf(0.5f, 0.75f, 1f, 1.5f, 2f)
    /**
     * Null until setListener is called.
     */
    private var listener: OnSpeedChangeListener? = null

    /**
     * Always one of the values in speeds, because select is only called with those values.
     */
    private var speed = 1f

    init {
        orientation = HORIZONTAL
        // 10 dp above and below each label, giving a larger tap area.
        val padding = ScreenUtils.dp2px(10)
        for (s in speeds) {
            val item = TextView(context)
            item.text = "${s}x"
            item.gravity = Gravity.CENTER
            item.setPadding(0, padding, 0, padding)
            item.setOnClickListener { select(s) }
            // Width 0 with weight 1 splits the row evenly, so the five labels each take a fifth.
            addView(item, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        select(speed)
    }

    fun setListener(listener: OnSpeedChangeListener?) {
        this.listener = listener
    }

    /**
     * Child i is the label for speeds[i], because init adds them in array order. The exact float
     * comparison holds because s always comes from that same array.
     */
    private fun select(s: Float) {
        speed = s
        for (i in speeds.indices) {
            val color = if (speeds[i] == s) R.color.color_blue_30A0FF else R.color.color_gray_99ADBE
            (getChildAt(i) as TextView).setTextColor(context.getColor(color))
        }
        listener?.onSpeedChange(s)
    }
}
