/*
 * Wraps a native-backed document detector for camera use. Frames go to a ProcessFrameDelegate that
 * is built with this object as its auto-capture strategy. Crop, blur, rectangle and fraud queries
 * go straight to the contract, and each crop output may then get soft binarization. The strategy
 * callbacks read corners and progress from the contract and pass them, or completion, to the
 * AutoCaptureListener. Fraud results become JSON by mapping class indices to names from the
 * labels.json asset.
 */
package com.tortavik.lens.cpp.detectors.documents

import android.content.Context
import com.tortavik.lens.cpp.detectors.AutoCaptureListener
import com.tortavik.lens.cpp.detectors.DetectorBridge
import com.tortavik.lens.cpp.detectors.DetectorListener
import com.tortavik.lens.cpp.detectors.ProcessFrameDelegate
import com.tortavik.lens.cpp.detectors.models.DocumentDetectorSettings
import com.tortavik.lens.cpp.interfaces.ExportLogs
import com.tortavik.lens.cpp.interfaces.Logger
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.core.Mat

internal class DocumentDetector(
    private val settings: DocumentDetectorSettings,
    private val context: Context,
    private val exportLogs: ExportLogs,
    private val logger: Logger,
    listener: DetectorListener,
    private val autoCaptureListener: AutoCaptureListener,
    private val detector: DocumentDetectorContract = DocumentDetectorContractImpl(context, exportLogs, logger, settings)
) : ProcessFrameDelegate.AutoCaptureStrategy, DetectorBridge {

    /**
     * The delegate gets this instance as its strategy, so it can call autoCaptureWaiting and
     * autoCaptureDone back into this class.
     */
    private val frameProcessor = ProcessFrameDelegate(detector, logger, exportLogs, this, listener, autoCaptureListener)

    override fun autoCaptureDone() {
        autoCaptureListener.onDone()
    }

    override fun autoCaptureWaiting(width: Int, height: Int) {
        // A new Mat is made on each call, and the contract fills it with the current corners
        // before it goes to the listener with the frame size.
        val corners = Mat()
        detector.getRect(mat = corners)
        val progress = detector.getAutoCaptureProgress()
        autoCaptureListener.onProgress(progress)
        autoCaptureListener.onCornersDetected(corners, width, height)

    }

    fun applySoftBinarization(inputMat: Mat) {
        if (!settings.softBinarizationIsOn) return
        // Empty Mats never reach native code, and the binarization gets the Mat's native address
        // and returns nothing.
        if (inputMat.empty()) return
        detector.softBinarizationItself(inputMat.nativeObj)
    }

    fun getRect(corners: Mat) = detector.getRect(corners)

    fun isBlurred(mat: Mat?): Pair<Boolean, Float> = detector.isBlurred(mat)

    fun cropImage(
        inputMat: Mat,
        outMat1: Mat,
        outMat2: Mat,
        outMat3: Mat,
        outputProbabilities: FloatArray,
        outputRotationProbabilities: FloatArray,
        shouldRotateOutput: Boolean
    ): Int =
        detector.cropDocument(
            inputAddress = inputMat.nativeObj,
            outputAddress1 = outMat1.nativeObj,
            outputAddress2 = outMat2.nativeObj,
            outputAddress3 = outMat3.nativeObj,
            outputProbabilities = outputProbabilities,
            outputRotationProbabilities = outputRotationProbabilities,
            rotationEnabled = shouldRotateOutput
        ).also {
            // This runs after the native crop has filled the three outputs, and the crop's Int
            // result is returned unchanged.
            applySoftBinarization(outMat1)
            applySoftBinarization(outMat2)
            applySoftBinarization(outMat3)
        }

    fun processFrame(byteArray: ByteArray, width: Int, height: Int) =
        frameProcessor.processFrame(byteArray = byteArray, width = width, height = height)

    fun processFrameWithAutoCapture(byteArray: ByteArray, width: Int, height: Int) =
        frameProcessor.processFrameWithAutoCapture(byteArray = byteArray, width = width, height = height)

    fun close() = detector.close()

    override fun getDetectedObjects(): JSONArray{
        // Labels are read from the asset on every call, and each object's class value is used as
        // an index into this array.
        val classNames = loadLabels(context)

        val result = JSONArray()

        detector.getDetectedObjects().forEach { objectResults ->

            val allObjects = JSONArray()
            objectResults.forEach{ objectResult ->

                val obj = JSONObject()
                // Each object becomes a single-key object, e.g. value 3 with score 0.8 gives
                // {label at index 3: 0.8}. An index outside the label array makes JSONArray.get
                // throw.
                obj.put(
                    classNames.get(objectResult.value).toString(),
                    objectResult.score
                )
                allObjects.put(obj)

            }
            result.put(allObjects)

        }
        return result
    }

    private fun loadLabels(context: Context): JSONArray {
        val inputStream = context.assets.open("labels.json")
        val reader = inputStream.bufferedReader(Charsets.UTF_8)
        return JSONArray(reader.use { it.readText() })
    }


    override fun getLCDProbabilities(): Pair<Array<Float>, Array<Float>> =
        detector.getLCDProbabilities()

}
