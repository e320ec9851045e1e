package com.tortavik.lens.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Parcelable
import com.tortavik.lens.cpp.detectors.ImageHelper
import com.tortavik.lens.cpp.detectors.cards.CardDetector
import com.tortavik.lens.extrahelpers.FlavorChecker
import com.tortavik.lens.extrahelpers.barcode.BarcodeDetector
import com.tortavik.lens.extrahelpers.barcode.BarcodeResult
import com.tortavik.lens.helpers.AwsUploader
import com.tortavik.lens.helpers.AnalyticsData
import com.tortavik.lens.helpers.AnalyticsReporter
import com.tortavik.lens.helpers.ApiUrls
import com.tortavik.lens.helpers.BitmapHelper
import com.tortavik.lens.helpers.BroadcastHelper
import com.tortavik.lens.helpers.DocumentInfoRepository
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.DocumentUploadNotifier
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.JsonErrorBuilder
import com.tortavik.lens.helpers.JsonFilesHelper
import com.tortavik.lens.helpers.LocationHelper
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.NetworkHelper
import com.tortavik.lens.helpers.NotificationHelper
import com.tortavik.lens.helpers.PackageUploadEvent
import com.tortavik.lens.helpers.PdfUploader
import com.tortavik.lens.helpers.UploadCallback
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.ZipFileHelper
import com.tortavik.lens.helpers.database.ProcessData
import com.tortavik.lens.helpers.events.CancelEvent
import com.tortavik.lens.helpers.models.DocumentInformation
import com.tortavik.lens.helpers.models.ScanSession
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class UploadDocumentsService : Service(), UploadCallback {
    // Awshelper for uploading files
    private lateinit var awsHelper: AwsUploader
    // Location helper
    private lateinit var locationHelper: LocationHelper
    // Callback logging changes of the default network
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    // Map of pending uploads and their start id. (For closing the service properly)
    private val pendingUploads: MutableMap<String, Int> = mutableMapOf()

    // For stopping the upload
    private lateinit var stopReceiver: BroadcastReceiver
    private lateinit var handler: Handler

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
        handler = Handler(mainLooper)
        initStopReceiver()
        initLocationHelper()
        registerNetwork()
        ExportLogsHelper.appendLog("UploadDocumentsService onCreate", this)
    }

    /*
     * Clears the pending uploads and stops the service once nothing is pending.
     */
    override fun closeService() {
        // Every pending id is cleared, not just the current upload's. For example, a PDF upload
        // answered by the server stops the service while other uploads are still listed.
        pendingUploads.clear()
        stopIfIdle()
    }

    /*
     * When pending uploads are all done, then we can close foreground service.
     */
    private fun stopIfIdle() {
        // Stopping depends on pendingUploads being empty. Ids are removed only on a FINISHED
        // event, on a failed update, error or exception event, by the stop receiver, or by
        // closeService, and when a PDF is done without an extraction engine.
        if (pendingUploads.isEmpty()) {
            // Only stops the notification without closing the service
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
            // Fully stops and closes the service
            stopSelf()
        }
    }

    override fun onDestroy() {
        try {
            // testEnabled forces the catch branch, which posts the failure event instead of
            // unregistering.
            if (testEnabled) throw Exception("Unit test")
            ExportLogsHelper.appendLog("UploadDocumentsService onDestroy", this)
            EventBus.getDefault().unregister(this)
            unregisterReceiver(stopReceiver)
        } catch (e: Exception) {
            // The failure event is posted with an empty upload id, so onNewUploadEvent does not
            // match any pending upload for it.
            EventBus.getDefault().post(PackageUploadEvent(e,""))
            ExportLogsHelper.appendLog("UploadDocumentsService onDestroy Failed", this)
        } finally {
            // Runs in finally, so the network callback is released even when unregistering the bus
            // or the receiver throws.
            unregisterNetwork()
        }

        super.onDestroy()
    }

    private fun unregisterNetwork() {
        networkCallback?.let {
            val connectivityManager = getSystemService(ConnectivityManager::class.java)
            connectivityManager.unregisterNetworkCallback(it)
        }
    }

    override fun onSuccessUploaded(file: File, pathPrefix: String) {
        // Runs after the attach upload. It relies on awsHelper set by the location callback in
        // handleAttachDocument.
        DocumentUploadNotifier.notifyServerAttachDocument(awsHelper.getTortavikLensRegion(),
            pathPrefix,
            this,
            this)
    }

    /**
     * Delivered on the main thread, so pendingUploads is read and changed here on the same thread
     * as the start commands and the stop receiver.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewUploadEvent(event: PackageUploadEvent) {
        broadcastEvent(event)
        Logger.debug("UploadDocumentsService", "EVENT TYPE: ${event.eventType}")
        if (pendingUploads.containsKey(event.uploadId)) {
            if (arrayOf(
                    PackageUploadEvent.UploadEventType.FINISHED
                ).contains(event.eventType)) {
                // Only FINISHED removes an id here. Every other event type leaves the upload
                // pending unless the failed check below applies.
                pendingUploads.remove(event.uploadId)
                stopIfIdle()
            }
            var processData: ProcessData? = null
            TortavikLensHelper.runIfUploadingProcessHelperIsInitialized {
                processData = it.getProcessData(event.uploadId!!)
            }
            // processData stays null when the uploading helper isn't initialized, and null never
            // equals true. In that case a failed upload is not removed by this branch.
            if (processData?.isFailed ==  true && (event.eventType == PackageUploadEvent.UploadEventType.UPDATE || event.eventType == PackageUploadEvent.UploadEventType.EXCEPTION || event.eventType == PackageUploadEvent.UploadEventType.ERROR)) {
                // This line is only reached when containsKey matched, so uploadId is a key of the
                // map and is not null here.
                pendingUploads.remove(event.uploadId!!)
                stopIfIdle()
            }
        }
    }

    /*
     * Dispatches the start command by the start type packed in the intent.
     * @param intent: carries the start type and the data needed for it.
     * @param startId: passed back to stopSelf when the request can't be handled.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // A missing key and a non-int value are handled apart. getIntExtra below returns the -1
        // default for both, so the next check catches the second case.
        if (!intent.hasExtra(START_TYPE_K)) {
            NotificationHelper.buildNotification(this, stopReceiver)
            // Throw specify start type error
            EventBus.getDefault().post(PackageUploadEvent(
                "",
                PackageUploadEvent.UploadEventType.ERROR,
                "Start type should be specify"))
            stopSelf(startId)
            // START_REDELIVER_INTENT makes the system deliver the intent again if the process is
            // killed before stopSelf is called with this start id.
            return START_REDELIVER_INTENT
        }
        val startType = intent.getIntExtra(START_TYPE_K, -1)
        if (startType == -1) {
            NotificationHelper.buildNotification(this, stopReceiver)
            Logger.error(TAG,
                "Start type should be specify")
            EventBus.getDefault().post(PackageUploadEvent(
                "",
                PackageUploadEvent.UploadEventType.ERROR,
                "Start type should be specify"))
            stopSelf(startId)
            return START_REDELIVER_INTENT
        }
        when (startType) {
            // Handle regular uploads
            UPLOAD_TYPE -> handleSingleUpload(intent, startId)
            // Retry from a pending upload id
            RETRY_TYPE -> retryUpload(intent, startId)
            // Attach a document after upload
            ATTACH_TYPE -> handleAttachDocument(intent)
            // Retry all failed documents
            RETRY_ALL -> retryAllFailed(startId)
            // Upload multiple documents
            UPLOAD_MULTIPLE_TYPE -> handleMultipleUpload(intent, startId)
            else -> {
                // Unknown start type
                NotificationHelper.buildNotification(this, stopReceiver)
                Logger.error(TAG,
                    "Unknown start type : $startType")
                EventBus.getDefault().post(PackageUploadEvent(
                    "",
                    PackageUploadEvent.UploadEventType.ERROR,
                    "Unknown start type"))
                stopSelf(startId)
            }
        }
        return START_REDELIVER_INTENT
    }

    private fun handleSingleUpload(intent: Intent, startId: Int) {
        // Typed getParcelableExtra exists only from API 33. Older versions use the deprecated call
        // and a safe cast, which gives null for anything that isn't a ScanSession.
        val documentPackage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UPLOAD_DOCUMENTS, ScanSession::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>(UPLOAD_DOCUMENTS) as? ScanSession
        }
        // The session must have at least one file. This also keeps files.first() in the PDF branch
        // from throwing.
        if (documentPackage != null && documentPackage.files.isNotEmpty()) {
            handleUploadDocument(documentPackage, startId, intent.getBooleanExtra(IS_PDF_K, false))
        } else {
            // Throw error no uploadId found!
            Logger.error(TAG,
                "null uploadId")
            NotificationHelper.buildNotification(this, stopReceiver)
            // Post error cancellation reason
            EventBus.getDefault().post(PackageUploadEvent(
                "",
                PackageUploadEvent.UploadEventType.ERROR,
                "Package id should be provided"))
            stopSelf(startId)
        }
    }

    private fun handleMultipleUpload(intent: Intent, startId: Int) {
        val documents = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(UPLOAD_DOCUMENTS, ScanSession::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<ScanSession>(UPLOAD_DOCUMENTS)
        }
        documents?.let {
            for (documentPackage in it) {
                // All sessions in the list share one startId and are kept apart by their session
                // ids in pendingUploads.
                handleUploadDocument(documentPackage, startId)
            }
        } ?: run {
            // Throw error no uploadId found!
            Logger.error(TAG,
                "null uploadId")
            NotificationHelper.buildNotification(this, stopReceiver)
            // Post error cancellation reason
            EventBus.getDefault().post(PackageUploadEvent(
                "",
                PackageUploadEvent.UploadEventType.ERROR,
                "Package id should be provided"))
            stopSelf(startId)
        }
    }

    /**
     * This error carries an empty upload id, so it removes nothing from pendingUploads. The
     * service stops only if nothing was pending.
     */
    override fun onErrorUploading(error: String) {
        // broadcast event to the UI through EventBus
        EventBus.getDefault().post(PackageUploadEvent(
            "",
            PackageUploadEvent.UploadEventType.ERROR,
            error))
        stopIfIdle()
    }

    override fun onSuccessNotifyServer(jsonOBJ: JSONObject) {
        super.onSuccessNotifyServer(jsonOBJ)
    }

    override fun onErrorNotifyServer(serverErrorMSG: String) {
        super.onErrorNotifyServer(serverErrorMSG)
    }

    private fun broadcastEvent(packageUploadEvent: PackageUploadEvent) {
        BroadcastHelper.sendBroadcastGeneric(packageUploadEvent, this)
    }

    private fun initStopReceiver() {
        stopReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                stopReceiverAction()
            }
        }
    }

    /*
    * Stop the pending uploads and close the service.
    * The pending uploads are marked as failed and cleared, a cancel event is posted
    * and the service stops once nothing is pending.
    */
    fun stopReceiverAction() {
        Logger.debug(TAG, "received stop broadcast")
        var packageId = ""
        // packageId ends up as the last key iterated. With no pending uploads the cancel event
        // carries an empty package_id.
        val didStopUpload = {
            val iterator = pendingUploads.iterator()
            while (iterator.hasNext()) {
                // Get the key
                val key = iterator.next().key
                packageId = key
                TortavikLensHelper.runIfUploadingProcessHelperIsInitialized {
                    // Every pending upload is marked failed with a manual-stop reason before the
                    // map is cleared. This only happens if the uploading helper is initialized.
                    it.uploadFailed(key, "Manual stop by user")
                    it.totalFailForUpload(key)
                }
            }
        }
        didStopUpload()
        pendingUploads.clear()
        val jsonObject = JSONObject()
        jsonObject.put("package_id",packageId)
        jsonObject.put("status","failed")
        jsonObject.put("error", "cancelled_by_user")
        EventBus.getDefault().post(CancelEvent(jsonObject))
        // no pending so close service
        stopIfIdle()
    }

    private fun initLocationHelper() {
        // Create location helper for upload
        locationHelper = LocationHelper(this)
        // Set up the location helper
        locationHelper.setUpLocationServices()
    }

    private fun retryAllFailed(startId: Int) {
        NotificationHelper.buildNotification(this, stopReceiver)
        // If the uploading helper isn't initialized, nothing runs: no notification of an empty
        // queue and no stop.
        TortavikLensHelper.runIfUploadingProcessHelperIsInitialized { uploadingProcessHelper ->
            if (uploadingProcessHelper.getProcessDataList().isNotEmpty()) {
                for (processData in uploadingProcessHelper.getProcessDataList()) {
                    if (processData.isFailed) {
                        val uploadId = processData.getUploadId()
                        // Each failed upload is registered under this same startId before its
                        // retry starts.
                        pendingUploads[uploadId] = startId
                        val imagePaths = uploadingProcessHelper.retry(uploadId)
                        imagePaths?.let { paths ->
                            locationHelper.checkLocation {
                                // awsHelper is reassigned on each location check. It is lateinit,
                                // so anything that reads it before the first callback runs throws
                                // UninitializedPropertyAccessException.
                                awsHelper = AwsUploader(this,
                                    locationHelper.getLocation())
                                fetchDocumentInformation(paths, uploadId)
                            }
                        }
                    }
                }
                // Stops here when no failed upload was found and nothing else is pending.
                stopIfIdle()
            } else {
                EventBus.getDefault().post(PackageUploadEvent(
                    "",
                    PackageUploadEvent.UploadEventType.ERROR,
                    "Document's queue is empty"))
                // stopSelf(startId) only stops the service if this was the latest start request.
                this.stopSelf(startId)
            }
        }
    }

    /*
     * Retries the failed upload whose id is passed in the intent.
     * UploadingProcessHelper will handle notifying user with update.
     * But NotificationHelper will handle notifying the user with any errors found in this service.
     */
    private fun retryUpload(intent: Intent, startId: Int) {
        val uploadId = intent.getStringExtra(UPLOAD_ID_K)
        NotificationHelper.buildNotification(uploadId ?: "", this, stopReceiver)
        // Check if the uploadId is there.
        if (!uploadId.isNullOrEmpty()) {
            pendingUploads[uploadId] = startId
            // This is a captured var that is assigned inside a lambda. Kotlin can't smart-cast it,
            // hence the !! below after the null-or-empty check.
            var imagePaths:  List<String>? = null
            TortavikLensHelper.runIfUploadingProcessHelperIsInitialized {
                imagePaths = it.retry(uploadId)
            }
            if (!imagePaths.isNullOrEmpty()) {
                locationHelper.checkLocation {
                    awsHelper = AwsUploader(this,
                        locationHelper.getLocation())
                    fetchDocumentInformation(imagePaths!!, uploadId)
                }
            } else {
                // Post error cancellation reason
                EventBus.getDefault().post(PackageUploadEvent(
                    "",
                    PackageUploadEvent.UploadEventType.ERROR,
                    "No files found for package id $uploadId"))
                stopSelf(startId)
            }
        } else {
            // Throw error no uploadId found!
            Logger.error(TAG,
                "Upload Id should be provided")
            // Post error cancellation reason
            EventBus.getDefault().post(PackageUploadEvent(
                "",
                PackageUploadEvent.UploadEventType.ERROR,
                "Package id should be provided"))
            stopSelf(startId)
        }
    }

    /*
     * Attaches the first of the passed files to the document with the passed receipt id.
     * @param intent: The starter intent from where we pack data in.
     */
    private fun handleAttachDocument(intent: Intent) {
        val imagePaths =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    UPLOAD_FILES_K,
                    ArrayList::class.java
                ) as? ArrayList<String>
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra(UPLOAD_FILES_K) as? ArrayList<String>
            }
        NotificationHelper.buildNotification(this, stopReceiver)
        // An empty or missing list posts an error and only stops if no other upload is pending.
        if (imagePaths.isNullOrEmpty()) {
            EventBus.getDefault().post(PackageUploadEvent(
                "",
                PackageUploadEvent.UploadEventType.ERROR,
                "documentId isNullOrEmpty"))
            ExportLogsHelper.appendLog("UploadDocumentsService documentId isNullOrEmpty", this)
            stopIfIdle()
        } else {
            // The list is reversed in place, so index 0 is the last path as passed. For [a, b, c]
            // the attached file is c.
            imagePaths.reverse()
            val imagePath = imagePaths[0]
            val file = FilesHelper.getFileByName(this, imagePath)
            // Get required variables
            val receiptId = intent.getStringExtra(AWS_KEY_RECEIPT_ID)!!
            locationHelper.checkLocation {
                awsHelper = AwsUploader(this, locationHelper.getLocation())
                attachFile(file, receiptId)
            }
        }
    }

    /*
     * Starts uploading a scan session, either as a PDF file or as a package of images.
     * @param scanSession: the session to upload.
     * @param isPdfUpload: whether the first file of the session is a PDF to upload.
     */
    private fun handleUploadDocument(scanSession: ScanSession, startId: Int, isPdfUpload: Boolean = false) {
        // get uploadId
        val uploadId = scanSession.sessionId
        // check for null uploadId
        if (uploadId != null) {
            // build notification
            NotificationHelper.buildNotification(uploadId, this, stopReceiver)
            // add the uploadId to pending
            pendingUploads[uploadId] = startId
            // notify that the upload started
            TortavikLensHelper.runIfUploadingProcessHelperIsInitialized { helper ->
                helper.notifyStartUpload(uploadId)
            }
            // The PDF path takes the first file as passed, with no reversal, and ignores any other
            // files in the session.
            if (isPdfUpload) {
                // upload a pdf file
                uploadPdf(
                    scanSession.files.first(),
                    uploadId,
                    scanSession.documentType
                )
            } else {
                if (scanSession.files.isNotEmpty()) {
                    ExportLogsHelper.appendLog("UploadDocumentsServices - uploadDocument files: ${scanSession.files.size}", this)
                    // Reversing the images so the first image will be at the start of the list
                    scanSession.files.reverse()
                    scanSession.meta.reverse()
                    val imagePath = scanSession.files[0]
                    val file = FilesHelper.getFileByName(this, imagePath)

                    val filePath = file.absolutePath

                    // Adding file to uploading process helper for tracking
                    TortavikLensHelper.runIfUploadingProcessHelperIsInitialized {
                        // The helper receives the already reversed file list and the path of the
                        // last file as passed.
                        it.uploadStarted(uploadId, scanSession.documentType, imagePath, filePath, scanSession.files)
                    }

                    locationHelper.checkLocation {
                        // Create the AWS helper with the current location
                        awsHelper = AwsUploader(this, locationHelper.getLocation())
                        createDocument(scanSession)
                    }
                    // The count goes up when the upload is queued, before the location callback
                    // has run or the upload has finished.
                    TortavikLensHelper.sessionScanCount += 1
                    ExportLogsHelper.appendLog("UploadDocumentsService onUploadType", this)
                } else {
                    Logger.error(TAG,
                        "No files found for package id $uploadId")
                    // Post error cancellation reason
                    EventBus.getDefault().post(PackageUploadEvent(
                        "",
                        PackageUploadEvent.UploadEventType.ERROR,
                        "No files found for package id $uploadId"))
                    stopSelf(startId)
                }
            }
        } else {
            // Throw error no uploadId found!
            Logger.error(TAG,
                "null uploadId")
            NotificationHelper.buildNotification(this, stopReceiver)
            // Post error cancellation reason
            EventBus.getDefault().post(PackageUploadEvent(
                "",
                PackageUploadEvent.UploadEventType.ERROR,
                "Package id should be provided"))
            stopSelf(startId)
        }
    }

    /*
     * Creates the document information of the session, then builds and uploads its package.
     */
    private fun createDocument(scanSession: ScanSession) {
        TortavikLensHelper.runIfUploadingProcessHelperIsInitialized { uploadingProcessHelper ->
            DocumentInfoRepository.createDocument(
                this,
                scanSession.sessionId!!,
                locationHelper.getLocation(),
                scanSession.documentType
            ) { documentInformation ->
                ExportLogsHelper.appendLog("UploadDocumentsService createDocumentInformation", this)
                BroadcastHelper.sendBroadcastDocumentInformation(scanSession.sessionId!!, documentInformation, this)
                uploadingProcessHelper.assignRequestData(scanSession.sessionId!!, documentInformation, scanSession.files)
                // reversed() returns a new list, which undoes the in-place reversal above. The
                // JSON files therefore get the files and metas in the order the session was
                // passed, for example [a, b, c] again.
                createJsonFiles(scanSession.files.reversed(), scanSession.sessionId!!, documentInformation, scanSession.meta.reversed())
            }
        }
    }

    private fun attachFile(file: File, uploadId: String) {
        awsHelper.attachFiles(file, uploadId, this)
    }

    private fun logFileNotDeleted(fileName: String) {
        Logger.debug("LogHelper","File $fileName was not deleted")
    }

    private fun uploadPdf(filePath: String, uploadId: String, documentType: String) {
        val pdf = File(filePath)
        TortavikLensHelper.runIfUploadingProcessHelperIsInitialized {
            it.uploadStarted(uploadId, documentType, filePath, filePath, arrayListOf(filePath), true)
        }

        // With no extraction engine nothing is uploaded. The event is posted and the service
        // stops unless other uploads are still pending.
        if (TortavikLensHelper.settings.dataExtractionEngine == TortavikLensSettings.ExtractionEngine.None) {
            val packageUploadEvent = PackageUploadEvent(uploadId, 0, "")
            EventBus.getDefault().post(packageUploadEvent)
            pendingUploads.remove(uploadId)
            stopIfIdle()
        } else {
            // The upload URL is read from the current settings when each PDF is uploaded.
            val uploadUrl = ApiUrls.getUrl(TortavikLensHelper.settings)
            // The PDF is always sent under the name "image0.pdf", whatever its real file name.
            PdfUploader.uploadPDFFile(pdf, "image0.pdf", uploadId, uploadUrl, this, this)
        }

    }

    /**
     * @param uploadId is the unique receiptId / uploadId
     * @param zipFileName is the name of the zip file that will be created at the end of process
     * @param filePaths is the files that will be zipped
     * @param metas is the image paths of the package
     */
    private fun zipFilesAndCheckEngine(uploadId: String, zipFileName: String, filePaths: Array<String>, metas: Array<String>) {
        var zipFile: File
        try {
            ZipFileHelper.zip(filePaths, zipFileName, this)
        } catch (exception: Exception) {
            TortavikLensHelper.runIfUploadingProcessHelperIsInitialized {
                val error = JsonErrorBuilder.getJsonResponseError(
                    IO_ZIP,
                    IO_ZIP_CODE,
                    uploadId
                )
                TortavikLensHelper.uploadingProcessHelper.uploadFailed(uploadId, error)
            }

            val analyticsData = AnalyticsData(
                "",
                exception.message ?: "",
                AnalyticsReporter.getAndroidInfo(),
                IO_ZIP,
                IO_ZIP_CODE,
                uploadId
            )
            AnalyticsReporter.sendAnalytics(this, analyticsData) {}
            val path = FilesHelper.getFilesDir(this, null)
            // A zip left over from the failed attempt is deleted so the exists() check below skips
            // the upload.
            zipFile = File("$path/$zipFileName")
            if (zipFile.exists()) {
                if (!zipFile.delete()) {
                    logFileNotDeleted(zipFileName)
                }
            }
            Logger.debug(TAG_UPLOAD, IO_ZIP)
        }
        val path = FilesHelper.getFilesDir(this, null)
        zipFile = File("$path/$zipFileName")
        // Processing continues only if the zip file exists. After a zip failure with a successful
        // delete, nothing further happens for this upload.
        if (zipFile.exists()) {
            ExportLogsHelper.appendLog("UploadDocumentsService checkExtractionEngine", this)
            checkExtractionEngine(uploadId, zipFileName, filePaths, metas, zipFile)
        }
    }

    private fun checkExtractionEngine(
        uploadId: String,
        zipFileName: String,
        filePaths: Array<String>,
        metas: Array<String>,
        zipFile: File
    ) {
        // The ExtractionEngine value decides what happens next. Only TortavikCloudAPI uploads the
        // zip. TortavikInApp and None notify the server that the document is ready, post success,
        // and clean up the package locally.
        when (TortavikLensHelper.settings.dataExtractionEngine) {
            TortavikLensSettings.ExtractionEngine.TortavikCloudAPI -> {
                // The region must have a folder, or this throws NullPointerException.
                val location = awsHelper.getTortavikLensRegion().folder!!
                DocumentUploadNotifier.notifyServerBeforeUpload(uploadId, zipFileName, location, filePaths, this, this)
                // The server is notified before the zip upload starts. The upload notification
                // follows only when the upload callback reports success.
                startUploading(uploadId, zipFileName, filePaths, metas, zipFile)
            }
            TortavikLensSettings.ExtractionEngine.TortavikInApp -> {
                val location = awsHelper.getTortavikLensRegion().folder!!
                DocumentUploadNotifier.notifyServerOfDocumentReady(uploadId, zipFileName, zipFile, location, this, this)

                // Document information must already exist for this id. It is created in
                // createDocument or looked up in fetchDocumentInformation, and this throws if it's
                // missing.
                val documentInformation = DocumentInfoRepository.getDocumentInformation(uploadId)!!

                if (documentInformation.documentType == DocumentType.CREDIT_CARD.value) {
                    val imagePath = metas[0]
                    // Card data is read from the first image path, not from the zip.
                    val cardData = CardDetector.getCardData(imagePath, this)

                    DocumentUploadNotifier.sendSuccessNotificationJsonString(uploadId, cardData, this)

                    DocumentUploadNotifier.cleanPackage(uploadId, zipFileName, filePaths, metas, this)
                } else if (documentInformation.documentType == DocumentType.BARCODES.value) {

                    // Barcodes come from the shared BarcodeResult, not from the preferences
                    // written by detectBarcodes.
                    val barcodes = BarcodeResult.barcodes.toString()

                    DocumentUploadNotifier.sendSuccessNotificationJsonString(uploadId, barcodes, this)

                    DocumentUploadNotifier.cleanPackage(uploadId, zipFileName, filePaths, metas, this)

                } else {

                    DocumentUploadNotifier.sendSuccessNotification(uploadId, this)

                    DocumentUploadNotifier.cleanPackage(uploadId, zipFileName, filePaths, metas, this)
                }
            }
            TortavikLensSettings.ExtractionEngine.None -> {
                val location = awsHelper.getTortavikLensRegion().folder!!
                DocumentUploadNotifier.notifyServerOfDocumentReady(uploadId, zipFileName, zipFile, location, this, this)

                DocumentUploadNotifier.sendSuccessNotification(uploadId,this)

                DocumentUploadNotifier.cleanPackage(uploadId, zipFileName, filePaths, metas, this)
            }
            else -> {}
        }
    }

    private fun notifyServerUpload(uploadId: String, zipFileName: String, filePaths: Array<String>, metas: Array<String>, fileSize: Long) {
        val location = awsHelper.getTortavikLensRegion()
        DocumentUploadNotifier.notifyServerUploadDocument(uploadId, zipFileName, filePaths, metas, location, this, this, fileSize, FlavorChecker.isTortavikLensLite() || TortavikLensHelper.settings.whatsappClientStarted)
    }

    private fun startUploading(uploadId: String, zipFileName: String, filePaths: Array<String>, metas: Array<String>, zipFile: File) {
        awsHelper.startUploading(uploadId, zipFile) { size: Long, success: Boolean ->
            if(success) {
                notifyServerUpload(uploadId, zipFileName, filePaths, metas, size)
            }
        }
    }

    private fun detectBarcodes(fileNames: List<String>, onFinish: () -> Unit) {
        if (!TortavikLensHelper.settings.barcodeExtractionIsOn){
            onFinish()
            return
        }
        var count = 0
        try {
            val fileSize = fileNames.size
            // Collects the barcodes of all images until the last result arrives
            val resultArray = JSONArray()
            // With an empty fileNames list no callback runs, so onFinish is not called from this
            // loop.
            for (fileName in fileNames) {
                val imageFile = FilesHelper.getFileByName(this, fileName)
                val bitmap = BitmapHelper.fileToBitmap(imageFile)
                BarcodeDetector.detect(bitmap) { barcodes ->
                     barcodes.forEach{
                         resultArray.put(it.toJson())
                     }
                    // count is increased in each detector callback, so onFinish runs once, when
                    // the callback for the last image arrives. For 3 files it runs on the third
                    // callback, whatever order they come in.
                    if (++count == fileSize) {
                        if (resultArray.length() > 0){
                            TortavikLensHelper.getPreferences().setBarcodes(resultArray.toString())
                        } else {
                            // Setting null clears barcodes stored by an earlier session when this
                            // one found none.
                            TortavikLensHelper.getPreferences().setBarcodes(null)
                        }
                        onFinish()
                    }
                }
            }
        } catch (exception: Exception) {
            onFinish()
        }
    }

    private fun createJsonFiles(imagePaths: List<String>, uploadId: String, documentInformation: DocumentInformation, metas: List<JSONObject>? = null) {
        ExportLogsHelper.appendLog("UploadDocumentsService createJsonFiles", this)
        detectBarcodes(imagePaths) {
            // before calling create json files we have to estimate ocr status of each image
            val isOcrReadable = mutableListOf<Boolean>()
            for (image in imagePaths) {
                // The detection flags come from the document, not the image, so every image gets
                // the same isDetected value. Only receipts get a real OCR estimate; every other
                // image counts as readable.
                val isDetected = documentInformation.documentDetected == 1 || documentInformation.autoCropped == 1
                val isReadable = if (isDetected) {
                    if (documentInformation.documentType == "receipt") {
                        ImageHelper.estimateOcrOkFromFile(FilesHelper.getFileByName(applicationContext, image))
                    } else true
                } else true
                // One entry is added per image, in the same order as imagePaths, so index i
                // matches image i in createJsonFiles.
                isOcrReadable.add(isReadable)
            }
            val jsonFiles = JsonFilesHelper.createJsonFiles(this, imagePaths, uploadId, documentInformation, isOcrReadable, metas)

            val uploadSize = jsonFiles.size
            // With no JSON files, the upload is marked as a total failure and no zip is made.
            if (uploadSize > 0) {
                zipAndUpload(jsonFiles.toList(), imagePaths, uploadId)
            } else {
                TortavikLensHelper.runIfUploadingProcessHelperIsInitialized {
                    val error = JsonErrorBuilder.getJsonResponseError(
                        IO_MISSING_PACKAGE,
                        IO_MISSING_PACKAGE_CODE,
                        uploadId)
                    TortavikLensHelper.uploadingProcessHelper.uploadFailed(uploadId, error)
                    TortavikLensHelper.uploadingProcessHelper.totalFailForUpload(uploadId)
                }
                val analyticsData = AnalyticsData(
                    "",
                    IO_MISSING,
                    AnalyticsReporter.getAndroidInfo(),
                    "",
                    IO_MISSING_CODE,
                    uploadId)
                AnalyticsReporter.sendAnalytics(this, analyticsData) {}
                Logger.debug(TAG_UPLOAD, IO_MISSING_PACKAGE)
            }
        }
    }

    private fun fetchDocumentInformation(imagePaths: List<String>, uploadId: String) {
        ExportLogsHelper.appendLog("UploadDocumentsService getDocumentInformation", this)
        val documentInformation = DocumentInfoRepository.getDocumentInformation(uploadId)
        TortavikLensHelper.runIfUploadingProcessHelperIsInitialized {
            if (documentInformation != null) {
                // Without stored document information, the retry does nothing past this point and
                // the id stays pending.
                it.assignRequestData(uploadId, documentInformation, imagePaths)
                val reversed = imagePaths.reversed()
                // Paths are reversed before the JSON files are built, the same as on the first
                // upload.
                createJsonFiles(reversed, uploadId, documentInformation)
            }
        }
    }

    private fun zipAndUpload(jsonFiles: List<String>, imagePaths: List<String>, uploadId: String) {
        val jsonArray = jsonFiles.toTypedArray()
        // Every character that is not a word character or a hyphen is removed. For example, "a.b
        // c-d" becomes "abc-d", and the zip is named "abc-d_tortavik_pckupl_<uploadId>.zip".
        val prefix = ApiUrls.getUsername().replace("[^\\w\\-]+".toRegex(), "")
        val zipFileName = "${prefix}_tortavik_pckupl_$uploadId.zip"
        ExportLogsHelper.appendLog("UploadDocumentsService createZipFile", this)
        // imagePaths is passed on as metas, so metas[0] in checkExtractionEngine is the first
        // image path.
        zipFilesAndCheckEngine(uploadId, zipFileName, jsonArray, imagePaths.toTypedArray())
    }

    private fun registerNetwork() {
        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        connectivityManager.registerDefaultNetworkCallback(createNetworkCallback())
    }
    private fun createNetworkCallback(): ConnectivityManager.NetworkCallback {
        // The callback is kept in a field so unregisterNetwork can release the same instance.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // getNetwork is read when the callback fires, which may differ from the network
                // the callback was given.
                val log = "The default network is now: (${NetworkHelper.getNetwork(this@UploadDocumentsService)})"
                ExportLogsHelper.appendLog("UploadDocumentsService $log", this@UploadDocumentsService)
            }

            override fun onLost(network: Network) {
                val log = "The application lost the default network. The last default network was (${NetworkHelper.getNetwork(this@UploadDocumentsService)})"
                ExportLogsHelper.appendLog("UploadDocumentsService $log", this@UploadDocumentsService)
            }
        }
        return networkCallback!!
    }

    /**
     * Binding exposes no methods. Clients receive only this empty Binder.
     */
    inner class LocalBinder: Binder() {

    }

    var testEnabled = false

    private val binder = LocalBinder()

    companion object {
        // Whether we're uploading an image or a PDF file
        const val IS_PDF_K = "is_pdf_key"
        // Get the start type of the upload (normal upload, retry, attach document...)
        const val START_TYPE_K = "start_type"
        // Get the update id when it's not a normal update
        const val UPLOAD_ID_K = "upload_id"
        // Get the documents to upload
        const val UPLOAD_DOCUMENTS = "upload_documents_key"
        // Get files to pass when attaching a document
        const val UPLOAD_FILES_K = "upload_files"
        // Regular upload files
        const val UPLOAD_TYPE = 0
        // Retry a failed upload
        const val RETRY_TYPE = 1
        // Attach a document
        const val ATTACH_TYPE = 2
        // Retry all failed document
        const val RETRY_ALL = 3
        // Upload multiple documents
        const val UPLOAD_MULTIPLE_TYPE = 4

        const val SERVER_ERROR = "Server error: "
        const val IO_MISSING = "Unable to find image file"
        const val IO_MISSING_PACKAGE = "Unable to find all images in package"
        const val IO_ZIP = "Image compression failed"
        const val IO_ZIP_CODE = "202"
        const val IO_MISSING_CODE = "203"
        const val IO_MISSING_PACKAGE_CODE = "204"
        // broadcasting keys
        const val EVENT = "event"
        // API request keys
        const val METHOD_NAME = "POST"
        const val STATE = "Android (SDK)"
        // Channel Id name
        const val CHANNEL_NAME = "tortavik_channel_notification"
        // Receipt id extra key
        const val AWS_KEY_RECEIPT_ID = "receiptId"
        // Log tags
        const val TAG = "UploadDocumentsService"
        const val TAG_UPLOAD = "TRACK_UPLOAD"

        fun createUploadIntent(context: Context, documents: ScanSession, isPdfUpload: Boolean = false): Intent {
            ExportLogsHelper.appendLog("UploadDocumentsServices - files: ${documents.files.size}", context)
            val intent = Intent(context, UploadDocumentsService::class.java)
            // Set start type
            intent.putExtra(START_TYPE_K, UPLOAD_TYPE)
            // Set upload data
            intent.putExtra(UPLOAD_DOCUMENTS, documents)
            // Set pdf upload status
            intent.putExtra(IS_PDF_K, isPdfUpload)
            return intent
        }

        // The upload id must be non-empty, or retryUpload posts an error and stops this start
        // request.
        fun createRetryIntent(context: Context, uploadId: String): Intent {
            val intent = Intent(context, UploadDocumentsService::class.java)
            // Set start type
            intent.putExtra(START_TYPE_K, RETRY_TYPE)
            // Set upload data
            intent.putExtra(UPLOAD_ID_K, uploadId)
            return intent
        }

        fun createAttachDocumentIntent(context: Context, receiptId: String, files: ArrayList<String>): Intent {
            val intent = Intent(context, UploadDocumentsService::class.java)
            // Set start type
            intent.putExtra(START_TYPE_K, ATTACH_TYPE)
            // set receipt id
            intent.putExtra(AWS_KEY_RECEIPT_ID, receiptId)
            // set image paths
            intent.putExtra(UPLOAD_FILES_K, files)
            return intent
        }

        fun createRetryAllIntent(context: Context): Intent {
            val intent = Intent(context, UploadDocumentsService::class.java)
            // Set start type
            intent.putExtra(START_TYPE_K, RETRY_ALL)
            return intent
        }

        fun createMultiUploadIntent(context: Context, documents: ArrayList<ScanSession>): Intent {
            val intent = Intent(context, UploadDocumentsService::class.java)
            // Set start type
            intent.putExtra(START_TYPE_K, UPLOAD_MULTIPLE_TYPE)
            // Set upload data
            intent.putExtra(UPLOAD_DOCUMENTS, documents)
            return intent
        }
    }
}
