/*
 * Processing results reach CaptureFragment through this listener. They are added to
 * SessionManager, blur and document-detection flags are stored in AppPreferences, and the fragment
 * then decides whether to submit. Capture and auto-capture callbacks forward their JSON to
 * TortavikLens, and the done variants finish the activity. The fragment's startTimeForProcess is
 * the shared timer: logProcessingTime measures from it and resets it, and both finish paths and
 * the error path call it before stopping the device processing metric.
 */
package com.tortavik.lens.camera.capture

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.MainThread
import androidx.fragment.app.FragmentActivity
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.helpers.BoxCanvasView
import com.tortavik.lens.helpers.CaptureCallback
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.TimeFormatter
import com.tortavik.lens.helpers.models.DurationTracker
import com.tortavik.lens.helpers.models.TimingMetric
import com.tortavik.lens.helpers.preferences.AppPreferences
import org.json.JSONObject

/**
 * Forwards image-processor callbacks to the owning CaptureFragment and passes capture results on
 * to TortavikLens.
 */
class CaptureImageProcessorListener(private val captureFragment: CaptureFragment) :
    CaptureCallback {
    /**
     * The start time lives on the fragment, so the processor and logProcessingTime read and write
     * one shared value.
     */
    override fun getStartTimeForProcess(): Long = captureFragment.startTimeForProcess

    override fun setStartTimeForProcess(startTimeForProcess: Long) {
        captureFragment.startTimeForProcess = startTimeForProcess
    }

    @MainThread
    override fun onImageProcessingFinish(
        filePath: String,
        isBlurred: Pair<Boolean, Number>,
        glareDetected: Boolean,
        wasCropped: Boolean,
        documentDetected: Boolean,
        meta: JSONObject
    ) {
        ExportLogsHelper.appendLog(
            "onPhotoProcessingFinish CaptureFragment",
            context
        )

        Logger.d(
            "TRACK_CAMERA",
            "onPhotoProcessingFinish CaptureFragment"
        )
        captureFragment.holderActivity?.hideProgress()

        // The document type goes onto the first session document after the file is added; ?. skips
        // that when getSessionDocuments returns null.
        SessionManager.addToSession(filePath, meta)
        SessionManager.getSessionDocuments()?.first()?.documentType =
            captureFragment.getDocumentType()

        // Each assignment builds its own AppPreferences from the application context. blurScore
        // stores the Number as a Float, so a Double 0.42 becomes 0.42f.
        AppPreferences(context).blurDetected = isBlurred.first
        AppPreferences(context).blurScore = isBlurred.second.toFloat()

        AppPreferences(context).documentDetected = documentDetected

        // Here the submit check runs before timing is logged; in the multi-file variant it runs
        // after.
        captureFragment.checkAutoSubmitDocumentOnCapture(
            isBlurred,
            glareDetected,
            wasCropped,
            documentDetected
        )

        logProcessingTime()
        DurationTracker.stopTrackingDurationFor(TimingMetric.deviceProcessingTime)
    }

    /**
     * Variant for several output files, where listMeta is matched to filePaths by index.
     */
    @MainThread
    override fun onImageProcessingFinish(
        filePaths: List<String>,
        isBlurred: Pair<Boolean, Number>,
        glareDetected: Boolean,
        wasCropped: Boolean,
        documentDetected: Boolean,
        listMeta: List<JSONObject>
    ) {
        ExportLogsHelper.appendLog(
            "onImageProcessingFinish - listPaths: ${filePaths.size}",
            context.applicationContext
        )
        captureFragment.holderActivity?.hideProgress()

        filePaths.forEachIndexed { index, path ->
            try {
                // Any failure falls back to empty metadata. If listMeta is shorter, the lookup
                // throws, so with three paths and two metas the third path gets an empty
                // JSONObject.
                SessionManager.addToSession(path, listMeta[index])
            } catch (e: Exception) {
                SessionManager.addToSession(path, JSONObject())
            }
        }
        ExportLogsHelper.appendLog(
            "onImageProcessingFinish - SessionHelper: ${SessionManager.getSessionDocuments()?.size ?: 0}",
            context.applicationContext
        )

        SessionManager.getSessionDocuments()?.first()?.documentType =
            captureFragment.getDocumentType()

        AppPreferences(context).blurDetected = isBlurred.first
        AppPreferences(context).blurScore = isBlurred.second.toFloat()

        AppPreferences(context).documentDetected = documentDetected

        logProcessingTime()
        DurationTracker.stopTrackingDurationFor(TimingMetric.deviceProcessingTime)

        captureFragment.checkAutoSubmitDocumentOnCapture(
            isBlurred,
            glareDetected,
            wasCropped,
            documentDetected
        )
    }

    private fun logProcessingTime() {
        // Measures the time since the shared start, then resets the start to now for the next run.
        // A start of 10,000 ms and a current time of 12,350 ms logs 2350.
        val processingTime =
            (System.currentTimeMillis() - captureFragment.startTimeForProcess).toDouble()
        captureFragment.startTimeForProcess = System.currentTimeMillis()
        ExportLogsHelper.appendLog(
            "Processing photo on Tortavik Lens - Finished, time in milliseconds: ${
                TimeFormatter.format(
                    processingTime,
                    1
                )
            }",
            captureFragment.holderActivity?.application
        )

        Logger.d(
            "PHOTO_PROCESS",
            "Processing photo on Tortavik Lens - Finished, time in milliseconds: ${
                TimeFormatter.format(
                    processingTime,
                    1
                )
            }"
        )
    }

    /**
     * Takes the listener itself, and capture starts only when the fragment reports it is ready.
     */
    private fun captureDocumentIfReady(fragment: CaptureImageProcessorListener?) {
        if (fragment?.captureFragment?.isFragmentReady() == true) {
            fragment.captureFragment.captureDocument()
        }
    }

    override val activity: FragmentActivity
        get() = captureFragment.requireActivity()

    /**
     * When the fragment is not ready, a new BoxCanvasView that is not attached to any layout is
     * returned, so callers still get a view.
     */
    override val box: BoxCanvasView
        get() = if (captureFragment.isFragmentReady()) captureFragment.binding.boxCanvasView else BoxCanvasView(context)

    /**
     * Throws if the fragment has no holderActivity, so the preference writes and log calls here
     * need the holder activity to be present.
     */
    override val context: Context
        get() = captureFragment.holderActivity!!.applicationContext

    @MainThread
    override fun onAutoCapture() {
        // Needs hands-free capture to be enabled. The capture is posted to the UI thread, and
        // readiness is checked when the posted task runs; activity?. skips it if the fragment is
        // detached.
        if (captureFragment.preferences.handsFreeDocumentCapture) {
            captureFragment.activity?.runOnUiThread { captureDocumentIfReady(this) }
        }
    }

    override fun onAutoCaptureDone(jsonObject: JSONObject) {
        super.onAutoCaptureDone(jsonObject)
        Logger.d(
            "TRACK_CAMERA",
            "ImageProcessorListenerImpl onAutoCaptureDone()"
        )
        // Done callbacks report success and then close the capture activity; progress callbacks
        // only forward updates.
        TortavikLens.delegateLensSuccess(jsonObject)
        captureFragment.activity?.finish()
    }

    override fun onAutoCaptureProgress(jsonObject: JSONObject) {
        super.onAutoCaptureProgress(jsonObject)
        TortavikLens.delegateLensUpdate(jsonObject)
    }

    override fun onCaptureDone(jsonObject: JSONObject) {
        super.onCaptureDone(jsonObject)
        TortavikLens.delegateLensSuccess(jsonObject)
        captureFragment.activity?.finish()
    }

    override fun onCaptureProgress(jsonObject: JSONObject) {
        super.onCaptureProgress(jsonObject)
        TortavikLens.delegateLensUpdate(jsonObject)
    }

    @MainThread
    override fun onImageProcessingError() {
        logProcessingTime()
        DurationTracker.stopTrackingDurationFor(TimingMetric.deviceProcessingTime)
        captureFragment.holderActivity?.hideProgress()
        // Like a success, the error path logs and resets the timing, then restarts the camera and
        // marks the processor as not busy.
        captureFragment.cameraManager.startCamera()
        setImageProcessorBusy(false)
        Logger.d(
            "TRACK_CAMERA",
            "onPhotoProcessingError CaptureFragment"
        )
    }

    @MainThread
    override fun onPreviewStitching(image: Bitmap) {
        captureFragment.lyStitchingBinding.imgStitching.setImageBitmap(image)
    }

    @MainThread
    override fun onRefreshBoxView() {
        // Skipped when not ready, since box would then be a detached view.
        if (captureFragment.isFragmentReady()) {
            box.invalidate()
        }
    }

    @MainThread
    override fun onUpdateAutoCaptureProgress(progress: Float) {
        // Progress is drawn only while hands-free capture is on, the same check onAutoCapture
        // makes.
        if (captureFragment.preferences.handsFreeDocumentCapture) {
            captureFragment.captureFragmentUIManager.updateAutoCaptureProgress(progress)
        }
    }

    @MainThread
    override fun onUpdatePreviewStitching(image: Bitmap) {
        captureFragment.captureFragmentUIManager.heightAnimation(image)
    }

    /**
     * The busy flag is kept on the fragment; onImageProcessingError clears it through this method.
     */
    override fun setImageProcessorBusy(busy: Boolean) {
        captureFragment.setImageProcessorBusy(busy)
    }
}
