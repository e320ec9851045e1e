package com.tortavik.lens.helpers

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.MainThread
import androidx.annotation.NonNull
import androidx.fragment.app.FragmentActivity
import org.json.JSONObject

@Suppress("UNUSED")
interface CaptureCallback {
    val activity: FragmentActivity?
    val context: Context
    val box: BoxCanvasView

    @MainThread
    fun onImageProcessingFinish(@NonNull filePath: String, isBlurred: Pair<Boolean, Number>, hasDocument: Boolean, hasReceipt: Boolean,
                                flashUsed: Boolean, jsonObject: JSONObject)

    /**
     * Has an empty default, unlike the single-path overload. Implementers that expect multi-page
     * results must override it or the results are dropped.
     */
    @MainThread
    fun onImageProcessingFinish(@NonNull filePaths: List<String>, isBlurred: Pair<Boolean, Number>, hasDocument: Boolean,
                                hasReceipt: Boolean, flashUsed: Boolean, listMeta: List<JSONObject>) {}

    @MainThread
    fun onImageProcessingError()

    @MainThread
    fun onRefreshBoxView()

    @MainThread
    fun onCaptureDone(jsonObject: JSONObject) {}

    /**
     * Callback called with the realtime values
     *
     * @param jsonObject The realtime values
     */
    @MainThread
    fun onCaptureProgress(jsonObject: JSONObject) {}

    @MainThread
    fun onAutoCapture() {}

    /**
     * This callback is invoked when auto capture is done.
     */
    @MainThread
    fun onAutoCaptureDone(jsonObject: JSONObject) {}

    /**
     * Callback called with the realtime values
     *
     * @param jsonObject The realtime values
     */
    @MainThread
    fun onAutoCaptureProgress(jsonObject: JSONObject) {}


    /**
     * Callback called with the progress percent for the progress bar
     *
     * @param progressBar The progress percent for the progress bar
     */
    @MainThread
    fun onUpdateAutoCaptureProgress(progressBar: Float) {}

    @MainThread
    fun onPreviewStitching(image: Bitmap) {}

    @MainThread
    fun onUpdatePreviewStitching(image: Bitmap) {}

    /**
     * The default returns the current time on every call. The default setter stores nothing, so
     * start and finish times only match when both methods are overridden.
     */
    fun getStartTimeForProcess(): Long {
        return System.currentTimeMillis()
    }

    fun setStartTimeForProcess(startTimeForProcess: Long) {}

    /**
     * Defaults to a no-op. Overriding is needed for the busy state to be tracked anywhere.
     */
    fun setImageProcessorBusy(busy: Boolean) {}
}
