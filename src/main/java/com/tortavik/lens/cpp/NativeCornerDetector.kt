package com.tortavik.lens.cpp

import org.opencv.core.Mat
import org.opencv.core.Point

/**
 * Reads the corners a detector's getRect wrote: x, y pairs, four per document (top-left, top-right, bottom-right,
 * bottom-left), in frame pixels.
 */
object NativeCornerDetector {
    fun getCornersFromMat(cornersMat: Mat, corners: ArrayList<Point>) {
        if (cornersMat.empty()) throw IllegalArgumentException("no corners")
        val values = cornersMat.reshape(1, 1)
        for (i in 0 until values.cols() - 1 step 2) {
            corners.add(Point(values.get(0, i)[0], values.get(0, i + 1)[0]))
        }
    }
}
