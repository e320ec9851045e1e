/*
 * Builds a JSON report from AnalyticsData and POSTs it to the analytics endpoint, using either a
 * Volley queue or a raw HttpURLConnection on a background thread. Both public senders follow the
 * same steps. When preferences mark a test run, they report success and stop. Otherwise they build
 * the payload with buildAnalyticsJson, log it as an internal-error event, and send it with the
 * same client-id, authorization and user-agent headers. The outcome reaches the caller only
 * through the Boolean callback: true for a delivered Volley response or an HTTP 200, false for a
 * Volley error or a thrown exception.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.os.Build

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.tortavik.lens.helpers.preferences.AppPreferences

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.concurrent.Executors

import org.json.JSONObject

internal object AnalyticsReporter {
    /**
     * A null username matches none of the fixed accounts, so it yields false.
     */
    private fun isTestUsername(username: String?): Boolean =
        username == "partner-unit-test-android" ||
            username == "botuser" ||
            username == "partner-botuser-android"

    private fun buildAnalyticsJson(data: AnalyticsData): JSONObject =
        JSONObject().apply {
            put("url", data.url)
            put("note", data.note)
            put("state", data.state)
            put("section", data.section)
            put("status_code", data.statusCode)
            put("platform", "android")
            // Sent as the strings "1" or "0", not as a JSON boolean; the flag is forced on for the
            // listed test accounts even when the caller did not ask for it.
            put(
                "skip_sending_email",
                if (data.skipSendingEmail || isTestUsername(ApiUrls.getUsername())) "1" else "0",
            )
            // Optional fields are added only when non-null, so a missing value leaves no key at
            // all instead of a JSON null.
            data.retry?.let { put("retry", it) }
            data.amazonMode?.let { put("transfer_mode", it) }
            data.packageId?.let { put("package_path", it) }

            // Both region lookups run before any put. A null poolRegion or bucketRegion therefore
            // throws before any region key is written, and the report goes out without region
            // keys; the exception is only logged.
            data.tortavikLensRegion?.let { region ->
                try {
                    val poolRegion = RegionHelper.getRegion(region.poolRegion!!)
                    val poolId = region.poolId
                    val bucketRegion = RegionHelper.getRegion(region.bucketRegion!!)
                    put("pool_region", poolRegion.name)
                    put("pool_id", poolId)
                    put("bucket_name", region.bucket.toString())
                    put("bucket_region", bucketRegion)
                    put("folder", region.folder.toString())
                } catch (e: Exception) {
                    Logger.debug("AnalyticsHelper", "notifySlack tortavikLensRegion exception ${e.message}")
                }
            }
        }

    /**
     * Volley success path: the body is logged but not inspected, and any parsed JSON response
     * counts as success.
     */
    private fun deliverResponse(context: Context, callback: (Boolean) -> Unit, response: JSONObject) {
        Logger.debug("AnalyticsHelper", "Analytics Response: $response")
        ExportLogsHelper.appendLog("Analytics Response: $response", context)
        callback(true)
    }

    /**
     * Writes the status code and the parsed server description to both the debug log and the
     * exported log, then reports false.
     */
    private fun handleVolleyError(context: Context, callback: (Boolean) -> Unit, volleyError: VolleyError?) {
        val message = "Request error: ${ServerErrorParser.getResponseStatusCode(volleyError!!)}"
        val behavior = ServerErrorParser.getServerErrorDescription(volleyError)
        Logger.debug("AnalyticsHelper", "Analytics volleyError $message  $behavior")
        ExportLogsHelper.appendLog("Analytics $message  $behavior", context)
        callback(false)
    }

    /**
     * Blocking, so it runs on the executor thread. Reading responseCode waits for the server's
     * answer. Only exactly 200 reports true, so other 2xx codes report false. Exceptions are left
     * for the caller to catch.
     */
    private fun sendViaConnection(
        connection: HttpURLConnection,
        callback: (Boolean) -> Unit,
        json: JSONObject,
    ) {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("CLIENT-ID", ApiUrls.clientId)
        connection.setRequestProperty("AUTHORIZATION", ApiUrls.getHeaderForUser())
        connection.setRequestProperty("User-Agent", ApiUrls.getUserAgent())
        connection.setRequestProperty("Content-Type", "application/json")

        // The body must be fully written and the stream closed before responseCode is read; use
        // closes the writer and the connection's output stream.
        OutputStreamWriter(connection.getOutputStream()).use { writer ->
            writer.write(json.toString())
            writer.flush()
        }

        callback(connection.responseCode == 200)
    }

    class AnalyticsRequest(
        json: JSONObject,
        url: String,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener,
    ) : JsonObjectRequest(
            Request.Method.POST,
            url,
            json,
            listener,
            errorListener,
        ) {
        /**
         * Replaces Volley's default empty header map. The values are read from ApiUrls each time
         * Volley asks, so the current user's authorization is sent.
         */
        override fun getHeaders(): MutableMap<String, String> {
            val headers: MutableMap<String, String> = HashMap()
            headers.put("CLIENT-ID", ApiUrls.clientId)
            headers.put("AUTHORIZATION", ApiUrls.getHeaderForUser())
            headers.put("User-Agent", ApiUrls.getUserAgent())
            return headers
        }
    }

    /**
     * Returns one line made of a fixed SDK label, followed by the API level, manufacturer and
     * model of the running device.
     */
    fun getAndroidInfo(): String {
        val osVersion = Build.VERSION.SDK_INT
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        return "Acme Scan SDK 2.1.0.5 (100979) API Level: [$osVersion]  Manufacturer: [$manufacturer]  Model: [$model]"
    }

    fun sendAnalytics(
        context: Context,
        data: AnalyticsData,
        callback: (Boolean) -> Unit,
    ) {
        // Skips the network entirely and reports success, so flows waiting on the callback still
        // continue during tests.
        if (AppPreferences(context).isRunningTest) {
            callback(true)
            return
        }
        val json = buildAnalyticsJson(data)
        // Logged before sending, so the payload is recorded even if delivery later fails.
        AnalyticsHelper.log(LensEvent.NOTIFICATION_INTERNAL_ERROR, context, EventParameter.VALUE, json.toString())
        // A new request queue is created on every call.
        // It is stopped once its answer is delivered.
        val queue = Volley.newRequestQueue(context)
        val analyticsUrl = ApiUrls.getAnalyticsUrl(TortavikLensHelper.getSettings())
        val request =
            AnalyticsRequest(
                json,
                analyticsUrl,
                Response.Listener<JSONObject> { response ->
                    queue.stop()
                    deliverResponse(context, callback, response)
                },
                Response.ErrorListener { volleyError ->
                    queue.stop()
                    handleVolleyError(context, callback, volleyError)
                },
            )
        // Sets a 150000 ms timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(
            DefaultRetryPolicy(
                150000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT,
            ),
        )
        // Returns at once; the callback fires later from Volley's response delivery.
        queue.add(request)
    }

    fun sendAnalyticsWithUrlConnection(
        context: Context,
        data: AnalyticsData,
        callback: (Boolean) -> Unit,
    ) {
        if (AppPreferences(context).isRunningTest) {
            callback(true)
            return
        }
        val json = buildAnalyticsJson(data)
        AnalyticsHelper.log(LensEvent.NOTIFICATION_INTERNAL_ERROR, context, EventParameter.VALUE, json.toString())
        // openConnection only creates the connection object here; all network I/O happens inside
        // the executor task.
        val connection = URL(ApiUrls.getAnalyticsUrl(TortavikLensHelper.getSettings())).openConnection() as HttpURLConnection
        // A fresh executor is made per call. Calling shutdown right after execute still lets the
        // queued send finish, then lets the thread end.
        val executorService = Executors.newSingleThreadExecutor()
        executorService.execute {
            // A network failure reports false, so callers waiting on the callback (CrashLogger) go on.
            try {
                sendViaConnection(connection, callback, json)
            } catch (e: Exception) {
                callback(false)
            }
        }
        executorService.shutdown()
    }
}
