/*
 * Wraps a native fraud detector that runs an LCD model and a receipt or card fraud model for a
 * main document detector. Both models are loaded at construction, and the native detector is
 * created from them. It is then attached at once to the main detector's handle, using the receipt
 * or card attach call that matches documentType. Queries pass the stored handle to native code and
 * log how long each took, and close frees the native side and drops the model buffers.
 */
package com.tortavik.lens.cpp.detectors.documents

import com.tortavik.lens.cpp.__common.timeMessage
import com.tortavik.lens.cpp.interfaces.ExportLogs
import com.tortavik.lens.cpp.interfaces.Logger
import com.tortavik.lens.cpp.tensorflow.CardFraudModelInfo
import com.tortavik.lens.cpp.tensorflow.LcdModelInfo
import com.tortavik.lens.cpp.tensorflow.ModelData
import com.tortavik.lens.cpp.tensorflow.ReceiptModelInfo
import com.tortavik.lens.cpp.tensorflow.TensorFlowModelLoader
import com.tortavik.lens.helpers.models.DurationTracker
import com.tortavik.lens.helpers.models.TimingMetric
import java.nio.ByteBuffer

internal class FraudDetector(
    secretKey: String?,
    loader: TensorFlowModelLoader,
    private val detectorHandle: Long,
    private val exportLogs: ExportLogs,
    private val logger: Logger,
    documentType: FraudDocumentType = FraudDocumentType.RECEIPT,
    stickerSecretKey: String? = null
) {
    /**
     * A failed load is replaced by a zero-length buffer of size 0, so native initialization still
     * runs without that model.
     */
    private var lcdModel: ModelData? = try {
        loader.loadModel(LcdModelInfo, secretKey)
    } catch (_: Exception) {
        ModelData(model = ByteBuffer.allocate(0), size = 0)
    }

    private var fraudModel: ModelData? = try {
        if (documentType == FraudDocumentType.RECEIPT)
            loader.loadModel(ReceiptModelInfo, secretKey)
        else loader.loadModel(CardFraudModelInfo, stickerSecretKey)
    } catch (_: Exception) {
        ModelData(model = ByteBuffer.allocate(0), size = 0)
    }

    private var nativeHandle = initFraudDetector(
        lcdModel = lcdModel!!.model,
        lcdModelSize = lcdModel!!.size,
        fraudModel = fraudModel!!.model,
        fraudModelSize = fraudModel!!.size,
        sizeSize = 300L,
        verticalOffset = 1000,
        maxObjects = 10
    )
        .also {
            // RECEIPT, the default type, uses attachFraudDetector, and CARD uses
            // attachFraudCardDetector.
            if (documentType == FraudDocumentType.RECEIPT) attachFraudDetector(
                fraudDetectorNativeHandle = it, mainDetectorNativeHandle = detectorHandle
            ) else attachFraudCardDetector(
                fraudDetectorNativeHandle = it, mainDetectorNativeHandle = detectorHandle
            )
        }

    fun close() {
        // The handle is reset to 0, so a repeated close skips the native call.
        if (nativeHandle > 0) closeFraudDetector(nativeHandle)
        lcdModel = null
        fraudModel = null
        nativeHandle = 0
    }

    fun getDetectedObjects(): Array<Array<ObjectResult>> {
        val start = System.currentTimeMillis()

        // Asks for every class id from 0 through 90 inclusive, 91 ids in all.
        val classToCheck = (0..90 step 1).toList().toIntArray()
        val result = findObjects(classesToCheck = classToCheck, nativeHandle = nativeHandle)

        // The elapsed time, which includes the native search, goes both to the exported log and to
        // the debug logger.
        timeMessage(
            functionName = "getDetectedObjects",
            startMillis = start,
            endMillis = System.currentTimeMillis()
        ).also {
            exportLogs.appendLog(it)
            logger.d(TAG, it)
        }

        return result
    }

    fun getLCDProbabilities(): Pair<Array<Float>, Array<Float>> {
        val start = System.currentTimeMillis()

        // The DurationTracker metric covers only the native call, while the timed message below
        // also spans the tracker calls.
        DurationTracker.startTrackingDurationFor(TimingMetric.inferenceLCDTime)
        val result = findLCDProbabilities(nativeHandle = nativeHandle)
        DurationTracker.stopTrackingDurationFor(TimingMetric.inferenceLCDTime)

        timeMessage(
            functionName = "getLCDProbabilities",
            startMillis = start,
            endMillis = System.currentTimeMillis()
        ).also {
            exportLogs.appendLog(it)
            logger.d(TAG, it)
        }

        return result
    }

    private external fun findObjects(classesToCheck: IntArray, nativeHandle: Long): Array<Array<ObjectResult>>
    private external fun findLCDProbabilities(nativeHandle: Long): Pair<Array<Float>, Array<Float>>
    private external fun initFraudDetector(
        lcdModel: ByteBuffer,
        lcdModelSize: Long,
        fraudModel: ByteBuffer,
        fraudModelSize: Long,
        sizeSize: Long,
        verticalOffset: Long,
        maxObjects: Long
    ): Long

    private external fun attachFraudDetector(fraudDetectorNativeHandle: Long, mainDetectorNativeHandle: Long)
    private external fun attachFraudCardDetector(fraudDetectorNativeHandle: Long, mainDetectorNativeHandle: Long)
    private external fun closeFraudDetector(nativeHandle: Long)

    companion object {
        const val TAG = "FraudDetector"
    }

    enum class FraudDocumentType {
        CARD, RECEIPT
    }
}
