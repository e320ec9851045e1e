/*
 * Decodes a batch of image files, hands each bitmap to a ProcessingHandler on a background
 * HandlerThread, and starts an upload service for the collected session once every expected image
 * has come back through the callback. uploadImages resets the session and counters, makes sure the
 * worker thread exists, builds the handler and then posts one message per decodable file. The
 * singleton holds the shared state: expectedImageCount shrinks for each skipped or failed image,
 * processedCount grows for each finished one, and the upload fires when the two meet.
 * isSameTransaction chooses between one upload of the whole session and one upload per file.
 */
package com.tortavik.lens.extrahelpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.HandlerThread
import androidx.fragment.app.FragmentActivity
import com.tortavik.lens.helpers.BoxCanvasView
import com.tortavik.lens.helpers.CaptureCallback
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.models.ScanSession
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.opencv.ImageProcessorParams
import com.tortavik.lens.opencv.ProcessingHandler
import com.tortavik.lens.service.UploadDocumentsService
import java.util.UUID
import kotlin.properties.Delegates
import org.json.JSONObject

object UploadImageHelper {
    /**
     * With Delegates.notNull, reading this before uploadImages or loadDefaultImage assigns it
     * throws IllegalStateException.
     */
    private var expectedImageCount: Int by Delegates.notNull()
    private var isSameTransaction: Boolean by Delegates.notNull()
    /**
     * initWorkerHandler rebuilds this on each call; while it is null, sendBitmapToHandler posts
     * nothing.
     */
    private var handler: ProcessingHandler? = null
    /**
     * Created once and reused by later uploadImages calls; no code here quits it.
     */
    private var workerThread: HandlerThread? = null
    private var processedCount = 0

    private fun sendBitmapToHandler(bitmap: Bitmap?) {
        // When handler is null the chain yields null and no message is sent. The what and arg1
        // values choose how ProcessingHandler treats the message, and only the single bitmap field
        // is filled.
        val msg = handler?.obtainMessage()?.apply {
            what = 3
            arg1 = 0
            obj = ImageProcessorParams(frame = null, bitmap = bitmap, bitmaps = null)
        }
        if (msg != null) {
            handler?.sendMessage(msg)
        }
    }

    private fun initWorkerHandler() {
        // The handler is built only if the application is initialized and the worker thread
        // exists; otherwise handler keeps its previous value.
        TortavikLensHelper.runIfApplicationIsInitialized { app ->
            workerThread?.let {
                handler = ProcessingHandler(
                    looper = it.looper,
                    callback = object : CaptureCallback {
                        override val context: Context
                            get() = app
                        override val activity: FragmentActivity
                            get() = TODO("Not yet implemented")
                        // The getter makes a new BoxCanvasView on every access, so
                        // onRefreshBoxView invalidates a fresh view each time.
                        override val box: BoxCanvasView
                            get() = BoxCanvasView(app)

                        override fun setImageProcessorBusy(busy: Boolean) {}

                        override fun onRefreshBoxView() {
                            box.invalidate()
                        }

                        override fun onImageProcessingFinish(
                            filePath: String,
                            isBlurred: Pair<Boolean, Number>,
                            autoCropped: Boolean,
                            autoCapture: Boolean,
                            documentDetected: Boolean,
                            meta: JSONObject
                        ) {
                            ExportLogsHelper.appendLog("onPhotoProcessingFinish UploadImageHelper", app)
                            Logger.d("TRACK_UPLOAD_IMAGE", "onPhotoProcessingFinish")
                            // Each finished image overwrites these preference values, so only the
                            // last processed image's blur result and detection flag remain.
                            AppPreferences(app).blurDetected = isBlurred.first
                            AppPreferences(app).blurScore = isBlurred.second.toFloat()
                            AppPreferences(app).documentDetected = documentDetected
                            SessionManager.addToSession(filePath, meta)
                            // Only the first session gets the "receipt" type; startMultiUpload
                            // later copies that type into every split session.
                            SessionManager.sessionDocuments?.let { session ->
                                val selectedSession = session.first()
                                selectedSession.documentType = "receipt"
                            }
                            ++processedCount
                            // An equality check, so the upload starts once, after the last
                            // expected image. For example, three paths give expectedImageCount 3, and the
                            // third callback triggers it.
                            if (expectedImageCount == processedCount) {
                                if (isSameTransaction) {
                                    startUpload()
                                } else {
                                    startMultiUpload()
                                }
                            }
                        }

                        override fun onImageProcessingError() {
                            Logger.d("TRACK_UPLOAD_IMAGE", "onPhotoProcessingError")
                            // The failed image is one fewer to wait for; the others still upload.
                            expectedImageCount--
                            if (processedCount > 0 && expectedImageCount == processedCount) {
                                if (isSameTransaction) startUpload() else startMultiUpload()
                            }
                        }
                    }
                )
            }
        }
    }

    private fun startMultiUpload() = TortavikLensHelper.runIfApplicationIsInitialized { app ->
        val selectedSession = SessionManager.sessionDocuments?.first()
        SessionManager.sessionDocuments = ArrayList()
        if (selectedSession != null) {
            val filesLen = selectedSession.files?.size ?: 0
            for (i in 0 until filesLen) {
                val sid = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
                val ss = ScanSession(sessionId = sid).apply {
                    documentType = selectedSession.documentType
                    files = ArrayList()
                    meta = ArrayList()
                    files?.add(selectedSession.files!![i])
                    meta?.add(selectedSession.meta!![i])
                }
                SessionManager.sessionDocuments?.add(ss)
            }
        }
        SessionManager.sessionDocuments?.let {
            // The service gets the rebuilt list, which holds however many sessions the loop
            // created.
            app.startForegroundService(
                UploadDocumentsService.createMultiUploadIntent(app, it)
            )
        }
    }

    private fun startUpload() = TortavikLensHelper.runIfApplicationIsInitialized { app ->
        SessionManager.sessionDocuments?.first()?.let {
            // No upload starts when the session has no id or an empty file list.
            if (it.sessionId == null || it.files!!.isEmpty()) return@runIfApplicationIsInitialized
            app.startForegroundService(
                UploadDocumentsService.createUploadIntent(
                    app, documents = it, isPdfUpload = false)
            )
        }
    }

    /**
     * Used when uploadImages gets null paths: exactly one image is expected, image.jpg in the
     * pictures directory. If it does not decode, nothing is sent and expectedImageCount stays 1,
     * so no upload begins.
     */
    private fun loadDefaultImage() = TortavikLensHelper.runIfApplicationIsInitialized { app ->
        expectedImageCount = 1
        val filename = FilesHelper.getDirectoryPictures(app) + "/" + "image.jpg"
        val bitmap = BitmapFactory.decodeFile(filename)
        if (bitmap != null) {
            sendBitmapToHandler(bitmap)
        }
    }

    /**
     * The order matters: isSameTransaction and the fresh session must be set before any bitmap is
     * sent, and initWorkerHandler must run after the thread starts because it reads the thread's
     * looper.
     */
    fun uploadImages(filesPath: Array<String>?, sameTransaction: Boolean) {
        isSameTransaction = sameTransaction
        SessionManager.dropSession()
        SessionManager.startNewSession()
        processedCount = 0
        if (workerThread == null) {
            workerThread = HandlerThread("Worker Thread")
            workerThread?.start()
        }
        initWorkerHandler()
        if (filesPath != null) {
            // Starts at the full count and drops by one for each empty or undecodable path, so
            // only the images actually sent are awaited. Example: ["a.jpg", "", "bad.jpg"] where
            // bad.jpg fails to decode gives 3 - 1 - 1 = 1.
            expectedImageCount = filesPath.size
            for (path in filesPath) {
                if (path.isNotEmpty()) {
                    val bitmap = BitmapFactory.decodeFile(path)
                    if (bitmap != null) {
                        sendBitmapToHandler(bitmap)
                    } else {
                        // A file that does not decode is one image fewer to wait for.
                        expectedImageCount--
                    }
                } else {
                    // An empty path is dropped in the same way.
                    expectedImageCount--
                }
            }
        } else {
            loadDefaultImage()
        }
    }
}
