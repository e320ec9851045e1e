/*
 * Runs the Cordova plugin's actions under Robolectric against LensApiServer, a local API, and
 * checks the results the plugin sends back. Each test calls execute, which passes the arguments as
 * a JSON array string and returns a Callback that collects every PluginResult. Tests whose results
 * arrive later wait with Callback.await. After each test, the SDK delegate is removed, background
 * work is awaited and the server is closed.
 */
package com.tortavik.lens

import android.app.Application
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.tortavik.lens.LensHost.credentials
import com.tortavik.lens.camera.views.CaptureActivity
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.ApiUrls
import com.tortavik.lens.helpers.ApplicationHolder
import com.tortavik.lens.helpers.BroadcastSender
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.UploadingProcessHelper
import com.tortavik.lens.helpers.events.StatusReport
import com.tortavik.lens.helpers.models.DocumentInformation
import com.tortavik.lens.service.UploadDocumentsService
import cordova.plugin.tortavik.Tortavik
import java.io.File
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaPreferences
import org.apache.cordova.PluginResult
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LensApiServer

@RunWith(RobolectricTestRunner::class)
class CordovaPluginTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val api = LensApiServer()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * LensHost.androidId runs before the plugin is initialised with a Cordova interface on a
     * set-up activity and default preferences.
     */
    private val plugin = Tortavik().apply {
        LensHost.androidId(app)
        privateInitialize("Tortavik", CordovaInterfaceImpl(activity), null, CordovaPreferences())
    }

    /** The callback the bridge hands to one call: keeps every result */
    private class Callback : CallbackContext("Tortavik1", null) {
        /**
         * Results may arrive from other threads, so every read and write holds the list's lock.
         */
        val results = ArrayList<PluginResult>()
        override fun sendPluginResult(pluginResult: PluginResult) {
            synchronized(results) { results += pluginResult }
        }
        /**
         * Waits until at least count results have arrived; the text names what is awaited.
         */
        fun await(count: Int) = await("$count plugin results") { synchronized(results) { results.size >= count } }
        fun list() = synchronized(results) { results.toList() }
    }

    private fun execute(action: String, vararg args: Any) = Callback().also {
        plugin.execute(action, JSONArray(args).toString(), it)
    }

    /**
     * Credentials that point the SDK at the local server.
     */
    private fun credentialsJson(clientId: String) =
        JSONObject().put("clientId", clientId).put("userName", "tester").put("apiKey", "key-1").put("url", api.url)

    @After
    fun close() {
        // Undoes the SDK setup before the server goes away: the delegate is removed, pending
        // background work finishes, then the server closes.
        TortavikLens.removeDelegate()
        LensHost.awaitBackgroundWork()
        api.close()
    }

    @Test
    fun showCameraWithoutClientIdAnswersTheError() {
        // An empty clientId is refused at once, with a single error result.
        val callback = execute("showCamera", credentialsJson(""), JSONObject())
        assertEquals(PluginResult.Status.ERROR.ordinal, callback.results.single().status)
        assertEquals("Expected one non-empty string argument.", callback.results.single().strMessage)
    }

    @Test
    fun showCameraConfiguresTheSdkAndRelaysItsEvents() {
        val settings = JSONObject().put("documentTypes", JSONArray().put("receipt")).put("blurDetectionIsOn", false)
            .put("isProduction", false)
        val callback = execute("showCamera", credentialsJson("client-1"), settings)
        // The settings passed are applied to the SDK and the client id to ApiUrls before the
        // capture screen is started.
        assertFalse(ApplicationHolder.settings.blurDetectionIsOn)
        assertTrue(ApplicationHolder.settings.isProduction)
        assertEquals("client-1", ApiUrls.clientId)
        assertEquals(CaptureActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The licence stand-in refuses: the SDK reports it as an error
        callback.await(1)
        // A document information broadcast, a ready document and a status report, together with
        // the licence error, should each reach the callback as one event.
        BroadcastSender.sendBroadcastDocumentInformation("pkg-1", LensHost.documentInformation(), app)
        BroadcastSender.sendBroadcastDocumentReadyJsonString("pkg-1", """{"id": 7}""", app)
        EventBus.getDefault().post(StatusReport())
        // Events are keyed by their event name, so four keys mean four different kinds; a later
        // event of the same name replaces an earlier one.
        fun events() = callback.list().map { JSONObject(it.strMessage) }.associateBy { it.getString("event") }
        await("the four kinds of event") { events().size == 4 }
        val events = events()
        assertTrue(events["tortavik_lens_error"]!!.getString("error").contains("not authorized"))
        // The ready JSON is relayed as the success event's data.
        assertEquals(7, events["tortavik_lens_success"]!!.getJSONObject("data").getInt("id"))
        // Every relayed event, the error included, is an OK result that keeps the callback open.
        assertTrue(callback.results.all { it.status == PluginResult.Status.OK.ordinal && it.keepCallback })
    }

    @Test
    fun showCameraWithUnreadableSettingsAnswersOnlyTheError() {
        // A JSONObject whose has throws, so the plugin fails while reading the settings.
        val settings = object : JSONObject() {
            override fun has(name: String?): Boolean = throw JSONException("unreadable settings")
        }
        val callback = Callback()
        plugin.execute("showCamera", JSONArray().put(credentialsJson("client-unread")).put(settings), callback)
        assertEquals(PluginResult.Status.ERROR.ordinal, callback.results.single().status)
        // The exception's message is answered behind a "Settings error: " prefix.
        assertEquals("Settings error: unreadable settings", callback.results.single().strMessage)
        // The SDK is neither configured nor opened
        assertNotEquals("client-unread", ApiUrls.clientId)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun getFileBase64AnswersTheFileBytes() {
        // Base64.DEFAULT ends the text with a line break, so the expected value is encoded the
        // same way.
        val file = File(app.filesDir, "page.bin").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val callback = execute("getFileBase64", JSONObject().put("data", file.path).put("msg", "page"))
        callback.await(1)
        assertEquals(Base64.encodeToString(byteArrayOf(1, 2, 3, 4), Base64.DEFAULT), callback.results.single().strMessage)
    }

    @Test
    fun getFileBase64OfAMissingFileIsAnError() {
        // A path to a file that was never written.
        val callback = execute("getFileBase64", JSONObject().put("data", File(app.filesDir, "gone.bin").path).put("msg", "page"))
        callback.await(1)
        assertEquals(PluginResult.Status.ERROR.ordinal, callback.results.single().status)
    }

    @Test
    fun packageActionsRetryAndDiscardTheQueue() {
        // Two packages are queued before the SDK is configured, so the actions below find them.
        UploadingProcessHelper(app).apply {
            listOf("pkg-1", "pkg-2").forEach { notifyStartUpload(it); assignRequestData(it, DocumentInformation(), listOf("$it.jpg")) }
        }
        TortavikLens.configure(app, credentials(api.url), LensHost.receiptSettings())
        execute("retryPackage", "pkg-1")
        // nextStartedService hands out the started services in turn, so the two checks see the
        // starts of the two actions.
        assertEquals("pkg-1", shadowOf(app).nextStartedService.getStringExtra(UploadDocumentsService.UPLOAD_ID_K))
        execute("retryAllPackages")
        assertEquals(UploadDocumentsService.RETRY_ALL,
            shadowOf(app).nextStartedService.getIntExtra(UploadDocumentsService.START_TYPE_K, -1))
        // Discarding one package leaves the other; discarding all empties the queue.
        execute("discardPackage", "pkg-1")
        assertEquals(listOf("pkg-2"), TortavikLens.packagesInQueue())
        execute("discardAllPackages")
        assertEquals(emptyList<String>(), TortavikLens.packagesInQueue())
    }

    @Test
    fun observeAnalyticsEventsRelaysEachEvent() {
        val callback = execute("observeAnalyticsEvents")
        // An event logged after observing starts is relayed with its name and parameters.
        AnalyticsHelper.log(LensEvent.SESSION_START, app, EventParameter.SOURCE, "camera")
        callback.await(1)
        val event = JSONObject(callback.results.single().strMessage)
        assertEquals(LensEvent.SESSION_START.value, event.getString("event"))
        assertEquals("camera", event.getJSONObject("params").getString(EventParameter.SOURCE.value))
        assertTrue(callback.results.single().keepCallback)
    }

    @Test
    fun unknownActionIsAnError() {
        val callback = Callback()
        // execute returns false for an unknown action and answers an error holding the action's
        // name.
        assertFalse(plugin.execute("takeOff", "[]", callback))
        assertEquals(PluginResult.Status.ERROR.ordinal, callback.results.single().status)
        assertEquals("takeOff", callback.results.single().strMessage)
    }
}
