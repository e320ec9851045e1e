package com.tortavik.lens

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.widget.Toast
import com.tortavik.lens.camera.views.CaptureActivity
import com.tortavik.lens.camera.views.DocumentBrowserActivity
import com.tortavik.lens.camera.views.GalleryActivity
import com.tortavik.lens.cpp.GpuInfo
import com.tortavik.lens.extrahelpers.FlavorChecker
import com.tortavik.lens.extrahelpers.UploadImageHelper
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.ApiUrls
import com.tortavik.lens.helpers.ApplicationHolder
import com.tortavik.lens.helpers.CloseActivityEvent
import com.tortavik.lens.helpers.DeviceNameHelper
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.PartnerHelper
import com.tortavik.lens.helpers.UploadingProcessHelper
import com.tortavik.lens.helpers.UrlHelper
import com.tortavik.lens.helpers.TortavikLensCredentials
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.events.CancelEvent
import com.tortavik.lens.helpers.events.FailureEvent
import com.tortavik.lens.helpers.events.JsonEvent
import com.tortavik.lens.helpers.events.ResultsEvent
import com.tortavik.lens.helpers.events.StatusReport
import com.tortavik.lens.helpers.models.ImageSource
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.service.UploadDocumentsService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The core of the TortavikLens SDK. Use this object to interact with the SDK.
 */
object TortavikLens {

    /**
     * Stays null until setDelegate runs after configure; while null, results, updates, errors and
     * close reports are dropped.
     */
    private var delegate: TortavikLensDelegate? = null

    /**
     * To configure the TortavikLens with your credentials and settings
     * @param application a Kotlin Application object.
     * @param tortavikLensCredentials the credentials required for Lens
     * @param tortavikLensSettings the settings for customizing Lens
     */
    @JvmStatic
    fun configure(
        application: Application,
        tortavikLensCredentials: TortavikLensCredentials,
        tortavikLensSettings: TortavikLensSettings?
    ) {
        // Preferences must exist before syncSettings and the guide counter below read them. A null
        // settings argument falls back to defaults, and the guide counter is reset to 0 in that
        // case on every configure.
        ApplicationHolder.preferences = AppPreferences(application)
        warnIfInvalidUrl(tortavikLensCredentials.url, application)
        ApiUrls.setCredentials(tortavikLensCredentials)
        ApplicationHolder.credentials = tortavikLensCredentials
        ApplicationHolder.settings = tortavikLensSettings ?: TortavikLensSettings()
        ApplicationHolder.application = application
        ApplicationHolder.uploadingProcessHelper = UploadingProcessHelper(application)
        // The GPU capability is probed once per configure and cached for the session.
        ApplicationHolder.isGPUSupported = GpuInfo.checkOpenCLInformation().isGPUSupported
        ApiUrls.setIsPartner(PartnerHelper.checkIsPartner(application))
        ApplicationHolder.checkCreditCardSettings()
        syncSettings()
        ApplicationHolder.preferences.guideCounter = tortavikLensSettings?.showGuideCounter ?: 0

        if (DeviceNameHelper().deviceName.contains("Nexus 5X")) {
            Toast.makeText(
                application.applicationContext,
                "Device Nexus 5X not supported",
                Toast.LENGTH_LONG
            )
                .show()
        }
    }

    /**
     * Configures Lens and reports through the callback whether the client ID is valid.
     * @param application a Kotlin Application object.
     * @param tortavikLensCredentials the credentials required for Lens
     * @param tortavikLensSettings the settings for customizing Lens
     * @param callback receives whether the client ID is valid
     */
    @JvmStatic
    @JvmOverloads
    fun configure(
        application: Application,
        tortavikLensCredentials: TortavikLensCredentials,
        tortavikLensSettings: TortavikLensSettings?,
        callback: (Boolean) -> Unit
    ) {
        configure(application, tortavikLensCredentials, tortavikLensSettings)
        // A null validation result is reported to the caller as false.
        PartnerHelper.validateClientId(null, application, true) { isValid: Boolean? ->
            callback.invoke(isValid ?: false)
        }
    }

    /**
     * Sets the delegate that receives the results, updates and errors of Lens.
     * @param tortavikLensDelegate is the protocol to notify Lens SDK about result, errors and etc
     */
    @JvmStatic
    fun setDelegate(tortavikLensDelegate: TortavikLensDelegate) {
        ApplicationHolder.runIfApplicationIsInitialized {
            // EventBus rejects registering a subscriber twice, so any earlier registration is
            // dropped first; this lets setDelegate be called repeatedly to swap delegates. Nothing
            // is registered or stored if the application has not been configured.
            EventBus.getDefault().unregister(this)
            EventBus.getDefault().register(this)
            this.delegate = tortavikLensDelegate
        }
    }

    /**
     * Starts the crash logger
     */
    @JvmStatic
    fun startCrashLogger() {
        ApplicationHolder.startCrashLogger()
    }

    /**
     * Stops the crash logger
     */
    @JvmStatic
    fun stopCrashLogger() {
        ApplicationHolder.stopCrashLogger()
    }

    /**
     * This is going to display the default camera where a user can capture and submit documents
     * in real time.
     */
    @JvmStatic
    fun showCamera() {
        ApplicationHolder.runIfApplicationIsInitialized {
            val flavorChecker = FlavorChecker(it.applicationContext)
            if (flavorChecker.checkLensFlavor(ApplicationHolder.settings)) {
                AnalyticsHelper
                    .log(LensEvent.SESSION_START, it, EventParameter.SOURCE, "camera")
                ApplicationHolder.preferences.source = ImageSource.SCAN.toString()
                // Each session starts at a scan count of 0 and leaves attach mode, so a previous
                // attachDocument call does not carry over.
                ApplicationHolder.setSessionScanCount(0)
                ApplicationHolder.settings.attachDocumentMode = false
                val intent = Intent(
                    ApplicationHolder.context,
                    CaptureActivity::class.java
                )
                // Required because the activity is started from the application context, not from
                // an activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // A new log session is opened before the first append so this launch's entries go
                // into it.
                ExportLogsHelper.startNewLogSession(
                    ApplicationHolder.context,
                    ApplicationHolder.settings
                )
                ExportLogsHelper.appendLog(
                    "showCamera()",
                    ApplicationHolder.context
                )
                ExportLogsHelper.appendLog(
                    "GPU Information: " + GpuInfo.checkOpenCLInformation(),
                    ApplicationHolder.context
                )
                // The validation result is ignored here; the camera opens regardless.
                PartnerHelper.validateClientId(null, it, true) {}
                it.startActivity(intent)
            }
        }
    }

    /**
     * With this method you are going to display the default Gallery App of your device, so you can
     * choose an image from there.
     */
    @JvmStatic
    fun showGallery() {
        ApplicationHolder.runIfApplicationIsInitialized {
            AnalyticsHelper.log(
                LensEvent.SESSION_START, it,
                EventParameter.SOURCE,
                "gallery"
            )
            ApplicationHolder.preferences.source = ImageSource.GALLERY.toString()
            ApplicationHolder.preferences.isStitchGallery = false
            ApplicationHolder.setSessionScanCount(0)
            ApplicationHolder.settings.attachDocumentMode = false
            val intent = Intent(
                ApplicationHolder.context,
                GalleryActivity::class.java
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            PartnerHelper.validateClientId(null, it, true) {}
            it.startActivity(intent)
            ExportLogsHelper.appendLog(
                "showGallery()",
                ApplicationHolder.context
            )
        }
    }

    /**
     * With this method you are going to display the default app for browsing files on your device,
     * so you can choose an image from there.
     */
    @JvmStatic
    fun showDocumentBrowser() {
        ApplicationHolder.runIfApplicationIsInitialized {
            AnalyticsHelper
                .log(LensEvent.SESSION_START, it, EventParameter.SOURCE, "gallery")
            ApplicationHolder.preferences.source = ImageSource.FILE.toString()
            ApplicationHolder.setSessionScanCount(0)
            ApplicationHolder.settings.attachDocumentMode = false
            val intent = Intent(
                ApplicationHolder.context,
                DocumentBrowserActivity::class.java
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            PartnerHelper.validateClientId(null, it, true) {}
            it.startActivity(intent)
            ExportLogsHelper.appendLog(
                "showDocumentBrowser()",
                ApplicationHolder.context
            )
        }
    }

    /**
     * @param documentId is the ID of the Txn, invoice or any document that has been submitted on
     * Tortavik API.
     * This method is going to display the default Camera where a user can capture and submit more
     * documents in real time, but in "attach more document"
     */
    @JvmStatic
    fun attachDocument(documentId: String) {
        ApplicationHolder.runIfApplicationIsInitialized {
            // Attach mode and the target document ID stay set until one of the show methods turns
            // attach mode off.
            ApplicationHolder.settings.attachDocumentMode = true
            ApplicationHolder.settings.receiptId = documentId
            val intent = Intent(
                it.applicationContext,
                CaptureActivity::class.java
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            it.startActivity(intent)
        }
    }

    /**
     * Calling this method it's going to clear the previous delegate, so you won't get updates
     * from the previous delegate even if you have sent images to process.
     */
    @JvmStatic
    fun removeDelegate() {
        EventBus.getDefault().unregister(this)
        delegate = null
    }

    /**
     * Check this if you want just to close it
     */
    @JvmStatic
    fun checkCloseCamera() {
        // Only the stored preference is written. The next configure either overwrites it from
        // closeCameraOnSubmit or copies it into the settings, depending on syncSettings. The same
        // applies to the other preference toggles below.
        ApplicationHolder.preferences.afterCaptureCloseView = true
    }

    /**
     * Call to close the camera
     */
    @JvmStatic
    fun closeCamera() {
        ApplicationHolder.runIfApplicationIsInitialized {
            EventBus.getDefault().post(CloseActivityEvent())
        }
    }

    /**
     * Just to uncheck this Option
     */
    @JvmStatic
    fun removeHandsFree() {
        ApplicationHolder.preferences.handsFreeDocumentCapture = false
    }

    /**
     * Just to uncheck this Option
     */
    @JvmStatic
    fun disableBlurDetection() {
        ApplicationHolder.preferences.blurDetection = false
    }

    /**
     * Just to uncheck this Option
     */
    @JvmStatic
    fun disableViaVoiceAnimation() {
        ApplicationHolder.preferences.viaVoiceAnimation = false
    }

    /**
     * Uploads the OCR feedback
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun shareOCRFeedback() {
        ExportLogsHelper.uploadOCRFeedback(ApplicationHolder.application)
    }

    /**
     * This method should retry to send a failed process
     * @param packageId
     */
    @JvmStatic
    fun retryUpload(packageId: String) {
        ApplicationHolder.runIfApplicationIsInitialized {
            val context = it.applicationContext
            val i = UploadDocumentsService.createRetryIntent(context, packageId)
            // The upload service is started as a foreground service, so it has to call
            // startForeground promptly after it starts.
            it.startForegroundService(i)
        }
    }

    /**
     * If there are process where an error happened, this method should retry to send all failed
     * processes
     */
    @JvmStatic
    fun retryAll() {
        ApplicationHolder.runIfApplicationIsInitialized {
            val context = it.applicationContext
            val i = UploadDocumentsService.createRetryAllIntent(context)
            it.startForegroundService(i)
        }
    }

    /**
     * This method give you the list of all packages that are being processed or are waiting for
     * process aka the queue
     * @return list of packages to be processed
     */
    @JvmStatic
    fun packagesInQueue(): ArrayList<String> {
        // A fresh list of upload IDs is returned in queue order; it is empty when nothing is
        // queued.
        val packages = ArrayList<String>()
        if (ApplicationHolder.uploadingProcessHelper.getProcessDataList().size != 0) {
            for (data in ApplicationHolder.uploadingProcessHelper.getProcessDataList()) {
                packages.add(data.uploadId)
            }
        }
        return packages
    }

    /**
     * This method should discard (stop processing) all packages
     */
    @JvmStatic
    fun discardAll() {
        ApplicationHolder.uploadingProcessHelper.discardAll()
    }

    /**
     * This method should discard (stop processing) a given package
     * @param packageId
     */
    @JvmStatic
    fun discardUpload(packageId: String) {
        ApplicationHolder.uploadingProcessHelper.discard(packageId)
    }

    /**
     * Uploads image in File paths to Tortavik and updates
     * the API listener
     * @param fileUrls - the full file path of images to upload
     */
    @JvmStatic
    fun uploadImages(fileUrls: Array<String>?, sameTransaction: Boolean = true) {
        UploadImageHelper.uploadImages(fileUrls, sameTransaction)
    }

    private fun warnIfInvalidUrl(clientUrl: String, application: Application) {
        // An empty URL skips the check entirely. The toast is suppressed while preferences report
        // a test run.
        if (clientUrl.isNotEmpty() && !UrlHelper.urlIsValid(clientUrl)) {
            // if running unit tests no warning toast
            val prefs = AppPreferences(application)
            if (!prefs.isRunningTest) {
                Toast.makeText(
                    application,
                    "The URL [$clientUrl] is not valid.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun saveSettingsToPreferences() {
        ApplicationHolder.preferences.backUpImageInGallery =
            ApplicationHolder.settings.backupDocsToGallery
        ApplicationHolder.preferences.blurDetection = ApplicationHolder.settings.blurDetectionIsOn
        ApplicationHolder.preferences.glareDetection = ApplicationHolder.settings.glareDetectionIsOn
        ApplicationHolder.preferences.multipleDocuments =
            ApplicationHolder.settings.multipleDocumentsIsOn
        ApplicationHolder.preferences.autoLightDetection =
            ApplicationHolder.settings.autoLightDetectionIsOn
        ApplicationHolder.preferences.handsFreeDocumentCapture =
            ApplicationHolder.settings.autoCaptureIsOn
        ApplicationHolder.preferences.autoDocumentDetectCrop =
            ApplicationHolder.settings.autoDocDetectionAndCropIsOn
        ApplicationHolder.preferences.afterCaptureCloseView =
            ApplicationHolder.settings.closeCameraOnSubmit
    }

    private fun loadSettingsFromPreferences() {
        ApplicationHolder.settings.autoDocDetectionAndCropIsOn =
            ApplicationHolder.preferences.autoDocumentDetectCrop
        ApplicationHolder.settings.blurDetectionIsOn = ApplicationHolder.preferences.blurDetection
        ApplicationHolder.settings.glareDetectionIsOn = ApplicationHolder.preferences.glareDetection
        ApplicationHolder.settings.autoLightDetectionIsOn =
            ApplicationHolder.preferences.autoLightDetection
        ApplicationHolder.settings.autoCaptureIsOn =
            ApplicationHolder.preferences.handsFreeDocumentCapture
        ApplicationHolder.settings.backupDocsToGallery =
            ApplicationHolder.preferences.backUpImageInGallery
        ApplicationHolder.settings.closeCameraOnSubmit =
            ApplicationHolder.preferences.afterCaptureCloseView
        // Credit card and OCR flavors never back up to the gallery or show the gallery, and the
        // two auto settings are written back so both stores agree.
        if (ApplicationHolder.isLensCreditCards || ApplicationHolder.isLensOCR) {
            ApplicationHolder.preferences.handsFreeDocumentCapture =
                ApplicationHolder.settings.autoCaptureIsOn
            ApplicationHolder.preferences.autoLightDetection =
                ApplicationHolder.settings.autoLightDetectionIsOn
            ApplicationHolder.preferences.backUpImageInGallery = false
            ApplicationHolder.settings.galleryIsOn = false
        }
        // Checked after the flavor block so that auto capture is always off for long receipts,
        // whatever the stored preference says.
        if (ApplicationHolder.isLensLongReceipt) {
            ApplicationHolder.settings.autoCaptureIsOn = false
            ApplicationHolder.preferences.handsFreeDocumentCapture = false
        }
    }

    /**
     * If user settings were never enabled, or the more menu is off, the settings passed to
     * configure win and are written to preferences. Otherwise the stored preferences overwrite
     * those settings, so choices made in the more menu survive later configure calls.
     */
    private fun syncSettings() {
        if (!ApplicationHolder.preferences.userSettingsEnabled
            || !ApplicationHolder.settings.moreMenuIsOn
        ) {
            ApplicationHolder.preferences.userSettingsEnabled = true
            saveSettingsToPreferences()
        } else {
            loadSettingsFromPreferences()
        }
    }

    /**
     * All handlers run on the main thread. They are picked by event type, not by name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLensCosedEvent(event: ResultsEvent) {
        delegateLensSuccess(event.json)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(JSONException::class)
    fun onLensCosedEvent(event: StatusReport) {
        notifyClosed(event.json)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLensCosedEvent(event: JsonEvent) {
        delegateLensUpdate(event.json)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(JSONException::class)
    fun onLensCosedEvent(event: CancelEvent) {
        notifyError(event.json)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLensCosedEvent(event: FailureEvent) {
        throw NullPointerException()
    }

    private fun notifySuccess(data: JSONObject) {
        // "data" can arrive as a JSON string; it is re-parsed so the delegate gets a nested
        // object. If parsing fails the original string is kept and only a log line is written. The
        // passed object is changed in place.
        if (data.has("data")) {
            try {
                val dataJson = JSONObject(data.getString("data"))
                data.put("data", dataJson)
            } catch (e: JSONException) {
                Logger.d("TortavikLens", e.stackTraceToString())
            }
        }
        AnalyticsHelper.log(LensEvent.TORTAVIK_LENS_SUCCESS, ApplicationHolder.application)
        delegate?.tortavikLensSuccess(data)
    }

    @Throws(JSONException::class)
    private fun notifyError(error: JSONObject) {
        AnalyticsHelper.log(
            LensEvent.TORTAVIK_LENS_ERROR,
            ApplicationHolder.application,
            EventParameter.VALUE,
            error.toString()
        )
        // Indented by 2 spaces for readability in the exported log. The log upload only runs once
        // the application is initialized, but the delegate is notified either way.
        ExportLogsHelper.appendLog(error.toString(2), ApplicationHolder.application)
        ApplicationHolder.runIfApplicationIsInitialized {
            ExportLogsHelper.uploadLogs(it, "", "receipt", {})
        }
        delegate?.tortavikLensError(error)
    }

    private fun notifyUpdate(data: JSONObject) {
        // Both array fields get the same treatment as "data" in notifySuccess: parsed in place
        // when possible, left as strings otherwise.
        if (data.has("detected_objects")) {
            try {
                val detectedObjects = JSONArray(data.getString("detected_objects"))
                data.put("detected_objects", detectedObjects)
            } catch (e: JSONException) {
                Logger.d("TortavikLens", e.stackTraceToString())
            }
        }
        if (data.has("lcd_scores")) {
            try {
                val lcdScores = JSONArray(data.getString("lcd_scores"))
                data.put("lcd_scores", lcdScores)
            } catch (e: JSONException) {
                Logger.d("TortavikLens", e.stackTraceToString())
            }
        }
        delegate?.tortavikLensUpdate(data)
    }

    @Throws(JSONException::class)
    private fun notifyClosed(result: JSONObject) {
        delegate?.tortavikLensClose(result)
    }

    /**
     * This method is used in order to return to the main looper so
     * the callback can be accessed from a non-UI thread
     */
    @JvmStatic
    fun delegateLensSuccess(json: JSONObject) {
        val mainLooper = ApplicationHolder.application.mainLooper
        if (mainLooper != null) {
            // Posting to the main looper defers the delegate call to a later message even when
            // already on the main thread. If there is no main looper the result is dropped without
            // a callback.
            Handler(mainLooper).post { notifySuccess(json) }
        }
    }

    /**
     * This method is used in order to return to the main looper so
     * the callback can be accessed from a non-UI thread
     */
    @JvmStatic
    fun delegateLensUpdate(json: JSONObject) {
        val mainLooper = ApplicationHolder.application.mainLooper
        if (mainLooper != null) {
            // Same main-looper hand-off as delegateLensSuccess; with no looper the update is
            // dropped.
            Handler(mainLooper).post { notifyUpdate(json) }
        }
    }
}
