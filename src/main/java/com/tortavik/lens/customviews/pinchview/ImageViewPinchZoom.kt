/*
 * Passes each touch to a ScaleGestureDetector, which scales the view itself through scaleX and
 * scaleY about the fingers' focus point; the image matrix is left alone.
 */
package com.tortavik.lens.customviews.pinchview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image that two fingers zoom in on (1x to 4x) around the point between them.
 */
class ImageViewPinchZoom(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    private var zoom = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Each step multiplies the zoom and clamps it: at 3.5 a factor of 1.5 gives 5.25, kept
            // at 4.
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, 4f)
            pivotX = detector.focusX
            pivotY = detector.focusY
            scaleX = zoom
            scaleY = zoom
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        // The touch is consumed while a pinch runs; otherwise the image view handles it as usual.
        return scaleDetector.isInProgress || super.onTouchEvent(event)
    }
}
