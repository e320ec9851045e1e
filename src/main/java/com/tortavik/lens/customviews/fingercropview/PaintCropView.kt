package com.tortavik.lens.customviews.fingercropview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Custom view that allows the user to select a portion of an image to crop using their finger(s)
 */
class PaintCropView : View {

    // The path we're currently extending
    var path: Path? = null
    var paint: Paint? = Paint()
    var mMode = PorterDuffXfermode(PorterDuff.Mode.XOR)
    var currentColor: Int? = null
    var mBackgroundColor = Companion.translucentWhite
    var strokeWidth: Int? = null
    private var backgroundReady: Boolean? = false
    var bitmap: Bitmap? = null
    var mCanvas: Canvas? = null
    var paths: ArrayList<StrokedPath>? = ArrayList()
    var bitmapPaint: Paint = Paint(Paint.DITHER_FLAG)
    var mListener: CropListener? = null
    var mRect: Rect? = null

    // The last known finger X & Y position.
    var x: Float? = null
    var y: Float? = null

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        paint!!.apply {
            isAntiAlias = true
            isDither = true
            color = Companion.translucentBlack
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            xfermode = null
        }
    }

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    /**
     * Finishes the current path with a line to the last known finger position.
     */
    private fun finishPath() {
        // This ends at the last accepted point, not at the lift position. It needs startPath to
        // have run first, so an up without a down throws on the null x or y.
        path!!.lineTo(x!!, y!!)
    }

    /**
     * Appends a point to the current path.
     *
     * @param x the finger X position
     * @param y the finger Y position
     */
    private fun extendPath(x: Float, y: Float) {
        // Ignore movements smaller than the touch tolerance
        val dx = abs(x - this.x!!)
        val dy = abs(y - this.y!!)
        // Moves under 4 px on both axes are dropped without updating x and y, so small moves add
        // up until one axis reaches 4. Each accepted point bends the path through the old point to
        // the midpoint. For example, old (0,0) and new (10,4) give a curve ending at (5,2).
        if (dx >= 4f || dy >= 4f) {
            // Different points
            path!!.quadTo(this.x!!, this.y!!, (this.x!! + x) / 2, (this.y!! + y) / 2)
            this.x = x
            this.y = y
        }
    }

    /**
     * Starts a new path.
     *
     * @param x the initial X position of the finger
     * @param y the initial Y position of the finger
     */
    private fun startPath(x: Float, y: Float) {
        // Create a new stroked path
        path = Path()
        val aPath = StrokedPath()

        // Set the color and stroke width so that drawing uses this as the paint
        aPath.color = currentColor
        // The colour and width are copied per stroke, so later changes to them leave existing
        // strokes unchanged.
        aPath.strokeWidth = strokeWidth

        // Attach the path
        aPath.path = path

        // Add this path to the paths to draw
        paths!!.add(aPath)

        // Begin the path.
        path!!.reset()
        path!!.moveTo(x, y)
        this.x = x
        this.y = y
    }

    /**
     * Computes the current crop rectangle & notifies the listener.
     */
    private fun getRect() {
        // mRect is the bounds of all paths together, so it covers every stroke. The
        // listener must be set before the first finger lift.
        val allPaths = Path()
        for (strokedPath in paths!!) {
            val p = strokedPath.path!!
            allPaths.addPath(p)
        }
        val r = RectF()
        mRect = Rect()
        allPaths.computeBounds(r, true)
        // round maps each float edge to the nearest integer, for example 10.6 to 11.
        r.round(mRect!!)

        // Notify the listener of our current, computed crop area.
        mListener!!.onCropReady(mRect!!)
    }

    /**
     * Initializes all internal state for the view.
     *
     * @param metrics the display metrics used to size the drawing bitmap
     */
    fun init(metrics: DisplayMetrics) {
        // Get the height/width
        val height = metrics.heightPixels
        val width = metrics.widthPixels

        // Background hasn't been drawn yet.
        backgroundReady = false

        // Clear existing paths
        paths!!.clear()

        // Create a new bitmap & canvas for these dimensions
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // This must run before the first draw or touch, because the bitmap, canvas, colour and
        // width start null. The bitmap matches the display at 4 bytes per pixel, so 1080×1920 is
        // about 8.3 MB.
        mCanvas = Canvas(bitmap!!)

        // Reset the color & stroke to initial values.
        currentColor = Companion.translucentBlack
        strokeWidth = 30
    }

    override fun onDraw(canvas: Canvas) {
        // Save the initial state.
        canvas.save()

        // If the background hasn't been drawn yet, draw it now.
        if (!backgroundReady!!) {
            // The fill runs once per init, or after setBackgroundReady(false). The bitmap is kept
            // between draws, so each pass adds every path onto it again.
            mCanvas!!.drawColor(mBackgroundColor)
            backgroundReady = true
        }
        // The kept bitmap is reset to the plain background first, since XOR over the strokes
        // drawn in the last pass would erase them.
        mCanvas!!.drawColor(mBackgroundColor, PorterDuff.Mode.SRC)

        // Draw all paths to the bitmap
        for (strokedPath in paths!!) {
            paint!!.color = strokedPath.color!!
            paint!!.strokeWidth = strokedPath.strokeWidth!!.toFloat()
            // With XOR, a stroke combines with the pixels already in the bitmap instead of
            // painting over them.
            paint!!.xfermode = mMode
            mCanvas!!.drawPath(strokedPath.path!!, paint!!)
        }

        // Draw the new bitmap to this canvas.
        canvas.drawBitmap(bitmap!!, 0f, 0f, bitmapPaint)

        // Restore the state that we started with.
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Save the touch point
        val x = event.x
        val y = event.y

        // Handle what type of motion it is
        when (event.action) {
            // Extra fingers report pointer actions that match none of these branches, so only
            // these three actions change the path.
            MotionEvent.ACTION_DOWN -> {
                startPath(x, y)
                invalidate()
            }

            MotionEvent.ACTION_MOVE -> {
                extendPath(x, y)
                invalidate()
            }

            MotionEvent.ACTION_UP -> {
                finishPath()
                invalidate()

                // When the finger is lifted, we want to compute the latest position of
                // the crop object.
                getRect()
            }
        }

        // We handled this touch event.
        return true
    }

    fun setBackgroundReady(backgroundReady: Boolean?) {
        this.backgroundReady = backgroundReady
    }

    companion object {
        // Translucent colors
        private val translucentWhite = Color.parseColor("#80FFFFFF")
        private val translucentBlack = Color.parseColor("#80000000")
    }
}
