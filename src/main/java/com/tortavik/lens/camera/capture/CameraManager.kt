/*
 * Runs a CameraX session for the capture fragment. It binds preview, frame analysis and still
 * capture to the fragment's lifecycle, sets focus, zoom and torch, and turns image data into
 * numbered messages for the fragment's image processor. Live frames go from the analyzer through
 * analyzeFrame to one send method per selected document type. A still photo from takePhoto comes
 * back through CaptureCallback into processCapturedPhoto and its crop messages. The takingPhoto
 * flag, shared with CaptureCallback, pauses frame dispatch while a still is in flight, and
 * takePhoto needs imageCapture, which is assigned only once startCamera has reached
 * bindCameraUseCases.
 */
package com.tortavik.lens.camera.capture

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.view.View

import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraUnavailableException
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.InitializationException
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.tortavik.lens.R
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.DeviceAngleHelper
import com.tortavik.lens.helpers.DialogHelper
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.EmulatorDetector
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.FrameData
import com.tortavik.lens.helpers.DisplayHelper2
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.TimeFormatter
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.events.CancelEvent
import com.tortavik.lens.helpers.models.DurationTracker
import com.tortavik.lens.helpers.models.TimingMetric

import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

import org.greenrobot.eventbus.EventBus

/**
 * Every method reads or writes the fragment's binding, preferences and processor state directly,
 * so the calls that touch the binding depend on the fragment's view being present.
 */
internal class CameraManager(private val captureFragment: CaptureFragment) {

    /**
     * Both use cases are rebuilt on every bind, so after a camera switch these fields point at the
     * new instances.
     */
    private lateinit var cameraPreview: Preview
    private lateinit var imageCapture: ImageCapture
    /**
     * Stays null until bindToLifecycle succeeds, and every camera control call goes through a safe
     * call, so focus, zoom and torch requests before then do nothing.
     */
    private var camera: Camera? = null
    /**
     * Flipped by switchCamera and forced to true when handleCameraError falls back from the back
     * camera.
     */
    private var useFrontCamera: Boolean = false
    /**
     * Set by takePhoto and cleared by startCamera or a capture error. While it is true the
     * analyzer skips document detection but still runs its brightness check.
     */
    internal var takingPhoto = false
    /**
     * A new instance is made for each device capture in takePhoto. CaptureCallback reads its angle
     * and then stops it, so it must be assigned before takePicture is called.
     */
    internal lateinit var deviceAngleHelper: DeviceAngleHelper

    /**
     * Changes only when torchMode actually reaches a camera that has a flash unit.
     */
    private var torchOn = false
    /**
     * Remembered across rebinds and applied again right after bindToLifecycle, so a switch keeps
     * the zoom. For example, 2.0 stays 2.0 after a lens change.
     */
    private var zoomRatio: Float = 1.0f
    /**
     * True only while the preview reports STREAMING. Hands-free capture uses it so frames are not
     * analysed while the stream is idle.
     */
    private var streamingActive: Boolean = false

    val isTorchOn: Boolean get() = torchOn

    /** False only once a bound camera has said it has no flash unit */
    val hasFlashUnit: Boolean get() = camera?.cameraInfo?.hasFlashUnit() != false

    /**
     * Observes the PreviewView stream state for the fragment's view lifecycle. Every emission
     * first clears streamingActive, so any state other than STREAMING, such as the idle state
     * during a rebind, stops hands-free frame analysis until the stream comes back.
     */
    @SuppressLint("RestrictedApi")
    internal fun handleCameraStreamStates() {
        captureFragment.binding.viewFinder.previewStreamState.observe(captureFragment.viewLifecycleOwner) { state ->
            streamingActive = false
            Logger.debug("TRACK_CAMERA", "CameraX -> state: $state")
            if (state.name == PreviewView.StreamState.STREAMING.name) {
                streamingActive = true
                // Compared with false so that a missing camera, which gives null, leaves the torch
                // button visible.
                if (camera?.cameraInfo?.hasFlashUnit() == false) {
                    captureFragment.binding.torchButton.visibility = View.GONE
                }
                AnimationsHelper.startFadeOutAnimation(captureFragment.binding.fadeOverlay, 150L, true)
                // Focus setup repeats on each STREAMING emission, so after a rebind it acts on the
                // newly bound camera.
                startAutoFocus()
                setupTouchFocus()
                // attachedSurfaceResolution is null until the capture use case has a surface. In
                // that case 0x0 is logged.
                val resolution = imageCapture.attachedSurfaceResolution ?: Size(0, 0)
                ExportLogsHelper.appendLog("Camera capture resolution ${resolution.width}x${resolution.height}", captureFragment.context)
            }
        }
    }

    internal fun pauseCameraAndImageProcessor() {
        // Passing null as the token removes every pending callback and message queued on
        // imageProcessor. The camera binding itself is left untouched.
        captureFragment.imageProcessor?.removeCallbacksAndMessages(null)
    }

    /**
     * Entry point for binding a camera. The default is the back camera, and switchCamera and the
     * error fallback pass other selectors.
     */
    internal fun startCamera(
        cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    ) {
        Logger.debug("TRACK_CAMERA", "CameraX -> startCamera")
        ExportLogsHelper.appendLog("CameraX -> startCamera")
        // Cleared so that frame analysis resumes after a rebind even if a capture was in progress.
        takingPhoto = false
        // Posting to the viewfinder delays the work until its message queue runs it, which gives
        // the PreviewView a chance to be laid out and offer a viewPort.
        captureFragment.binding.viewFinder.post {
            // The executor runs this one task and then ends its thread.
            Executors.newSingleThreadExecutor().apply { execute { initCameraProvider(cameraSelector) } }.shutdown()
        }
    }

    /**
     * The front or back choice alternates on each call. The zoom ratio carries over through
     * bindCameraUseCases.
     */
    internal fun switchCamera() {
        useFrontCamera = !useFrontCamera
        val selector = if (useFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        startCamera(selector)
    }

    /**
     * Runs on the single-use background thread because get() blocks until the provider is ready.
     * Binding is posted back to the main looper, since CameraX binds use cases on the main thread.
     */
    private fun initCameraProvider(cameraSelector: CameraSelector) {
        try {
            val cameraProvider = ProcessCameraProvider.getInstance(captureFragment.requireContext()).get()
            Handler(Looper.getMainLooper()).post { bindCameraUseCases(cameraProvider, cameraSelector) }
        } catch (e: Exception) {
            // A failure from get() arrives wrapped as the cause of the thrown exception, and that
            // wrapping is the shape handleCameraError inspects.
            handleCameraError(e, cameraSelector)
        }
    }

    /**
     * Builds a new preview, analysis and capture use case on each call and binds them as one group
     * to the fragment's lifecycle.
     */
    private fun bindCameraUseCases(
        cameraProvider: ProcessCameraProvider,
        cameraSelector: CameraSelector
    ) {
        cameraPreview = createPreview()
        imageCapture = ImageCapture.Builder()
            .setTargetRotation(Surface.ROTATION_90)
            .build()
        val imageAnalyzer = createImageAnalysis()
        // PreviewView gives no viewPort until it has a size. In that case the group is built
        // without one, as in the second branch below.
        var viewPort: ViewPort? = null
        captureFragment.binding.viewFinder.viewPort?.let { vPort ->
            Logger.debug("TRACK_CAMERA", "CameraX -> setViewPort as cameraPreview.viewPort")
            viewPort = vPort
        } ?: run {
            Logger.debug("TRACK_CAMERA", "CameraX -> setViewPort as empty")
        }
        // binding the viewPort fill the whole space of the preview (capture area)
        // otherwise the cameraX adjust the preview to the full screen
        val useCaseGroup = viewPort?.let {
            UseCaseGroup.Builder()
                .addUseCase(cameraPreview)
                .addUseCase(imageAnalyzer)
                .addUseCase(imageCapture)
                .setViewPort(it)
                .build()
        } ?: run {
            UseCaseGroup.Builder()
                .addUseCase(cameraPreview)
                .addUseCase(imageAnalyzer)
                .addUseCase(imageCapture)
                .build()
        }
        try {
            // Unbinding first releases the previous use cases and camera, so a switch never has
            // two cameras bound to the same lifecycle.
            cameraProvider.unbindAll()
            camera = cameraProvider.bindToLifecycle(captureFragment, cameraSelector, useCaseGroup)
            // Applies the remembered zoom to the new camera, because the binding starts from its
            // own default.
            zoomCamera(zoomRatio)
        } catch (e: Exception) {
            // Binding failures take the same fallback path as provider failures.
            handleCameraError(e, cameraSelector)
        }
    }

    /**
     * Failure with the back selector triggers one retry on the front camera. Failure with the
     * front selector never retries, so the two cannot loop. After a front failure, only a cause
     * chain ending in CameraUnavailableException produces a cancel event and an alert, and any
     * other error is only logged.
     */
    private fun handleCameraError(e: Exception, cameraSelector: CameraSelector) {
        Log.e("CameraManager", "Camera failed: ${e.message}", e)
        ExportLogsHelper.appendLog("Camera failed: ${e.message}")
        // Try switching camera if default selector fails
        if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
            useFrontCamera = true
            startCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
        } else if (e.cause is InitializationException && (e.cause as InitializationException).cause is CameraUnavailableException) {
            // Subscribers of CancelEvent receive this object with status failed and error
            // camera_unavailable.
            val errorJson = JSONObject().apply {
                put("package_id", "")
                put("status", "failed")
                put("error", "camera_unavailable")
            }
            // Posted to the main looper because this method can run on the background executor,
            // and both the dialog and the subscribers expect the main thread.
            Handler(Looper.getMainLooper()).post {
                EventBus.getDefault().post(CancelEvent(errorJson))
                // The dialog text prefers the innermost cause's message and falls back to the
                // outer exception's message.
                DialogHelper.showAlert(captureFragment.requireContext(),
                    captureFragment.getString(R.string.tortavik_lens_no_camera_found),
                    e.cause?.cause?.localizedMessage ?: e.localizedMessage)
            }
        }
    }

    /**
     * Picks the CameraX ratio nearest to the screen's long side divided by its short side. For
     * example, 1080x2340 gives about 2.17, which is 0.39 from 16:9 and 0.83 from 4:3, so the
     * result is 16:9. A 1536x2048 screen gives 1.33 and picks 4:3.
     */
    private fun getPreviewAspectRatio(): Int {
        captureFragment.activity?.let { activity ->
            val rotatedWidth: Int = DisplayHelper2.getScreenWidth(activity)
            val rotatedHeight: Int = DisplayHelper2.getScreenHeight(activity)
            val previewRatio = max(rotatedWidth, rotatedHeight).toDouble() / min(rotatedWidth, rotatedHeight).toDouble()
            // A ratio exactly halfway between the two chooses 4:3, because the comparison is less
            // than or equal.
            return if (abs(previewRatio - 4.0 / 3.0) <= abs(previewRatio - 16.0 / 9.0)) {
                AspectRatio.RATIO_4_3
            } else {
                AspectRatio.RATIO_16_9
            }
        }
        // Reached only when the fragment has no activity.
        return AspectRatio.RATIO_16_9
    }

    /**
     * Tap-to-focus. The factory is sized to the view in pixels, so a tap at 540,960 in a 1080x1920
     * view becomes the normalized centre point 0.5,0.5.
     */
    private fun setupTouchFocus() {
        captureFragment.binding.viewFinder.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val factory = SurfaceOrientedMeteringPointFactory(
                    captureFragment.binding.viewFinder.width.toFloat(),
                    captureFragment.binding.viewFinder.height.toFloat()
                )
                val point = factory.createPoint(event.x, event.y)

                try {
                    // disableAutoCancel keeps this focus region until another focus action
                    // replaces it, unlike the 3-second centre focus set when streaming starts.
                    val action = FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                        .disableAutoCancel()
                        .build()

                    camera?.cameraControl?.startFocusAndMetering(action)
                } catch (e: CameraInfoUnavailableException) {
                    Logger.error("TRACK_CAMERA", "Can't do manual focus", e)
                }
            }
            // Called for every touch event, not only ACTION_DOWN. Its return value is the
            // listener's result, so it decides whether the event counts as consumed.
            captureFragment.binding.viewFinder.performClick()
        }
    }

    /**
     * The ratio is stored even when no camera is bound, and bindCameraUseCases applies it after
     * the next successful bind.
     */
    fun zoomCamera(zoomRatio: Float) {
        this.zoomRatio = zoomRatio
        this.camera?.cameraControl?.setZoomRatio(zoomRatio)
    }

    private fun startAutoFocus() {
        // A 1x1 factory makes 0.5,0.5 the centre of the frame whatever the view size is.
        val factory = SurfaceOrientedMeteringPointFactory(1f, 1f)
        val point = factory.createPoint(0.5f, 0.5f)

        try {
            val action = FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                .setAutoCancelDuration(3, TimeUnit.SECONDS)
                .build()
            camera?.cameraControl?.startFocusAndMetering(action)
        } catch (e: CameraInfoUnavailableException) {
            Logger.error("TRACK_CAMERA", "Can't do auto focus", e)
        }
    }

    /**
     * Does nothing when no camera is bound or the camera has no flash unit, and torchOn is left
     * unchanged in both cases.
     */
    fun torchMode(turnOn: Boolean) {
        camera?.let { camera ->
            if (camera.cameraInfo.hasFlashUnit()) {
                camera.cameraControl.enableTorch(turnOn)
                torchOn = turnOn
            }
        }
    }

    internal fun takePhoto() {
        // Set first so the analyzer stops sending detection frames for the rest of this capture.
        takingPhoto = true

        // Shows the current preview frame as a frozen image over the viewfinder while the capture
        // runs. CaptureCallback hides it again on error.
        captureFragment.binding.photoPreview.setImageBitmap(captureFragment.binding.viewFinder.bitmap)
        captureFragment.binding.photoPreview.visibility = View.VISIBLE
        // The timer started here is stopped by CaptureCallback.onError when a capture fails.
        DurationTracker.startTrackingDurationFor(TimingMetric.deviceProcessingTime)
        captureFragment.holderActivity?.showProgress()

        // On an emulator the preview bitmap stands in for ImageCapture. It is compressed to JPEG
        // at quality 100 and goes straight to processCapturedPhoto with the bitmap's own width and
        // height, so no angle is recorded and no callback runs.
        if (EmulatorDetector.isProbablyRunningOnEmulator()) {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val bmp = captureFragment.binding.viewFinder.bitmap
            if (bmp != null) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                logPhotoProcessingTime()
                processCapturedPhoto(byteArrayOutputStream.toByteArray(), bmp.width, bmp.height)
            }
        } else {
            val context = captureFragment.context ?: return
            // A fresh helper starts listening at capture time. CaptureCallback reads the angle
            // once the image arrives and then stops it.
            deviceAngleHelper = DeviceAngleHelper(context)
            deviceAngleHelper.startListening()

            // Setup image capture listener which is triggered after photo has been taken
            imageCapture.takePicture(ContextCompat.getMainExecutor(context), CaptureCallback(captureFragment, this, context))
        }
    }

    /**
     * Logs the seconds elapsed since startTimeForProcess, then restarts that clock. For example, a
     * start 2500 ms ago logs 2.5, and the next call measures from this moment.
     */
    internal fun logPhotoProcessingTime() {
        val endTimeForProcess = (System.currentTimeMillis() - captureFragment.startTimeForProcess).toDouble() / 1000
        captureFragment.startTimeForProcess = System.currentTimeMillis()
        ExportLogsHelper.appendLog("Taking a photo to process - Finished, time in seconds: ${TimeFormatter.format(endTimeForProcess, 1)}", captureFragment.holderActivity?.application)
        Logger.debug("PHOTO_PROCESS", "Taking a photo to process - Finished, time in seconds: ${TimeFormatter.format(endTimeForProcess, 1)}")
    }

    /**
     * Uses the same ratio as the analysis use case, so analysed frames and the on-screen preview
     * come from matching framing.
     */
    private fun createPreview(): Preview {
        val preview = Preview.Builder()
            .setTargetAspectRatio(getPreviewAspectRatio())
            .setTargetRotation(Surface.ROTATION_0)
            .build()

        // Connects the preview to the PreviewView's surface, which is also where
        // handleCameraStreamStates watches the stream state.
        preview.setSurfaceProvider(captureFragment.binding.viewFinder.surfaceProvider)
        return preview
    }

    /**
     * Frames are delivered in YUV_420_888 to FrameAnalyzer on the fragment's cameraExecutor, not
     * on the main thread. This is why the torch call below is posted to the UI thread.
     */
    private fun createImageAnalysis(): ImageAnalysis {
        val imageAnalyzer =
            ImageAnalysis.Builder()
                .setTargetAspectRatio(getPreviewAspectRatio())
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .setTargetRotation(Surface.ROTATION_0).build()
        imageAnalyzer.setAnalyzer(captureFragment.cameraExecutor, FrameAnalyzer { bytes, width, height ->
            if (captureFragment.preferences.autoLightDetection) {
                // Masking with 0xFF reads each signed byte as 0 to 255, so a byte of -1 counts as
                // 255. The average uses integer division: for example, bytes 100, 110, 90 and 104
                // sum to 404 and average 101, which is under 105 and turns the torch on.
                val brightness = bytes.sumOf { it.toInt() and 0xFF }
                val averageBrightness = brightness / bytes.size
                // This check can only switch the torch on, and it repeats on each dark frame while
                // the setting is enabled.
                if (averageBrightness < 105) captureFragment.activity?.runOnUiThread { torchMode(true) }
            }
            if (!takingPhoto) {
                analyzeFrame(bytes, width, height)
            }
        })
        return imageAnalyzer
    }

    /**
     * A frame is dispatched only when the processor is idle, the scan indicator is showing and
     * auto detect-and-crop is on. With hands-free capture enabled, the preview must also be
     * streaming.
     */
    private fun analyzeFrame(bytes: ByteArray, width: Int, height: Int) {
        if (!captureFragment.imageProcessorBusy &&
            captureFragment.binding.scanIndicator.visibility == View.VISIBLE &&
            captureFragment.preferences.autoDocumentDetectCrop &&
            (!captureFragment.preferences.handsFreeDocumentCapture || streamingActive)) {
            processFrameByDocumentType(bytes, width, height)
        }
    }

    private fun processFrameByDocumentType(bytes: ByteArray, width: Int, height: Int) {
        // Marked busy before any message is sent, so frames arriving in the meantime fail the
        // check in analyzeFrame and are dropped until the busy flag is cleared.
        captureFragment.setImageProcessorBusy(true)
        when (captureFragment.documentTypeSelected) {
            CaptureFragment.CaptureDocumentType.RECEIPT -> sendDocumentMessage(bytes, width, height, DocumentType.RECEIPT)
            CaptureFragment.CaptureDocumentType.BILL -> sendDocumentMessage(bytes, width, height, DocumentType.BILL)
            CaptureFragment.CaptureDocumentType.OTHER -> sendDocumentMessage(bytes, width, height, DocumentType.OTHER)
            CaptureFragment.CaptureDocumentType.CREDIT_CARD -> sendCreditCardMessage(bytes, width, height)
            CaptureFragment.CaptureDocumentType.CHECK -> sendCheckMessage(bytes, width, height)
            CaptureFragment.CaptureDocumentType.LONG_RECEIPT -> processStitching(bytes, width, height)
            CaptureFragment.CaptureDocumentType.ANY_DOCUMENT -> {
                // ANY_DOCUMENT follows the global processing mode and sends either a document
                // message or a business card message.
                when (TortavikLensHelper.settings.cameraProcessingMode) {
                    TortavikLensSettings.CameraProcessingMode.Document -> sendDocumentMessage(bytes, width, height, DocumentType.ANY_DOCUMENT)
                    TortavikLensSettings.CameraProcessingMode.Card -> sendBusinessCardMessage(bytes, width, height)
                    else -> {}
                }
            }
            CaptureFragment.CaptureDocumentType.BANK_STATEMENTS -> sendBankStatementsMessage(bytes, width, height)
            CaptureFragment.CaptureDocumentType.W2 -> sendW2Message(bytes, width, height)
            CaptureFragment.CaptureDocumentType.W9 -> sendW9Message(bytes, width, height)
            CaptureFragment.CaptureDocumentType.CODE -> sendCodeMessage(bytes, width, height)
            CaptureFragment.CaptureDocumentType.BARCODES -> sendBarcodesMessage(bytes, width, height)

            // These card-like and form types all share the business card message and its
            // DocumentType.
            CaptureFragment.CaptureDocumentType.BUSINESS_CARD,
            CaptureFragment.CaptureDocumentType.INSURANCE_CARD,
            CaptureFragment.CaptureDocumentType.DRIVER_LICENSE,
            CaptureFragment.CaptureDocumentType.PASSPORT,
            CaptureFragment.CaptureDocumentType.NUTRITION_FACTS,
            CaptureFragment.CaptureDocumentType.SHIPPING_LABEL -> sendBusinessCardMessage(bytes, width, height)
            else -> {}
        }
    }

    private fun sendBusinessCardMessage(bytes: ByteArray, width: Int, height: Int) {
        // Each live-frame helper wraps the frame in FrameData with the same fixed fourth argument.
        // It sends its own message code and DocumentType and passes false for both trailing flags.
        val data = FrameData(bytes, width, height, 60)
        captureFragment.sendImageProcessorMessage(19,
            data, null, null, DocumentType.BUSINESS_CARD, false, false)
    }

    private fun sendCreditCardMessage(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        captureFragment.sendImageProcessorMessage(4,
            data, null, null, DocumentType.CREDIT_CARD, false, false)
    }

    private fun sendCheckMessage(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        captureFragment.sendImageProcessorMessage(11,
            data, null, null, DocumentType.CHECK, false, false)
    }

    private fun sendDocumentMessage(bytes: ByteArray, width: Int, height: Int, documentType: DocumentType) {
        val data = FrameData(bytes, width, height, 60)
        // OTHER documents follow their own auto-capture setting, and every other document type
        // follows the general one. This is the only live-frame message that can pass true as the
        // last argument.
        val autoCaptureDocuments = TortavikLensHelper.settings.autoCaptureIsOn
        val autoCapture = if (documentType == DocumentType.OTHER) {
             TortavikLensHelper.settings.autoCaptureOtherIsOn
        } else {
            autoCaptureDocuments
        }
        captureFragment.sendImageProcessorMessage(1,
            data, null, null, documentType, false, autoCapture)
    }

    private fun sendW2Message(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        captureFragment.sendImageProcessorMessage(15,
            data, null, null, DocumentType.W2, false, false)
    }

    private fun sendW9Message(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        captureFragment.sendImageProcessorMessage(17,
            data, null, null, DocumentType.W9, false, false)
    }

    private fun sendCodeMessage(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        captureFragment.sendImageProcessorMessage(13,
            data, null, null, DocumentType.CODE, false, false)
    }

    private fun sendBankStatementsMessage(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        captureFragment.sendImageProcessorMessage(23,
            data, null, null, DocumentType.BANK_STATEMENTS, false, false)
    }

    private fun sendBarcodesMessage(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        captureFragment.sendImageProcessorMessage(20,
            data, null, null, DocumentType.BARCODES, false, false)
    }

    private fun processStitching(bytes: ByteArray, width: Int, height: Int) {
        // isStitching has three states. Null drops the frame, false sends message 7 with the
        // stitch preview's current width attached, and true sends message 8 with the bare frame.
        if (captureFragment.isStitching == null) return
        if (captureFragment.isStitching != true) {
            val data = FrameData(bytes, width, height, 60)
            data.stitchPreviewWidth = captureFragment.lyStitchingBinding.stitchPreview.width
            captureFragment.sendImageProcessorMessage(7,
                data, null, null, DocumentType.LONG_RECEIPT, false, false)
        } else {
            captureFragment.sendImageProcessorMessage(8,
                FrameData(bytes, width, height, 60), null, null, DocumentType.LONG_RECEIPT, false, false)
        }
    }

    /**
     * Does nothing once the fragment is detached from its activity. Types without their own crop
     * route, such as BILL, OTHER, LONG_RECEIPT and ANY_DOCUMENT, fall back to the receipt crop.
     */
    internal fun processCapturedPhoto(bytes: ByteArray, width: Int, height: Int) {
        captureFragment.activity?.let {
            when (captureFragment.documentTypeSelected) {
                CaptureFragment.CaptureDocumentType.RECEIPT -> sendReceiptCropMessage(bytes, width, height)
                CaptureFragment.CaptureDocumentType.CREDIT_CARD -> sendCreditCardCropMessage(bytes, width, height)
                CaptureFragment.CaptureDocumentType.BUSINESS_CARD -> sendBusinessCardCropMessage(bytes, width, height)
                CaptureFragment.CaptureDocumentType.CHECK -> sendCheckCropMessage(bytes, width, height)
                CaptureFragment.CaptureDocumentType.BANK_STATEMENTS -> sendBankStatementsCropMessage(bytes, width, height)
                CaptureFragment.CaptureDocumentType.W2 -> sendW2CropMessage(bytes, width, height)
                CaptureFragment.CaptureDocumentType.W9 -> sendW9CropMessage(bytes, width, height)
                CaptureFragment.CaptureDocumentType.CODE -> sendCodeCropMessage(bytes, width, height)
                CaptureFragment.CaptureDocumentType.BARCODES -> sendBarcodesCropMessage(bytes, width, height)
                else -> sendReceiptCropMessage(bytes, width, height)
            }
        }
    }

    private fun sendReceiptCropMessage(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        val documentType = DocumentType.RECEIPT
        // Crop messages pass the user's auto detect-and-crop preference as the first flag, where
        // live frames pass false.
        captureFragment.sendImageProcessorMessage(2,
            data, null, null, documentType,
            captureFragment.preferences.autoDocumentDetectCrop, false)
    }

    private fun sendCreditCardCropMessage(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        val documentType = DocumentType.CREDIT_CARD
        captureFragment.sendImageProcessorMessage(5,
            data, null, null, documentType,
            captureFragment.preferences.autoDocumentDetectCrop, false)
    }

    private fun sendBusinessCardCropMessage(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        val documentType = DocumentType.BUSINESS_CARD
        // Uses the same message code as the credit card crop, and only the DocumentType passed
        // differs.
        captureFragment.sendImageProcessorMessage(5,
            data, null, null, documentType,
            captureFragment.preferences.autoDocumentDetectCrop, false)
    }

    private fun sendCheckCropMessage(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        val documentType = DocumentType.CHECK
        captureFragment.sendImageProcessorMessage(12,
            data, null, null, documentType,
            captureFragment.preferences.autoDocumentDetectCrop, false)
    }

    private fun sendBankStatementsCropMessage(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        val documentType = DocumentType.BANK_STATEMENTS
        captureFragment.sendImageProcessorMessage(24,
            data, null, null, documentType,
            captureFragment.preferences.autoDocumentDetectCrop, false)
    }

    private fun sendW2CropMessage(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        val documentType = DocumentType.W2
        captureFragment.sendImageProcessorMessage(16,
            data, null, null, documentType,
            captureFragment.preferences.autoDocumentDetectCrop, false)
    }

    private fun sendW9CropMessage(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        val documentType = DocumentType.W9
        captureFragment.sendImageProcessorMessage(18,
            data, null, null, documentType,
            captureFragment.preferences.autoDocumentDetectCrop, false)
    }

    private fun sendCodeCropMessage(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        val documentType = DocumentType.CODE
        captureFragment.sendImageProcessorMessage(14,
            data, null, null, documentType,
            captureFragment.preferences.autoDocumentDetectCrop, false)
    }

    private fun sendBarcodesCropMessage(bytes: ByteArray, width: Int, height: Int) {
        val data = FrameData(bytes, width, height, 60)
        val documentType = DocumentType.BARCODES
        captureFragment.sendImageProcessorMessage(21,
            data, null, null, documentType,
            captureFragment.preferences.autoDocumentDetectCrop, false)
    }

    /** Copies the first plane of an ImageProxy into a ByteArray */
    internal fun imageProxyToBytes(image: ImageProxy): ByteArray {
        // The array is sized by remaining(), so only the bytes from the buffer's current position
        // to its limit are copied. get() advances that position, so a second call on the same
        // image returns an empty array. Other planes are not included.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        return bytes
    }
}
