/*
 * Turns camera frames, photos and imported images into detector overlays, cropped and saved pages,
 * and stitched long receipts. handleMessage unpacks each message into ImageProcessorParams and
 * routes it by code. Live frames go to a cached DocumentDetector or CardDetector, which call back
 * into this class as listener; those callbacks redraw callback.box and post refreshes to the main
 * thread. Photos and imports go through processStill, which crops, records its findings in
 * preferences through storeFindings and saves pages, and then through report, which hands the file
 * names to the callback. Long receipts keep state across messages in stitched, lastStitchFrame and
 * stitchedFrames: start clears it, each stitch message appends to it, and end crops, reports and
 * clears it again.
 */
package com.tortavik.lens.opencv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.tortavik.lens.cpp.GpuInfo
import com.tortavik.lens.cpp.detectors.AutoCaptureListener
import com.tortavik.lens.cpp.detectors.DetectorListener
import com.tortavik.lens.cpp.detectors.cards.CardDetector
import com.tortavik.lens.cpp.detectors.documents.DocumentDetector
import com.tortavik.lens.cpp.detectors.models.DetectorSettings
import com.tortavik.lens.extrahelpers.BoxOverlayDrawer
import com.tortavik.lens.extrahelpers.DocumentImageSaver
import com.tortavik.lens.extrahelpers.DocumentJsonHelper
import com.tortavik.lens.extrahelpers.MatConverter
import com.tortavik.lens.extrahelpers.VideoWriterHelper
import com.tortavik.lens.extrahelpers.barcode.BarcodeDetector
import com.tortavik.lens.extrahelpers.barcode.BarcodeResult
import com.tortavik.lens.helpers.CaptureCallback
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.FrameData
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.preferences.AppPreferences
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc

/**
 * The image processor. It runs on a worker looper and handles what the capture, gallery, upload and screenshot
 * screens send (message codes below), with the detectors and croppers of cpp/ and OpenCV. Results go to callback on
 * the main thread; after every message the callback's busy flag is reset, so the next frame is accepted.
 *
 * Live frames (NV21 FrameData): 1 document, 4 credit card, 11 check, 13 code, 15 W2, 17 W9, 19 card-like,
 * 20 barcodes, 23 bank statements. Captured photos (JPEG FrameData): 2 receipt and every type without its own code,
 * 5 credit or business card, 12, 14, 16, 18, 21, 24 as the live codes above plus one. Imports: 3 (bitmap list, one
 * bitmap, or a bare Bitmap), 22 one browsed image. Long receipt: 9 start, 7 preview, 8 stitch a frame, 10 end.
 */
class ProcessingHandler(looper: Looper, private val callback: CaptureCallback) :
    Handler(looper), DetectorListener, AutoCaptureListener {

    /**
     * CaptureFragment.Orientation.value of the device: 0 portrait, 1 upside down, 2 landscape right, 3 landscape
     * left. Captured photos are turned upright by it.
     */
    var orientation = 0

    /**
     * Read through callback on each access, so the detectors and savers use whatever context the
     * callback holds at that moment.
     */
    private val context: Context get() = callback.context
    /**
     * Each access builds a new AppPreferences; storeFindings takes one instance into a local
     * before setting several values.
     */
    private val preferences get() = AppPreferences(context)
    private val settings get() = TortavikLensHelper.settings
    /**
     * onMain posts through this handler so that the callback's view updates run on the main thread
     * while processing stays on the worker looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val exportLogs = LogSinkImpl()
    private val logger = LogWriterImpl()
    /**
     * Created on first use and kept between frames; closeDetectors drops both, so the next use
     * builds them afresh with the settings current at that time.
     */
    private var documentDetector: DocumentDetector? = null
    private var cardDetector: CardDetector? = null
    /**
     * Records which kind cardDetector was built for; asking for the other kind closes it and
     * builds a new one.
     */
    private var cardDetectorIsCreditCard = false
    /**
     * Set by each live-frame handler before its detector runs, so onCornersDetected draws the box
     * in the style of the current mode.
     */
    private var detectorMode: DetectorMode? = null
    /**
     * Long-receipt state: stitched is the image built so far and lastStitchFrame the frame last
     * appended, both owned here and released by startStitching.
     */
    private var stitched: Mat? = null
    private var lastStitchFrame: Mat? = null
    private var stitchedFrames = 0
    /**
     * Set by message 7; zero or less turns off both the stitching preview and the previews sent
     * after each stitched frame.
     */
    private var stitchPreviewWidth = 0

    init {
        // OpenCV's native library has to be loaded before any Mat below is made.
        OpenCVLoader.initDebug()
        GpuSupportCallback(context)(GpuInfo.checkOpenCLInformation().isGPUSupported)
        UploadLogsCallback(settings.saveLogsIsOn)
    }

    override fun handleMessage(msg: Message) {
        // A message may carry either ImageProcessorParams or a bare Bitmap; the bare Bitmap is
        // wrapped so that every branch reads the same params.
        val params = msg.obj as? ImageProcessorParams ?: ImageProcessorParams(bitmap = msg.obj as? Bitmap)
        try {
            when (msg.what) {
                // These codes share the document detector and differ only in the DetectorMode that
                // modeOf gives, which styles the drawn box.
                1, 11, 13, 15, 17, 23 -> processDocumentFrame(params.frame!!, params.isAutoCapture, modeOf(msg.what))
                // Code 4 is the credit card; 19 runs the card detector in its non-credit mode,
                // which uses the business-card auto-capture.
                4, 19 -> processCardFrame(params.frame!!, msg.what == 4)
                20 -> processBarcodesFrame(params.frame!!)
                2, 5, 12, 14, 16, 18, 21, 24 -> processPhoto(params)
                3, 22 -> processImports(params, msg.what)
                7 -> previewStitching(params.frame!!)
                8 -> stitchFrame(params.frame!!)
                9 -> startStitching()
                10 -> endStitching()
            }
        } catch (e: Exception) {
            // A failed live frame is only logged, so the preview keeps running; an error reaches
            // the screen only for messages without a frame, such as imports, and for the codes in
            // PHOTO_CODES.
            Logger.e(TAG, "Processing message ${msg.what} failed: ${e.message}")
            ExportLogsHelper.appendLog("ImageProcessor error on ${msg.what}: ${e.message}")
            if (params.frame == null || msg.what in PHOTO_CODES) onMain { callback.onImageProcessingError() }
        }
        // Runs whether the message succeeded or failed, so one bad frame never leaves the screen
        // waiting; since the main handler runs posts in order, it comes after the results this
        // message has already posted.
        onMain { callback.setImageProcessorBusy(false) }
    }

    /**
     * Releases everything this handler holds: both detectors, the stitching Mats (startStitching
     * doubles as the reset) and the log video writer.
     */
    fun closeAll() {
        closeDetectors()
        startStitching()
        VideoWriterHelper.closeVideoWriter()
    }

    private fun closeDetectors() {
        documentDetector?.close()
        documentDetector = null
        cardDetector?.close()
        cardDetector = null
    }

    private fun onMain(action: () -> Unit) {
        mainHandler.post(action)
    }

    /**
     * Maps a live document code to its detector mode; 1 and any code not listed give
     * DocumentDetectorMode.
     */
    private fun modeOf(what: Int) = when (what) {
        11 -> DetectorMode.CheckDetectorMode
        13 -> DetectorMode.OCRDetectorMode
        15 -> DetectorMode.W2DetectorMode
        17 -> DetectorMode.W9DetectorMode
        23 -> DetectorMode.BankStatementsMode
        else -> DetectorMode.DocumentDetectorMode
    }

    /**
     * Builds the detector from the current settings only when none is cached, so setting changes
     * reach it only after closeDetectors. This class is passed twice, as detector listener and as
     * auto-capture listener.
     */
    private fun documentDetector(): DocumentDetector = documentDetector ?: DocumentDetector(
        DetectorSettings(
            secretKey = preferences.cropModelKey,
            gpuEnabled = TortavikLensHelper.deviceSupportGPU(),
            isFraudDetectionOn = settings.fraudDetectionIsOn,
            autoRotateIsOn = settings.autoRotateIsOn,
            softBinarizationIsOn = settings.softBinarizationIsOn,
            framesToFinish = FRAMES_TO_FINISH,
            autoSkewCorrectionIsOn = settings.autoSkewCorrectionIsOn,
            autoCaptureMarginRatio = settings.autoCaptureMarginRatio,
            cleanBorderIsOn = settings.cleanBorderIsOn,
            autoCaptureIsOn = settings.autoCaptureIsOn,
            dewarpingIsOn = settings.dewarpingIsOn
        ), context, exportLogs, logger, this, this
    ).also { documentDetector = it }

    /**
     * Example: a credit card detector is cached and a business card request arrives; the flag
     * differs, so the old detector is closed and a business one is built and cached.
     */
    private fun cardDetector(isCreditCard: Boolean): CardDetector {
        cardDetector?.takeIf { cardDetectorIsCreditCard == isCreditCard }?.let { return it }
        cardDetector?.close()
        cardDetectorIsCreditCard = isCreditCard
        return CardDetector(
            DetectorSettings(
                secretKey = preferences.cropCardModelKey,
                // The LCD model is the documents' one, under their key
                secretFraudKey = preferences.cropModelKey,
                gpuEnabled = TortavikLensHelper.deviceSupportGPU(),
                isFraudDetectionOn = settings.fraudDetectionIsOn,
                autoRotateIsOn = settings.autoRotateIsOn,
                isCreditCard = isCreditCard,
                creditCardMarginTop = settings.creditCardMarginTop,
                creditCardMarginBottom = settings.creditCardMarginBottom,
                creditCardAutoCaptureMode = settings.creditCardAutoCaptureMode.ordinal
            ), context, exportLogs, logger, this, this
        ).also { cardDetector = it }
    }

    /**
     * The log video gets every live frame, when the settings ask for it.
     */
    private fun frameMat(frame: FrameData): Mat {
        // The returned Mat belongs to the caller, which has to release it.
        val mat = MatConverter.getMatFromFrame(frame)
        VideoWriterHelper.initVideoWriter(frame.width.toDouble(), frame.height.toDouble(), frame.frameRate.toDouble(), context)
        VideoWriterHelper.saveVideoWriter(mat)
        return mat
    }

    private fun processDocumentFrame(frame: FrameData, autoCapture: Boolean, mode: DetectorMode) {
        detectorMode = mode
        // The Mat is made only to feed the log video; the detector reads the raw frame bytes.
        frameMat(frame).release()
        if (autoCapture) documentDetector().processFrameWithAutoCapture(frame.data, frame.width, frame.height)
        else documentDetector().processFrame(frame.data, frame.width, frame.height)
    }

    private fun processCardFrame(frame: FrameData, isCreditCard: Boolean) {
        detectorMode = DetectorMode.CardDetectorMode
        frameMat(frame).release()
        val detector = cardDetector(isCreditCard)
        when {
            // With hands-free capture off, the detector only reports corners; with it on, credit
            // cards and other cards use different auto-capture calls.
            !preferences.handsFreeDocumentCapture -> detector.processFrame(frame.data, frame.width, frame.height)
            isCreditCard -> detector.processFrameWithAutoCapture(frame.data, frame.width, frame.height)
            else -> detector.processFrameWithBusinessAutoCapture(frame.data, frame.width, frame.height)
        }
    }

    private fun processBarcodesFrame(frame: FrameData) {
        detectorMode = DetectorMode.BarcodesDetectorMode
        val mat = frameMat(frame)
        val bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        // matToBitmap copies the pixels into the bitmap, so the Mat can be released right after.
        Utils.matToBitmap(mat, bitmap)
        mat.release()
        BarcodeDetector.detect(bitmap) { barcodes ->
            callback.box.clear()
            // The overlay is emptied just above, so it shows only this frame's barcodes.
            barcodes.forEach { BoxOverlayDrawer.drawBarcodeBox(it.cornerPoints, callback, frame.width, frame.height) }
            onMain { callback.onRefreshBoxView() }
        }
    }

    override fun onCornersDetected(corners: Mat, width: Int, height: Int) {
        val points = ArrayList<Point>()
        MatConverter.getCornersFromMat(corners, points)
        // This listener releases corners once its points are copied out.
        corners.release()
        callback.box.clear()
        // Points are read in groups of four, one box each; a trailing group of fewer points is
        // dropped, so 9 points draw two boxes.
        points.chunked(4).filter { it.size == 4 }.forEach {
            BoxOverlayDrawer.drawDocumentBox(it.toTypedArray(), width, height, callback, detectorMode)
        }
        onMain { callback.onRefreshBoxView() }
    }

    /**
     * A detection error only empties the overlay; the message text is not used.
     */
    override fun onError(message: String) {
        callback.box.clear()
        onMain { callback.onRefreshBoxView() }
    }

    override fun onWaiting() {
        Logger.d(TAG, "Auto-capture waiting")
    }

    override fun onProgress(progress: Float) {
        onMain { callback.onUpdateAutoCaptureProgress(progress) }
    }

    override fun onDone() {
        onMain { callback.onAutoCapture() }
    }

    /**
     * The card Mat is released unused; as with onDone, the screen is only told to auto-capture.
     */
    override fun onCreditCardDone(card: Mat) {
        card.release()
        onMain { callback.onAutoCapture() }
    }

    /**
     * A captured photo: cropped with the detector of its type, then saved as the session's next page(s). After
     * it, the detectors start afresh, so auto-capture works again for the next page.
     */
    private fun processPhoto(params: ImageProcessorParams) {
        // A captured photo's frame holds JPEG bytes rather than NV21, so it is decoded through
        // BitmapFactory.
        val jpeg = params.frame!!.data
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        val input = Mat()
        Utils.bitmapToMat(bitmap, input)
        // Only captured photos are turned by the device orientation; imported images and stitched
        // receipts are not.
        turnUpright(input)
        val still = processStill(input, params.documentType, params.isAutoCropped)
        // Barcodes are looked for in the saved pages, that is after cropping.
        if (params.documentType == DocumentType.BARCODES) findBarcodes(still.pages)
        report(still, asList = still.pages.size > 1)
        closeDetectors()
    }

    private fun processImports(params: ImageProcessorParams, what: Int) {
        // An image is cropped when the caller asks for it or when the setting of its source is on:
        // code 22 reads the browser setting, code 3 the gallery one.
        val autoCrop = params.isAutoCropped ||
                if (what == 22) settings.autoCropBrowserIsOn else settings.autoCropGalleryIsOn
        // A bitmap list takes precedence over a single bitmap; with neither, the list is empty and
        // stills.first() below throws, which handleMessage reports as an error.
        val bitmaps = params.bitmaps ?: listOfNotNull(params.bitmap)
        val stills = bitmaps.map { bitmap ->
            val input = Mat()
            Utils.bitmapToMat(bitmap, input)
            processStill(input, params.documentType, autoCrop)
        }
        val pages = stills.flatMap { it.pages }
        // The blur result shown is that of the first blurred image, or of the first image when
        // none is blurred; for example, with two images of which only the second is blurred, the
        // second's pair is reported.
        val blur = stills.firstOrNull { it.isBlurred.first }?.isBlurred ?: stills.first().isBlurred
        // Imports given as a list are reported as a list even when it holds one bitmap; found is
        // true when any image was cropped.
        report(Still(pages, blur, stills.any { it.found }), asList = params.bitmaps != null)
    }

    private class Page(val fileName: String, val meta: JSONObject)

    private class Still(val pages: List<Page>, val isBlurred: Pair<Boolean, Float>, val found: Boolean)

    /**
     * The gallery counter grows by the page count before the result is posted; a multi-page result
     * sends parallel lists of file names and metadata, a single one only its first page.
     */
    private fun report(still: Still, asList: Boolean) {
        preferences.galleryCounter = preferences.galleryCounter + still.pages.size
        onMain {
            if (asList) {
                callback.onImageProcessingFinish(still.pages.map { it.fileName }, still.isBlurred, false, still.found,
                    still.found, still.pages.map { it.meta })
            } else {
                val page = still.pages.first()
                callback.onImageProcessingFinish(page.fileName, still.isBlurred, false, still.found, still.found, page.meta)
            }
        }
    }

    /**
     * Blur check, crop and save of one image; input is released. The crop gives up to three documents; with
     * multiple documents off only the first is kept, and without a crop the whole image is the page.
     */
    private fun processStill(input: Mat, documentType: DocumentType, autoCrop: Boolean): Still {
        // The blur check always uses the document detector, whatever the type; with the check off,
        // the pair is (false, 0).
        val isBlurred = if (settings.blurDetectionIsOn) documentDetector().isBlurred(input) else false to 0f
        // Three output Mats for up to three cropped documents and four rotation scores, one per
        // quarter turn, are filled by cropImage.
        val outputs = listOf(Mat(), Mat(), Mat())
        val rotationProbabilities = FloatArray(4)
        val cornersMat = Mat()
        // With autoCrop off, no detector runs and found is false; otherwise the crop counts as
        // found when cropImage returns a positive value. getRect is read right after the crop that
        // filled it.
        val found = autoCrop && when (documentType) {
            DocumentType.CREDIT_CARD, DocumentType.BUSINESS_CARD -> cardDetector(documentType == DocumentType.CREDIT_CARD).run {
                cropImage(input, outputs[0], outputs[1], outputs[2], FloatArray(3), rotationProbabilities)
                    .also { getRect(cornersMat) }
            }
            else -> documentDetector().run {
                cropImage(input, outputs[0], outputs[1], outputs[2], FloatArray(3), rotationProbabilities,
                    settings.autoRotateIsOn).also { getRect(cornersMat) }
            }
        } > 0
        // Corners are read even when nothing was cropped, so storeFindings always overwrites the
        // previous image's values.
        val corners = ArrayList<Point>()
        MatConverter.getCornersFromMat(cornersMat, corners)
        cornersMat.release()
        storeFindings(input, found, corners, rotationProbabilities)

        // Unfilled outputs stay empty and are skipped; the input itself becomes the page when
        // nothing was found.
        var crops = outputs.filter { !it.empty() }
        if (!found || crops.isEmpty()) crops = listOf(input)
        if (!settings.multipleDocumentsIsOn) crops = crops.take(1)
        // Each page's metadata relates its size to the whole input and its corners; the pages are
        // saved before any Mat is released below.
        val pages = crops.map { page ->
            val meta = DocumentJsonHelper.parseDocumentMeta(input.cols(), input.rows(), page.cols(), page.rows(), corners)
            Page(DocumentImageSaver.saveMat(context, page), meta)
        }
        (outputs + input).forEach { it.release() }
        return Still(pages, isBlurred, found)
    }

    /**
     * Overwrites the crop findings kept in preferences with this image's values: crop flag, size,
     * corners and detected rotation.
     */
    private fun storeFindings(input: Mat, found: Boolean, corners: ArrayList<Point>, rotationProbabilities: FloatArray) {
        val preferences = preferences
        preferences.isAutoCropped = found
        preferences.imageSize = DocumentJsonHelper.parseSize(input.size()).toString()
        preferences.corners = DocumentJsonHelper.parseCoords(corners).toString()
        // The rotation is the index of the highest score times 90; for example, scores 0.1, 0.7,
        // 0.2, 0 give index 1, so 90. When the highest score is 0, as with all zeros, 0 is stored.
        val likeliest = rotationProbabilities.indices.maxByOrNull { rotationProbabilities[it] } ?: 0
        preferences.rotationDetected = if (rotationProbabilities[likeliest] > 0f) likeliest * 90 else 0
        if (settings.fraudDetectionIsOn) {
            // Fraud scores always come from the document detector, built here if needed, even
            // after a card crop.
            val detector = documentDetector()
            val (scores, results) = detector.getLCDProbabilities()
            preferences.lcdScores = JSONArray(scores.toList()).toString()
            preferences.lcdResults = JSONArray(results.toList()).toString()
            // The object names come from the labels.json asset; without it none are stored
            try {
                preferences.detectedObjects = detector.getDetectedObjects().toString()
            } catch (e: IOException) {
                Logger.e(TAG, "No labels for the detected objects: ${e.message}")
            }
        }
    }

    /**
     * Decodes each saved page file and collects every barcode found into one JSON array, which
     * replaces BarcodeResult.barcodes.
     */
    private fun findBarcodes(pages: List<Page>) {
        val barcodes = JSONArray()
        pages.forEach { page ->
            val bitmap = BitmapFactory.decodeFile(FilesHelper.getFileByName(context, page.fileName).path)
            BarcodeDetector.detect(bitmap) { found -> found.forEach { barcodes.put(it.toJson()) } }
        }
        BarcodeResult.barcodes = barcodes
    }

    private fun turnUpright(mat: Mat) {
        // Example: orientation 2 (landscape right) turns the image 90 degrees clockwise; 0 and any
        // unknown value leave it as it is.
        when (orientation) {
            1 -> Core.rotate(mat, mat, Core.ROTATE_180)
            2 -> Core.rotate(mat, mat, Core.ROTATE_90_CLOCKWISE)
            3 -> Core.rotate(mat, mat, Core.ROTATE_90_COUNTERCLOCKWISE)
        }
    }

    /**
     * Clears all long-receipt state and releases its Mats; it also serves as the reset in closeAll
     * and after endStitching.
     */
    private fun startStitching() {
        stitched?.release()
        lastStitchFrame?.release()
        stitched = null
        lastStitchFrame = null
        stitchedFrames = 0
    }

    private fun previewStitching(frame: FrameData) {
        stitchPreviewWidth = frame.stitchPreviewWidth
        // With no width, nothing is drawn here, and stitchFrame sends no previews either.
        if (stitchPreviewWidth <= 0) return
        val mat = frameMat(frame)
        val preview = MatConverter.getScaledBitmapFromMat(mat, stitchPreviewWidth)
        mat.release()
        onMain { callback.onPreviewStitching(preview) }
    }

    /**
     * Frames come in sensor orientation, the receipt running along x: moving down the receipt brings new rows in
     * at the right. The part of the new frame right of where the last frame's right quarter is found is appended.
     */
    private fun stitchFrame(frame: FrameData) {
        val mat = frameMat(frame)
        val last = lastStitchFrame
        val total = stitched
        if (last == null || total == null) {
            // The first frame starts the image as a copy, so growing stitched in place never
            // changes lastStitchFrame, which keeps this frame.
            stitched = mat.clone()
        } else {
            // This is the last frame's right quarter; for example, with 640 columns it spans
            // columns 480 to 639 and is 160 wide.
            val strip = last.submat(0, last.rows(), last.cols() * 3 / 4, last.cols())
            val match = Mat()
            Imgproc.matchTemplate(mat, strip, match, Imgproc.TM_CCOEFF_NORMED)
            // The best match position plus the strip's width is the first column past the known
            // content; for example, a match at x 200 gives 360, so columns 360 to 639 are new.
            val newFrom = Core.minMaxLoc(match).maxLoc.x.toInt() + strip.cols()
            match.release()
            // The strip was found at the right edge, so the frame brings nothing new; it is
            // dropped, and the last frame stays the reference.
            if (newFrom >= mat.cols()) {
                mat.release()
                return
            }
            // hconcat writes into total in place and needs equal row counts, so every frame must
            // have the height of the first.
            Core.hconcat(listOf(total, mat.submat(0, mat.rows(), newFrom, mat.cols())), total)
            last.release()
        }
        // The frame just appended becomes the reference for the next one; it is released by the
        // next append or by startStitching.
        lastStitchFrame = mat
        stitchedFrames++
        val whole = stitched!!
        if (stitchPreviewWidth > 0) {
            // The preview shows one frame at stitchPreviewWidth and grows with the image; for
            // example, width 200, frames of 640 columns and 1280 stitched columns give 400.
            val preview = MatConverter.getScaledBitmapFromMat(whole, stitchPreviewWidth * whole.cols() / mat.cols())
            onMain { callback.onUpdatePreviewStitching(preview) }
        }
    }

    private fun endStitching() {
        val whole = stitched
        // Ending without any stitched frame is reported as an error.
        if (whole == null) {
            onMain { callback.onImageProcessingError() }
            return
        }
        // Cleared before processStill releases the Mat, so startStitching below does not release
        // it a second time.
        stitched = null
        // Frames lie in sensor orientation with the receipt along x; a quarter turn clockwise
        // makes it run from top to bottom.
        Core.rotate(whole, whole, Core.ROTATE_90_CLOCKWISE)
        preferences.stitchedFramesCount = stitchedFrames
        // The long receipt is not auto-cropped: the whole stitched image is saved as its one page.
        val still = processStill(whole, DocumentType.LONG_RECEIPT, false)
        startStitching()
        report(still, asList = false)
    }

    companion object {
        private const val TAG = "ImageProcessor"
        /**
         * Codes whose failure is shown to the user even when their message carries a frame.
         */
        private val PHOTO_CODES = setOf(2, 5, 10, 12, 14, 16, 18, 21, 24)

        /** Frames with the document in place before auto-capture takes the photo */
        private const val FRAMES_TO_FINISH = 5
    }
}
