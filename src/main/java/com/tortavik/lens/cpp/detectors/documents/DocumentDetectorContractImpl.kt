/*
 * Owns the native document detector and the models it runs. The document and fast models are
 * loaded and the native detector is created during property initialization. The init block then
 * adds the fast model, an optional text model, an optional FraudDetector attached to the same
 * native handle, a BlurDetector and the auto-capture margin. Every later call passes the stored
 * nativeHandle, plus flags read from settings, to the matching external function. close releases
 * the native detector and drops the model buffers, leaving the handle at 0.
 */
package com.tortavik.lens.cpp.detectors.documents

import android.content.Context
import com.tortavik.lens.cpp.detectors.NativeLibLoader
import com.tortavik.lens.cpp.detectors.blur.BlurDetector
import com.tortavik.lens.cpp.detectors.models.DocumentDetectorSettings
import com.tortavik.lens.cpp.interfaces.ExportLogs
import com.tortavik.lens.cpp.interfaces.Logger
import com.tortavik.lens.cpp.tensorflow.DocumentModelInfo
import com.tortavik.lens.cpp.tensorflow.FastModelInfo
import com.tortavik.lens.cpp.tensorflow.ModelData
import com.tortavik.lens.cpp.tensorflow.TensorFlowModelLoader
import com.tortavik.lens.cpp.tensorflow.TextModelInfo
import org.opencv.core.Mat
import java.nio.ByteBuffer

internal class DocumentDetectorContractImpl(
    context: Context,
    exportLogs: ExportLogs,
    logger: Logger,
    private val settings: DocumentDetectorSettings
) : NativeLibLoader(), DocumentDetectorContract {
    private val modelLoader = TensorFlowModelLoader(context = context, exportLogs = exportLogs, logger = logger)
    /**
     * Properties initialize in declaration order, so both models are loaded here before
     * nativeHandle below needs the document model.
     */
    private var documentModel: ModelData? = modelLoader.loadModel(DocumentModelInfo, settings.secretKey)
    private var fastModel: ModelData? = modelLoader.loadModel(FastModelInfo, settings.secretKey)
    private var textModel: ModelData? = null
    private var fraudDetector: FraudDetector? = null
    private var blurDetector: BlurDetector? = null

    /**
     * The native detector is created from the document model with the GPU and frames-to-finish
     * settings, and every other native call on this class uses this value.
     */
    private var nativeHandle: Long =
        initDocumentDetectorCpp(
            model = documentModel!!.model,
            modelSize = documentModel!!.size,
            gpuEnabled = settings.gpuEnabled,
            framesToFinish = settings.framesToFinish
        )

    init {
        try {
            setDocumentFastModelCpp(model = fastModel!!.model, modelSize = fastModel!!.size, nativeHandle = nativeHandle)

            // The text model is loaded and handed to native code only when auto skew correction is
            // enabled; otherwise textModel stays null.
            if (settings.autoSkewCorrectionIsOn) {
                textModel = modelLoader.loadModel(TextModelInfo, settings.secretKey)
                initTextModelCpp(model = textModel!!.model, modelSize = textModel!!.size, nativeHandle = nativeHandle)
            }

            // The fraud detector is built only after nativeHandle exists, because it attaches
            // itself to this native detector.
            if (settings.isFraudDetectionOn) {
                fraudDetector = FraudDetector(
                    secretKey = settings.secretKey,
                    loader = modelLoader,
                    detectorHandle = nativeHandle,
                    exportLogs = exportLogs,
                    logger = logger
                )
            }

            blurDetector = BlurDetector(
                secretKey = settings.secretKey,
                loader = modelLoader,
                exportLogs = exportLogs,
                logger = logger
            )

            // The margin ratio is sent as given, and processFrameWithAutoCapture later checks only
            // whether it is above zero.
            setInsideCheckerCpp(settings.autoCaptureMarginRatio, nativeHandle)
        } catch (e: Exception) {
            // A model that fails to load after the native detector exists must not leak it
            close()
            throw e
        }
    }

    override fun close() {
        // The guard plus the reset to 0 below keep a second close from deleting the native
        // detector again.
        if (nativeHandle > 0) {
            deleteDocumentDetectorCpp(nativeHandle)
        }

        nativeHandle = 0

        blurDetector?.close()
        documentModel = null
        fastModel = null
        textModel = null
        fraudDetector?.close()
    }

    override fun getRect(mat: Mat) {
        getDocumentRectCpp(mat = mat.nativeObj, nativeHandle = nativeHandle)
    }

    override fun cropDocument(
        inputAddress: Long,
        outputAddress1: Long,
        outputAddress2: Long,
        outputAddress3: Long,
        outputProbabilities: FloatArray,
        outputRotationProbabilities: FloatArray,
        rotationEnabled: Boolean
    ): Int =
        cropDocumentImageCpp(
            inputMatAddress = inputAddress,
            outMatAddress1 = outputAddress1,
            outMatAddress2 = outputAddress2,
            outMatAddress3 = outputAddress3,
            outputProbabilities = outputProbabilities,
            outputRotationProbabilities = outputRotationProbabilities,
            isCleanBoard = settings.cleanBorderIsOn,
            isOneRotation = settings.autoRotateIsOn,
            isWebApp = settings.autoCaptureIsOn,
            isLowQuality = rotationEnabled,
            isAutoSkewCorrectionIsOn = settings.autoSkewCorrectionIsOn,
            isDewarpingIsOn = settings.dewarpingIsOn,
            nativeHandle = nativeHandle
        )

    /**
     * Passes the frame buffer and size to native detection and returns its Int result unchanged.
     */
    override fun processFrame(matBuffer: ByteBuffer, width: Int, height: Int): Int {
        val detectionDone = processFrameDocumentDetectorCpp(
            matBuffer = matBuffer,
            width = width,
            height = height,
            nativeHandle = nativeHandle
        )

        return detectionDone
    }

    override fun processFrameWithAutoCapture(matBuffer: ByteBuffer, width: Int, height: Int): Int {
        val detectionDone = processFrameDocumentAutoCaptureCpp(
            matBuffer = matBuffer,
            width = width,
            height = height,
            autoCaptureMarginRatioToCompare = settings.autoCaptureMarginRatio > 0,
            nativeHandle = nativeHandle
        )

        return detectionDone
    }

    override fun getAutoCaptureProgress(): Float =
        getDocumentAutoCaptureProgress(nativeHandle)

    override fun isBlurred(mat: Mat?): Pair<Boolean, Float> {
        // Without a blur detector the answer defaults to not blurred with a score of 0.
        return blurDetector?.isBlurred(mat) ?: Pair(false, 0f)
    }

    override fun getDetectedObjects(): Array<Array<ObjectResult>> {
        // With fraud detection off there is no FraudDetector, so callers get an empty outer array.
        return fraudDetector?.getDetectedObjects() ?: Array(0) { emptyArray() }
    }

    override fun getLCDProbabilities(): Pair<Array<Float>, Array<Float>> {
        // Likewise, callers get two empty arrays when fraud detection is off.
        return fraudDetector?.getLCDProbabilities() ?: Pair(emptyArray(), emptyArray())
    }


    /**
     * Called with a Mat's native address and returns nothing, so any result lands in that Mat.
     */
    override external fun softBinarizationItself(nativeHandle: Long)
    private external fun initDocumentDetectorCpp(model: ByteBuffer, modelSize: Long, gpuEnabled: Boolean, framesToFinish: Int): Long
    private external fun initTextModelCpp(model: ByteBuffer, modelSize: Long, nativeHandle: Long)
    private external fun setDocumentFastModelCpp(model: ByteBuffer, modelSize: Long, nativeHandle: Long)
    private external fun processFrameDocumentDetectorCpp(matBuffer: ByteBuffer, width: Int, height: Int, nativeHandle: Long): Int
    private external fun processFrameDocumentAutoCaptureCpp(
        matBuffer: ByteBuffer,
        width: Int,
        height: Int,
        autoCaptureMarginRatioToCompare: Boolean,
        nativeHandle: Long
    ): Int
    private external fun getDocumentRectCpp(mat: Long, nativeHandle: Long)
    private external fun cropDocumentImageCpp(
        inputMatAddress: Long,
        outMatAddress1: Long,
        outMatAddress2: Long,
        outMatAddress3: Long,
        outputProbabilities: FloatArray,
        outputRotationProbabilities: FloatArray,
        isCleanBoard: Boolean,
        isOneRotation: Boolean,
        isWebApp: Boolean,
        isLowQuality: Boolean,
        isAutoSkewCorrectionIsOn: Boolean,
        isDewarpingIsOn: Boolean,
        nativeHandle: Long
    ): Int
    private external fun deleteDocumentDetectorCpp(nativeHandle: Long)
    private external fun setInsideCheckerCpp(autoCaptureMarginRatio: Double, nativeHandle: Long)
    private external fun getDocumentAutoCaptureProgress(nativeHandle: Long): Float
}
