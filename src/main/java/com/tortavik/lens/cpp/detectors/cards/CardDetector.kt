/*
 * Wraps a native card detector for camera frames and reports progress to an auto-capture listener.
 * Construction copies the logs, logger and settings into CardDataHolder, which the static
 * getCardData path later reads when it has to build its own detector. Frames take one of two
 * routes: through ProcessFrameDelegate, which calls autoCaptureDone and autoCaptureWaiting back on
 * this object as its strategy, or through the business route here, which maps the native integer
 * result to AutoCaptureState. Once the state is Done, business frames are dropped. Text read at
 * capture stays in CardDataHolder until getCardData takes it and clears it.
 */
package com.tortavik.lens.cpp.detectors.cards

import android.content.Context
import android.graphics.BitmapFactory
import com.tortavik.lens.cpp.__common.timeMessage
import com.tortavik.lens.cpp.__common.toByteBuffer
import com.tortavik.lens.cpp.detectors.AutoCaptureListener
import com.tortavik.lens.cpp.detectors.DetectorListener
import com.tortavik.lens.cpp.detectors.ProcessFrameDelegate
import com.tortavik.lens.cpp.detectors.models.AutoCaptureState
import com.tortavik.lens.cpp.detectors.models.CardDetectorSettings
import com.tortavik.lens.cpp.interfaces.ExportLogs
import com.tortavik.lens.cpp.interfaces.Logger
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import java.nio.ByteBuffer

class CardDetector(
    private val settings: CardDetectorSettings,
    private val context: Context,
    private val exportLogs: ExportLogs,
    private val logger: Logger,
    listener: DetectorListener,
    private val autoCaptureListener: AutoCaptureListener,
    private val detector: CardDetectorContract= CardDetectorContractImpl(context, exportLogs, logger, settings)
    ) : ProcessFrameDelegate.AutoCaptureStrategy {

    /**
     * Passing this makes the delegate call autoCaptureDone and autoCaptureWaiting here, and the
     * business route reads and sets the delegate's autoCaptureState.
     */
    private val frameProcessor = ProcessFrameDelegate(detector, logger, exportLogs,this, listener,
        autoCaptureListener)

    init {
        // These fields are overwritten on each construction, so readCardText uses whichever
        // detector was built last.
        CardDataHolder.exportLogs = exportLogs
        CardDataHolder.logger = logger
        CardDataHolder.settings = settings
    }

    override fun autoCaptureDone() {
        // Native code fills this fresh Mat with the captured card frame, and the returned text is
        // kept for getCardData.
        val outMat=Mat()
        CardDataHolder.extractedData = detector.getCardTextFrame(outMat)
        autoCaptureListener.onCreditCardDone(outMat)
    }

    override fun autoCaptureWaiting(width: Int, height: Int) {
        val outMat = Mat()
        // The native side writes the card corners into the Mat, and they are passed on with the
        // frame size so the listener can scale them.
        detector.getRect(outMat)
        autoCaptureListener.onCornersDetected(outMat, width, height)
    }

    private fun finishCapture() {
        // Setting Done makes processFrameWithBusinessAutoCapture ignore every later frame.
        frameProcessor.autoCaptureState = AutoCaptureState.Done
        logger.d("CardDetector", "Done")
        autoCaptureListener.onDone()
    }

    private fun reportError(message: String) {
        logger.d("CardDetector", message)
        autoCaptureListener.onError(message)
    }

    fun close() {
        detector.close()
    }

    private fun processFrameTimed(buffer: ByteBuffer, width: Int, height: Int): Int {
        // Wall-clock milliseconds around the native call are formatted once, then sent to both the
        // logger and the exported logs.
        val start = System.currentTimeMillis()
        val result = detector.processFrameWithAutoCaptureBusiness(buffer, width, height)
        val duration = timeMessage("processFrameWithAutoCaptureCardDetectorCpp", start, System.currentTimeMillis())
        logger.d("CardDetector", duration)
        exportLogs.appendLog(duration)
        return result
    }

    private fun loadLabels(context: Context): JSONArray {
        // labels.json is read from the app assets on each call, and an exception is thrown if the
        // asset is missing.
        val inputStream = context.assets.open("labels.json")
        val json = inputStream.bufferedReader().use { it.readText() }
        return JSONArray(json)
    }

    private fun handleFrameResult(buffer: ByteBuffer, width: Int, height: Int) {
        // The native code is compared with enum ordinals, so its values must follow the
        // declaration order of AutoCaptureState, and any other value is ignored.
        when (processFrameTimed(buffer, width, height)) {
            AutoCaptureState.ErrorDocumentNotDetected.ordinal -> reportError("ErrorDocumentNotDetected")
            AutoCaptureState.NoModelDetected.ordinal -> reportError("NoModelDetected")
            AutoCaptureState.Waiting.ordinal -> autoCaptureWaiting(width, height)
            AutoCaptureState.Done.ordinal -> finishCapture()
        }
    }
    /**
     * Each detection group becomes its own JSON array, for example value 2 with score 0.9 gives
     * {labels[2]: 0.9}, and with fraud detection off the result is an empty array.
     */
    fun getDetectedObjects(): JSONArray {
        val detectedObjectsArray = JSONArray()
        val labels = loadLabels(context)
        for (objectArray in detector.getDetectedObjects()) {
            val objectsArray = JSONArray()
            for (objectItem in objectArray) {
                val objectJson = JSONObject()
                // The object value is used as an index into the label array, and JSONArray throws
                // if the index is out of range.
                objectJson.put(labels[objectItem.value].toString(), objectItem.score)
                objectsArray.put(objectJson)
            }
            detectedObjectsArray.put(objectsArray)
        }
        return detectedObjectsArray
    }

    fun getLCDProbabilities():Pair<Array<Float>, Array<Float>>{
        return detector.getLCDProbabilities()
    }

    fun getRect(corners: Mat) {
        detector.getRect(corners)
    }

    fun processFrame(byteArray: ByteArray, width: Int, height: Int) {
        frameProcessor.processFrame(byteArray, width, height)
    }

    fun processFrameWithAutoCapture(byteArray: ByteArray, width: Int, height: Int) {
        frameProcessor.processFrameWithAutoCapture(byteArray, width, height)
    }

    fun processFrameWithBusinessAutoCapture(byteArray: ByteArray, width: Int, height: Int) {
        if (frameProcessor.autoCaptureState == AutoCaptureState.Done) return
        val buffer: ByteBuffer = byteArray.toByteBuffer()
        handleFrameResult(buffer, width, height)
    }

    fun cropImage(inputMat: Mat, outMat1: Mat, outMat2: Mat, outMat3: Mat, outputProbabilities: FloatArray, outputRotationProbabilities: FloatArray): Int {
        return detector.cropImage(inputMat, outMat1, outMat2, outMat3, outputProbabilities, outputRotationProbabilities)
    }

    companion object {
        /**
         * The card text as JSON: what the last auto-capture read, else read now from the saved image with the last
         * card detector's settings. Each field the settings ask for, in the native order: number, date, holder
         * name, CVC.
         */
        fun getCardData(imagePath: String, context: Context): String {
            // If readCardText fails, it returns an empty array, so every enabled field is written
            // as an empty string.
            val text = CardDataHolder.extractedData ?: readCardText(imagePath, context)
            CardDataHolder.extractedData = null
            // The fields to include come from TortavikLensHelper.settings, not from the settings
            // held in CardDataHolder.
            val settings = TortavikLensHelper.settings
            val fields = listOf(
                "card_number" to settings.creditCardDetectCardNumber,
                "card_date" to settings.creditCardDetectCardDate,
                "card_holder_name" to settings.creditCardDetectCardHolderName,
                "card_cvc" to settings.creditCardDetectCardCVC
            )
            val cardData = JSONObject()
            // Positions are fixed rather than packed: with a two-entry text array and CVC enabled,
            // index 3 is missing, so card_cvc becomes "".
            fields.forEachIndexed { index, (name, isOn) ->
                if (isOn) cardData.put(name, text.getOrNull(index) ?: "")
            }
            return cardData.toString()
        }

        private fun readCardText(imagePath: String, context: Context): Array<String> {
            val settings = CardDataHolder.settings ?: return emptyArray()
            val bitmap = BitmapFactory.decodeFile(FilesHelper.getFileByName(context, imagePath).path) ?: return emptyArray()
            // OpenCV has to be initialised before a Mat is created on this path, which can run
            // without a live camera detector.
            OpenCVLoader.initDebug()
            val mat = Mat()
            Utils.bitmapToMat(bitmap, mat)
            // This loads every model again for a single read, and the `!!` relies on the logs and
            // logger having been set in CardDetector init together with the settings.
            val detector = CardDetectorContractImpl(context, CardDataHolder.exportLogs!!, CardDataHolder.logger!!, settings)
            // also frees the temporary detector and the Mat only after the text has been read, and
            // still returns that text.
            return detector.getCardText(mat).also {
                detector.close()
                mat.release()
            }
        }
    }
}
