/*
 * Tells a backend that an uploaded package is ready. It reads the session, path, bucket and upload
 * time from the upload result JSON and pairs them with the campaign's ids. They are posted through
 * a one-off Volley queue using a BotRequest, which sends only the API key header and logs the
 * trace id of each reply. On failure, the error callback builds a message and status code, reports
 * an upload failure to the uploading process helper, and then sends analytics. On success the
 * reply is only logged.
 */
package com.tortavik.lens.whatsapp

import android.content.Context
import com.tortavik.lens.helpers.AnalyticsData
import com.tortavik.lens.helpers.AnalyticsReporter
import com.tortavik.lens.helpers.ApiUrls
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.JsonErrorBuilder
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.PdfUploader
import com.tortavik.lens.helpers.TortavikLensHelper
import org.json.JSONObject
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

object WhatsAppBotNotifier {
    fun notifyDocumentReady(context: Context, json: JSONObject, credentials: WhatsAppCampaignCredentials) {
        val sessionId: String
        val packagePath: String
        val bucket: String
        val uploadingTime: Double
        try {
            with (json) {
                sessionId = getString("package_id")
                val jsonData = JSONObject(getString("data"))
                packagePath = jsonData.getString("package_path")
                bucket = jsonData.getString("bucket")
                uploadingTime = jsonData.getJSONObject("device_data").getJSONObject("meta")
                    .getDouble("upload_time_s")
            }
        } catch (e: Exception) {
            // A missing key, a "data" value that is not JSON text, or a non-numeric upload time
            // ends the call here, with no request sent and no failure reported.
            return
        }
        val botParams = BotParams(
            credentials.campaignId.toInt(),
            credentials.userId.toInt(),
            packagePath,
            bucket,
            sessionId,
            uploadingTime
        )
        Logger.d("NotifyWhatsAppBotHelper", "Body: ${botParams.toJson()}")
        ExportLogsHelper.appendLog(botParams.toString(), context)
        // A new queue is made on every call and serves only this one request.
        val queue = Volley.newRequestQueue(context)
        val url = ApiUrls.getWhatsAppBotDocumentReadyUrl(TortavikLensHelper.getSettings())
        val request = createRequest(url, botParams.toJson(),
            // The queue is stopped once its answer is delivered.
            { response -> queue.stop(); SuccessLogger(response) },
            { error ->
                queue.stop()
                val networkResponse = error?.networkResponse
                val responseData = networkResponse?.data
                val responseHeaders = networkResponse?.headers
                // The body is decoded with the charset named in the response headers, so a 404
                // carrying a JSON body reads "Request error: ", then the status from PdfUploader,
                // then that body. With no response, as on a timeout, it stays "Request error:
                // Unknown".
                val errorMessage = if (error != null && responseData != null && responseHeaders != null) {
                    "Request error: ${PdfUploader.getResponseStatusCode(error)} " +
                            String(responseData, charset(HttpHeaderParser.parseCharset(responseHeaders)))
                } else {
                    "Request error: Unknown"
                }
                val statusCode = getStatusCode(error)
                // The failure is filed under the session id, with the URL included in the JSON
                // error.
                TortavikLensHelper.getUploadingProcessHelper().uploadFailed(
                    sessionId,
                    JsonErrorBuilder.getJsonResponseError(errorMessage, statusCode, sessionId, url)
                )
                val errorDescription = getErrorMessage(error)
                // The package path goes in as the last analytics field, and AnalyticsCallback
                // ignores whether the send worked.
                AnalyticsReporter.sendAnalytics(
                    context,
                    AnalyticsData(url, errorDescription, "", "POST", statusCode, packagePath),
                    AnalyticsCallback
                )
            }
        )
        // The first attempt waits up to 150000 ms. With Volley's defaults of one retry and a
        // backoff multiplier of 1, the retry waits 300000 ms, so an unresponsive server holds the
        // request for about 7.5 minutes before the error callback runs.
        request.retryPolicy = DefaultRetryPolicy(
            150000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        Logger.d("NotifyWhatsAppBotHelper", "Request: $request")
        queue.add(request)
    }

    // Success is only reported for a non-null response body
    private fun createRequest(
        url: String,
        body: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (VolleyError?) -> Unit,
        method: Int = Request.Method.POST
    ) = BotRequest(
        method,
        url,
        body,
        { response -> if (response != null) onSuccess(response) },
        { error -> onError(error) }
    )

    private class BotRequest(
        method: Int,
        url: String,
        body: JSONObject,
        success: Response.Listener<JSONObject>,
        error: Response.ErrorListener
    ): JsonObjectRequest(method, url, body, success, error) {
        // Builds a new map on each call with the API key as its only header.
        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            headers["x-api-key"] = ApiUrls.getHeaderForXApiKey()
            return headers
        }

        // The trace id is logged before parsing, so it is recorded even when the body fails to
        // parse; a missing header is logged as null.
        override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject> {
            response?.headers?.apply {
                ExportLogsHelper.appendLog("x-tortavik-trace-id ${get("x-tortavik-trace-id")}")
            }
            return super.parseNetworkResponse(response)
        }
    }

    private object AnalyticsCallback: (Boolean) -> Unit {
        override fun invoke(isSent: Boolean) {
        }
    }

    private object SuccessLogger: (JSONObject) -> Unit {
        override fun invoke(response: JSONObject) {
            Logger.d("NotifyWhatsAppBotHelper", "Response successful: $response")
        }
    }

    /**
     * Uses fixed text when Volley passes no error object.
     */
    private fun getErrorMessage(error: VolleyError?) = if (error != null) {
        PdfUploader.getServerErrorDescription(error)
    } else {
        "Unknown error description"
    }

    /**
     * Without an error object, the status is the text "0".
     */
    private fun getStatusCode(error: VolleyError?) = if (error != null) {
        PdfUploader.getResponseStatusCode(error)
    } else {
        "0"
    }
}
