package com.tortavik.lens.service

import android.app.Application
import android.os.Looper
import com.tortavik.lens.LensHost
import androidx.test.core.app.ApplicationProvider
import com.tortavik.lens.helpers.AnalyticsData
import com.tortavik.lens.helpers.AnalyticsHelper2
import com.tortavik.lens.helpers.ApiUrls
import com.tortavik.lens.helpers.ApplicationHolder
import com.tortavik.lens.helpers.DateHelper
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.PartnerHelper
import com.tortavik.lens.helpers.TortavikLensCredentials
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.UploadingProcessHelper
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.helpers.AwsUploader
import com.tortavik.lens.helpers.events.CancelEvent
import com.tortavik.lens.helpers.events.JsonEvent
import com.tortavik.lens.helpers.events.ResultsEvent
import com.tortavik.lens.helpers.models.ScanSession
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.robolectric.Robolectric
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LensApiServer

@RunWith(RobolectricTestRunner::class)
class UploadsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var api: LensApiServer
    private val aws = LensHost.aws

    @Before
    fun standIns() {
        api = LensApiServer()
        configure()
    }

    @After
    fun closeApi() {
        api.close()
        EventBus.getDefault().unregister(delegate)
    }

    /** What the SDK hands its delegate (TortavikLens forwards these events): update, success, error. */
    class Delegate {
        val updates = mutableListOf<JSONObject>()
        val successes = mutableListOf<JSONObject>()
        val errors = mutableListOf<JSONObject>()
        @Subscribe fun onUpdate(event: JsonEvent) { updates.add(event.json) }
        @Subscribe fun onSuccess(event: ResultsEvent) { successes.add(event.json) }
        @Subscribe fun onError(event: CancelEvent) { errors.add(event.json) }
    }
    private val delegate = Delegate().also { EventBus.getDefault().register(it) }

    private fun configure() {
        // A device always has one; Robolectric's starts empty
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val credentials = TortavikLensCredentials().apply {
            clientId = "client-1"; username = "tester"; apiKey = "key-1"; url = api.url
        }
        ApplicationHolder.preferences = AppPreferences(app)
        ApiUrls.setCredentials(credentials)
        ApplicationHolder.credentials = credentials
        ApplicationHolder.settings = TortavikLensSettings().apply { saveLogsIsOn = true }
        ApplicationHolder.application = app
        ApplicationHolder.uploadingProcessHelper = UploadingProcessHelper(app)
        ApiUrls.setIsPartner(PartnerHelper.checkIsPartner(app))
        LensHost.licensed(app)
    }

    /** Runs the main looper until [done] holds (Volley, S3 transfers and the bus deliver there). */
    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; received: ${api.received.map { it.path + it.body }}, errors: ${delegate.errors}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A captured session: [pages] JPEG pages in the pictures folder, as the camera leaves them. */
    private fun session(id: String, pages: Int) = ScanSession(id).apply {
        for (page in 0 until pages) {
            val name = "$id-page$page.jpeg"
            val image = BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB).apply { setRGB(page, page, 0xFFFFFF) }
            ImageIO.write(image, "jpg", FilesHelper.getFileByName(app, name))
            files.add(name)
            meta.add(JSONObject().put("page", page))
        }
    }

    /** Starts the upload service the way the SDK does (startForegroundService) and hands it the start. */
    private fun startService(intent: android.content.Intent): UploadDocumentsService {
        app.startForegroundService(intent)
        return Robolectric.buildService(UploadDocumentsService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
    }

    private fun zipOf(uploadId: String) = File(FilesHelper.getFilesDir(app, null), "tester_tortavik_pckupl_$uploadId.zip")

    /**
     * The licence check before each S3 upload (AwsUploader.startUploading) refuses here, so the
     * package goes on from the step its success leads to: the S3 upload of the zip, whose success
     * the service answers with the server notice (UploadDocumentsService.startUploading).
     */
    private fun uploadBehindLicence(service: UploadDocumentsService, uploadId: String, pages: List<String>) {
        await("the licence refusal") { api.receivedAt("/validate-client/").isNotEmpty() && zipOf(uploadId).exists() }
        val zip = zipOf(uploadId)
        val packaged = ZipFile(zip).use { file -> file.entries().toList().map { it.name } }.toTypedArray()
        val notify = UploadDocumentsService::class.java.getDeclaredMethod("notifyServerUpload", String::class.java,
            String::class.java, Array<String>::class.java, Array<String>::class.java, Long::class.javaPrimitiveType)
        notify.isAccessible = true
        val onUploaded: (Long, Boolean) -> Unit = { size, success ->
            if (success) notify.invoke(service, uploadId, zip.name, packaged, pages.toTypedArray(), size)
        }
        val uploader = UploadDocumentsService::class.java.getDeclaredField("awsHelper").apply { isAccessible = true }.get(service)
        AwsUploader::class.java.getDeclaredMethod("uploadWithAccelerate", String::class.java, File::class.java,
            Boolean::class.javaPrimitiveType, Function2::class.java).apply { isAccessible = true }
            .invoke(uploader, uploadId, zip, false, onUploaded)
    }

    private fun logKey(uploadId: String, name: String) =
        "lens/android/client-1/${DateHelper.getTodayS3Format()}/tester/$uploadId/$name"

    @Test
    fun uploadOfTwoPagesReachesS3AsOneZipAndTheServerIsNotified() {
        val session = session("session-1", 2)
        val pages = ArrayList(session.files)
        val service = startService(UploadDocumentsService.createUploadIntent(app, session))
        uploadBehindLicence(service, "session-1", pages)
        await("the upload's success") { delegate.successes.isNotEmpty() }

        val zip = aws.get("lens-uploads", "documents/tester_tortavik_pckupl_session-1.zip")!!
        val entries = java.util.zip.ZipInputStream(zip.inputStream()).use { input ->
            generateSequence { input.nextEntry }.map { it.name }.toList()
        }
        assertEquals(listOf("server0.json", "image0.jpg", "server1.json", "image1.jpg"), entries)
        assertEquals("session-1", api.receivedAt("/document-ready/").single().body.getString("session_id"))
        val document = api.documents.values.single()
        assertEquals("lens-uploads", document.getString("bucket"))
        assertEquals("documents/tester_tortavik_pckupl_session-1.zip", document.getString("package_path"))
        assertEquals("start", delegate.updates.first().getString("status"))
        assert(delegate.updates.any { it.optString("msg") == "progress" })
        val success = delegate.successes.single()
        assertEquals("done", success.getString("status"))
        assertEquals(document.getInt("id"), JSONObject(success.getString("data")).getInt("id"))
    }

    @Test
    fun logsOfAnUploadLandInTheLogBucket() {
        ExportLogsHelper.appendLog("a line of the session's log", app)
        var finished = false
        ExportLogsHelper.uploadLogs(app, "package-1", "receipt") { finished = true }
        await("the log uploads") { finished }
        val log = aws.get("lens-logs", logKey("package-1", "tortavik_logs_debug.txt"))
        assert(log!!.toString(Charsets.UTF_8).contains("a line of the session's log"))
    }

    @Test
    fun ocrFeedbackImageLandsInTheLogBucket() {
        val image = FilesHelper.getFileByName(app, "ocr.jpeg").apply { writeBytes(byteArrayOf(7, 8)) }
        AppPreferences(app).lastOCRJson = JSONObject().put("ocr_image", image.path).put("ocr_uuid", "ocr-1")
            .put("ocr_text", "total").toString()
        ExportLogsHelper.uploadOCRFeedback(app)
        await("the OCR feedback upload") { aws.get("lens-logs", logKey("ocr-1", "failed_ocr_image_total.jpeg")) != null }
        assertArrayEquals(byteArrayOf(7, 8), aws.get("lens-logs", logKey("ocr-1", "failed_ocr_image_total.jpeg")))
    }

    @Test
    fun analyticsEventIsPostedToTheAnalyticsEndpoint() {
        var answered: Boolean? = null
        AnalyticsHelper2.sendAnalytics(app, AnalyticsData(api.url, "note-1", "state-1", "POST", "500")) { answered = it }
        await("the analytics answer") { answered != null }
        assertEquals(true, answered)
        val event = api.receivedAt("/api/v7/analytics/").single()
        assertEquals("note-1", event.body.getString("note"))
        assertEquals("500", event.body.getString("status_code"))
        assertEquals("client-1", event.headers["client-id"])
    }
}
