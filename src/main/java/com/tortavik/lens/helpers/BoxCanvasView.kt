/*
 * Custom view that draws a list of shapes over the area inside its padding, each filled with one
 * paint and then outlined with a stroke paint. Callers add entries with addShape and remove them
 * all with clear, while onDraw resizes every shape to the padded size before drawing it.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.shapes.Shape
import android.util.AttributeSet
import android.view.View

class BoxCanvasView : View {
    companion object {
        private const val LOG_TAG = "BoxCanvasView"
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private val shapes = arrayListOf<ShapeEntry>()

    fun addShape(shape: Shape, paint: Paint, border: Paint): ShapeEntry {
        val shapeItem = ShapeEntry(shape, paint, border)
        shapes.add(shapeItem)
        return shapeItem
    }

    fun clear() {
        shapes.clear()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val paddingLeft: Int = paddingLeft
        val paddingTop: Int = paddingTop
        val paddingRight: Int = paddingRight
        val paddingBottom: Int = paddingBottom

        // Size left after padding, for example width 300 with 10 left and 20 right padding gives
        // 270.
        val useWidth: Int = width - paddingLeft - paddingRight
        val useHeight: Int = height - paddingTop - paddingBottom

        // Loops over an array copy so a change to the list cannot disturb the loop, and a shape
        // that throws is logged and skipped so the rest still draw.
        shapes.toTypedArray().forEach {
            try {
                it.shape.resize(useWidth.toFloat(), useHeight.toFloat())
                it.draw(canvas)
            } catch (e: Exception) {
                Logger.debug(LOG_TAG, e.message.orEmpty())
            }
        }
    }

    class ShapeEntry(
        val shape: Shape,
        private val paint: Paint,
        private val border: Paint
    ) {
        /**
         * Sets the stroke style on the Paint object the caller passed in, so that caller's paint
         * is changed too.
         */
        init {
            border.style = Paint.Style.STROKE
        }

        /**
         * Fill goes first so the border is drawn on top of it.
         */
        fun draw(canvas: Canvas) {
            shape.draw(canvas, paint)
            shape.draw(canvas, border)
        }
    }
}
