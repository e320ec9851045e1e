/*
 * Uploads a PDF as a base64 data URI inside a JSON POST body. On success it posts a
 * PackageUploadEvent on EventBus and closes the listener's service. On failure it records the
 * error with the uploading process helper, sends an analytics report and passes the server message
 * to the listener. Each upload runs in its own Volley queue, which either listener stops.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.util.Base64
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.io.File

object PdfUploader {

  fun uploadPDFFile(
    file: File,
    fileName: String,
    uploadId: String,
    url: String,
    uploadDocumentListener: UploadCallback,
    applicationContext: Context
  ) {
    // The whole file is read into memory, and Base64.DEFAULT also inserts line breaks into the
    // encoded text.
    val pdfData = "data:application/pdf;base64,${Base64.encodeToString(file.readBytes(), Base64.DEFAULT)}"
    val requestData = JSONObject().apply {
      put("file_data", pdfData)
    }

    // A new request queue is created for each upload.
    // It is stopped once its answer is delivered.
    val queue = Volley.newRequestQueue(applicationContext)
    val request = UploadRequest(
      url,
      requestData,
      { response ->
        queue.stop()
        handleUploadResponse(uploadId, uploadDocumentListener, response)
      },
      { error ->
        queue.stop()
        handleUploadError(uploadId, url, applicationContext, file, fileName, uploadDocumentListener, error)
      }
    )
    // Sets a 150 s timeout, one retry and a backoff multiplier of 1, so the retry keeps the same
    // timeout.
    request.retryPolicy = DefaultRetryPolicy(150000, 1, 1.0f)
    queue.add(request)
  }

  private fun handleUploadResponse(uploadId: String, listener: UploadCallback, response: JSONObject) {
    // The event carries the upload id, a fixed 0 and the response body as text.
    val packageEvent = PackageUploadEvent(
      uploadId,
      0,
      response.toString()
    )
    EventBus.getDefault().post(packageEvent)
    Logger.d("VolleyHelper", "Response: $response")
    listener.closeService()
  }

  private fun handleUploadError(uploadId: String, url: String, applicationContext: Context, file: File, fileName: String, uploadDocumentListener: UploadCallback, error: VolleyError) {
    // When there is no HTTP response, for example after a timeout, the status code is "0".
    val errorMessage = "Request error: ${getResponseStatusCode(error)}"
    val errorStatusCode = getResponseStatusCode(error)
    TortavikLensHelper.uploadingProcessHelper.uploadFailed(
      uploadId,
      JsonErrorBuilder.getJsonResponseError(
        errorMessage,
        errorStatusCode,
        uploadId,
        url
      )
    )
    Logger.d("VolleyHelper", "Server error:  $errorMessage  $url")
    val serverErrorMessage = getServerErrorDescription(error)
    AnalyticsReporter.sendAnalytics(
      applicationContext,
      AnalyticsData(
        url,
        "filePath: ${file.path}\nserverError: $serverErrorMessage}",
        AnalyticsReporter.getAndroidInfo(),
        "POST",
        errorStatusCode,
        fileName,
        skipSendingEmail = false
      )
    ) { /* result is ignored */ }
    uploadDocumentListener.onErrorUploading(serverErrorMessage)
  }

  fun getResponseStatusCode(volleyError: VolleyError): String =
    volleyError.networkResponse?.statusCode?.toString() ?: "0"

  /**
   * Uses the response body, decoded as UTF-8, and falls back to the error's message when there is
   * no body.
   */
  fun getServerErrorDescription(volleyError: VolleyError): String =
    if (volleyError.networkResponse?.data != null) {
      "Server error: ${String(volleyError.networkResponse.data)}"
    } else {
      "Server error: ${volleyError.message}"
    }

  /**
   * JSON POST request that adds the client, authorization and user agent headers to PDF uploads.
   */
  private class UploadRequest(
    url: String,
    body: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
  ) : JsonObjectRequest(
    Request.Method.POST,
    url,
    body,
    listener,
    errorListener
  ) {
    /**
     * Header values are read from ApiUrls each time Volley asks for headers rather than being
     * stored in the request.
     */
    public override fun getHeaders(): Map<String, String> = HashMap<String, String>().also { map ->
      map["CLIENT-ID"] = ApiUrls.clientId
      map["AUTHORIZATION"] = ApiUrls.getHeaderForUser()
      map["User-Agent"] = ApiUrls.getUserAgent()
    }
  }
}
