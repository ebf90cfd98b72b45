/*
 * Draws a selected range between two thumbs and turns horizontal touches into millisecond values.
 * valueToX and xToValue map between the value range and the width inside the padding. On a down,
 * onTouchEvent picks a thumb with thumbAt, and moveThumb moves it while dragging. The listener
 * hears of the change on down, on up or cancel, and on each move when notifyWhileDragging is set.
 * pressedThumb holds the dragged thumb from one event to the next.
 */
package com.pridenix.watermark.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import com.pridenix.watermark.utils.ScreenUtils
import com.pridenix.watermark.utils.ThreadPoolUtil
import kotlin.math.abs

/**
 * Two thumbs over the thumbnail strip choosing a range of absoluteMinValue..absoluteMaxValue (ms),
 * which spans the view less ThreadPoolUtil.RECYCLER_VIEW_PADDING on each side, as the strip does.
 */
@SuppressLint("ViewConstructor")
class RangeSeekBarView(context: Context, private val absoluteMinValue: Long, private val absoluteMaxValue: Long) : View(context) {

    enum class Thumb { MIN, MAX }

    interface OnRangeSeekBarChangeListener {
        fun onRangeSeekBarValuesChanged(bar: RangeSeekBarView, minValue: Long, maxValue: Long, action: Int,
                                        isMin: Boolean, pressedThumb: Thumb?)
    }

    /**
     * The same inset as the thumbnail strip, so each value lines up with its frame.
     */
    private val padding = ThreadPoolUtil.RECYCLER_VIEW_PADDING
    private val thumbWidth = ScreenUtils.dp2px(8).toFloat()
    private val touchRadius = ScreenUtils.dp2px(20).toFloat()
    private val thumbPaint = Paint().apply { color = Color.WHITE; style = Paint.Style.FILL }
    private val shadePaint = Paint().apply { color = Color.parseColor("#99000000"); style = Paint.Style.FILL }

    private var selectedMin = absoluteMinValue
    private var selectedMax = absoluteMaxValue
    private var minShootTime = 0L
    private var notifyWhileDragging = false
    private var touchDown = false
    private var pressedThumb: Thumb? = null
    private var listener: OnRangeSeekBarChangeListener? = null

    fun getSelectedMinValue(): Long = selectedMin

    fun getSelectedMaxValue(): Long = selectedMax

    fun setSelectedMinValue(value: Long) {
        selectedMin = value.coerceIn(absoluteMinValue, absoluteMaxValue)
        invalidate()
    }

    fun setSelectedMaxValue(value: Long) {
        selectedMax = value.coerceIn(absoluteMinValue, absoluteMaxValue)
        invalidate()
    }

    /**
     * Dragging never brings the thumbs closer than this many ms.
     */
    fun setMinShootTime(ms: Long) {
        minShootTime = ms
    }

    fun setNotifyWhileDragging(notify: Boolean) {
        notifyWhileDragging = notify
    }

    /**
     * true keeps the bar still (the whole video is processed); false lets the user drag the thumbs.
     */
    fun setTouchDown(touchDown: Boolean) {
        this.touchDown = touchDown
    }

    fun setOnRangeSeekBarChangeListener(listener: OnRangeSeekBarChangeListener?) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no width limit the bar takes the screen width; it asks for a height of 50 dp, which
        // the parent's spec can change.
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) ScreenUtils.screenWidth
        else MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, resolveSize(ScreenUtils.dp2px(50), heightMeasureSpec))
    }

    private fun valueToX(value: Long): Float {
        val range = absoluteMaxValue - absoluteMinValue
        val span = width - 2f * padding
        // E.g. with a range of 0..10000 ms, a width of 1000 px and a padding of 50: span is 900,
        // so 5000 ms lands at 50 + 450 = 500. A zero range puts every value at the left edge.
        return padding + if (range <= 0) 0f else (value - absoluteMinValue) * span / range
    }

    private fun xToValue(x: Float): Long {
        val span = width - 2f * padding
        if (span <= 0) return absoluteMinValue
        // Touches inside the padding clamp the ratio to 0 or 1, so they select the ends of the
        // range and never values outside it.
        val ratio = ((x - padding) / span).coerceIn(0f, 1f)
        return absoluteMinValue + ((absoluteMaxValue - absoluteMinValue) * ratio).toLong()
    }

    override fun onDraw(canvas: Canvas) {
        val minX = valueToX(selectedMin)
        val maxX = valueToX(selectedMax)
        val h = height.toFloat()
        // Dims the strip outside the selection, then draws frame lines a quarter of the thumb
        // width thick along the top and bottom. The min thumb is drawn left of its x and the max
        // thumb right of its x, so both stay outside the selection.
        canvas.drawRect(padding.toFloat(), 0f, minX, h, shadePaint)
        canvas.drawRect(maxX, 0f, width - padding.toFloat(), h, shadePaint)
        val line = thumbWidth / 4
        canvas.drawRect(minX, 0f, maxX, line, thumbPaint)
        canvas.drawRect(minX, h - line, maxX, h, thumbPaint)
        canvas.drawRect(minX - thumbWidth, 0f, minX, h, thumbPaint)
        canvas.drawRect(maxX, 0f, maxX + thumbWidth, h, thumbPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchDown || !isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A down away from both thumbs returns false so the event is not consumed.
                // Otherwise the parent is asked not to intercept, so a scrolling container cannot
                // take over the drag.
                pressedThumb = thumbAt(event.x) ?: return false
                parent?.requestDisallowInterceptTouchEvent(true)
                notifyChange(event.action)
            }
            MotionEvent.ACTION_MOVE -> if (pressedThumb != null) {
                moveThumb(event.x)
                if (notifyWhileDragging) notifyChange(event.action)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (pressedThumb != null) {
                moveThumb(event.x)
                notifyChange(event.action)
                // Cleared only after notifyChange, so the final report still says which thumb
                // moved.
                pressedThumb = null
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    /**
     * The nearer thumb within touchRadius of x, or null.
     */
    private fun thumbAt(x: Float): Thumb? {
        val toMin = abs(x - valueToX(selectedMin))
        val toMax = abs(x - valueToX(selectedMax))
        return when {
            toMin > touchRadius && toMax > touchRadius -> null
            // When both thumbs sit at the same x, a touch at or left of them takes MIN and one to
            // the right takes MAX, so the pair can be pulled apart.
            toMin < toMax || (toMin == toMax && x <= valueToX(selectedMin)) -> Thumb.MIN
            else -> Thumb.MAX
        }
    }

    private fun moveThumb(x: Float) {
        val value = xToValue(x)
        if (pressedThumb == Thumb.MIN) {
            // The min thumb stops minShootTime before the max thumb, but not below the start; e.g.
            // with max 8000 and a gap of 3000, a drag to 7000 sets min to 5000.
            selectedMin = minOf(value, maxOf(absoluteMinValue, selectedMax - minShootTime))
        } else {
            // Mirrors this for the max thumb: it stays at least selectedMin + minShootTime, capped
            // at the end of the range.
            selectedMax = maxOf(value, minOf(absoluteMaxValue, selectedMin + minShootTime))
        }
        invalidate()
    }

    private fun notifyChange(action: Int) {
        listener?.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax, action,
                pressedThumb == Thumb.MIN, pressedThumb)
    }
}
