/*
 * Callbacks of an auto-capture run: waiting, progress, corners with frame size, a finished card,
 * completion, errors.
 */
package com.tortavik.lens.cpp.detectors

import org.opencv.core.Mat

interface AutoCaptureListener {
    fun onError(message: String)
    fun onWaiting()
    fun onCornersDetected(corners: Mat, width: Int, height: Int)
    fun onCreditCardDone(card: Mat)
    fun onDone()
    fun onProgress(progress: Float)
}
