package com.tortavik.lens

import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.tortavik.lens.service.UploadDocumentsService
import cordova.plugin.tortavik.Tortavik
import java.io.File
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaPreferences
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.LensApiServer

/**
 * The start: a Cordova app's part, no more. Robolectric stands in for the phone, stubs/standin's LensApiServer for
 * the API server. The real plugin is called as Cordova's bridge calls it, and each result its callbacks get is printed.
 * Run by name (README): mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() = LensApiServer().use { api ->
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // A phone has an Android id; Robolectric leaves it unset
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "5a0d1e2f3a4b5c6d")
        val plugin = Tortavik()
        plugin.privateInitialize("Tortavik", CordovaInterfaceImpl(activity), null, CordovaPreferences())

        val uploads by lazy { Robolectric.buildService(UploadDocumentsService::class.java).create() }
        var starts = 0
        fun execute(action: String, vararg args: Any) {
            val callback = object : CallbackContext("Tortavik$action", null) {
                override fun sendPluginResult(result: PluginResult) =
                    println("$action -> ${PluginResult.Status.values()[result.status]} ${result.strMessage}")
            }
            val handled = runCatching { plugin.execute(action, JSONArray(args).toString(), callback) }
            println("execute($action) returned ${handled.getOrElse { it }}")
            // The phone's part: it starts the service the SDK asks for
            shadowOf(activity.application).nextStartedService?.let { uploads.withIntent(it).startCommand(0, ++starts) }
            // Results come from Cordova's thread pool and the SDK's main-thread events
            repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        }

        val credentials = JSONObject().put("clientId", "client-1").put("userName", "tester").put("apiKey", "key-1")
            .put("url", api.url)
        execute("showCamera", credentials, JSONObject().put("documentTypes", JSONArray().put("receipt")))
        val page = File(activity.filesDir, "page.txt").apply { writeText("a page") }
        execute("getFileBase64", JSONObject().put("data", page.path).put("msg", "page"))
        execute("observeAnalyticsEvents")
        execute("retryPackage", "package-1")
        execute("retryAllPackages")
        execute("discardPackage", "package-1")
        execute("discardAllPackages")
        execute("shareOCRFeedback")
    }
}
