package com.tortavik.lens.whatsapp

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.tortavik.lens.LensHost
import com.tortavik.lens.R
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.await
import com.tortavik.lens.camera.views.CaptureActivity
import com.tortavik.lens.helpers.ApiUrls
import com.tortavik.lens.helpers.events.JsonEvent
import com.tortavik.lens.helpers.events.ResultsEvent
import com.tortavik.lens.helpers.events.StatusReport
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LensApiServer

@RunWith(RobolectricTestRunner::class)
class WhatsAppTest {
    /** The host app's screen for its WhatsApp deep link: a host app subclasses the SDK's and routes the link to it. */
    class HostWhatsAppActivity : WhatsAppBaseActivity()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val api = LensApiServer()

    /** The bot's link: the campaign in clear; the client id and key, when the bot sends them, encrypted. */
    private val link = Uri.parse("https://wa.host.example/lens?documentType=receipt&campaignId=3&userId=5&username=tester")

    @Before
    fun setUp() {
        LensHost.androidId(app)
        LensHost.aws // the SDK's log uploads (after an error) go to the AWS stand-in
        ApiUrls.setWhatsAppBotUrl(api.url)
        WhatsAppCampaignCredentials.setBaseUrl(api.url)
    }

    @After
    fun close() {
        TortavikLens.removeDelegate()
        api.close()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open() =
        Robolectric.buildActivity(HostWhatsAppActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get().also { idle() }

    private fun HostWhatsAppActivity.status() = findViewById<TextView>(R.id.status_text).text.toString()

    /** Which of scan, retry and back to WhatsApp show. */
    private fun HostWhatsAppActivity.buttons() = listOf(R.id.scan_button, R.id.retry_button, R.id.back_to_whats_app_button)
        .map { findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun linkWithoutItsClientCredentialsFinishes() {
        val activity = open()
        assertTrue(activity.isFinishing)
        // The SDK was not configured: no licence check was asked for
        assertTrue(api.received.isEmpty())
    }

    /**
     * The link's client id and key come encrypted and are decoded with the SDK's key, which no test holds: the
     * screen stops at that point. The test goes on from the step the decoded values lead to: the campaign
     * credentials the screen keeps (its delegate hands them to the bot), the SDK configured with them, and, as the
     * licence check refuses here, the step its success leads to: showCamera. The camera's own licence check
     * refuses too, and the screen shows that as the error it is.
     */
    private fun HostWhatsAppActivity.scanBehindDecodingAndLicence() {
        val credentials = WhatsAppCampaignCredentials(link).apply { clientId = "client-1"; apiKey = "key-1" }
        WhatsAppBaseActivity::class.java.getDeclaredField("credentials").apply { isAccessible = true }.set(this, credentials)
        TortavikLens.configure(app, credentials, LensHost.receiptSettings().apply { whatsappClientStarted = true })
        LensHost.licensed(app)
        WhatsAppBaseActivity::class.java.getDeclaredMethod("showCamera").apply { isAccessible = true }.invoke(this)
        await("the licence refusal") { status().contains("is not authorized") }
    }

    @Test
    fun scanShowsItsProgressAndASuccessTellsTheBotOfTheDocument() {
        val activity = open()
        activity.scanBehindDecodingAndLicence()
        assertEquals(CaptureActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The package starts uploading
        EventBus.getDefault().post(JsonEvent(JSONObject().put("status", "start").put("package_id", "wa-1")))
        idle()
        assertEquals("Sending the document…", activity.status())
        assertEquals(listOf(false, false, false), activity.buttons())
        // The camera closes (its screen reports it on destroy) while the package is on its way: nothing to offer yet
        EventBus.getDefault().post(StatusReport())
        idle()
        assertEquals(listOf(false, false, false), activity.buttons())

        // Its success, as the upload service reports a WhatsApp package (the request body in place of an answer)
        val body = JSONObject().put("package_path", "documents/tester_tortavik_pckupl_wa-1.zip").put("bucket", "lens-uploads")
            .put("device_data", JSONObject().put("meta", JSONObject().put("upload_time_s", 2.5)))
        EventBus.getDefault().post(ResultsEvent(JSONObject().put("package_id", "wa-1").put("status", "done").put("data", body.toString())))
        idle()
        assertEquals("The document was sent.", activity.status())
        assertEquals(listOf(true, false, true), activity.buttons())

        await("the bot's notice") { api.receivedAt("/appclip/document-ready").isNotEmpty() }
        val notice = api.receivedAt("/appclip/document-ready").single()
        assertEquals("key-1", notice.headers["x-api-key"])
        with(notice.body) {
            assertEquals("3", getString("campaignId"))
            assertEquals("5", getString("userId"))
            assertEquals("wa-1", getString("sessionId"))
            assertEquals("documents/tester_tortavik_pckupl_wa-1.zip", getString("packagePath"))
            assertEquals("lens-uploads", getString("bucket"))
            assertEquals(2.5, getDouble("uploadingTime"), 0.0)
        }
    }

    @Test
    fun errorShowsItsReasonAndEveryButton() {
        val activity = open()
        activity.scanBehindDecodingAndLicence()
        assertTrue(activity.status().startsWith("The document could not be sent: The Partnership Client ID"))
        assertEquals(listOf(true, true, true), activity.buttons())
        // Retry sends the failed packages again and waits for the outcome
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertEquals(listOf(true, false, true), activity.buttons())
    }
}
