package com.tortavik.lens.whatsapp

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.test.core.app.ApplicationProvider
import com.tortavik.lens.LensHost
import com.tortavik.lens.R
import com.tortavik.lens.TortavikLens
import com.tortavik.lens.await
import com.tortavik.lens.camera.views.CaptureActivity
import com.tortavik.lens.helpers.ApiUrls
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.events.JsonEvent
import com.tortavik.lens.helpers.events.ResultsEvent
import com.tortavik.lens.helpers.events.StatusReport
import com.tortavik.lens.helpers.preferences.AppPreferences
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.CALLS_REAL_METHODS
import org.mockito.Mockito.mockConstruction
import org.mockito.Mockito.withSettings
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
        LensHost.awaitBackgroundWork()
        api.close()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open() =
        Robolectric.buildActivity(HostWhatsAppActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get().also { idle() }

    /**
     * The screen opened by a link with its client id and key. They come sealed with the SDK's key, which no test
     * holds, so the campaign credentials the screen makes of the link are made here as decoding leaves them (their
     * constructor, where the decoding is, is replaced); the rest of the screen's own setup runs.
     */
    private fun openDecoded() = mockConstruction(WhatsAppCampaignCredentials::class.java, withSettings().defaultAnswer(CALLS_REAL_METHODS)) { it, _ ->
        it.documentType = DocumentType.RECEIPT; it.campaignId = 3; it.userId = 5
        it.username = "tester"; it.clientId = "client-1"; it.apiKey = "key-1"; it.url = api.url
    }.use { open() }

    private fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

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

    @Test
    fun linkConfiguresLensForOneManualReceiptCaptureAndARefusedLicenceLeavesOnlyBack() {
        val activity = openDecoded()
        await("the licence answer") { activity.status().isNotEmpty() }
        with(TortavikLensHelper.getSettings()) {
            assertEquals(listOf(false, false, false, false, true, true, true, false, false, false, false, true),
                listOf(autoCaptureIsOn, galleryIsOn, browseIsOn, moreMenuIsOn, closeCameraOnSubmit, ignoreRemoteSettings,
                    fraudDetectionIsOn, saveLogsIsOn, autoSubmitDocumentOnCapture, stitchIsOn, barcodeExtractionIsOn, whatsappClientStarted))
            assertEquals(listOf(DocumentType.RECEIPT), documentTypes)
        }
        assertEquals(3, AppPreferences(app).cameraLandscapeToastCount)
        // Lens was configured with the link's credentials: its licence check names the client
        assertEquals("client-1", api.receivedAt("/validate-client/").first().headers["client-id"])

        assertEquals("The scanner could not be started.", activity.status())
        assertEquals(listOf(false, false, true), activity.buttons())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** A phone with no network, whose answer to the licence check's thread comes once the screen is drawn, as on a phone */
    @Implements(ConnectivityManager::class)
    class NoNetworkYet : ShadowConnectivityManager() {
        @Implementation
        override fun getActiveNetwork(): Network? {
            if (Looper.myLooper() != Looper.getMainLooper()) drawn.await(10, TimeUnit.SECONDS)
            return null
        }

        companion object { var drawn = CountDownLatch(1) }
    }

    /**
     * Offline, the licence check answers on its own thread. The screen shows the answer on the main thread: on a
     * phone a view touched from another thread throws (CalledFromWrongThreadException) and the app ends.
     */
    @Test
    @Config(shadows = [NoNetworkYet::class])
    fun offlineTheLicenceRefusalIsShownOnTheMainThread() {
        NoNetworkYet.drawn = CountDownLatch(1)
        val activity = openDecoded()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // the screen is laid out and drawn
        val shownOnMainThread = mutableListOf<Boolean>()
        activity.findViewById<TextView>(R.id.status_text).doAfterTextChanged { shownOnMainThread += Looper.myLooper() == Looper.getMainLooper() }
        NoNetworkYet.drawn.countDown()
        await("the licence answer") { activity.buttons() == listOf(false, false, true) }
        assertEquals("The scanner could not be started.", activity.status())
        assertEquals(listOf(true), shownOnMainThread)
    }

    @Test
    fun offlineAnEarlierLicenceSuccessOpensTheCamera() {
        // What a licence success leaves: the upload regions and the day until which it holds offline
        LensHost.licensed(app)
        AppPreferences(app).expirationDate = System.currentTimeMillis() + 86_400_000
        offline()
        openDecoded()
        await("the camera") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(CaptureActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
