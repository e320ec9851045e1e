package com.tortavik.lens.customviews.focusview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * The box that a code or text line is aimed at: a rounded rectangle, centred, whose width and
 * height are the given percentages of the view's.
 */
class FocusView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var rateWidth = 85
    private var rateHeight = 8
    private var roundedCorner = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    fun setRateWidth(rate: Int) {
        rateWidth = rate
        invalidate()
    }

    fun setRateHeight(rate: Int) {
        rateHeight = rate
        invalidate()
    }

    fun setRoundedCorner(radius: Float) {
        roundedCorner = radius
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val boxWidth = width * rateWidth / 100f
        val boxHeight = height * rateHeight / 100f
        val left = (width - boxWidth) / 2
        val top = (height - boxHeight) / 2
        canvas.drawRoundRect(RectF(left, top, left + boxWidth, top + boxHeight), roundedCorner, roundedCorner, paint)
    }
}
