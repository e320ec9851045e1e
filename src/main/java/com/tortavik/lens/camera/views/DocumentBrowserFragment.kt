/*
 * Opens the system document picker on first creation and routes what comes back. A cancel or an
 * encrypted PDF leaves the screen. A PDF is copied into the cache, added to the SessionManager
 * session and handed to the hosting activity, which must implement DocumentProcessingListener. An
 * image is decoded and sent to a ProcessingHandler on a worker thread, and
 * BrowserProcessingListener adds the result to the session and opens the confirm screen. The
 * thread and handler are built on the first image, reused for later ones, and the thread is quit
 * on destroy.
 */
package com.tortavik.lens.camera.views

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.HandlerThread
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.MainThread
import androidx.fragment.app.FragmentActivity
import com.tortavik.lens.camera.listener.DocumentProcessingListener
import com.tortavik.lens.customviews.contentFragment.ContentFragment
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.extrahelpers.GalleryHelper
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.BoxCanvasView
import com.tortavik.lens.helpers.CaptureCallback
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.PdfHelper
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.opencv.ImageProcessorParams
import com.tortavik.lens.opencv.ProcessingHandler
import org.json.JSONObject
import java.io.File

/**
 * Lets the user pick a PDF or an image file. An image is processed and shown on the confirm
 * screen; a PDF is added to the session as it is and handed to the host, which uploads it.
 * Cancelling the picker leaves the screen.
 */
class DocumentBrowserFragment : ContentFragment() {

    private var processingHandler: ProcessingHandler? = null
    private var workerThread: HandlerThread? = null
    /**
     * Registered while the fragment is constructed, as the Activity Result API requires before the
     * fragment is created; OpenDocument delivers the chosen URI, or null on cancel, to
     * handleSelectedDocument.
     */
    private val documentLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument(), ::handleSelectedDocument)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation, so a fragment recreated from saved state does not open a second
        // picker.
        if (savedInstanceState == null) {
            AnalyticsHelper.log(LensEvent.BROWSER_OPEN, context)
            documentLauncher.launch(arrayOf("application/pdf", "image/*"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nothing to quit if no image was ever processed, since the thread is created only in
        // processImage.
        workerThread?.quitSafely()
    }

    private fun handleSelectedDocument(uri: Uri?) {
        // The result can arrive while the fragment is detached; it is then dropped.
        val context = context ?: return
        AnalyticsHelper.log(LensEvent.BROWSER_CLOSE, context)
        if (uri == null) {
            activity?.onBackPressed()
            return
        }
        AnalyticsHelper.log(LensEvent.BROWSE_IMPORT_DOCUMENT, context)
        if (!SessionManager.hasSession()) {
            SessionManager.startNewSession()
        }
        // Only an exact application/pdf type from the resolver takes the PDF path; a null or any
        // other type is treated as an image.
        val isPdf = context.contentResolver.getType(uri) == "application/pdf"
        val preferences = AppPreferences(context)
        preferences.setScanInternalSource("browser")
        preferences.setPDFBrowse(isPdf)
        if (isPdf) savePdf(context, uri) else processImage(context, uri)
    }

    /**
     * An encrypted PDF cannot be read, so the screen is left without saving anything.
     */
    private fun savePdf(context: Context, uri: Uri) {
        if (PdfHelper.isPdfEncrypted(uri, context)) {
            activity?.onBackPressed()
            return
        }
        // A uniquely named file in the cache, so repeated imports do not overwrite each other.
        val pdfFile = File.createTempFile("document", ".pdf", context.cacheDir)
        context.contentResolver.openInputStream(uri)?.use { input ->
            pdfFile.outputStream().use { output -> input.copyTo(output) }
        }
        SessionManager.addToSession(pdfFile.absolutePath, JSONObject())
        (activity as DocumentProcessingListener).onSavePDFDocument()
    }

    private fun processImage(context: Context, uri: Uri) {
        // If the image cannot be decoded, nothing happens: no progress is shown and the screen
        // stays open.
        val bitmap = GalleryHelper.getBitmap(context, uri) ?: return
        showProgress()
        // The looper of a HandlerThread exists only once it is started, hence start before the
        // handler is built.
        val thread = workerThread ?: HandlerThread("Worker Thread").apply { start() }
        workerThread = thread
        val handler = processingHandler ?: ProcessingHandler(thread.looper, BrowserProcessingListener(this))
        processingHandler = handler
        handler.sendMessage(handler.obtainMessage(22, ImageProcessorParams(bitmap = bitmap)))
    }

    /**
     * context and activity are read at each call through require*, which throw if the fragment is
     * detached when a result arrives; box is a new view on each read.
     */
    private class BrowserProcessingListener(private val fragment: DocumentBrowserFragment) : CaptureCallback {
        override val context: Context
            get() = fragment.requireContext()
        override val activity: FragmentActivity
            get() = fragment.requireActivity()
        override val box: BoxCanvasView
            get() = BoxCanvasView(context)

        @MainThread
        override fun onImageProcessingFinish(filePath: String, isBlurred: Pair<Boolean, Number>, glareDetected: Boolean,
                                             isCropped: Boolean, documentDetected: Boolean, meta: JSONObject) {
            fragment.hideProgress()
            // Added with the metadata from processing before the confirm screen is started.
            SessionManager.addToSession(filePath, meta)
            fragment.startFragment(
                ConfirmFragment.createConfirmCropFragment(
                    -1, isBlurred.first, isBlurred.second.toFloat(), glareDetected, isCropped, documentDetected
                ), AnimationsHelper.APPEAR_FROM_RIGHT
            )
        }

        /**
         * On failure only the progress is hidden; the session is unchanged and the user stays
         * here.
         */
        @MainThread
        override fun onImageProcessingError() {
            fragment.hideProgress()
        }

        @MainThread
        override fun onRefreshBoxView() {
        }

        override fun setImageProcessorBusy(busy: Boolean) {
        }
    }

    companion object {
        /**
         * Starts from an empty session.
         */
        fun startNewSession(): DocumentBrowserFragment {
            // Dropped before the fragment exists, so handleSelectedDocument starts a new session
            // for the pick.
            SessionManager.dropSession()
            return DocumentBrowserFragment()
        }
    }
}
