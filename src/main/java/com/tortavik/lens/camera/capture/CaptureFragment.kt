/*
 * Runs the capture screen. It starts the camera through CameraManager and a HandlerThread whose
 * ProcessingHandler takes image work as Messages, then feeds that handler from the camera shutter,
 * the gallery picker and the document browser. Gallery and browser imports are decoded into
 * bitmaps (images directly, PDFs page by page through PdfRenderer) and checked against the package
 * scan limit before one list is sent. A browsed file without PDF preview goes to the host activity
 * instead, either as a decoded image or as a copied PDF in the session. Accelerometer readings
 * choose an Orientation that rotates guide views and is pushed into the handler. onCreateView must
 * run before any message is sent, because it creates the worker thread and handler.
 */
package com.tortavik.lens.camera.capture

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

import com.tortavik.lens.R
import com.tortavik.lens.camera.extensions.isImage
import com.tortavik.lens.camera.listener.DocumentProcessingListener
import com.tortavik.lens.camera.views.CaptureActivity
import com.tortavik.lens.camera.views.SubmitActivity
import com.tortavik.lens.databinding.CaptureFragmentBinding
import com.tortavik.lens.databinding.StitchingLayoutBinding
import com.tortavik.lens.extrahelpers.GalleryHelper
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.ApiUrls
import com.tortavik.lens.helpers.DialogHelper
import com.tortavik.lens.helpers.DocumentInfoRepository
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.FrameData
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.PartnerHelper
import com.tortavik.lens.helpers.PdfHelper
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.events.CancelEvent
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.opencv.ImageProcessorParams
import com.tortavik.lens.opencv.ProcessingHandler
import com.tortavik.lens.settings.settings.SettingsChangeListener

import unnamed.FontHelper

import org.greenrobot.eventbus.EventBus

import java.io.File
import java.io.FileDescriptor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.abs

import org.json.JSONObject

/**
 * Besides the UI role, the fragment receives settings changes and accelerometer callbacks, so the
 * same instance is registered with the SensorManager while a check or credit card is the only
 * document type.
 */
@Suppress("TooManyFunctions")
class CaptureFragment : Fragment(), SettingsChangeListener, SensorEventListener {

    /**
     * Created in onCreate and shut down in onDestroy; being lateinit, any read before onCreate
     * throws.
     */
    internal lateinit var cameraExecutor: ExecutorService

    /**
     * Registered in onCreate, before the fragment is started, which AndroidX requires for result
     * launchers; stays null until then.
     */
    internal var pickMediaResultLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null
        private set

    /**
     * Neither start time is assigned in this class; both are only read as extras for
     * SubmitActivity in checkAutoSubmitDocumentOnCapture.
     */
    var startTimeForProcess = 0L
    var startTimeForOverallProcess = 0L
    /**
     * Set only when the host is a CaptureActivity; otherwise it stays null and every showProgress
     * and hideProgress call through it does nothing.
     */
    internal var holderActivity: CaptureActivity? = null
        private set
    /**
     * Assigned in onCreateView only when a context is present; the UI manager and all import paths
     * read it, so they need onCreateView to have run.
     */
    internal lateinit var preferences: AppPreferences
    internal lateinit var cameraManager: CameraManager
    internal lateinit var captureFragmentUIManager: CaptureFragmentUIManager
    internal lateinit var binding: CaptureFragmentBinding
    internal lateinit var lyStitchingBinding: StitchingLayoutBinding
    internal lateinit var lytLinearGreenBox: LinearLayout
    /**
     * Set to true before each capture or import starts. In this class it goes back to false only
     * on the encrypted-PDF path; other resets go through setImageProcessorBusy.
     */
    internal var imageProcessorBusy = false
        private set
    /**
     * Created on the worker thread's looper by startWorkerThread and null until then, so
     * sendImageProcessorMessage is a no-op before onCreateView.
     */
    internal var imageProcessor: ProcessingHandler? = null
        private set
    /**
     * Built once with this fragment and handed to every ProcessingHandler that startWorkerThread
     * creates.
     */
    internal val imageProcessorListener = CaptureImageProcessorListener(this)

    /**
     * Nullable; checkStitching does nothing while it is null, and this class only sets it to true
     * or false.
     */
    internal var isStitching: Boolean? = false
        private set
    /**
     * Its first entry is compared with the check label string to decide the check UI; several
     * methods treat a one-entry list of check or credit card as check mode.
     */
    internal val documentTypesList: ArrayList<String> = ArrayList()
    /**
     * Its name is turned into a DocumentType with valueOf in sendImageProcessorMessage, so each
     * constant used here must also exist in DocumentType or valueOf throws
     * IllegalArgumentException.
     */
    internal var documentTypeSelected: CaptureDocumentType = CaptureDocumentType.RECEIPT
    /**
     * Looked up in documentTypesList to find the position the type selector scrolls to.
     */
    internal var documentTypeSelectedString: String? = null
    private var workerThread: HandlerThread? = null

    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null
    /**
     * Null until the first accelerometer event; updateOrientationUi treats null like portrait.
     */
    private var orientation: Orientation? = null
    /**
     * True while a gallery or browser import runs and reset in onViewCreated; while it is false,
     * checkAutoSubmitDocumentOnCapture records the source as camera.
     */
    private var isImporting = false
    /**
     * Set when a picker is cancelled or an encrypted PDF is rejected, so the next onResume skips
     * resetting takingPhoto and the UI manager; cleared after one skipped resume.
     */
    private var skipNextResume = false

    // Function to start the worker thread
    private fun startWorkerThread() {
        // start() has to come before the looper is read, because a HandlerThread creates its
        // Looper only once it is running; the handler then processes every message on this thread.
        workerThread = HandlerThread("Worker Thread").apply {
            priority = Thread.MAX_PRIORITY
            start()
            imageProcessor = ProcessingHandler(looper, imageProcessorListener)
        }
    }

    /**
     * Sends a message to image processor to flag that we are going to start long receipt
     */
    private fun startLongReceipt() {
        // The analytics event is logged before message code 9 is queued; endLongReceipt sends the
        // paired code 10.
        AnalyticsHelper.log(LensEvent.LONG_RECEIPT_START, context)
        sendImageProcessorMessage(9)
    }

    /**
     * Sends a message to the image processor to finish the long receipt
     */
    private fun endLongReceipt() {
        AnalyticsHelper.log(LensEvent.LONG_RECEIPT_END, context)
        sendImageProcessorMessage(10)
    }

    //Updates the ui depending on the current orientation of the device
    private fun updateOrientationUi() {
        // Copies the orientation into the handler so frame processing sees the same orientation as
        // the UI; it is skipped while either the handler or the orientation is null.
        imageProcessor?.let {
            orientation?.let { screenOrientation ->
                it.orientation = screenOrientation.value
            }
        }
        // A null orientation falls into the else branch and gets the portrait layout. Landscape
        // hides the measure tabs and rotate card, and turns the guides and the check label by
        // opposite quarter turns.
        when (orientation) {
            Orientation.LANDSCAPE_LEFT -> {
                rotateViews(90f)
                binding.checkSideLabel.rotation = -90f
                binding.layoutTabMeasures.visibility = View.GONE
                binding.rotateCardView.visibility = View.GONE
                preferences.orientation = "landscape"
            }
            Orientation.LANDSCAPE_RIGHT -> {
                rotateViews(-90f)
                binding.checkSideLabel.rotation = 90f
                binding.layoutTabMeasures.visibility = View.GONE
                binding.rotateCardView.visibility = View.GONE
                preferences.orientation = "landscape"
            }

            // The label's visibility is not set here, because the assignment after this when block
            // sets it for every orientation.
            Orientation.PORTRAIT_UPSIDE_DOWN -> {
                binding.rotateCardView.visibility =
                    if (documentTypesList.firstOrNull() == getString(R.string.tortavik_lens_check_label)) View.VISIBLE else View.GONE
                rotateViews(180f)
                preferences.orientation = "portrait"
            }

            else -> {
                if (documentTypesList.firstOrNull() == getString(R.string.tortavik_lens_check_label)) {
                    binding.rotateCardView.visibility = View.VISIBLE
                    binding.checkSideLabel.visibility = View.VISIBLE
                } else {
                    binding.rotateCardView.visibility = View.GONE
                    binding.checkSideLabel.visibility = View.GONE
                }

                rotateViews(0f)
                preferences.orientation = "portrait"
            }
        }

        // Overrides the visibility set in the branches above: the label shows only when the first
        // type is the check label and checkSequenceMode is on.
        binding.checkSideLabel.visibility =
            if (documentTypesList.firstOrNull() == getString(R.string.tortavik_lens_check_label)
                && TortavikLensHelper.settings.checkSequenceMode
            ) View.VISIBLE else View.GONE

        // Example: a first session document with sessionSize 0, or one that already has a back
        // side, asks for the front; one with sessionSize 1 and no back side asks for the back.
        if (SessionManager.getSessionDocuments()?.first()?.sessionSize == 0
            || SessionManager.getSessionDocuments()?.first()?.hasCheckBackSide == true
        ) {
            binding.checkSideLabel.text = getString(R.string.tortavik_lens_check_front_side)
        } else {
            binding.checkSideLabel.text = getString(R.string.tortavik_lens_check_back_side)
        }
    }

    /**
     * Returns null when decoding fails or anything throws; the browser path reads that null as a
     * sign the file is not an image and tries it as a PDF.
     */
    private fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap? {
        try {
            val parcelFileDescriptor: ParcelFileDescriptor? =
                context.contentResolver.openFileDescriptor(uri, "r")

            val fileDescriptor: FileDescriptor? = parcelFileDescriptor?.fileDescriptor
            val bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor)
            parcelFileDescriptor?.close()
            return bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * use closes the stream on every exit; the result is null if the resolver gives no stream or
     * BitmapFactory cannot decode it.
     */
    private fun loadBitmapFromStream(uri: Uri, context: Context): Bitmap? {
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            return BitmapFactory.decodeStream(inputStream)
        }
        return null
    }

    private fun copyUriToTempFile(uri: Uri): String {

        // Original file name (e.g., tax_doc.pdf)
        val fileName = queryDisplayName(requireContext(), uri) ?: "acme-temp-file.pdf"
        // Example: "scan.pdf" gives the prefix "scan" plus the fixed marker and the suffix ".pdf",
        // and createTempFile puts random digits between them; a name without a dot keeps the whole
        // name as prefix and gets just "." as suffix.
        val tempFile = File.createTempFile(
            // prefix (name before extension)
            fileName.substringBeforeLast('.', fileName) + "_acme",
            // suffix (extension)
            "." + fileName.substringAfterLast('.', ""), requireContext().cacheDir
        )

        // If the resolver returns no stream, nothing is copied and the path of the empty temp file
        // is still returned.
        requireContext().contentResolver.openInputStream(uri)?.use { input ->
            tempFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }

        return tempFile.absolutePath
    }

    /**
     * Validates the client id unless the stored preferences already mark the client as valid.
     */
    private fun checkPartner() {
        // Logs before the check; nothing runs without an activity and its application context, and
        // the API call is made only when the stored preferences do not mark the client valid.
        ExportLogsHelper.appendLog("checkPartner -> calling API partner/validate-client/")
        activity?.let { act ->
            act.application?.applicationContext?.let { appCtx ->
                TortavikLensHelper.runIfPreferencesAreInitialized { preferences ->
                    if (preferences.isValidClient) {
                        ExportLogsHelper.appendLog("checkPartner -> isValidClient=${preferences.isValidClient}")
                    } else {
                        PartnerHelper.validateClientId(act, appCtx, ApiUrls.isPartner()) {
                            ExportLogsHelper.appendLog("checkPartner -> response $it")
                        }
                    }
                }
            }
        }
    }

    /**
     * rotation() animates to an absolute angle, not by a delta, so calling this again with the
     * same angle leaves the four guide views where they are.
     */
    private fun rotateViews(rotationDegree: Float) {
        binding.topLine.animate().rotation(rotationDegree).start()
        binding.viewTopBox.animate().rotation(rotationDegree).start()
        binding.viewLeftBox.animate().rotation(rotationDegree).start()
        binding.viewRightBox.animate().rotation(rotationDegree).start()
    }

    /**
     * Progress is hidden before the toast so the user is not left behind a spinner; the message is
     * also logged as the analytics value.
     */
    private fun showError(message: String) {
        holderActivity?.hideProgress()
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        AnalyticsHelper.log(LensEvent.NOTIFICATION_INTERNAL_ERROR, context, EventParameter.VALUE, message)
    }


    /**
     * Callback of the gallery launcher. Both buttons are re-enabled and the image count reset
     * before anything else, so a cancelled or rejected pick still leaves the screen usable.
     */
    private fun onGalleryImagesSelected(uris: List<Uri>?) {
        // Handle the images here
        if (isAdded && context != null) {
            binding.btnCamera.isEnabled = true
            binding.btnGallery.isEnabled = true
            preferences.setImagesCount(0)
            AnalyticsHelper.log(LensEvent.GALLERY_CLOSE, context)
            if (uris != null && uris.isNotEmpty()) {
                val numberOfItems = uris.size
                // The limit is checked on the raw URI count before any decoding. Example: with
                // packageMaxScans 10, picking 12 images shows the alert and decodes nothing. The
                // !! throws if the setting is null.
                if (numberOfItems > TortavikLensHelper.settings.packageMaxScans!!) {
                    DialogHelper.showAlert(
                        requireContext(),
                        getString(R.string.tortavik_lens_package_max_title),
                        getString(
                            R.string.tortavik_lens_package_max_message,
                            TortavikLensHelper.settings.packageMaxScans.toString()
                        )
                    ) {
                        holderActivity?.hideProgress()
                    }
                    return
                }

                AnalyticsHelper.log(LensEvent.GALLERY_IMPORT_IMAGE, context)
                holderActivity?.showProgress()
                preferences.setPDFBrowse(false)
                isImporting = true
                captureFragmentUIManager.checkSelectedDocumentType()
                setImageProcessorBusy(true)
                recordScanSource("gallery")
                preferences.setScanInternalSource("gallery")

                // A URI that fails to decode only triggers a toast; the rest are still sent.
                // Example: three picked, one unreadable gives an image count of 2.
                val bitmaps = mutableListOf<Bitmap>()

                for (uri in uris) {
                    loadBitmapFromUri(requireContext(), uri)?.let {
                        bitmaps.add(it)
                    } ?: showError("Failed to load image") // Handle the failure gracefully
                }

                preferences.setImagesCount(bitmaps.size)
                // Message code 3 carries the whole list; sendImageProcessorMessage first removes
                // any pending code-3 message.
                sendImageProcessorMessage(3, list = bitmaps)

            } else if (uris == null) {
                // An empty list is a cancelled picker, not an error.
                showError("No image data found")
            }

        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        //Do nothing
    }

    /**
     * Handles the browser result (request code 3) started by openBrowserOption. Buttons are
     * re-enabled first, because other paths disable them while the chooser is open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        if (isAdded && context != null) {
            binding.btnCamera.isEnabled = true
            binding.btnGallery.isEnabled = true
            if (data != null) {
                preferences.setImagesCount(0)
                if (requestCode == 3) {
                    if (resultCode == Activity.RESULT_OK) {
                        // With PDF preview off, the single URI goes to processFileSelected, which
                        // sends an image to the handler or a copied PDF to the host, instead of
                        // decoding everything here.
                        if (!TortavikLensHelper.settings.pdfPreviewIsOn) {
                            data.data?.let { uri ->
                                processFileSelected(uri)
                            }
                        } else {

                            val list: MutableList<Uri> = mutableListOf()

                            data.data?.let { uri ->
                                val fileInfo = queryFileInfo(uri)
                                // Example: a pdfMaxSizeInMB of 5 allows 5 × 1024 × 1024 =
                                // 5,242,880 bytes; a 6 MB file gets the alert, the list stays
                                // empty, and the "No image data found" toast follows.
                                if (fileInfo.size > TortavikLensHelper.settings.pdfMaxSizeInMB * 1024 * 1024) {
                                    DialogHelper.showAlert(
                                        requireContext(),
                                        getString(R.string.tortavik_lens_file_max_size_title),
                                        getString(
                                            R.string.tortavik_lens_file_max_size_message,
                                            fileInfo.name,
                                            TortavikLensHelper.settings.pdfMaxSizeInMB.toString()
                                        )
                                    )
                                } else {
                                    list.add(uri)
                                }
                            }

                            if (list.isNotEmpty()) {
                                AnalyticsHelper.log(LensEvent.GALLERY_IMPORT_IMAGE, context)
                                holderActivity?.showProgress()
                                captureFragmentUIManager.checkSelectedDocumentType()
                                isImporting = true
                                setImageProcessorBusy(true)
                                recordScanSource("browser")
                                preferences.setScanInternalSource("browser")

                                val bitmaps = mutableListOf<Bitmap>()

                                // Each URI is first decoded as an image; a null result marks it as
                                // a PDF for preferences and sends it through the encryption check
                                // and page rendering.
                                for (uri in list) {
                                    // 1. Try to load as Bitmap (JPG, PNG, etc.)
                                    val bitmap = loadBitmapFromUri(requireContext(), uri)

                                    if (bitmap != null) {
                                        preferences.setPDFBrowse(false)
                                        bitmaps.add(bitmap)
                                    } else {
                                        preferences.setPDFBrowse(true)
                                        // 2. Try to load as PDF
                                        if (checkPdfIsEncrypted(uri)) {
                                            DialogHelper.showAlert(
                                                requireContext(),
                                                getString(R.string.tortavik_lens_pdf_encrypted_title),
                                                getString(R.string.tortavik_lens_pdf_encrypted_message),
                                            )
                                            skipNextResume = true
                                            setImageProcessorBusy(false)
                                            holderActivity?.hideProgress()
                                            return
                                        } else {
                                            // Null here means the page count exceeded
                                            // packageMaxScans or rendering threw; both cases only
                                            // show the toast.
                                            val pdfBitmaps =
                                                renderPdfPages(requireContext(), uri)
                                            if (pdfBitmaps != null) {
                                                bitmaps.addAll(pdfBitmaps)
                                            } else {
                                                // If we reach here, file is neither a readable image nor a readable PDF
                                                showError("Failed to load image or PDF")
                                            }
                                        }
                                    }
                                }

                                // Validation: Check Max Limit
                                if (bitmaps.size > TortavikLensHelper.settings.packageMaxScans!!) {
                                    // Checks the total after decoding, since one PDF can expand
                                    // into many pages; progress is hidden only when the alert is
                                    // dismissed.
                                    DialogHelper.showAlert(
                                        requireContext(),
                                        getString(R.string.tortavik_lens_package_max_title),
                                        getString(
                                            R.string.tortavik_lens_package_max_message,
                                            TortavikLensHelper.settings.packageMaxScans.toString()
                                        )
                                    ) {
                                        holderActivity?.hideProgress()
                                    }
                                    AnalyticsHelper.log(LensEvent.BROWSER_CLOSE, context)
                                    return
                                }

                                // Every non-empty outcome stores the count and sends code 3;
                                // BROWSER_CLOSE is logged on both branches.
                                if (bitmaps.isNotEmpty()) {
                                    preferences.setImagesCount(bitmaps.size)
                                    sendImageProcessorMessage(
                                        3, list = bitmaps
                                    )
                                    AnalyticsHelper.log(LensEvent.BROWSER_CLOSE, context)
                                } else {
                                    // This happens if all files in the list failed checks
                                    showError("No valid image or PDF data found")
                                    AnalyticsHelper.log(LensEvent.BROWSER_CLOSE, context)
                                }
                                return
                            } else {
                                showError("No image data found")
                            }
                        }
                    }
                    // Reached when the result is not OK or the preview-off path has run; both log
                    // the close and stop.
                    AnalyticsHelper.log(LensEvent.BROWSER_CLOSE, context)
                    return
                }
            } else if (listOf(2, 3).contains(requestCode) && resultCode == Activity.RESULT_CANCELED) {
                skipNextResume = true
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Enabled from the start and bound to this fragment as LifecycleOwner, so the dispatcher
        // drops it when the fragment is destroyed; back presses go to the UI manager's close
        // logic.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                captureFragmentUIManager.closeCaptureFragment()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * Initialize listeners and empty data reference
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.debug("TRACK_CAMERA", "CaptureFragment onCreate()")
        ExportLogsHelper.appendLog("CaptureFragment onCreate()")
        // Single thread, so camera work handed to it runs one task at a time in submission order.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Clears source tags left from an earlier capture before recordScanSource can add a new
        // one.
        removeSourceTags()

        checkPartner()


        // The host must be an activity; only a CaptureActivity is kept as holderActivity.
        if (activity == null) {
            throw RuntimeException("Can be used only by CaptureActivity")
        }
        if (activity is CaptureActivity) {
            (activity as CaptureActivity).let {
                holderActivity = it
            }
        }

        // Registered here so the launcher exists before the fragment starts; the selected URIs go
        // to onGalleryImagesSelected.
        pickMediaResultLauncher =
            GalleryHelper.createImagePickerLauncher(this) { uris ->
                onGalleryImagesSelected(uris)
            }


    }

    /**
     * Initializes and returns the UI view for the capture fragment.
     *
     * This method performs several essential setup tasks to ensure the capture screen is ready for the user.
     * It initializes view bindings, utility helpers (Camera, Sensors, UI State),
     * and kicks off the persistent background thread for image processing tasks.
     *
     * @param inflater The LayoutInflater object that can be used to inflate views in the fragment.
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state.
     * @return The View for the fragment's UI.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Logger.debug("TRACK_CAMERA", "CaptureFragment onCreateView()")
        ExportLogsHelper.appendLog("CaptureFragment onCreateView()")
        // preferences is lateinit, so it must be assigned before the cache task below and the UI
        // manager read it.
        context?.let {
            preferences = AppPreferences(it)
        }
        // Fills the preferences cache on a separate thread while the rest of the view setup
        // continues; shutdown only stops new tasks, so the queued fill still runs.
        val cacheExecutor = Executors.newSingleThreadExecutor()
        cacheExecutor.execute {
            preferences.fillPreferencesCache()
        }
        // Its thread ends once the cache is filled.
        cacheExecutor.shutdown()

        // All views the managers use come from this binding, so it is inflated before either
        // manager is created.
        binding =
            CaptureFragmentBinding.inflate(inflater, container, false)

        lyStitchingBinding = binding.lyStitching
        lytLinearGreenBox = binding.lytLinearGreenBox

        // Both managers get this fragment and reach its fields; camera stream states are handled
        // before startCamera is called.
        cameraManager = CameraManager(this)
        captureFragmentUIManager = CaptureFragmentUIManager(this, preferences)
        cameraManager.handleCameraStreamStates()

        // Either value may be null, for example with no accelerometer; registration in onResume
        // then uses the null sensor.
        sensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)


        cameraManager.startCamera()

        // After pictures are taken outside the front end, an asynchronous job gets sent to the image processor
        // this is set up here.
        startWorkerThread()

        ExportLogsHelper.appendLog("CaptureFragment onCreateView() finished")
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()

        // quitSafely lets queued messages finish, and join blocks until the thread exits, so
        // closeAll runs only after the handler has stopped processing.
        workerThread?.quitSafely()
        workerThread?.join()
        workerThread = null

        imageProcessor?.closeAll()
        // The camera is unbound with this fragment's lifecycle, so no more frames reach the analyzer's thread
        cameraExecutor.shutdown()

        Logger.debug("TRACK_CAMERA", "CaptureFragment->onDestroy()")
        Logger.debug("TRACK_CAMERA", "Camera shutdown")
    }

    override fun onPause() {
        super.onPause()
        Logger.debug("TRACK_CAMERA", "CaptureFragment -> onPause()")
        ExportLogsHelper.appendLog("CaptureFragment -> onPause()")
        // Matches onResume, which registers the listener only in check mode.
        if (isCheckDocument()) {
            sensorManager?.unregisterListener(this)
        }

        // Pauses both the camera and the image processor; onResume brings them back through the UI
        // manager unless skipNextResume is set.
        cameraManager.pauseCameraAndImageProcessor()
        Logger.debug("TRACK_CAMERA", "cameraManager.pauseImageProcessor()")
    }

    override fun onResume() {
        super.onResume()
        Logger.debug("TRACK_CAMERA", "CaptureFragment -> onResume()")
        ExportLogsHelper.appendLog("CaptureFragment -> onResume()")

        // After a cancelled picker or a rejected PDF, one resume skips resetting takingPhoto and
        // the UI manager.
        if (!skipNextResume) {
            cameraManager.takingPhoto = false
            captureFragmentUIManager.onResume()
        } else {
            skipNextResume = false
        }

        // The rotate hint and sensor tracking apply only when a check or credit card is the single
        // document type; SENSOR_DELAY_GAME gives frequent updates.
        if (isCheckDocument()) {
            animateCheckRotation()
            sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        }

        // Runs on every resume, so labels and guides match the last known orientation even when no
        // new sensor event arrives.
        updateOrientationUi()
        ExportLogsHelper.appendLog("CaptureFragment -> onResume() finished")
    }

    /**
     * Tracks the device orientation from the accelerometer
     */
    override fun onSensorChanged(event: SensorEvent?) {
        // values[0] and values[1] are the accelerometer's x and y in m/s², gravity included. Held
        // upright, y ≈ 9.8 gives PORTRAIT; x ≈ 9.8 with y near 0 gives LANDSCAPE_RIGHT. Lying
        // flat, both are near 0, so y wins by a little, is not above 1, and the result is
        // PORTRAIT_UPSIDE_DOWN.
        if (event != null && event.sensor == sensor) {
            val newOrientation: Orientation
            if (abs(event.values[1]) > abs(event.values[0])) {
                newOrientation = if (event.values[1] > 1) {
                    Orientation.PORTRAIT
                } else {
                    Orientation.PORTRAIT_UPSIDE_DOWN
                }

            } else {
                newOrientation = if (event.values[0] > 1) {
                    Orientation.LANDSCAPE_RIGHT
                } else {
                    Orientation.LANDSCAPE_LEFT
                }
            }

            // The UI is updated only when the orientation changes, which keeps frequent events
            // from restarting rotation animations.
            if (orientation == null || newOrientation != orientation) {
                orientation = newOrientation
                activity?.runOnUiThread {
                    updateOrientationUi()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.debug("TRACK_CAMERA", "CaptureFragment onViewCreated()")
        ExportLogsHelper.appendLog("CaptureFragment onViewCreated()")
        // Creates a session only if none exists, so pending documents survive view recreation;
        // startNewSession in the companion drops the old session instead.
        ensureSession()
        captureFragmentUIManager.onViewCreated()
        logCameraScreen()
        scrollToDocumentType()
        binding.rotateCardView.visibility = View.GONE
        // Resets import state each time the view is created, so later captures count as camera
        // captures.
        isImporting = false
        binding.checkSideLabel.typeface = FontHelper.getTitleTypeface()
        ExportLogsHelper.appendLog("CaptureFragment onViewCreated() finished")
    }

    fun openBrowserOption() {
        AnalyticsHelper.log(LensEvent.BROWSER_OPEN, context)
        // Restricted to openable PDFs; request code 3 ties the result to the browser branch of
        // onActivityResult.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "application/pdf" // Filter to PDF only
            addCategory(Intent.CATEGORY_OPENABLE)
        }

        startActivityForResult(
            Intent.createChooser(
                intent, context?.getString(R.string.tortavik_lens_gallery_helper_title)
            ), 3
        )
    }

    /**
     * Images decoded from the URI go to the image processor; anything isImage rejects is treated
     * as a PDF and copied into the session.
     */
    fun processFileSelected(uri: Uri) {
        AnalyticsHelper.log(LensEvent.BROWSE_IMPORT_DOCUMENT, context)
        isImporting = true
        recordScanSource("browser")
        if (uri.isImage(requireContext())) {
            processImageUri(uri)
        } else {
            processPdfUri(uri)
        }
    }

    /**
     * Returns null when the resolver has no row or no DISPLAY_NAME column; use closes the cursor.
     */
    private fun queryDisplayName(context: Context, uri: Uri): String? {
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        return cursor?.use {
            if (it.moveToFirst()) {
                val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index != -1) it.getString(index) else null
            } else null
        }
    }

    /**
     * Returns null when the page count is above packageMaxScans or anything throws, and an empty
     * list when no descriptor is returned. Example: a 3-page PDF with a limit of 10 gives three
     * bitmaps.
     */
    private fun renderPdfPages(context: Context, uri: Uri): List<Bitmap>? {
        val bitmaps = mutableListOf<Bitmap>()
        try {
            val parcelFileDescriptor: ParcelFileDescriptor? =
                context.contentResolver.openFileDescriptor(uri, "r")
            // If no descriptor is returned, the result is an empty list rather than null.
            // use closes the descriptor on every way out, a return or a throw included.
            parcelFileDescriptor?.use {
                val pdfRenderer = PdfRenderer(it)
                if (pdfRenderer.pageCount > TortavikLensHelper.settings.packageMaxScans!!) {
                    pdfRenderer.close()
                    return null
                }
                for (i in 0 until pdfRenderer.pageCount) {
                    val page = pdfRenderer.openPage(i)
                    val bitmap = Bitmap.createBitmap(
                        page.width, page.height, Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)
                    // PdfRenderer draws onto what is already in the bitmap, so the white fill
                    // makes unpainted page areas white instead of transparent.
                    canvas.drawColor(Color.WHITE)  // Set the background color to white
                    canvas.drawBitmap(bitmap, 0f, 0f, null)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmaps.add(bitmap)
                    page.close()
                }
                pdfRenderer.close()
                it.close()
            }
            return bitmaps
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    private fun processPdfUri(fileUri: Uri) {
        // An encrypted file ends the host activity; checkPdfIsEncrypted has already posted the
        // CancelEvent.
        if (checkPdfIsEncrypted(fileUri)) {
            activity?.let {
                it.finish()
            }
            return
        }

        // Copy the PDF to a temporary file and add it to the session
        val absolutePdfPath = copyUriToTempFile(fileUri)
        if (absolutePdfPath.isBlank()) {
            return
        }

        // The PDF flag is set before the file joins the session with empty metadata; the host must
        // implement DocumentProcessingListener, or the cast below throws ClassCastException.
        preferences.setPDFBrowse(true)
        SessionManager.addToSession(absolutePdfPath, DocumentInfoRepository.getEmptyMeta())

        (activity as DocumentProcessingListener).onSavePDFDocument()
    }

    private data class FileInfo(val size: Long, val name: String)

    /**
     * Without a cursor the size is 0 and the name "Unknown", so such a file always passes the size
     * check.
     */
    private fun queryFileInfo(uri: Uri): FileInfo {
        val cursor = context?.contentResolver?.query(uri, null, null, null, null)
        val sizeIndex = cursor?.getColumnIndex(OpenableColumns.SIZE)
        val nameIndex = cursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME)

        cursor?.moveToFirst()
        val size = if (cursor != null && sizeIndex != null) cursor.getLong(sizeIndex) else 0L
        val name = if (cursor != null && nameIndex != null) cursor.getString(nameIndex) else "Unknown"
        cursor?.close()

        return FileInfo(size, name ?: "Unknown")
    }

    /**
     * Sends one bitmap as message code 22. If the stream cannot be decoded, nothing is sent and
     * the busy flag and progress stay unchanged.
     */
    private fun processImageUri(fileUri: Uri) {
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        loadBitmapFromStream(fileUri, requireContext())?.let { bitmap ->
            setImageProcessorBusy(true)
            holderActivity?.showProgress()
            sendImageProcessorMessage(22, bitmap = bitmap)
        }
    }

    /**
     * Skips scrolling when the selected type is not in the list (index -1).
     */
    private fun scrollToDocumentType() {
        if (isAdded) {
            try {
                val position = documentTypesList.indexOf(documentTypeSelectedString)
                if (position != -1) {
                    binding.documentTypesRecyclerView.smoothScrollToPosition(position)
                }
            } catch (e: NullPointerException) {
                Logger.error(
                    "TRACK_CAMERA", "setUpDefaultValues " + e.message, e
                )
            }
        }
    }

    private fun animateCheckRotation() {
        // Runs only in portrait, upside-down or not-yet-known orientation, and only when the first
        // type is the check label.
        if ((orientation == null || orientation == Orientation.PORTRAIT || orientation == Orientation.PORTRAIT_UPSIDE_DOWN) && documentTypesList[0] == getString(
                R.string.tortavik_lens_check_label
            )
        ) {
            val animationFadeIn = AnimationUtils.loadAnimation(
                context, R.anim.tortavik_lens_rotate_and_reverse
            )
            binding.rotateCardImage.startAnimation(animationFadeIn)
        }
    }

    fun captureDocument() {
        // takingPhoto guards against a second shutter press while a photo is in flight; onResume
        // resets it.
        if (!cameraManager.takingPhoto) {
            captureFragmentUIManager.checkSelectedDocumentType()
            preferences.setPDFBrowse(false)
            preferences.setImagesCount(0)

            // Only the preference is set here; recordScanSource("camera") runs later in
            // checkAutoSubmitDocumentOnCapture.
            preferences.setScanInternalSource("camera")
            setImageProcessorBusy(true)
            cameraManager.takePhoto()
            Logger.debug("TRACK_CAMERA", "CameraX -> Picture taken")
        }
    }

    /**
     * Defaults are read at call time, so each message carries the current document type and
     * auto-capture setting.
     */
    fun sendImageProcessorMessage(
        what: Int,
        frameData: FrameData? = null,
        bitmap: Bitmap? = null,
        list: List<Bitmap>? = null,
        documentType: DocumentType = DocumentType.valueOf(documentTypeSelected.name),
        isAutoCrop: Boolean = false,
        isAutoCapture: Boolean = TortavikLensHelper.settings.autoCaptureIsOn
    ) {
        // Drops any pending message with the same code, so only the newest request of each kind
        // waits in the queue.
        imageProcessor?.removeMessages(what)
        val msg = imageProcessor?.obtainMessage()?.apply {
            this.what = what
            obj = ImageProcessorParams(
                frameData, bitmap, list, documentType, isAutoCrop, isAutoCapture
            )
        }
        msg?.let {
            // After onDestroy the thread is no longer alive, so late calls are dropped instead of
            // sent to a dead looper.
            if (workerThread != null && workerThread!!.isAlive) {
                imageProcessor?.sendMessage(it)
            }
        }
    }

    fun setImageProcessorBusy(busy: Boolean) {
        imageProcessorBusy = busy
    }

    private fun isCheckDocument(): Boolean {
        // True only for exactly one type, which must be the check or the credit card label; an
        // empty list gives false.
        return documentTypesList.size == 1 && (documentTypesList[0] == getString(
            R.string.tortavik_lens_check_label
        ) || documentTypesList[0] == getString(R.string.tortavik_lens_credit_card_label))
    }

    private fun logCameraScreen() {
        AnalyticsHelper.log(
            LensEvent.SCREEN_SHOW, context, EventParameter.TYPE, "camera"
        )
        AnalyticsHelper.log(LensEvent.CAMERA_SHOW, context)
    }

    fun checkAutoSubmitDocumentOnCapture(
        isBlurred: Pair<Boolean, Number>,
        glareDetected: Boolean,
        isCropped: Boolean,
        documentDetected: Boolean
    ) {
        // Imports have already recorded their own source, so only real camera captures are tagged
        // here.
        if (!isImporting) {
            recordScanSource("camera")
        }
        // Credit cards always go straight to onSaveDocument. Other types open SubmitActivity
        // unless autoSubmitDocumentOnCapture is on.
        if (documentTypeSelected != CaptureDocumentType.CREDIT_CARD && !TortavikLensHelper.settings.autoSubmitDocumentOnCapture
        ) {
            context?.let {
                val intent = Intent(it, SubmitActivity::class.java)
                intent.apply {
                    putExtra("blur_detected", isBlurred.first)
                    // The blur score comes in as Number and is sent as Float, so SubmitActivity
                    // reads it as a float extra.
                    putExtra("blur_score", isBlurred.second.toFloat())
                    putExtra("glare_detected", glareDetected)
                    putExtra("is_cropped", isCropped)
                    putExtra("document_detected", documentDetected)
                    putExtra("start_overall_time", startTimeForOverallProcess)
                    putExtra("start_process_time", startTimeForProcess)
                }
                // Started from the activity, so the result goes to the activity's
                // onActivityResult, not this fragment's.
                activity?.let { activity ->
                    activity.startActivityForResult(
                        intent, 321456
                    )
                }
            }
        } else {
            activity?.let {
                Logger.debug("TRACK_CAMERA", "(activity as DocumentProcessingListener).onSaveDocument()")
                (activity as DocumentProcessingListener).onSaveDocument()
            }
        }
    }

    fun checkPdfIsEncrypted(uri: Uri): Boolean {
        // Used before any page is rendered; when true, a failed CancelEvent with an empty package
        // id is posted.
        val isEncrypted = PdfHelper.isPdfEncrypted(uri, requireContext())

        if (isEncrypted) {
            // Create the data object that the cancel event requires
            val data = JSONObject().apply {
                put("package_id", "")
                put("status", "failed")
                put("error", "invalid_pdf_file")
            }

            // Post the cancel event so listeners know the PDF could not be used
            EventBus.getDefault().post(CancelEvent(data))
        }
        return isEncrypted
    }


    /**
     * Toggles long receipt stitching: either shows the stitch button, hides the document types
     * and starts a long receipt, or hides the stitch button, shows the document types and
     * ends the long receipt.
     */
    internal fun checkStitching() {
        // Does nothing while isStitching is null. Turning it off ends the long receipt and shows
        // progress; turning it on clears the green box before starting one.
        isStitching?.let {
            // if stitching is currently on
            if (isStitching == true) {
                captureFragmentUIManager.hideStitchButton()
                captureFragmentUIManager.showDocumentTypesLayout()
                endLongReceipt()
                holderActivity?.showProgress()

                isStitching = false
            } else {
                captureFragmentUIManager.showStitchButton()
                captureFragmentUIManager.hideDocumentTypesLayout()
                captureFragmentUIManager.clearGreenBox()
                startLongReceipt()
                isStitching = true
            }
        }
    }

    /**
     * Returns a string that represents the selected document type
     */
    fun getDocumentType(): String {
        // The when covers every CaptureDocumentType, so a new constant needs a branch here or the
        // code fails to compile.
        return when (documentTypeSelected) {
            CaptureDocumentType.LONG_RECEIPT -> "long_receipt"
            CaptureDocumentType.RECEIPT -> "receipt"
            CaptureDocumentType.BILL -> "invoice"
            CaptureDocumentType.OTHER -> "other"
            CaptureDocumentType.ANY_DOCUMENT -> "any_document"
            CaptureDocumentType.CREDIT_CARD -> "credit_card"
            CaptureDocumentType.BUSINESS_CARD -> "business_card"
            CaptureDocumentType.CHECK -> "check"
            CaptureDocumentType.CODE -> "code"
            CaptureDocumentType.W2 -> "w2"
            CaptureDocumentType.W9 -> "w9"
            CaptureDocumentType.BARCODES -> "barcodes"
            CaptureDocumentType.BANK_STATEMENTS -> "bank_statements"
            CaptureDocumentType.INSURANCE_CARD -> "insurance_card"
            CaptureDocumentType.PASSPORT -> "passport"
            CaptureDocumentType.DRIVER_LICENSE -> "driver_license"
            CaptureDocumentType.NUTRITION_FACTS -> "nutrition_facts"
            CaptureDocumentType.SHIPPING_LABEL -> "shipping_label"
        }
    }

    // Removes the automatic source tags (camera, gallery, browser)
    private fun removeSourceTags() {
        // Removes only the three source tags; other tags in the settings list stay.
        if (TortavikLensHelper.settings.autoTagSource && TortavikLensHelper.settings.tags != null) {
            TortavikLensHelper.settings.tags?.let {
                it.removeAll { tag ->
                    when (tag) {
                        "camera", "gallery", "browser" -> true
                        else -> false
                    }
                }
            }
        }
    }

    /**
     * When auto tag source is on, adds a source tag depending on whether the user
     * captures or selects a document from camera, gallery or browser, unless that tag
     * already exists. The scan source is stored in the preferences in every case.
     */
    private fun recordScanSource(source: String) {
        // Example: with tags ["camera"] and source "gallery", no match is found and "gallery" is
        // appended; a matching tag returns early after saving the preference.
        if (TortavikLensHelper.settings.autoTagSource == true) {
            // create the tags list if it is missing
            if (TortavikLensHelper.settings.tags == null) {
                TortavikLensHelper.settings.tags = arrayListOf()
            }
            TortavikLensHelper.settings.tags?.let {
                if (it.isNotEmpty()) {
                    for (tag in it) {
                        if (tag == source) {
                            preferences.setScanInternalSource(source)
                            return
                        }
                    }
                }

                // add the new tag if we get here and it does not exist
                TortavikLensHelper.settings.tags?.add(source)
            }
        }

        // Runs whenever autoTagSource is off or the tag was just added, so the preference is saved
        // on every path.
        preferences.setScanInternalSource(source)
    }

    fun isFragmentReady(): Boolean {
        // True only while the fragment is resumed.
        return lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    companion object {
        /**
         * Keeps an existing session; only an empty state gets a new one.
         */
        private fun ensureSession() {
            if (!SessionManager.hasSession()) {
                SessionManager.startNewSession()
            }
        }

        /**
         * Drops the current session before making the fragment, so the new fragment's
         * onViewCreated always starts a fresh session.
         */
        fun startNewSession(): CaptureFragment {
            SessionManager.dropSession()
            return CaptureFragment()
        }
    }

    enum class CaptureDocumentType {
        LONG_RECEIPT,
        RECEIPT,
        BILL,
        OTHER,
        ANY_DOCUMENT,
        CREDIT_CARD,
        BUSINESS_CARD,
        CHECK,
        CODE,
        W2,
        W9,
        BARCODES,
        BANK_STATEMENTS,
        INSURANCE_CARD,
        PASSPORT,
        DRIVER_LICENSE,
        NUTRITION_FACTS,
        SHIPPING_LABEL
    }

    /**
     * value is the number copied into the image processor's orientation field by
     * updateOrientationUi.
     */
    enum class Orientation(val value: Int) {
        PORTRAIT(0),
        PORTRAIT_UPSIDE_DOWN(1),
        LANDSCAPE_RIGHT(2),
        LANDSCAPE_LEFT(3)
    }
}
