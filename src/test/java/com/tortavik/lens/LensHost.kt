package com.tortavik.lens

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.android.volley.CacheDispatcher
import com.android.volley.NetworkDispatcher
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.TortavikLensCredentials
import com.tortavik.lens.helpers.TortavikLensSettings
import com.tortavik.lens.helpers.models.DocumentInformation
import com.tortavik.lens.helpers.preferences.AppPreferences
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import standin.AwsStandIn
import java.io.File
import java.util.concurrent.ThreadPoolExecutor

/** What the API, plugin and upload tests share: the host's credentials and settings, the AWS stand-in, a licensed state */
object LensHost {
    fun credentials(url: String) = TortavikLensCredentials().apply {
        clientId = "client-1"; username = "tester"; apiKey = "key-1"; this.url = url
    }

    /** What a phone has and Robolectric leaves unset: an Android id (the SDK's log session writes it) */
    fun androidId(context: Context) =
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5a0d1e2f3a4b5c6d")

    /** A page's information as the upload service reports it */
    fun documentInformation(): DocumentInformation = DocumentInformation.fromJson(JSONObject(
        """{"detected_objects": [{"label": "receipt"}], "lcd_scores": [0.1], "lcd_result": {}, "image_size": {}, "corners": []}"""))

    /** The AWS stand-in, one for all tests: the SDK keeps the credentials it signed in with for the session */
    val aws by lazy { AwsStandIn().apply { pointAwsHere() } }

    /** What a licence success leaves behind (PartnerHelper.checkRegions): the upload regions */
    fun licensed(context: Context) {
        AppPreferences(context).uploadRegionsJson = JSONObject()
            .put("pool", JSONObject().put("identity_id", "us-west-2:identity-1").put("token", "token-1").put("id", "us-west-2:pool-1"))
            .put("regions", JSONArray().put(JSONObject().put("name", "oregon").put("bucket_region", "us-west-2")
                .put("bucket", "lens-uploads").put("lat", 45.5).put("lng", -122.6).put("folder", "documents")
                .put("log_bucket", "lens-logs").put("log_bucket_region", "us-west-2")))
            .put("is_log_debug_on", true)
            .toString()
    }

    /**
     * Runs the main looper until the SDK's background work has ended and its answers are delivered: the S3 transfers
     * (its log uploads after an error or a package) and Volley's requests (licence checks, analytics). Called before a
     * test ends, so that none reports to the main looper during the next test's Robolectric set-up.
     */
    fun awaitBackgroundWork() {
        val pool = Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferThreadPool")
        fun transfers() = listOf("executorMainTask", "executorPartTask")
            .mapNotNull { pool.getDeclaredField(it).apply { isAccessible = true }.get(null) as ThreadPoolExecutor? }
        await("the SDK's background work") {
            transfers().none { it.activeCount > 0 || it.queue.isNotEmpty() } &&
                Thread.getAllStackTraces().keys.none { thread ->
                    val queue = when (thread) { is NetworkDispatcher -> "mQueue"; is CacheDispatcher -> "mCacheQueue"; else -> return@none false }
                    thread.state != Thread.State.WAITING ||
                        (thread.javaClass.getDeclaredField(queue).apply { isAccessible = true }.get(thread) as Collection<*>).isNotEmpty()
                } && shadowOf(Looper.getMainLooper()).isIdle
        }
    }

    /** FileProvider keeps the roots it resolved first for the process; each Robolectric test has its own data folder */
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** [file] (in the app's files) as a document provider hands it: a content URI with its type, name and size */
    fun provided(context: Context, file: File): Uri {
        forgetFileProviderRoots()
        return FileProvider.getUriForFile(context, "com.tortavik.lens.provider", file)
    }

    fun receiptSettings() = TortavikLensSettings().apply { documentTypes = arrayListOf(DocumentType.RECEIPT) }
}
