/*
 * Scores a Mat for blur with a native detector built from a model loaded through the model loader.
 * When the model path returns -1, it falls back to a second native score. Every detection uses the
 * handle created at construction, until close() releases it. Each call is timed with
 * DurationTracker and logged to both exported logs and the logger.
 */
package com.tortavik.lens.cpp.detectors.blur

import com.tortavik.lens.cpp.ExportLogsCpp
import com.tortavik.lens.cpp.__common.timeMessage
import com.tortavik.lens.cpp.detectors.NativeLibLoader
import com.tortavik.lens.cpp.interfaces.ExportLogs
import com.tortavik.lens.cpp.interfaces.Logger
import com.tortavik.lens.cpp.tensorflow.ModelType
import com.tortavik.lens.cpp.tensorflow.TensorFlowModelLoader
import com.tortavik.lens.helpers.models.DurationTracker
import com.tortavik.lens.helpers.models.TimingMetric
import java.nio.ByteBuffer
import org.opencv.core.Mat

internal class BlurDetector constructor(
    secretKey: String?,
    loader: TensorFlowModelLoader,
    private val exportLogs: ExportLogs,
    private val logger: Logger
) : NativeLibLoader() {

    companion object {
        private const val TAG = "BlurHelper"
    }

    /**
     * Zero means there is no native detector. close() releases only positive handles and then
     * resets the value to zero, so a second close does nothing.
     */
    private var nativeHandle: Long = 0L
    private var blurModel: TensorFlowModelLoader.ModelData? = null

    init {
        blurModel = try {
            loader.loadModel(ModelType.BLUR, secretKey)
        } catch(_: Exception) {
            TensorFlowModelLoader.ModelData(ByteBuffer.allocate(0), 0L)
        }
        blurModel?.let {
            nativeHandle = initBlurDetector(it.model, it.size, 0.5)
        }
    }

    fun close() {
        if (nativeHandle > 0L) {
            closeBlurDetector(nativeHandle)
        }
        nativeHandle = 0L
        blurModel = null
    }

    fun isBlurred(mat: Mat?): Pair<Boolean, Float> {
        if (mat == null) return false to 0f
        // After close() blurModel is null, so calls return not blurred with zero confidence and
        // the released handle is not used.
        if (blurModel == null) return false to 0f

        val timingMetric = TimingMetric.inferenceBlurTime
        DurationTracker.startTrackingDurationFor(timingMetric)
        val start = System.currentTimeMillis()
        var blur = detectBlur(mat.nativeObj, nativeHandle)
        var isBlurred: Boolean
        var confidence: Float
        var usedFallback = false
        // A result of -1.0 switches to the fallback score, which has no confidence, so -1 is
        // returned as the confidence.
        if (blur == -1.0){
            usedFallback = true
            blur = blurDetectionCpp(mat.nativeObj)
            isBlurred = blur <= 10 // native fallback score; low values mean blurred
            confidence = -1f
        } else {
            isBlurred = blur > 0.5
            // Confidence belongs to the chosen class. A score of 0.8 gives blurred with 0.8, a
            // score of 0.3 gives not blurred with 0.7, and exactly 0.5 counts as not blurred.
            confidence = if (isBlurred) blur.toFloat() else (1 - blur).toFloat()
        }
        val end = System.currentTimeMillis()
        DurationTracker.stopTrackingDurationFor(timingMetric)
        ExportLogsCpp.appendLog("BlurHelper blur: $blur")
        val message = timeMessage("isBlurred (blur=$blur  fallback=$usedFallback)", start, end)
        exportLogs.appendLog(message)
        logger.d(TAG, message)
        return isBlurred to confidence
    }

    private external fun initBlurDetector(model: ByteBuffer, size: Long, threshold: Double) : Long

    private external fun closeBlurDetector(handle: Long)

    private external fun blurDetectionCpp(imageMat: Long): Double

    private external fun detectBlur(imageMat: Long, handle: Long): Double
}
