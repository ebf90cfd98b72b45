/*
 * A SurfaceView that draws a crop rectangle with L-shaped corner handles and optional dashed
 * rule-of-thirds guides, and lets the user drag or resize it by touch. Sizes start as dp constants
 * scaled by display density, and styled attributes can override them. onMeasure records the padded
 * boundary size, onLayout centers an mCropFrameWidth by mCropFrameHeight frame in it, and touch
 * input then picks a hit area on ACTION_DOWN and moves or resizes mFrameRect on each ACTION_MOVE,
 * clamped to mBoundaryRect. mFrameRect and mBoundaryRect stay null until a layout pass sees a
 * nonzero boundary, so drawing, touch handling and cropFrame depend on that pass having run.
 */
package com.pridenix.watermark.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager

import com.pridenix.watermark.R
import com.pridenix.watermark.utils.ScreenUtils

class CropFrameView : SurfaceView {

    /**
     * These four constants are in dp and are multiplied by density in the constructor and as
     * attribute defaults; MIN_FRAME_SIZE is scaled the same way.
     */
    private val HANDLE_SIZE = 14 //in dp
    private val MIN_FRAME_SIZE = 30f
    private val FRAME_STROKE_WIDTH = 1f // in dp
    private val GUIDE_STROKE_WIDTH = 1f // in dp

    /**
     * Requested frame size in pixels, from attributes or setAspectRatio; used only to center the
     * frame, while cropFrameWidth and cropFrameHeight measure the live rectangle.
     */
    private var mCropFrameWidth: Int = 0
    private var mCropFrameHeight: Int = 0

    private val mPaintFrame = Paint()
    private val mCornerPaint = Paint()
    private val mGuidePaint = Paint()
    /**
     * Measured size minus padding, zero until onMeasure; setupLayout does nothing while either is
     * zero.
     */
    private var mBoundaryWidth = 0f
    private var mBoundaryHeight = 0f
    private var mFrameRect: RectF? = null
    /**
     * Set at the origin with the boundary size, so clamping ignores the left and top padding
     * offsets.
     */
    private var mBoundaryRect: RectF? = null
    private var mGuideShowMode = ShowMode.SHOW_ALWAYS             //the default value
    /**
     * Current guide visibility: fixed by setGuideShowMode for SHOW_ALWAYS and NOT_SHOW, and
     * switched on at touch down and off at touch up for SHOW_ON_TOUCH.
     */
    private var mShowGuide: Boolean = false
    /**
     * Multiplies the handle arm length in drawHandles; set through setScaleWH.
     */
    private var mScaleWidth = 1f
    private var mScaleHeight = 1f
    /**
     * Chosen once per gesture in checkTouchArea and read by every onMove; reset to OUT_OF_BOUNDARY
     * on up or cancel.
     */
    private var mTouchArea = TouchArea.OUT_OF_BOUNDARY
    /**
     * Position of the previous event; moves apply the delta from here, not from the down point.
     */
    private var mLastX = 0f
    private var mLastY = 0f
    /**
     * Added to mHandleSize to widen the circular hit radius around each corner.
     */
    private var mTouchPadding: Int = 0
    private var mHandleSize = 0f
    private var mMinFrameSize = 0f
    private var mFrameStrokeWidth = 0f
    private var mGuideStrokeWidth = 0f
    private var mFrameStrokeColor: Int = 0
    private var mHandleColor: Int = 0
    private var mGuideColor: Int = 0
    private var mShowCropFrame: Boolean = false

    /**
     * The ids match integer values of the cfv_guide_show_mode attribute; an id with no match
     * leaves the mode at SHOW_ALWAYS.
     */
    enum class ShowMode(val id: Int) {
        SHOW_ALWAYS(1),
        SHOW_ON_TOUCH(2),
        NOT_SHOW(3)
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Density-scaled defaults are set first so that handleStyleable can override them, and they
     * stay in place if reading attributes throws.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // Reads the density from the display's real metrics through WindowManager, not from
        // resources.
        val density = density

        mHandleSize = HANDLE_SIZE * density
        mMinFrameSize = MIN_FRAME_SIZE * density
        mFrameStrokeWidth = FRAME_STROKE_WIDTH * density
        mGuideStrokeWidth = GUIDE_STROKE_WIDTH * density
        mFrameStrokeColor = Color.WHITE
        mHandleColor = Color.WHITE
        mGuideColor = Color.WHITE
        mShowCropFrame = false

        handleStyleable(context, attrs, defStyle, density)
    }

    private fun handleStyleable(context: Context, attrs: AttributeSet?, defStyle: Int, density: Float) {
        val array = context.obtainStyledAttributes(
                attrs, R.styleable.CropFrameView, defStyle, 0)
        try {
            mFrameStrokeColor = array.getColor(R.styleable.CropFrameView_cfv_crop_frame_stroke_color, Color.parseColor("#1AFFFFFF"))
            mHandleColor = array.getColor(R.styleable.CropFrameView_cfv_handle_color, Color.WHITE)
            mGuideColor = array.getColor(R.styleable.CropFrameView_cfv_guide_stroke_color, Color.WHITE)
            mShowCropFrame = array.getBoolean(R.styleable.CropFrameView_cfv_show_frame, false)

            // Maps the stored int to a ShowMode, for example 2 to SHOW_ON_TOUCH, which starts with
            // guides hidden.
            val guideShowMode = array.getInt(R.styleable.CropFrameView_cfv_guide_show_mode, ShowMode.SHOW_ALWAYS.id)
            for (showMode in ShowMode.values()) {
                if (guideShowMode == showMode.id) {
                    mGuideShowMode = showMode
                    break
                }
            }
            // Routing through setGuideShowMode keeps mShowGuide consistent with the chosen mode.
            setGuideShowMode(mGuideShowMode)

            // getDimensionPixelSize rounds to whole pixels; at density 2.0 the default handle size
            // is 14 * 2 = 28 px.
            mHandleSize = array.getDimensionPixelSize(R.styleable.CropFrameView_cfv_handle_size, (HANDLE_SIZE * density).toInt()).toFloat()
            mTouchPadding = array.getDimensionPixelSize(R.styleable.CropFrameView_cfv_touch_padding, 0)
            mMinFrameSize = array.getDimensionPixelSize(R.styleable.CropFrameView_cfv_min_frame_size, (MIN_FRAME_SIZE * density).toInt()).toFloat()
            // The default frame size comes from ScreenUtils.dp2px(100) by ScreenUtils.dp2px(50)
            // when the attributes are absent.
            mCropFrameWidth = array.getDimensionPixelSize(R.styleable.CropFrameView_cfv_crop_frame_width, ScreenUtils.dp2px(100))
            mCropFrameHeight = array.getDimensionPixelSize(R.styleable.CropFrameView_cfv_crop_frame_height, ScreenUtils.dp2px(50))
            mFrameStrokeWidth = array.getDimensionPixelSize(R.styleable.CropFrameView_cfv_crop_frame_stroke_width, (FRAME_STROKE_WIDTH * density).toInt()).toFloat()
            mGuideStrokeWidth = array.getDimensionPixelSize(R.styleable.CropFrameView_cfv_guide_stroke_width, (GUIDE_STROKE_WIDTH * density).toInt()).toFloat()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The typed array is recycled on every path, including after an exception.
            array.recycle()
        }
    }


    /**
     * Takes the spec sizes as they are, whatever the mode, then derives the boundary; a 1080 px
     * width with 16 px padding on each side gives 1048.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(widthSize, heightSize)
        mBoundaryWidth = (widthSize - paddingLeft - paddingRight).toFloat()
        mBoundaryHeight = (heightSize - paddingTop - paddingBottom).toFloat()
    }

    /**
     * Every layout pass recenters the frame through setupLayout, discarding any drag or resize
     * done before it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        setupLayout()
    }

    private fun setupLayout() {
        // Returns before creating either rectangle while the boundary has no area.
        if (mBoundaryWidth == 0f || mBoundaryHeight == 0f) {
            return
        }


        mBoundaryRect = RectF(0f, 0f, mBoundaryWidth, mBoundaryHeight)
        // Centering example: a 1048 x 600 boundary and a 300 x 150 frame give left 374, top 225,
        // right 674, bottom 375; a frame larger than the boundary gets negative left or top, with
        // no clamping here.
        val left = (mBoundaryWidth - mCropFrameWidth) / 2f
        val top = (mBoundaryHeight - mCropFrameHeight) / 2f
        val right = left + mCropFrameWidth
        val bottom = top + mCropFrameHeight
        // Later passes update the existing RectF in place, so the object returned by cropFrame
        // stays the same instance.
        if (mFrameRect == null) {
            mFrameRect = RectF(left, top, right, bottom)
        } else {
            mFrameRect!!.set(left, top, right, bottom)
        }
    }

    /**
     * Uses the same centering math as setupLayout, applied to the given rectangle without touching
     * mBoundaryRect.
     */
    private fun resetRectPos(r: RectF) {
        val left = (mBoundaryWidth - mCropFrameWidth) / 2f
        val top = (mBoundaryHeight - mCropFrameHeight) / 2f
        val right = left + mCropFrameWidth
        val bottom = top + mCropFrameHeight

        r.set(left, top, right, bottom)
    }

    /**
     * Draw order puts the handles over the outline and the guides on top of both.
     */
    override fun onDraw(canvas: Canvas) {
        if (!mShowCropFrame) {
            return
        }

        drawCropFrame(canvas)
        drawHandles(canvas)
        if (mShowGuide) {
            drawGuidelines(canvas)
        }
    }

    private fun drawGuidelines(canvas: Canvas) {

        // reset clears settings left from the previous draw before the dash effect of 10 px on and
        // 10 px off is applied.
        mGuidePaint.reset()
        mGuidePaint.color = mGuideColor
        mGuidePaint.style = Paint.Style.STROKE
        mGuidePaint.strokeWidth = mGuideStrokeWidth
        val effect = DashPathEffect(floatArrayOf(10f, 10f, 10f, 10f), 1f)
        mGuidePaint.pathEffect = effect

        // Lines sit at thirds of the frame: with left 374 and width 300, x1 is 474 and x2 is 574.
        val x1 = mFrameRect!!.left + (mFrameRect!!.right - mFrameRect!!.left) / 3f
        val x2 = mFrameRect!!.right - (mFrameRect!!.right - mFrameRect!!.left) / 3f
        val y1 = mFrameRect!!.top + (mFrameRect!!.bottom - mFrameRect!!.top) / 3f
        val y2 = mFrameRect!!.bottom - (mFrameRect!!.bottom - mFrameRect!!.top) / 3f

        val path1 = Path()
        path1.moveTo(x1, mFrameRect!!.top)
        path1.lineTo(x1, mFrameRect!!.bottom)
        canvas.drawPath(path1, mGuidePaint)

        val path2 = Path()
        path2.moveTo(x2, mFrameRect!!.top)
        path2.lineTo(x2, mFrameRect!!.bottom)
        canvas.drawPath(path2, mGuidePaint)

        val path3 = Path()
        path3.moveTo(mFrameRect!!.left, y1)
        path3.lineTo(mFrameRect!!.right, y1)
        canvas.drawPath(path3, mGuidePaint)

        val path4 = Path()
        path4.moveTo(mFrameRect!!.left, y2)
        path4.lineTo(mFrameRect!!.right, y2)
        canvas.drawPath(path4, mGuidePaint)

    }

    /**
     * Each corner is two thick strokes forming an L; offsetCenter shifts them inward from the
     * edge, for example by (10 - 6) / 2 = 2 if dp2px returns 10 and 6.
     */
    private fun drawHandles(canvas: Canvas) {
        mCornerPaint.color = mHandleColor
        mCornerPaint.style = Paint.Style.STROKE
        mCornerPaint.strokeWidth = ScreenUtils.dp2px(3).toFloat()

        val offsetCenter = (ScreenUtils.dp2px(5) - ScreenUtils.dp2px(3)).toFloat() / 2f
        // Arm length follows mScaleWidth, so setScaleWH(2f, ...) doubles it on the next draw.
        val length = ScreenUtils.dp2px(20) * mScaleWidth

        //LT
        canvas.drawLine(mFrameRect!!.left + offsetCenter, mFrameRect!!.top,
                mFrameRect!!.left + offsetCenter, mFrameRect!!.top + length,
                mCornerPaint)
        // Horizontal arm of the top-left L, running rightward from the left edge.
        canvas.drawLine(mFrameRect!!.left, mFrameRect!!.top + offsetCenter,
                mFrameRect!!.left + length, mFrameRect!!.top + offsetCenter,
                mCornerPaint)
        //RT
        canvas.drawLine(mFrameRect!!.right - offsetCenter, mFrameRect!!.top,
                mFrameRect!!.right - offsetCenter, mFrameRect!!.top + length,
                mCornerPaint)
        // On the right-hand corners the horizontal arm runs leftward from the right edge, so the
        // arms stay inside the frame.
        canvas.drawLine(mFrameRect!!.right, mFrameRect!!.top + offsetCenter,
                mFrameRect!!.right - length, mFrameRect!!.top + offsetCenter,
                mCornerPaint)
        //LB
        canvas.drawLine(mFrameRect!!.left + offsetCenter, mFrameRect!!.bottom,
                mFrameRect!!.left + offsetCenter, mFrameRect!!.bottom - length,
                mCornerPaint)
        canvas.drawLine(mFrameRect!!.left, mFrameRect!!.bottom - offsetCenter,
                mFrameRect!!.left + length, mFrameRect!!.bottom - offsetCenter,
                mCornerPaint)
        //RB
        canvas.drawLine(mFrameRect!!.right - offsetCenter, mFrameRect!!.bottom,
                mFrameRect!!.right - offsetCenter, mFrameRect!!.bottom - length,
                mCornerPaint)
        canvas.drawLine(mFrameRect!!.right, mFrameRect!!.bottom - offsetCenter,
                mFrameRect!!.right - length, mFrameRect!!.bottom - offsetCenter,
                mCornerPaint)

    }

    /**
     * A stroke-only outline centered on the rectangle edges, so half its width falls outside the
     * frame.
     */
    private fun drawCropFrame(canvas: Canvas) {
        mPaintFrame.color = mFrameStrokeColor
        mPaintFrame.style = Paint.Style.STROKE
        mPaintFrame.strokeWidth = mFrameStrokeWidth
        canvas.drawRect(mFrameRect!!, mPaintFrame)
    }

    /**
     * Returning true for ACTION_DOWN keeps the gesture's later events coming to this view; other
     * actions, or a null event, return false.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                onDown(event!!)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                onMove(event!!)
                return true
            }

            MotionEvent.ACTION_UP -> {
                // Gives interception back to the parent when the gesture ends.
                parent.requestDisallowInterceptTouchEvent(false)
                onUp()
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
                onCancel()
                return true
            }
        }
        return false
    }

    /**
     * Invalidates at once so that guides shown by checkTouchArea in SHOW_ON_TOUCH mode appear
     * before any movement.
     */
    private fun onDown(e: MotionEvent) {
        invalidate()
        mLastX = e.x
        mLastY = e.y
        checkTouchArea(e.x, e.y)
    }

    /**
     * The frame interior is tested before the corners, so a touch just inside a corner moves the
     * whole frame; with a corner at (374, 225) and radius 28, (380, 230) gives CENTER and (370,
     * 220) gives LEFT_TOP.
     */
    private fun checkTouchArea(x: Float, y: Float) {
        if (isInsideFrame(x, y)) {
            mTouchArea = TouchArea.CENTER
            if (mGuideShowMode == ShowMode.SHOW_ON_TOUCH) {
                mShowGuide = true
            }
            return
        }

        if (isInsideCornerLT(x, y)) {
            mTouchArea = TouchArea.LEFT_TOP
            if (mGuideShowMode == ShowMode.SHOW_ON_TOUCH) {
                mShowGuide = true
            }
            return
        }

        if (isInsideCornerRT(x, y)) {
            mTouchArea = TouchArea.RIGHT_TOP
            if (mGuideShowMode == ShowMode.SHOW_ON_TOUCH) {
                mShowGuide = true
            }
            return
        }

        if (isInsideCornerLB(x, y)) {
            mTouchArea = TouchArea.LEFT_BOTTOM
            if (mGuideShowMode == ShowMode.SHOW_ON_TOUCH) {
                mShowGuide = true
            }
            return
        }

        if (isInsideCornerRB(x, y)) {
            mTouchArea = TouchArea.RIGHT_BOTTOM
            if (mGuideShowMode == ShowMode.SHOW_ON_TOUCH) {
                mShowGuide = true
            }
            return
        }

        // Touches outside the frame and the corner circles leave onMove doing nothing for the rest
        // of the gesture.
        mTouchArea = TouchArea.OUT_OF_BOUNDARY
    }

    /**
     * Compares squared distances to avoid a square root; the hit area is a circle of radius
     * mHandleSize + mTouchPadding around the corner.
     */
    private fun isInsideCornerRB(x: Float, y: Float): Boolean {
        val disSquare = squre(x - mFrameRect!!.right) + squre(y - mFrameRect!!.bottom)
        return squre((mHandleSize + mTouchPadding)) >= disSquare
    }

    private fun isInsideCornerLB(x: Float, y: Float): Boolean {
        val disSquare = squre(x - mFrameRect!!.left) + squre(y - mFrameRect!!.bottom)
        return squre((mHandleSize + mTouchPadding)) >= disSquare
    }

    private fun isInsideCornerRT(x: Float, y: Float): Boolean {
        val disSquare = squre(x - mFrameRect!!.right) + squre(y - mFrameRect!!.top)
        return squre((mHandleSize + mTouchPadding)) >= disSquare
    }

    private fun isInsideCornerLT(x: Float, y: Float): Boolean {
        val disSquare = squre(x - mFrameRect!!.left) + squre(y - mFrameRect!!.top)
        return squre((mHandleSize + mTouchPadding)) >= disSquare
    }

    /**
     * Edges count as inside, since the comparisons are inclusive.
     */
    private fun isInsideFrame(x: Float, y: Float): Boolean {
        return if (mFrameRect!!.left <= x && mFrameRect!!.right >= x && mFrameRect!!.top <= y && mFrameRect!!.bottom >= y) {
            true
        } else {
            false
        }
    }

    /**
     * Deltas are taken from the previous event, so each move is incremental.
     */
    private fun onMove(e: MotionEvent) {
        val distanceX = e.x - mLastX
        val distanceY = e.y - mLastY
        when (mTouchArea) {
            TouchArea.CENTER -> moveFrame(distanceX, distanceY)

            TouchArea.LEFT_TOP -> moveHandleLT(distanceX, distanceY)

            TouchArea.LEFT_BOTTOM -> moveHandleLB(distanceX, distanceY)

            TouchArea.RIGHT_TOP -> moveHandleRT(distanceX, distanceY)

            TouchArea.RIGHT_BOTTOM -> moveHandleRB(distanceX, distanceY)

            // Returning early here skips both the redraw and the update of mLastX and mLastY.
            TouchArea.OUT_OF_BOUNDARY -> return
        }

        invalidate()
        mLastX = e.x
        mLastY = e.y
    }

    /**
     * The delta is applied first, the moved edges are pushed back out to the minimum size, then
     * checkScaleBoundary clips them; with mMinFrameSize 60 and a width cut to 40, moveX is 20 and
     * right moves back by 20.
     */
    private fun moveHandleRB(distanceX: Float, distanceY: Float) {
        mFrameRect!!.right += distanceX
        mFrameRect!!.bottom += distanceY
        if (isWidthToMin()) {
            val moveX = mMinFrameSize - cropFrameWidth
            mFrameRect!!.right += moveX
        }
        if (isHeightToMin()) {
            val moveY = mMinFrameSize - cropFrameHeight
            mFrameRect!!.bottom += moveY
        }
        checkScaleBoundary()
    }

    private fun moveHandleRT(distanceX: Float, distanceY: Float) {
        mFrameRect!!.right += distanceX
        mFrameRect!!.top += distanceY
        if (isWidthToMin()) {
            val moveX = mMinFrameSize - cropFrameWidth
            mFrameRect!!.right += moveX
        }
        if (isHeightToMin()) {
            val moveY = mMinFrameSize - cropFrameHeight
            // Here the top edge is the moving edge, so the correction is subtracted to push it
            // upward.
            mFrameRect!!.top -= moveY
        }
        checkScaleBoundary()
    }

    private fun moveHandleLB(distanceX: Float, distanceY: Float) {
        mFrameRect!!.left += distanceX
        mFrameRect!!.bottom += distanceY
        if (isWidthToMin()) {
            val moveX = mMinFrameSize - cropFrameWidth
            // The left edge is the moving edge, so it moves left by the shortfall to restore the
            // minimum width.
            mFrameRect!!.left -= moveX
        }
        if (isHeightToMin()) {
            val moveY = mMinFrameSize - cropFrameHeight
            mFrameRect!!.bottom += moveY
        }
        checkScaleBoundary()
    }

    private fun moveHandleLT(distanceX: Float, distanceY: Float) {
        mFrameRect!!.left += distanceX
        mFrameRect!!.top += distanceY
        if (isWidthToMin()) {
            val moveX = mMinFrameSize - cropFrameWidth
            mFrameRect!!.left -= moveX
        }
        if (isHeightToMin()) {
            val moveY = mMinFrameSize - cropFrameHeight
            mFrameRect!!.top -= moveY
        }
        checkScaleBoundary()
    }

    private fun isWidthToMin(): Boolean {
        return cropFrameWidth < mMinFrameSize
    }

    private fun isHeightToMin(): Boolean {
        return cropFrameHeight < mMinFrameSize
    }

    /**
     * Clips each edge to the boundary on its own, which changes the frame size; checkMoveBoundary
     * shifts both edges instead.
     */
    private fun checkScaleBoundary() {
        var offsetX = 0f
        var offsetY = 0f

        offsetX = mFrameRect!!.left - mBoundaryRect!!.left
        if (offsetX < 0) {
            mFrameRect!!.left = mFrameRect!!.left - offsetX
        }

        offsetX = mFrameRect!!.right - mBoundaryRect!!.right
        if (offsetX > 0) {
            mFrameRect!!.right = mFrameRect!!.right - offsetX
        }
        offsetY = mFrameRect!!.top - mBoundaryRect!!.top
        if (offsetY < 0) {
            mFrameRect!!.top = mFrameRect!!.top - offsetY
        }
        offsetY = mFrameRect!!.bottom - mBoundaryRect!!.bottom
        if (offsetY > 0) {
            mFrameRect!!.bottom = mFrameRect!!.bottom - offsetY
        }
    }

    /**
     * All four edges shift by the same delta, so the size is kept and only the position changes.
     */
    private fun moveFrame(distanceX: Float, distanceY: Float) {
        mFrameRect!!.left += distanceX
        mFrameRect!!.right += distanceX
        mFrameRect!!.top += distanceY
        mFrameRect!!.bottom += distanceY

        checkMoveBoundary()
    }

    /**
     * Shifts the whole frame back inside, for example left at -10 moves both edges right by 10;
     * for a frame wider than the boundary the right check runs last and wins.
     */
    private fun checkMoveBoundary() {
        var offsetX = 0f
        var offsetY = 0f

        offsetX = mFrameRect!!.left - mBoundaryRect!!.left
        if (offsetX < 0) {
            mFrameRect!!.left = mFrameRect!!.left - offsetX
            mFrameRect!!.right = mFrameRect!!.right - offsetX
        }

        offsetX = mFrameRect!!.right - mBoundaryRect!!.right
        if (offsetX > 0) {
            mFrameRect!!.left = mFrameRect!!.left - offsetX
            mFrameRect!!.right = mFrameRect!!.right - offsetX
        }
        offsetY = mFrameRect!!.top - mBoundaryRect!!.top
        if (offsetY < 0) {
            mFrameRect!!.top = mFrameRect!!.top - offsetY
            mFrameRect!!.bottom = mFrameRect!!.bottom - offsetY
        }
        offsetY = mFrameRect!!.bottom - mBoundaryRect!!.bottom
        if (offsetY > 0) {
            mFrameRect!!.top = mFrameRect!!.top - offsetY
            mFrameRect!!.bottom = mFrameRect!!.bottom - offsetY
        }
    }

    /**
     * Guides are hidden again only in SHOW_ON_TOUCH mode; the other modes keep their fixed
     * visibility.
     */
    private fun onUp() {
        if (mGuideShowMode == ShowMode.SHOW_ON_TOUCH) {
            mShowGuide = false
        }
        mTouchArea = TouchArea.OUT_OF_BOUNDARY
        invalidate()
    }

    private fun onCancel() {
        mTouchArea = TouchArea.OUT_OF_BOUNDARY
        invalidate()
    }

    /**
     * Returns the live rectangle in view coordinates, so later touches change it; the !! throws
     * NullPointerException if read before the first layout with a nonzero boundary.
     */
    val cropFrame: RectF
        get() = mFrameRect!!

    /**
     * Redraws at once; onDraw draws nothing while this flag is false.
     */
    fun setCropFrameShow(isShow: Boolean) {
        mShowCropFrame = isShow
        invalidate()
    }

    /**
     * SHOW_ALWAYS turns guides on, while SHOW_ON_TOUCH and NOT_SHOW start with them off; only
     * SHOW_ON_TOUCH is switched later by touch.
     */
    private fun setGuideShowMode(showMode: ShowMode) {
        mGuideShowMode = showMode
        mShowGuide = when (showMode) {
            CropFrameView.ShowMode.SHOW_ON_TOUCH -> false
            CropFrameView.ShowMode.NOT_SHOW -> false
            CropFrameView.ShowMode.SHOW_ALWAYS -> true
        }

        invalidate()
    }

    private enum class TouchArea {
        OUT_OF_BOUNDARY,
        CENTER,
        LEFT_TOP,
        RIGHT_TOP,
        LEFT_BOTTOM,
        RIGHT_BOTTOM
    }

    /**
     * With maxRatio >= imgRatio it keeps the width and sets the height to width / maxRatio around
     * the center, then returns a centered rect at 75 percent of that size; a 400 x 300 image at
     * the origin gives (50, 37.5, 350, 262.5).
     */
    private fun calcFrameRect(imageRect: RectF): RectF {
        val imgWidth = imageRect.width()
        val imgHeight = imageRect.height()

        val imgRatio = imageRect.width() / imageRect.height()
        val maxRatio = imgWidth / imgHeight

        var l: Float
        var t: Float
        var r: Float
        var b: Float

        l = imageRect.left
        t = imageRect.top
        r = imageRect.right
        b = imageRect.bottom
        if (maxRatio >= imgRatio) {
            l = imageRect.left
            r = imageRect.right

            t = (imageRect.top + imageRect.bottom) * 0.5f - 0.5f * (imageRect.width() / maxRatio)
            b = (imageRect.top + imageRect.bottom) * 0.5f + 0.5f * (imageRect.width() / maxRatio)
        } else if (maxRatio < imgRatio) {
            t = imageRect.top
            b = imageRect.bottom

            l = (imageRect.left + imageRect.right) * 0.5f - 0.5f * (maxRatio * imageRect.height())
            r = (imageRect.left + imageRect.right) * 0.5f + 0.5f * (maxRatio * imageRect.height())
        }

        val imgW = r - l
        val imgH = b - t
        val centerX = l + imgW / 2f
        val centerY = t + imgH / 2f
        val ratio = 0.75f

        val w = imgW * ratio / 2f
        val h = imgH * ratio / 2f
        val newRect = RectF(centerX - w, centerY - h, centerX + w, centerY + h)
        return newRect
    }

    /**
     * Stores the width and height, truncated to Int, as the frame size; an already laid-out frame
     * is recentered at that size, and otherwise the values are used at the next layout.
     */
    fun setAspectRatio(width: Float, height: Float) {
        mCropFrameWidth = width.toInt()
        mCropFrameHeight = height.toInt()
        if (mFrameRect != null) {
            resetRectPos(mFrameRect!!)
            invalidate()
        }
    }

    /**
     * Nothing is redrawn here; the new scale takes effect on the next draw.
     */
    fun setScaleWH(scaleWidth: Float, scaleHeight: Float) {
        this.mScaleWidth = scaleWidth
        this.mScaleHeight = scaleHeight
    }

    /**
     * Divides as Int before converting, so 300 and 150 give 2.0 while 100 and 150 give 0.0.
     */
    private val targetAspectRatio: Float
        get() = (mCropFrameWidth / mCropFrameHeight).toFloat()

    /**
     * Live width of mFrameRect, which the minimum-size checks compare against mMinFrameSize.
     */
    private val cropFrameWidth: Float
        get() = mFrameRect!!.right - mFrameRect!!.left

    private val cropFrameHeight: Float
        get() = mFrameRect!!.bottom - mFrameRect!!.top

    /**
     * A new DisplayMetrics is filled on each read; the constructor reads it once and passes the
     * value on to handleStyleable.
     */
    private val density: Float
        get() {
            val metrics = DisplayMetrics()
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
            return metrics.density
        }

    /**
     * Squares a value for the corner distance tests.
     */
    private fun squre(value: Float): Float {
        return value * value
    }
}
