/*
 * Lets the user pick images from the device gallery, decodes the chosen URIs into bitmaps and
 * posts them to a ProcessingHandler that runs on a background HandlerThread. Results come back
 * through GalleryProcessingListener, which records each output path with its metadata in the
 * session and opens the confirm screen. onAttach registers the picker and opens it at once.
 * onResume creates the thread and handler a single time. Until that has happened,
 * sendProcessingMessage has no handler and drops what it is given. onDestroy stops the thread.
 */
package com.tortavik.lens.camera.views

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.HandlerThread
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.MainThread
import androidx.fragment.app.FragmentActivity
import com.tortavik.lens.R
import com.tortavik.lens.customviews.contentFragment.ContentFragment
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.extrahelpers.GalleryHelper
import com.tortavik.lens.helpers.ApiUrls
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.BoxCanvasView
import com.tortavik.lens.helpers.CaptureCallback
import com.tortavik.lens.helpers.DialogHelper
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.PartnerHelper
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.opencv.ImageProcessorParams
import com.tortavik.lens.opencv.ProcessingHandler
import org.json.JSONObject

class GalleryFragment : ContentFragment() {

    private var processingHandler: ProcessingHandler? = null
    private var workerThread: HandlerThread? = null
    private var galleryLauncher: ActivityResultLauncher<*>? = null

    /**
     * Returns early when either the activity or the application is missing. The check waits until
     * preferences are initialized, and it is skipped when the client is already marked valid.
     */
    private fun validateClient() {
        val activity = activity ?: return
        val context = application ?: return
        TortavikLensHelper.runIfPreferencesAreInitialized { preferences ->
            if (preferences.isValidClient) return@runIfPreferencesAreInitialized
            PartnerHelper.validateClientId(activity, context.applicationContext, ApiUrls.isPartner()) {
                // Empty callback
            }
        }
    }

    /**
     * The bitmaps are wrapped in ImageProcessorParams with its first two arguments null. If
     * onResume has not yet built processingHandler, message stays null and the bitmaps are
     * silently discarded.
     */
    private fun sendProcessingMessage(what: Int, bitmaps: List<Bitmap>) {
        val message = processingHandler
            ?.obtainMessage()
            ?.apply {
                this.what = what
                obj = ImageProcessorParams(null, null, bitmaps)
            }
        if (message != null) {
            processingHandler?.sendMessage(message)
        }
    }

    private fun exitAfterAlert() {
        hideProgress()
        activity?.onBackPressed()
    }

    /**
     * There are three outcomes. A null or empty selection simply goes back. More URIs than
     * packageMaxScans shows an alert, and dismissing it hides progress and goes back. Any other
     * count imports the images: with packageMaxScans at 5, picking 6 images shows the alert, while
     * picking 5 imports all of them.
     */
    private fun handleImportedUris(uris: List<Uri>?) {
        if (!isAdded || context == null) return
        if (uris.isNullOrEmpty()) {
            activity?.onBackPressed()
        } else if (uris.size > TortavikLensHelper.settings.packageMaxScans!!) {
            val context = requireContext()
            DialogHelper.showAlert(
                context,
                getString(R.string.tortavik_lens_package_max_title),
                getString(
                    R.string.tortavik_lens_package_max_message,
                    TortavikLensHelper.settings.packageMaxScans.toString()
                )
            ) { exitAfterAlert() }
        } else {
            AnalyticsHelper.log(LensEvent.GALLERY_IMPORT_IMAGE, context)
            TortavikLensHelper.preferences.setScanInternalSource("gallery")
            showProgress()
            // URIs for which GalleryHelper returns no bitmap are skipped, so fewer bitmaps than
            // selected URIs may be sent.
            val images = uris.mapNotNull {
                val context = requireContext()
                GalleryHelper.getBitmap(context, it)
            }
            sendProcessingMessage(3, images)
        }
    }

    private fun ensureSession() {
        if (!SessionManager.hasSession()) {
            SessionManager.startNewSession()
        }
    }

    private fun logScreenShown() {
        AnalyticsHelper.log(LensEvent.SCREEN_SHOW, context, EventParameter.TYPE, "gallery")
    }

    /**
     * Called when the fragment is first attached to its context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The launcher is stored and launched right away, so the gallery opens as soon as the
        // fragment attaches. Its result is routed to handleImportedUris.
        val launcher = GalleryHelper.createImagePickerLauncher(this, ::handleImportedUris)
        galleryLauncher = launcher
        GalleryHelper.requestGallery(this, launcher)
        logScreenShown()
    }

    override fun onResume() {
        super.onResume()
        ensureSession()
        validateClient()
        // The thread and handler are created lazily and reused across resumes. The handler also
        // needs a context, so it stays null when the fragment resumes without one.
        if (workerThread == null) {
            workerThread = HandlerThread("Worker Thread").apply {
                start()
            }
        }
        if (processingHandler == null && workerThread != null && context != null) {
            processingHandler = ProcessingHandler(
                workerThread!!.looper,
                GalleryProcessingListener(context!!, this)
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // quitSafely lets messages already due in the queue finish first. The fields keep their
        // references afterwards.
        workerThread?.quitSafely()
    }

    /**
     * Keeps a reference to the fragment so it can hide progress and navigate once processing ends.
     */
    class GalleryProcessingListener(override val context: Context, private val fragment: GalleryFragment) :
        CaptureCallback {
        @MainThread
        override fun onImageProcessingFinish(filePath: String, isBlurred: Pair<Boolean, Number>, glareDetected: Boolean, isCropped: Boolean, documentDetected: Boolean, meta: JSONObject) {
            // The single-image result is wrapped into one-element lists so that both overloads
            // share one path.
            onImageProcessingFinish(listOf(filePath), isBlurred, glareDetected, isCropped, documentDetected, listOf(meta))
        }

        @MainThread
        override fun onImageProcessingFinish(filePaths: List<String>, isBlurred: Pair<Boolean, Number>, glareDetected: Boolean, isCropped: Boolean, documentDetected: Boolean, listMeta: List<JSONObject>) {
            ExportLogsHelper.appendLog("onPhotoProcessingFinish GalleryFragment", context)
            Logger.d("TRACK_CAMERA", "onPhotoProcessingFinish")
            fragment.hideProgress()
            // listMeta is read in parallel with filePaths by index, so it must hold at least as
            // many entries as there are paths.
            filePaths.forEachIndexed { index, path ->
                SessionManager.addToSession(path, listMeta[index])
            }
            // The blur flag and blur score come from the isBlurred pair, with the score converted
            // to Float for the confirm screen.
            fragment.startFragment(
                ConfirmFragment.createConfirmCropFragment(
                    -1, isBlurred.first, isBlurred.second.toFloat(), glareDetected = glareDetected, isCropped = isCropped, documentDetected = documentDetected
                ), AnimationsHelper.APPEAR_FROM_RIGHT
            )
        }

        @MainThread
        override fun onRefreshBoxView() {
            box.invalidate()
        }

        @MainThread
        override fun onImageProcessingError() {
            fragment.hideProgress()
            Logger.d("TRACK_CAMERA", "onPhotoProcessingError")
        }

        override fun setImageProcessorBusy(busy: Boolean) {
            // Empty
        }

        override val activity: FragmentActivity
            get() = fragment.requireActivity()
        /**
         * Each read builds a new BoxCanvasView, so onRefreshBoxView invalidates a freshly created
         * view rather than one kept by the listener.
         */
        override val box: BoxCanvasView
            get() = BoxCanvasView(context)
    }

    companion object {

        /**
         * Creates a new gallery fragment, dropping the current session unless gallery stitching is enabled.
         */
        fun startNewSession(): GalleryFragment {
            // The session is dropped only when preferences are initialized and gallery stitching
            // is off. With stitching on, the new gallery images are added to the existing session.
            TortavikLensHelper.runIfPreferencesAreInitialized { _ ->
                if (!TortavikLensHelper.preferences.stitchGallery) {
                    SessionManager.dropSession()
                }
            }
            return GalleryFragment()
        }
    }

}
