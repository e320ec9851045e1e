package com.tortavik.lens.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tortavik.lens.await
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
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AwsStandIn
import standin.LensApiServer

@RunWith(RobolectricTestRunner::class)
class UploadsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var api: LensApiServer
    private val aws = pointedAws

    @Before
    fun standIns() {
        api = LensApiServer()
        configure()
    }

    @After
    fun closeApi() = api.close()

    private fun configure() {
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
        // What a licence success leaves behind (PartnerHelper.checkRegions): the upload regions
        AppPreferences(app).uploadRegionsJson = JSONObject()
            .put("pool", JSONObject().put("identity_id", "us-west-2:identity-1").put("token", "token-1").put("id", "us-west-2:pool-1"))
            .put("regions", JSONArray().put(JSONObject().put("name", "oregon").put("bucket_region", "us-west-2")
                .put("bucket", "lens-uploads").put("lat", 45.5).put("lng", -122.6).put("folder", "documents")
                .put("log_bucket", "lens-logs").put("log_bucket_region", "us-west-2")))
            .put("is_log_debug_on", true)
            .toString()
    }

    companion object {
        // One for the sandbox: the SDK keeps the credentials it signed in with for the session
        private val pointedAws by lazy { AwsStandIn().apply { pointAwsHere() } }
    }

    private fun logKey(uploadId: String, name: String) =
        "lens/android/client-1/${DateHelper.getTodayS3Format()}/tester/$uploadId/$name"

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
