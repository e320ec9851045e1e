/*
 * Runs UploadDocumentsService and the SDK's public calls against the API server made for each test
 * and the S3 bucket store from LensHost, with a recording delegate in place of the host app. Each
 * test captures pages with session, starts the service through startService or runStartedService,
 * then awaits the delegate's callbacks or the server's recorded requests. Because the S3 step sits
 * behind a licence check, uploadBehindLicence reaches it through reflection and lets the service's
 * own success handling run. The service controller and start id are shared across starts within a
 * test, and close tears down the service, delegate and background work before the server goes
 * away.
 */
package com.tortavik.lens.service

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.tortavik.lens.LensHost
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.TortavikLensDelegate
import com.tortavik.lens.await
import com.tortavik.lens.helpers.AnalyticsData
import com.tortavik.lens.helpers.AnalyticsReporter
import com.tortavik.lens.helpers.ApiUrls
import com.tortavik.lens.helpers.ApplicationHolder
import com.tortavik.lens.helpers.AwsUploader
import com.tortavik.lens.helpers.DateHelper
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.TortavikLensCredentials
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.TortavikLensSettings.ExtractionEngine
import com.tortavik.lens.helpers.UploadingProcessHelper
import com.tortavik.lens.helpers.models.ScanSession
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.whatsapp.WhatsAppBotNotifier
import com.tortavik.lens.whatsapp.WhatsAppCampaignCredentials
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.LensApiServer
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class UploadsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A var because failedPackage closes this server and replaces it with a new one partway
     * through a test.
     */
    private var api = LensApiServer()
    private val aws = LensHost.aws
    /**
     * Kept across starts so every start within a test goes to one service instance, as Android
     * does for a running service.
     */
    private var service: ServiceController<UploadDocumentsService>? = null
    /**
     * Incremented on every start so each onStartCommand gets its own id.
     */
    private var startId = 0

    /** The host app's delegate: what the SDK reports. */
    class Delegate : TortavikLensDelegate {
        /**
         * Each list gathers the JSON of its callback in arrival order; tests search them by
         * package_id.
         */
        val updates = mutableListOf<JSONObject>()
        val successes = mutableListOf<JSONObject>()
        val errors = mutableListOf<JSONObject>()
        override fun tortavikLensUpdate(json: JSONObject) { updates.add(json) }
        override fun tortavikLensSuccess(json: JSONObject) { successes.add(json) }
        override fun tortavikLensError(json: JSONObject) { errors.add(json) }
        override fun tortavikLensClose(json: JSONObject) {}
    }
    private val delegate = Delegate()

    // Filtered by package: the work an earlier test left running (its log uploads) still reports
    private fun successOf(id: String) = delegate.successes.firstOrNull { it.getString("package_id") == id }
    private fun updatesOf(id: String) = delegate.updates.filter { it.optString("package_id") == id }

    @Before
    fun setUp() {
        // A device always has one; Robolectric's starts empty
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        // The delegate is set inside configure, so it is in place before any service starts.
        configure()
        LensHost.licensed(app)
    }

    @After
    fun close() {
        // Destroyed before the delegate is removed so a late callback from this test's service
        // still has a delegate.
        service?.destroy()
        TortavikLens.removeDelegate()
        LensHost.awaitBackgroundWork()
        api.close()
    }

    /**
     * Reconfiguring replaces credentials and settings together; the default argument gives fresh
     * default settings.
     */
    private fun configure(settings: TortavikLensSettings = TortavikLensSettings()) {
        val credentials = TortavikLensCredentials().apply {
            // api.url is read at call time, so calling configure again after the server is
            // replaced points the SDK at the new one.
            clientId = "client-1"; username = "tester"; apiKey = "key-1"; url = api.url
        }
        TortavikLens.configure(app, credentials, settings)
        TortavikLens.setDelegate(delegate)
    }

    /** A captured session: [pages] JPEG pages in the pictures folder, as the camera leaves them. */
    private fun session(id: String, pages: Int) = ScanSession(id).apply {
        for (page in 0 until pages) {
            val name = "$id-page$page.jpeg"
            // A 40×60 JPEG with one white pixel at (page, page), so no two pages are byte for byte
            // the same.
            val image = BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB).apply { setRGB(page, page, 0xFFFFFF) }
            ImageIO.write(image, "jpg", FilesHelper.getFileByName(app, name))
            files.add(name)
            // meta gets one entry per file so the two lists stay index-aligned, as the session
            // expects.
            meta.add(JSONObject().put("page", page))
        }
    }

    /** Starts the upload service the way the SDK does (startForegroundService). */
    private fun startService(intent: Intent): UploadDocumentsService {
        // This only records the start on the application's shadow; runStartedService then hands it
        // to the service.
        app.startForegroundService(intent)
        return runStartedService()
    }

    /** Hands the service (one instance, as Android keeps) the start the SDK asked for. */
    private fun runStartedService(): UploadDocumentsService {
        val intent = shadowOf(app).nextStartedService
        // The first start builds and creates the service; later starts reuse it and deliver only
        // another start command.
        val controller = service ?: Robolectric.buildService(UploadDocumentsService::class.java, intent).create()
        service = controller
        // get() returns the live service so tests can reach its foreground notification and stop
        // state.
        return controller.withIntent(intent).startCommand(0, ++startId).get()
    }

    private fun zipOf(uploadId: String) = File(FilesHelper.getFilesDir(app, null), "tester_tortavik_pckupl_$uploadId.zip")

    /**
     * The licence check before each S3 upload (AwsUploader.startUploading) refuses here, so the
     * package goes on from the step its success leads to: the S3 upload of the zip, whose success
     * the service answers with the server notice (UploadDocumentsService.startUploading).
     */
    private fun uploadBehindLicence(service: UploadDocumentsService, uploadId: String, pages: List<String>) {
        // Both conditions are needed: the licence request shows the refusal happened, and the zip
        // shows packing finished before it.
        await("the licence refusal") { api.receivedAt("/validate-client/").isNotEmpty() && zipOf(uploadId).exists() }
        val zip = zipOf(uploadId)
        // The entry names as packed, later passed to the service as the package's file list.
        val packaged = ZipFile(zip).use { file -> file.entries().toList().map { it.name } }.toTypedArray()
        // Parameter types must match the private method's declaration exactly, or
        // getDeclaredMethod throws NoSuchMethodException.
        val notify = UploadDocumentsService::class.java.getDeclaredMethod("notifyServerUpload", String::class.java,
            String::class.java, Array<String>::class.java, Array<String>::class.java, Long::class.javaPrimitiveType)
        notify.isAccessible = true
        // Passed as the Kotlin Function2 the uploader expects; only a successful upload goes on to
        // the server notice, with its uploaded size.
        val onUploaded: (Long, Boolean) -> Unit = { size, success ->
            if (success) notify.invoke(service, uploadId, zip.name, packaged, pages.toTypedArray(), size)
        }
        // The service's own uploader is used so the upload goes where the service's configuration
        // points.
        val uploader = UploadDocumentsService::class.java.getDeclaredField("awsHelper").apply { isAccessible = true }.get(service)
        AwsUploader::class.java.getDeclaredMethod("uploadWithAccelerate", String::class.java, File::class.java,
            Boolean::class.javaPrimitiveType, Function2::class.java).apply { isAccessible = true }
            .invoke(uploader, uploadId, zip, false, onUploaded)
        // The upload runs off the test thread; success arrives through the delegate once the
        // server notice is answered.
        await("the upload's success") { successOf(uploadId) != null }
    }

    /**
     * Null when nothing was stored under that key, which the absence checks rely on.
     */
    private fun uploadedZip(uploadId: String) = aws.get("lens-uploads", "documents/tester_tortavik_pckupl_$uploadId.zip")

    /**
     * A package whose upload failed: the server could not be reached. The app starts again with
     * the server back (its queue comes back from the Room rows).
     */
    private fun failedPackage(id: String): List<String> {
        val session = session(id, 2)
        // Copied before the service runs, so the names survive whatever the service does to the
        // session.
        val pages = ArrayList(session.files)
        // With the server closed, the service's requests cannot connect, so the package ends up
        // failed.
        api.close()
        startService(UploadDocumentsService.createUploadIntent(app, session))
        await("the package's failure") { ApplicationHolder.uploadingProcessHelper.getProcessData(id)?.isFailed == true }
        api = LensApiServer()
        // Reconfigured so the credentials carry the new server's URL; the delegate is set again as
        // well.
        configure()
        return pages
    }

    @Test
    fun uploadOfTwoPagesReachesS3AsOneZipAndTheServerIsNotified() {
        val session = session("session-1", 2)
        val pages = ArrayList(session.files)
        uploadBehindLicence(startService(UploadDocumentsService.createUploadIntent(app, session)), "session-1", pages)

        val entries = ZipInputStream(uploadedZip("session-1")!!.inputStream()).use { input ->
            generateSequence { input.nextEntry }.map { it.name }.toList()
        }
        // Two pages give two pairs of entries, each page's server JSON before its image, numbered
        // from 0.
        assertEquals(listOf("server0.json", "image0.jpg", "server1.json", "image1.jpg"), entries)
        assertEquals("session-1", api.receivedAt("/document-ready/").single().body.getString("session_id"))
        val document = api.documents.values.single()
        assertEquals("lens-uploads", document.getString("bucket"))
        assertEquals("documents/tester_tortavik_pckupl_session-1.zip", document.getString("package_path"))
        // The first update for the package is its start; progress updates follow during the
        // upload.
        assertEquals("start", updatesOf("session-1").first().getString("status"))
        assertTrue(updatesOf("session-1").any { it.optString("msg") == "progress" })
        val success = successOf("session-1")!!
        assertEquals("done", success.getString("status"))
        // The success carries the document the server created, matched by its id.
        assertEquals(document.getInt("id"), success.getJSONObject("data").getInt("id"))
        // Done once its logs are up: out of the queue, the service stopped
        await("the package's end") { ApplicationHolder.uploadingProcessHelper.getProcessData("session-1") == null }
        assertFalse(zipOf("session-1").exists())
        // The captured page is deleted along with the zip once the package is done.
        assertFalse(FilesHelper.getFileByName(app, pages[0]).exists())
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun refusedLicenceStopsThePackageBeforeS3AndTheDelegateGetsTheError() {
        startService(UploadDocumentsService.createUploadIntent(app, session("session-2", 1)))
        await("the licence error") { delegate.errors.any { it.getString("error").contains("not authorized") } }
        // The absence checks below need a pause: any upload still on its way would have half a
        // second to show up.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(uploadedZip("session-2"))
        assertTrue(api.documents.isEmpty())
        assertNull(successOf("session-2"))
    }

    @Test
    fun licenceServerRefusesTheClientInConfiguresCallback() {
        var valid: Boolean? = null
        // The configure callback receives the licence server's answer as a Boolean.
        TortavikLens.configure(app, ApplicationHolder.credentials, TortavikLensSettings()) { valid = it }
        await("the licence answer") { valid != null }
        assertEquals(false, valid)
        assertEquals("client-1", api.receivedAt("/api/v1/lens/partner/validate-client/").first().headers["client-id"])
        // The refusal is also stored, so a new AppPreferences reads the client as not valid.
        assertFalse(AppPreferences(app).isValidClient)
    }

    @Test
    fun retrySendsAFailedPackageAgain() {
        val pages = failedPackage("session-3")
        // A failed package is reported to the delegate as an error whose status is "failed".
        assertEquals("failed", delegate.errors.first { it.getString("package_id") == "session-3" }.getString("status"))
        TortavikLens.retryUpload("session-3")
        // retryUpload starts the service again; runStartedService delivers that start to the
        // existing instance.
        uploadBehindLicence(runStartedService(), "session-3", pages)
        assertNotNull(uploadedZip("session-3"))
        assertEquals("session-3", api.receivedAt("/document-ready/").single().body.getString("session_id"))
    }

    @Test
    fun retryAllSendsTheFailedPackagesOfTheQueueAgain() {
        val pages = failedPackage("session-4")
        // The failed package is still listed in the queue, which is what retryAll goes through.
        assertEquals(listOf("session-4"), TortavikLens.packagesInQueue())
        TortavikLens.retryAll()
        uploadBehindLicence(runStartedService(), "session-4", pages)
        assertNotNull(uploadedZip("session-4"))
    }

    @Test
    fun discardRemovesTheFileTheQueueEntryAndTheRow() {
        failedPackage("session-5")
        // The file named in the queue entry, looked up before the discard removes the entry.
        val file = FilesHelper.getFileByName(app, ApplicationHolder.uploadingProcessHelper.getProcessData("session-5")!!.fileName!!)
        assertTrue(file.exists())
        TortavikLens.discardUpload("session-5")
        // Idling the main looper lets the discard's posted work run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(file.exists())
        assertNull(ApplicationHolder.uploadingProcessHelper.getProcessData("session-5"))
        // A fresh helper reads the stored rows, proving the row is gone, not just the loaded
        // entry.
        assertNull(UploadingProcessHelper(app).getProcessData("session-5"))
        assertEquals("removed", updatesOf("session-5").last().getString("status"))
    }

    @Test
    fun cancelFromTheNotificationFailsWhatIsPending() {
        val service = startService(UploadDocumentsService.createUploadIntent(app, session("session-6", 1)))
        await("the licence refusal") { api.receivedAt("/validate-client/").isNotEmpty() }
        // Fires the single action on the service's foreground notification, the user's cancel.
        shadowOf(service).lastForegroundNotification.actions.single().actionIntent.send()
        await("the cancel") { delegate.errors.any { it.optString("error") == "cancelled_by_user" } }
        assertEquals("session-6", delegate.errors.single { it.optString("error") == "cancelled_by_user" }.getString("package_id"))
        // Cancelling also removes the pending package from the queue, and the service then stops
        // itself.
        assertNull(ApplicationHolder.uploadingProcessHelper.getProcessData("session-6"))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun attachPutsTheFileUnderTheDocumentsKeyAndNotifiesTheServer() {
        // The server already holds document 7 with no attachments, so the attach has something to
        // add to.
        api.documents[7] = JSONObject().put("id", 7).put("attachments", JSONArray())
        TortavikLens.attachDocument("7")
        // One captured page, the only file handed to the attach intent.
        val page = session("attach-1", 1).files.single()
        // The capture screen's submit, in attach mode
        startService(UploadDocumentsService.createAttachDocumentIntent(app, "7", arrayListOf(page)))
        await("the attach success") { successOf("7") != null }
        assertArrayEquals(FilesHelper.getFileByName(app, page).readBytes(), aws.get("lens-uploads", "documents/7/$page"))
        // single() also checks that the attach sends exactly one PUT.
        val notice = api.received.single { it.method == "PUT" }
        assertEquals("/api/v8/partner/documents/7/", notice.path)
        assertEquals("documents/7/$page", notice.body.getString("add_document_path"))
        assertEquals("lens-uploads", notice.body.getString("add_document_bucket"))
        // The server's document now lists one attachment, added in answer to the PUT.
        assertEquals(1, api.documents.getValue(7).getJSONArray("attachments").length())
    }

    @Test
    fun pdfIsPostedToTheDocumentsEndpoint() {
        // Only the leading %PDF bytes make it look like a PDF; the content is not a real document.
        val pdf = File(FilesHelper.getDirectoryPictures(app), "statement.pdf").apply { writeBytes("%PDF-1.4 two pages".toByteArray()) }
        val session = ScanSession("pdf-1").apply { files.add(pdf.path) }
        startService(UploadDocumentsService.createUploadIntent(app, session, true))
        await("the PDF's success") { successOf("pdf-1") != null }
        // The bytes the server received equal the file's bytes.
        assertArrayEquals(pdf.readBytes(), api.pdfs.values.single())
        // The file data is sent in the request body to the documents endpoint, not to S3.
        assertEquals("/api/v8/partner/documents/", api.received.single { it.body.has("file_data") }.path)
    }

    @Test
    fun pdfWithoutExtractionLeavesTheServiceToThePackageStillUploading() {
        val service = startService(UploadDocumentsService.createUploadIntent(app, session("session-7", 1)))
        await("the package's server notice") {
            api.receivedAt("/document-ready/").any { it.body.getString("session_id") == "session-7" }
        }
        // Changed only after the first package's notice, so that package ran under the default
        // engine.
        ApplicationHolder.settings.dataExtractionEngine = ExtractionEngine.None
        val pdf = File(FilesHelper.getDirectoryPictures(app), "statement.pdf").apply { writeBytes("%PDF-1.4".toByteArray()) }
        startService(UploadDocumentsService.createUploadIntent(app, ScanSession("pdf-2").apply { files.add(pdf.path) }, true))
        // The service is still running after the second start, so the first package is not cut
        // short.
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun retryAllWithNoFailedPackageStopsTheService() {
        // Registered but not failed, so retryAll has nothing to send again.
        ApplicationHolder.uploadingProcessHelper.notifyStartUpload("session-8")
        TortavikLens.retryAll()
        // With nothing to retry, the started service stops itself straight away.
        assertTrue(shadowOf(runStartedService()).isStoppedBySelf)
    }

    @Test
    fun uploadMultipleWithoutExtractionNotifiesEachDocumentReady() {
        // With no extraction engine, results come back without an S3 upload, as the last check
        // shows.
        configure(TortavikLensSettings().apply { dataExtractionEngine = ExtractionEngine.None })
        // One intent carries both sessions; each gets its own success and its own notice.
        startService(UploadDocumentsService.createMultiUploadIntent(app, arrayListOf(session("multi-1", 1), session("multi-2", 1))))
        await("both results and notices") {
            successOf("multi-1") != null && successOf("multi-2") != null && api.receivedAt("/document-ready/").size == 2
        }
        assertEquals(setOf("multi-1", "multi-2"), api.receivedAt("/document-ready/").map { it.body.getString("session_id") }.toSet())
        // orEmpty covers a bucket that was never created, where nothing was uploaded.
        assertTrue(aws.buckets["lens-uploads"].orEmpty().keys.none { it.contains("multi-") })
    }

    @Test
    fun inAppExtractionReportsTheDocumentReadyWithoutS3() {
        configure(TortavikLensSettings().apply { dataExtractionEngine = ExtractionEngine.TortavikInApp })
        startService(UploadDocumentsService.createUploadIntent(app, session("in-app-1", 1)))
        await("the result and the notice") { successOf("in-app-1") != null && api.receivedAt("/document-ready/").isNotEmpty() }
        // In-app extraction reports "results" as the success message.
        assertEquals("results", successOf("in-app-1")!!.getString("msg"))
        assertEquals("mobile", api.receivedAt("/document-ready/").single().body.getString("data_extraction_engine"))
        assertNull(uploadedZip("in-app-1"))
        // No licence request was made, so this path never reached the S3 step.
        assertTrue(api.receivedAt("/validate-client/").isEmpty())
    }

    @Test
    fun whatsAppScanIsAnnouncedToTheBot() {
        configure(TortavikLensSettings().apply { whatsappClientStarted = true })
        // Points the bot's notices at this test's server so they are recorded.
        ApiUrls.setWhatsAppBotUrl(api.url)
        val session = session("wa-1", 1)
        uploadBehindLicence(startService(UploadDocumentsService.createUploadIntent(app, session)), "wa-1", ArrayList(session.files))
        // WhatsAppBaseActivity's delegate hands the success on
        WhatsAppBotNotifier.notifyDocumentReady(app, successOf("wa-1")!!, WhatsAppCampaignCredentials(campaignId = 3, userId = 5))
        await("the bot's notice") { api.receivedAt("/appclip/document-ready").isNotEmpty() }
        val notice = api.receivedAt("/appclip/document-ready").single()
        assertEquals("documents/tester_tortavik_pckupl_wa-1.zip", notice.body.getString("packagePath"))
        // Ids are sent as strings: campaign 3 becomes "3".
        assertEquals("3", notice.body.getString("campaignId"))
        // The header carries the API key from configure.
        assertEquals("key-1", notice.headers["x-api-key"])
        // The WhatsApp path skips the document endpoint
        assertTrue(api.documents.isEmpty())
    }

    @Test
    fun uploadImagesUploadsWithoutTheCamera() {
        // Absolute paths, as a host app would pass to uploadImages.
        val paths = session("picked", 2).files.map { FilesHelper.getFileByName(app, it).path }
        // An empty path is skipped; the images still go up
        TortavikLens.uploadImages((paths + "").toTypedArray())
        await("the upload service's start") { shadowOf(app).peekNextStartedService() != null }
        // peek leaves the intent in place so runStartedService can still take it below.
        val session = shadowOf(app).peekNextStartedService()
            .getParcelableExtra(UploadDocumentsService.UPLOAD_DOCUMENTS, ScanSession::class.java)!!
        val pages = ArrayList(session.files)
        // Only the two real images became pages; the empty path added nothing.
        assertEquals(2, pages.size)
        // The SDK chose the session id here, so it is read from the started intent.
        uploadBehindLicence(runStartedService(), session.sessionId!!, pages)
        assertNotNull(uploadedZip(session.sessionId!!))
    }

    private fun logKey(uploadId: String, name: String) =
        "lens/android/client-1/${DateHelper.getTodayS3Format()}/tester/$uploadId/$name"

    @Test
    fun logsOfAnUploadLandInTheLogBucket() {
        ExportLogsHelper.appendLog("a line of the session's log", app)
        var finished = false
        // The callback only flags the end; the content check below shows the appended line made it
        // into the upload.
        ExportLogsHelper.uploadLogs(app, "package-1", "receipt") { finished = true }
        await("the log uploads") { finished }
        val log = aws.get("lens-logs", logKey("package-1", "tortavik_logs_debug.txt"))
        assertTrue(log!!.toString(Charsets.UTF_8).contains("a line of the session's log"))
    }

    /** An activity that keeps the URI grants it hands out. */
    class GrantingActivity : Activity() {
        val grants = mutableListOf<Pair<String, Uri>>()
        /**
         * Records each grant and leaves out the call to super, so the test can read which package
         * was granted which URI.
         */
        override fun grantUriPermission(toPackage: String, uri: Uri, modeFlags: Int) {
            grants.add(toPackage to uri)
        }
    }

    @Test
    fun sharedLogsGoOutThroughTheFileProvider() {
        ExportLogsHelper.appendLog("a line to share", app)
        // Cleared so the file provider reads its roots afresh.
        LensHost.forgetFileProviderRoots()
        // A mail app on the device takes what is shared
        val mail = ComponentName("com.example.mail", "com.example.mail.Compose")
        // Without an activity that takes ACTION_SEND_MULTIPLE, there would be no target for the
        // share.
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND_MULTIPLE).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("*/*")
        })
        val activity = Robolectric.buildActivity(GrantingActivity::class.java).setup().get()
        ExportLogsHelper.shareDeveloperMultipleLogs(activity, app)
        // The started activity is a chooser; the send intent it wraps is its EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val logs = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val log = logs.first()
        assertEquals("com.tortavik.lens.provider", log.authority)
        // The provider URI opens through the content resolver and holds the appended line.
        assertTrue(app.contentResolver.openInputStream(log)!!.reader().readText().contains("a line to share"))
        // The mail app, not the chooser, may read each shared file
        assertEquals(logs.map { "com.example.mail" to it }, activity.grants)
    }

    @Test
    fun galleryBackUpOfAPageNotNamedJpegKeepsThePage() {
        // Turns on the gallery copy that backUpImagesOnGallery makes.
        AppPreferences(app).backUpImageInGallery = true
        val page = FilesHelper.getFileByName(app, "scan.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        FilesHelper.backUpImagesOnGallery(app, arrayOf("scan.jpg"))
        assertArrayEquals(byteArrayOf(1, 2, 3), page.readBytes())
        // The copy takes a _gallery suffix before the extension, so scan.jpg gives
        // scan_gallery.jpg, and the page keeps its bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3), FilesHelper.getFileByName(app, "scan_gallery.jpg").readBytes())
    }

    @Test
    fun ocrFeedbackImageLandsInTheLogBucket() {
        val image = FilesHelper.getFileByName(app, "ocr.jpeg").apply { writeBytes(byteArrayOf(7, 8)) }
        // Stored as a JSON string holding the image path, the OCR id and the recognised text.
        AppPreferences(app).lastOCRJson = JSONObject().put("ocr_image", image.path).put("ocr_uuid", "ocr-1")
            .put("ocr_text", "total").toString()
        TortavikLens.shareOCRFeedback()
        // The object name is built from the OCR text: "total" gives failed_ocr_image_total.jpeg
        // under the ocr-1 folder.
        await("the OCR feedback upload") { aws.get("lens-logs", logKey("ocr-1", "failed_ocr_image_total.jpeg")) != null }
        assertArrayEquals(byteArrayOf(7, 8), aws.get("lens-logs", logKey("ocr-1", "failed_ocr_image_total.jpeg")))
    }

    @Test
    fun analyticsEventIsPostedToTheAnalyticsEndpoint() {
        var answered: Boolean? = null
        // The callback reports whether the server accepted the event.
        AnalyticsReporter.sendAnalytics(app, AnalyticsData(api.url, "note-1", "state-1", "POST", "500")) { answered = it }
        await("the analytics answer") { answered != null }
        assertEquals(true, answered)
        val event = api.receivedAt("/api/v7/analytics/").single()
        assertEquals("note-1", event.body.getString("note"))
        // The status code is sent as the string given, here "500".
        assertEquals("500", event.body.getString("status_code"))
        // The client id comes from the credentials set in configure.
        assertEquals("client-1", event.headers["client-id"])
    }
}
