/*
 * Adds card operations to FrameDetector: reading card text into a Mat, cropping one Mat into three
 * with probability and rotation probability arrays, fraud results, a business variant of
 * auto-capture, and close. CardAutoCaptureContract declares no members.
 */
package com.tortavik.lens.cpp.detectors.cards

import com.tortavik.lens.cpp.detectors.FrameDetector
import com.tortavik.lens.cpp.detectors.documents.ObjectResult
import java.nio.ByteBuffer
import org.opencv.core.Mat

interface CardDetectorContract : FrameDetector {
    fun getCardTextFrame(out: Mat): Array<String>
    fun close()
    fun cropImage(inputMat: Mat, outMat1: Mat, outMat2: Mat, outMat3: Mat, outputProbabilities: FloatArray,
                  outputRotationProbabilities: FloatArray): Int
    fun getDetectedObjects(): Array<Array<ObjectResult>>
    fun getLCDProbabilities(): Pair<Array<Float>, Array<Float>>
    fun processFrameWithAutoCaptureBusiness(matBuffer: ByteBuffer, width: Int, height: Int): Int
}

/**
 * Card auto-capture with the text models (credit cards).
 */
interface CardAutoCaptureContract
