/*
 * Receives detected corners with the frame size, or an error message.
 */
package com.tortavik.lens.cpp.detectors

import org.opencv.core.Mat

interface DetectorListener {
    fun onCornersDetected(corners: Mat, width: Int, height: Int)
    fun onError(message: String)
}
