package com.tortavik.lens.cpp.detectors

import java.nio.ByteBuffer
import org.opencv.core.Mat

/**
 * A native detector fed with NV21 frames. The results are FrameResult / AutoCaptureState ordinals.
 */
interface FrameDetector {
    fun processFrame(matBuffer: ByteBuffer, width: Int, height: Int): Int
    fun processFrameWithAutoCapture(matBuffer: ByteBuffer, width: Int, height: Int): Int
    fun getRect(mat: Mat)
}
