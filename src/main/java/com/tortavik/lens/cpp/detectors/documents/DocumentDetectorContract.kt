/*
 * Adds document operations to FrameDetector: cropping between Mats given by native addresses with
 * probability arrays and a rotation switch, plus auto-capture progress, a blur check, fraud
 * results, soft binarization and close.
 */
package com.tortavik.lens.cpp.detectors.documents

import com.tortavik.lens.cpp.detectors.FrameDetector
import org.opencv.core.Mat

internal interface DocumentDetectorContract : FrameDetector {
    fun close()
    fun cropDocument(inputAddress: Long, outputAddress1: Long, outputAddress2: Long, outputAddress3: Long,
                     outputProbabilities: FloatArray, outputRotationProbabilities: FloatArray, rotationEnabled: Boolean): Int
    fun getAutoCaptureProgress(): Float
    fun isBlurred(mat: Mat?): Pair<Boolean, Float>
    fun getDetectedObjects(): Array<Array<ObjectResult>>
    fun getLCDProbabilities(): Pair<Array<Float>, Array<Float>>
    fun softBinarizationItself(nativeHandle: Long)
}
