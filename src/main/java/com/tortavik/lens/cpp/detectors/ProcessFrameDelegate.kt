/*
 * Runs camera frames through a frame detector and turns its integer result codes into callbacks.
 * Each frame is copied into a direct buffer and passed to the detector, and the call is timed and
 * written to both the logger and the exported logs. In plain mode, codes are matched against
 * FrameResult ordinals and lead to error or corner-detected callbacks on the listener. In
 * auto-capture mode, codes are matched against AutoCaptureState ordinals and drive the
 * auto-capture listener and the strategy. Once auto-capture reaches Done, the shared state makes
 * every later auto-capture frame return early.
 */
package com.tortavik.lens.cpp.detectors

import com.tortavik.lens.cpp.__common.timeMessage
import com.tortavik.lens.cpp.__common.toByteBuffer
import com.tortavik.lens.cpp.detectors.models.AutoCaptureState
import com.tortavik.lens.cpp.detectors.models.FrameResult
import com.tortavik.lens.cpp.interfaces.ExportLogs
import com.tortavik.lens.cpp.interfaces.Logger
import java.io.IOException
import java.nio.ByteBuffer
import org.json.JSONException
import org.opencv.core.Mat

class ProcessFrameDelegate constructor(
    private val detector: FrameDetector,
    private val logger : Logger,
    private val exportLogs: ExportLogs,
    private val strategy: AutoCaptureStrategy,
    private val listener: DetectorListener,
    private val autoCaptureListener: AutoCaptureListener
) {

    /**
     * Gets the frame size on every waiting frame, and gets autoCaptureDone once per delegate,
     * because frames are skipped after Done.
     */
    interface AutoCaptureStrategy {
        fun autoCaptureWaiting(width: Int, height: Int)
        @Throws(IOException::class, JSONException::class)
        fun autoCaptureDone()
    }

    companion object {
        private const val TAG = "ProcessFrameDelegate"
    }

    /**
     * Starts at Waiting, and within this class only complete() changes it, setting it to Done. It
     * is internal, so code in the same module can read or set it.
     */
    internal var autoCaptureState: AutoCaptureState = AutoCaptureState.Waiting

    fun processFrame(byteArray: ByteArray, width: Int, height: Int) {
        val buffer = byteArray.toByteBuffer()
        handleFrameResult(buffer, width, height)
    }

    @Throws(IOException::class, JSONException::class)
    fun processFrameWithAutoCapture(byteArray: ByteArray, width: Int, height: Int) {
        val buffer = byteArray.toByteBuffer()
        handleAutoCaptureFrame(buffer, width, height)
    }

    private fun handleFrameResult(buffer: ByteBuffer, width: Int, height: Int) {
        val result = runFrame(buffer, width, height)
        // Codes are matched against enum ordinals, so the detector's values must follow the
        // declaration order of FrameResult. A code that matches no ordinal produces no callback.
        when {
            result == FrameResult.FastModelFalse.ordinal -> notifyError("FastModelFalse")
            result == FrameResult.OpenCVFalse.ordinal -> notifyError("OpenCVFalse")
            result == FrameResult.DocumentNotDetectedError.ordinal -> notifyError("DocumentNotDetectedError")
            result == FrameResult.NormalModelFalse.ordinal -> notifyError("NormalModelFalse")
            result == FrameResult.NormalModelTrue.ordinal -> notifyCornersDetected("NormalModelTrue", width, height)
            result == FrameResult.FastModelTrue.ordinal -> notifyCornersDetected("FastModelTrue", width, height)
            result == FrameResult.OpenCVTrue.ordinal -> notifyCornersDetected("OpenCVTrue", width, height)
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun handleAutoCaptureFrame(buffer: ByteBuffer, width: Int, height: Int) {
        // After Done, frames are dropped before they reach the detector.
        if (autoCaptureState == AutoCaptureState.Done) return

        val result = runAutoCaptureFrame(buffer, width, height)
        // For example, a result equal to AutoCaptureState.Done.ordinal calls complete(), and the
        // next frame then returns at the check above.
        when {
            result == AutoCaptureState.ErrorDocumentNotDetected.ordinal -> notifyAutoCaptureError("ErrorDocumentNotDetected")
            result == AutoCaptureState.NoModelDetected.ordinal -> notifyAutoCaptureError("NoModelDetected")
            result == AutoCaptureState.Waiting.ordinal -> notifyWaiting(width, height)
            result == AutoCaptureState.Done.ordinal -> complete()
        }
    }

    private fun runFrame(buffer: ByteBuffer, width: Int, height: Int) : Int {
        val start = System.currentTimeMillis()
        val result = detector.processFrame(buffer, width, height)
        val end = System.currentTimeMillis()
        // The result code is part of the message, for example "processFrameCpp (result=2) took 15
        // milliseconds".
        val message = timeMessage("processFrameCpp (result=$result)", start, end)
        logger.d(TAG, message)
        exportLogs.appendLog(message)
        return result
    }

    private fun runAutoCaptureFrame(buffer: ByteBuffer, width: Int, height: Int) : Int {
        val start = System.currentTimeMillis()
        val result = detector.processFrameWithAutoCapture(buffer, width, height)
        val end = System.currentTimeMillis()
        val message = timeMessage("processFrameAutoCaptureCpp (result=$result)", start, end)
        logger.d(TAG, message)
        exportLogs.appendLog(message)
        return result
    }

    @Throws(IOException::class, JSONException::class)
    private fun complete() {
        logger.d(TAG, "Done")
        // The state is set before strategy.autoCaptureDone() runs, so later frames are still
        // skipped even if that call throws.
        autoCaptureState = AutoCaptureState.Done
        strategy.autoCaptureDone()
    }

    private fun notifyAutoCaptureError(message: String) {
        logger.d(TAG, message)
        autoCaptureListener.onError(message)
    }

    private fun notifyWaiting(width: Int, height: Int) {
        logger.d(TAG, "Waiting")
        // The listener and the strategy are both told on every waiting frame, not only on the
        // first one.
        autoCaptureListener.onWaiting()
        strategy.autoCaptureWaiting(width, height)
    }

    private fun notifyCornersDetected(message: String, width: Int, height: Int) {
        logger.d(TAG, message)
        // A fresh Mat is passed to detector.getRect and then to the listener; this class neither
        // keeps nor releases it.
        val matrix = Mat()
        detector.getRect(matrix)
        listener.onCornersDetected(matrix, width, height)
    }

    private fun notifyError(message: String) {
        logger.d(TAG, message)
        listener.onError(message)
    }
}
