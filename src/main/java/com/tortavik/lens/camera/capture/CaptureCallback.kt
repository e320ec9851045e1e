/*
 * Receives the result of the takePicture request made in CameraManager.takePhoto and hands the
 * image back to that manager. On success it copies the first plane, saves it, records the device
 * angle and dispatches the crop message. On error it undoes the capture UI and clears takingPhoto
 * so live frame analysis resumes.
 */
package com.tortavik.lens.camera.capture

import android.content.Context
import android.view.View

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy

import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.LogImageSaver
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.models.DurationTracker
import com.tortavik.lens.helpers.models.TimingMetric
import com.tortavik.lens.helpers.preferences.AppPreferences

internal class CaptureCallback(
    private val fragment: CaptureFragment,
    private val manager: CameraManager,
    private val context: Context,
) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        ExportLogsHelper.appendLog("CameraX -> onCaptureSuccess")
        Logger.debug("TRACK_CAMERA", "CameraX -> onCaptureSuccess")
        fragment.captureFragmentUIManager.clearGreenBox()
        // The bytes are copied before image.close() below, because the proxy's buffer cannot be
        // read once it is closed.
        val bytes = manager.imageProxyToBytes(image)
        ExportLogsHelper.appendLog("CameraX -> saveOriginalImage")
        Logger.debug("TRACK_CAMERA", "CameraX -> saveOriginalImage")
        LogImageSaver.saveOriginalImage(context, bytes)
        ExportLogsHelper.appendLog("CameraX -> saveOriginalImage finished")
        Logger.debug("TRACK_CAMERA", "CameraX -> saveOriginalImage finished")
        manager.logPhotoProcessingTime()

        // Depends on takePhoto having created and started deviceAngleHelper before takePicture.
        // The helper is stopped only after the photo has been handed on.
        val deviceCameraAngle = manager.deviceAngleHelper.getAngle().toInt()
        Logger.debug("CameraManager", "Device camera angle: $deviceCameraAngle")
        ExportLogsHelper.appendLog("Device camera angle: $deviceCameraAngle")
        // Stored before processCapturedPhoto runs, so processing started by that call can read
        // this capture's angle.
        AppPreferences(context).setDeviceAngle(deviceCameraAngle)
        manager.processCapturedPhoto(bytes, image.width, image.height)

        image.close()
        manager.deviceAngleHelper.stopListening()
    }

    override fun onError(exception: ImageCaptureException) {
        DurationTracker.stopTrackingDurationFor(TimingMetric.deviceProcessingTime)
        fragment.captureFragmentUIManager.clearGreenBox()
        fragment.activity?.runOnUiThread { hideCaptureProgress(fragment) }
        // Clearing the flag lets the analyzer resume sending detection frames after a failed
        // capture.
        manager.takingPhoto = false
        manager.logPhotoProcessingTime()
        Logger.error("TRACK_CAMERA", "Error: ${exception.message}")
    }

    companion object {
        private fun hideCaptureProgress(fragment: CaptureFragment) {
            fragment.holderActivity?.hideProgress()
            fragment.binding.photoPreview.visibility = View.GONE
        }
    }
}
