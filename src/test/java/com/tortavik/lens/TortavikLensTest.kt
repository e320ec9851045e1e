/*
 * Exercises the public TortavikLens entry points against a LensApiServer started for each test:
 * configure, the delegate, the crash logger, the screen openers and the package queue. Each test
 * configures first, with the receipt settings or its own. It then reads back AppPreferences,
 * ApplicationHolder.settings, started activities, toasts or what the server received. close
 * removes the delegate and waits for the SDK's background work before stopping the server, so
 * nothing from one test reaches the main looper in the next.
 */
package com.tortavik.lens

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.tortavik.lens.LensHost.credentials
import com.tortavik.lens.LensHost.receiptSettings
import com.tortavik.lens.camera.views.CaptureActivity
import com.tortavik.lens.camera.views.DocumentBrowserActivity
import com.tortavik.lens.camera.views.GalleryActivity
import com.tortavik.lens.helpers.ApplicationHolder
import com.tortavik.lens.helpers.BroadcastSender
import com.tortavik.lens.helpers.PackageUploadEvent
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.UploadingProcessHelper
import com.tortavik.lens.helpers.events.StatusReport
import com.tortavik.lens.helpers.models.DocumentInformation
import com.tortavik.lens.helpers.preferences.AppPreferences
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.LensApiServer

@RunWith(RobolectricTestRunner::class)
class TortavikLensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var api: LensApiServer

    @Before
    fun apiServer() {
        // The Android id is put in place before any configure call; Robolectric leaves it unset
        // otherwise.
        LensHost.androidId(app)
        api = LensApiServer()
    }

    @After
    fun close() {
        TortavikLens.removeDelegate()
        // Waiting while the server is still up lets pending licence and analytics requests finish
        // against it.
        LensHost.awaitBackgroundWork()
        api.close()
    }

    /**
     * Null settings are passed through as they are; the default is the receipt-only settings from
     * LensHost.
     */
    private fun configure(settings: TortavikLensSettings? = receiptSettings()) =
        TortavikLens.configure(app, credentials(api.url), settings)

    /**
     * Each call takes the next started activity off the shadow application's list, so a second
     * call sees the one after.
     */
    private fun startedScreen(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun configureWritesTheSettingsToPreferencesThenKeepsTheUsersChoices() {
        configure(receiptSettings().apply { blurDetectionIsOn = false; showGuideCounter = 2 })
        val preferences = AppPreferences(app)
        // configure copied blurDetectionIsOn and showGuideCounter into the stored preferences.
        assertFalse(preferences.blurDetection)
        assertEquals(2, preferences.guideCounter)

        // Turned on in the "more" menu: a later configure takes the user's choice over its settings
        preferences.blurDetection = true
        configure(receiptSettings().apply { blurDetectionIsOn = false })
        // The stored true comes back through ApplicationHolder.settings even though the settings
        // passed false.
        assertTrue(ApplicationHolder.settings.blurDetectionIsOn)

        // Without the "more" menu the settings win again
        configure(receiptSettings().apply { blurDetectionIsOn = false; moreMenuIsOn = false })
        // With moreMenuIsOn false, the setting's false overwrites the stored choice.
        assertFalse(preferences.blurDetection)
    }

    @Test
    fun configureWarnsOfAnInvalidUrl() {
        // Even with null settings the URL is checked, and the toast text is matched exactly.
        TortavikLens.configure(app, credentials("not a url"), null)
        assertEquals("The URL [not a url] is not valid.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun delegateGetsTheSdkEventsUntilRemoved() {
        configure()
        val calls = ArrayList<Pair<String, JSONObject>>()
        // Each callback stores its kind with the JSON, so calls can be looked up by kind.
        TortavikLens.setDelegate(object : TortavikLensDelegate {
            override fun tortavikLensUpdate(json: JSONObject) { calls += "update" to json }
            override fun tortavikLensSuccess(json: JSONObject) { calls += "success" to json }
            override fun tortavikLensError(json: JSONObject) { calls += "error" to json }
            override fun tortavikLensClose(json: JSONObject) { calls += "close" to json }
        })
        // One event of each kind: document information, a ready document, an upload error, and a
        // StatusReport posted on the EventBus.
        fun sdkEvents() {
            BroadcastSender.sendBroadcastDocumentInformation("pkg-1", LensHost.documentInformation(), app)
            BroadcastSender.sendBroadcastDocumentReadyJsonString("pkg-1", """{"id": 7}""", app)
            BroadcastSender.sendBroadcastGeneric(PackageUploadEvent("pkg-1", PackageUploadEvent.UploadEventType.ERROR, "boom"), app)
            EventBus.getDefault().post(StatusReport())
        }
        sdkEvents()
        // A licence refusal left by an earlier test may come too; the package's events are these
        fun call(kind: String) = calls.firstOrNull { it.first == kind && it.second.optString("package_id", "pkg-1") == "pkg-1" }?.second
        // call's filter uses optString with "pkg-1" as the fallback. An event without package_id
        // therefore counts as this package's, for example a close event, while one for any other
        // package is skipped.
        val kinds = listOf("update", "success", "error", "close")
        // Delivery runs through the main looper, hence the polling wait.
        await("the four delegate calls") { kinds.all { call(it) != null } }
        assertTrue(call("update")!!.get("detected_objects") is JSONArray)
        // The ready string {"id": 7} comes back parsed under "data".
        assertEquals(7, call("success")!!.getJSONObject("data").getInt("id"))
        assertEquals("boom", call("error")!!.getString("error"))
        assertEquals("close", call("close")!!.getString("status"))

        TortavikLens.removeDelegate()
        // The count after removal; the second round of events must not add to it.
        val received = calls.size
        sdkEvents()
        await("the bus") { true }
        assertEquals(received, calls.size)
    }

    @Test
    fun crashInSdkCodeIsReportedAndPassedOn() {
        configure()
        val passedOn = LinkedBlockingQueue<Throwable>()
        // The crash logger is stopped before the default handler is swapped and started again
        // afterwards, so it passes crashes on to the test's handler. The finally block repeats
        // this order to restore the earlier handler.
        TortavikLens.stopCrashLogger()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, crash -> passedOn += crash }
        TortavikLens.startCrashLogger()
        try {
            // No OCR image was ever stored: the SDK throws on a thread of its caller
            Thread { TortavikLens.shareOCRFeedback() }.start()
            // Allows up to 30 seconds for the crash to be passed on; a null fails through the !!.
            val crash = passedOn.poll(30, TimeUnit.SECONDS)!!
            // Exactly one analytics report with status_code 600 must have reached the server.
            val report = api.receivedAt("/api/v7/analytics/").single { it.body.getString("status_code") == "600" }
            // The report's note carries the exception's text and the SDK frame it came from.
            assertTrue(report.body.getString("note").contains(crash.toString()))
            assertTrue(report.body.getString("note").contains("ExportLogsHelper.uploadOCRFeedback"))
        } finally {
            TortavikLens.stopCrashLogger()
            Thread.setDefaultUncaughtExceptionHandler(before)
            TortavikLens.startCrashLogger()
        }
    }

    @Test
    fun showCameraOpensTheCaptureScreenForValidDocumentTypes() {
        configure(TortavikLensSettings())
        TortavikLens.showCamera()
        // Settings without document types give this toast and start no screen.
        assertEquals("Please specify the document types", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        configure()
        TortavikLens.attachDocument("41")
        // Drops the capture screen that attachDocument opened, so the next call sees what
        // showCamera starts.
        startedScreen()
        TortavikLens.showCamera()
        assertEquals(CaptureActivity::class.java.name, startedScreen().component!!.className)
        assertEquals("scan", AppPreferences(app).source)
        // showCamera clears the attach mode that attachDocument had set.
        assertFalse(ApplicationHolder.settings.attachDocumentMode)
    }

    @Test
    fun showGalleryOpensTheGallery() {
        configure()
        TortavikLens.showGallery()
        assertEquals(GalleryActivity::class.java.name, startedScreen().component!!.className)
        // Each opener records its source in preferences: "scan", "gallery" or "file".
        assertEquals("gallery", AppPreferences(app).source)
    }

    @Test
    fun showDocumentBrowserOpensTheBrowser() {
        configure()
        TortavikLens.showDocumentBrowser()
        assertEquals(DocumentBrowserActivity::class.java.name, startedScreen().component!!.className)
        assertEquals("file", AppPreferences(app).source)
    }

    @Test
    fun attachDocumentOpensTheCaptureScreenInAttachMode() {
        configure()
        TortavikLens.attachDocument("41")
        assertEquals(CaptureActivity::class.java.name, startedScreen().component!!.className)
        assertTrue(ApplicationHolder.settings.attachDocumentMode)
        assertEquals("41", ApplicationHolder.settings.receiptId)
    }

    @Test
    fun closeCameraFinishesTheOpenScreen() {
        configure()
        // The activity is only created, not resumed, and closeCamera is still expected to finish
        // it.
        val capture = Robolectric.buildActivity(CaptureActivity::class.java).create().get()
        TortavikLens.closeCamera()
        // Idling runs whatever closeCamera posted to the main looper before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(capture.isFinishing)

        TortavikLens.checkCloseCamera()
        // checkCloseCamera leaves the afterCaptureCloseView flag set.
        assertTrue(AppPreferences(app).afterCaptureCloseView)
    }

    @Test
    fun optionTogglesTurnTheirPreferenceOff() {
        // The settings turn auto capture on, and each toggle called after configure must still
        // leave its preference false.
        configure(receiptSettings().apply { autoCaptureIsOn = true })
        TortavikLens.removeHandsFree()
        TortavikLens.disableBlurDetection()
        TortavikLens.disableViaVoiceAnimation()
        val preferences = AppPreferences(app)
        assertFalse(preferences.handsFreeDocumentCapture)
        assertFalse(preferences.blurDetection)
        assertFalse(preferences.viaVoiceAnimation)
    }

    /**
     * Marks each id as started and then assigns it request data with one file named after it. The
     * helper is backed by the application, so the packages are stored before configure runs.
     */
    private fun queueFailedPackages(vararg ids: String) = UploadingProcessHelper(app).apply {
        ids.forEach { notifyStartUpload(it); assignRequestData(it, DocumentInformation(), listOf("$it.jpg")) }
    }

    @Test
    fun packagesInQueueListsThePackagesKeptFromTheLastRun() {
        queueFailedPackages("pkg-1", "pkg-2")
        configure()
        // Sorted, because the queue's order is not what is checked.
        assertEquals(listOf("pkg-1", "pkg-2"), TortavikLens.packagesInQueue().sorted())
    }

    @Test
    fun queueWithoutAnApplicationKeepsItsPackagesInMemory() {
        // Without an application, the helper keeps its process data in memory only.
        val helper = UploadingProcessHelper(null)
        helper.uploadStarted("pkg-1", "receipt", "pkg-1.jpg", "pkg-1.jpg", arrayListOf("pkg-1.jpg"))
        helper.assignRequestData("pkg-1", DocumentInformation(), listOf("pkg-1.jpg"))
        // Once request data is assigned, the package is not marked failed.
        assertFalse(helper.getProcessData("pkg-1")!!.isFailed)
        helper.discard("pkg-1")
        // discard removes the entry, so the lookup returns null.
        assertNull(helper.getProcessData("pkg-1"))
    }

    @Test
    fun discardAllDropsEveryPackageFromTheQueueAndTheDatabase() {
        queueFailedPackages("pkg-1", "pkg-2")
        configure()
        TortavikLens.discardAll()
        assertEquals(emptyList<String>(), TortavikLens.packagesInQueue())
        // A fresh helper reads the stored list, which must be empty as well.
        assertEquals(emptyList<Any>(), UploadingProcessHelper(app).getProcessDataList())
    }
}
