/*
 * Sends authenticated Volley JSON requests that tell the backend about uploaded document packages,
 * attached documents and OCR results, then removes local files and per-upload settings. Each
 * notify method builds a JSONObject body, creates a new request queue, wraps its callbacks through
 * createRequest, applies the default retry policy and enqueues the request. Every success or error
 * callback stops its queue first, then reports to the DocumentListener, analytics, the
 * uploading-process helper or the EventBus. On the main path, notifyServerUploadDocument posts a
 * PackageUploadEvent and calls cleanPackage on success, and calls cleanZipPackage on failure. Both
 * of those clear the same per-upload fields in the shared settings.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.os.Build
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.tortavik.lens.helpers.ExportLogsHelper.appendLog
import com.tortavik.lens.helpers.extensions.addDefaultRetryPolicy
import com.tortavik.lens.helpers.models.DocumentInformation
import com.tortavik.lens.helpers.models.DocumentRequest
import com.tortavik.lens.helpers.ocr.OcrExtractor
import com.tortavik.lens.helpers.ocr.OcrRegexBuilder
import com.tortavik.lens.helpers.preferences.AppPreferences
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Holds no fields of its own. The state it reads and resets lives in TortavikLensHelper's settings
 * and uploading-process helper, so every upload works on the same settings object.
 */
object DocumentUploadNotifier {

    /**
     * Wraps the caller's callbacks in handleSuccess and handleError before building the request.
     * Requests use POST unless the caller passes a method; notifyServerAttachDocument is the only
     * caller that passes PUT.
     */
    private fun createRequest(
        url: String,
        body: JSONObject,
        onSuccess: (JSONObject) -> Unit,
        onError: (VolleyError?) -> Unit,
        method: Int = Request.Method.POST
    ): AuthenticatedJsonRequest {
        return AuthenticatedJsonRequest(
            method, url, body,
            { response -> handleSuccess(onSuccess, response) },
            { error -> handleError(onError, error) }
        )
    }

    private fun handleSuccess(onSuccess: (JSONObject) -> Unit, response: JSONObject?) {
        // A null response body is dropped here, so onSuccess never runs for it. The caller's queue
        // is then not stopped and its listener is not notified.
        response?.let(onSuccess)
    }

    private fun handleError(onError: (VolleyError?) -> Unit, error: VolleyError?) {
        // The error is passed on unchanged and may be null; getErrorStatusCode and
        // getErrorDescription handle the null case.
        onError(error)
    }

    internal fun getErrorStatusCode(error: VolleyError?): String {
        // A null error gives "0". Otherwise the status text comes from ServerErrorParser, so every
        // caller gets a non-null string for messages and analytics.
        return error?.let { ServerErrorParser.getResponseStatusCode(it) } ?: "0"
    }

    internal fun getErrorDescription(error: VolleyError?): String {
        // A null error gives the fixed fallback text instead of calling the parser.
        return error?.let { ServerErrorParser.getServerErrorDescription(it) } ?: "Unknown error description"
    }

    /**
     * The result is passed to DocumentRequest.getParams. For example, PASSPORT gives
     * "us_passport", and ANY_DOCUMENT uses the template name from settings. Every type not listed
     * here, including BUSINESS_CARD, CHECK, W2, W9 and BANK_STATEMENTS, gives null.
     */
    private fun resolveTemplateName(documentType: String?): String? {
        return when (documentType) {
            DocumentType.INSURANCE_CARD.value -> "us_health_insurance_card"
            DocumentType.PASSPORT.value -> "us_passport"
            DocumentType.DRIVER_LICENSE.value -> "us_driver_license"
            DocumentType.NUTRITION_FACTS.value -> "product_nutrition_facts"
            DocumentType.SHIPPING_LABEL.value -> "shipping_label"
            DocumentType.ANY_DOCUMENT.value -> TortavikLensHelper.getSettings().anyDocumentTemplate
            else -> null
        }
    }

    private fun addDocumentInformation(body: JSONObject, uploadId: String, context: Context) {
        // If the repository has no entry for this upload, a default DocumentInformation is used,
        // so the body still gets every key below filled from its defaults.
        val documentInformation = DocumentInfoRepository.getDocumentInformation(uploadId) ?: DocumentInformation()
        // Logs the information as JSON with an indent of two spaces before it is copied into the
        // body.
        appendLog("Document Information: \n ${DocumentInformation.toJson(documentInformation).toString(2)}", context)

        body.apply {
            put("app_ver", documentInformation.getAppVer())
            put("document_type", documentInformation.getDocumentType())
            put("device_platform", documentInformation.getDevicePlatform())
            put("system_ver", documentInformation.getSystemVersion())
            put("detected_objects", documentInformation.getDetectedObjects())
            put("lcd_scores", documentInformation.getLcdScores())
            put("lcd_reponses", documentInformation.getLcdResults())
            put("image size", documentInformation.getImageSize())
            put("corners", documentInformation.getCorners())
            put("is_emulator", documentInformation.isEmulator)
            put("device_id", documentInformation.getUuid())
            put("device_user_uuid", documentInformation.getDeviceUserUuid())
            // Creates a new AppPreferences for each read; the timing and speed values come from
            // preferences, not from this upload's DocumentInformation.
            put("uploading_time", AppPreferences(context).getUploadingTime())
            put("uploading_speed", AppPreferences(context).getUploadingSpeed())
            put("uploading_connection", NetworkHelper.getNetwork(context))
        }
    }

    private fun addBusinessCardOcr(body: JSONObject, documentType: String?, context: Context) {
        // Returns before the type check when no anyDocumentType is configured, so a business-card
        // response then gets no extracted field.
        val anyDocumentType = TortavikLensHelper.getSettings().anyDocumentType ?: return
        // Runs only for business-card responses that carry a "text" string. It writes the
        // extracted value into that same object under the regex's key, so the caller's object is
        // modified in place.
        if (documentType == DocumentType.BUSINESS_CARD.value && body.has("text")) {
            val text = body.getString("text")
            val ocrRegex = OcrRegexBuilder.toOCRRegex(anyDocumentType, text)
            val ocrValue = OcrExtractor.extract(ocrRegex, context)
            body.put(ocrRegex.key, ocrValue)
        }
    }

    /**
     * Success-path cleanup for a completed upload. Files go first, then logs are uploaded, and the
     * upload state and settings are reset only from the log-upload callback.
     */
    fun cleanPackage(
        uploadId: String,
        zipName: String,
        arrayFiles: Array<String>,
        oldFiles: Array<String>,
        applicationContext: Context
    ) {
        appendLog("Cleaning package", applicationContext)
        // Reads the document information before anything is deleted, because its document type is
        // later sent along with the log upload.
        val documentInformation = DocumentInfoRepository.getDocumentInformation(uploadId) ?: DocumentInformation()

        appendLog("deleteZipFile", applicationContext)
        ZipFileHelper.deleteZipFile(zipName, applicationContext)

        appendLog("deleteFiles", applicationContext)
        ZipFileHelper.deleteFiles(arrayFiles, applicationContext)

        appendLog("backUpImagesOnGallery", applicationContext)
        // The gallery backup has to run before the optional deletion below; reversing the two
        // would back up files that are already gone.
        FilesHelper.backUpImagesOnGallery(applicationContext, oldFiles)

        if (TortavikLensHelper.getSettings().autoDeleteLocalResourcesAfterProcessing) {
            appendLog("delete Images", applicationContext)
            ZipFileHelper.deleteFiles(oldFiles, applicationContext)
        }

        appendLog("Upload logs to S3", applicationContext)
        // The callback ignores its success flag, so the response id is set to 0, the upload is
        // marked done and the settings are cleared whether or not the log upload worked. This
        // reset happens when the callback fires, not when cleanPackage returns.
        ExportLogsHelper.uploadLogs(applicationContext, uploadId, documentInformation.getDocumentType()) { success ->
            TortavikLensHelper.getUploadingProcessHelper().assignResponseId(uploadId, 0)
            TortavikLensHelper.getUploadingProcessHelper().markDone(uploadId)
            TortavikLensHelper.getSettings().externalId = null
            TortavikLensHelper.getSettings().deviceUserUuid = null
            TortavikLensHelper.getSettings().customer = null
            TortavikLensHelper.getSettings().notes = null
            TortavikLensHelper.getSettings().tagsSelected = null
            TortavikLensHelper.getSettings().category = null
        }
    }

    /**
     * Failure-path counterpart of cleanPackage. It deletes only the zip and arrayFiles, leaves
     * oldFiles in place, skips the gallery backup and log upload, does not mark the upload done,
     * and clears the settings at once.
     */
    fun cleanZipPackage(zipName: String, arrayFiles: Array<String>, applicationContext: Context) {
        ZipFileHelper.deleteZipFile(zipName, applicationContext)
        ZipFileHelper.deleteFiles(arrayFiles, applicationContext)
        TortavikLensHelper.getSettings().externalId = null
        TortavikLensHelper.getSettings().deviceUserUuid = null
        TortavikLensHelper.getSettings().customer = null
        TortavikLensHelper.getSettings().notes = null
        TortavikLensHelper.getSettings().tagsSelected = null
        TortavikLensHelper.getSettings().category = null
    }

    /**
     * PUTs the region's bucket and the given path prefix to the attach URL. Only this path closes
     * the listener's service, and it does so only on success.
     */
    fun notifyServerAttachDocument(
        tortavikLensRegion: TortavikLensRegion,
        pathPrefix: String,
        documentListener: DocumentListener,
        applicationContext: Context
    ) {
        val body = JSONObject().apply {
            put("add_document_bucket", tortavikLensRegion.getBucket())
            put("add_document_path", pathPrefix)
        }

        // Each call builds its own request queue. Nothing is shared between notifications.
        // The queue is stopped once its answer is delivered.
        val requestQueue = Volley.newRequestQueue(applicationContext)
        val request = createRequest(
            ApiUrls.getAttachBaseUrl(TortavikLensHelper.getSettings()),
            body,
            { response ->
                requestQueue.stop()
                // The listener hears of success before the response is read. getInt throws a
                // JSONException if "id" is missing or not numeric, and by then
                // onSuccessNotifyServer has already run.
                documentListener.onSuccessNotifyServer(response)
                val id = response.getInt("id")
                // The numeric id is used twice, once as the event's string key and once as its int
                // id, together with the raw response text.
                EventBus.getDefault().post(PackageUploadEvent(id.toString(), id, response.toString()))
                documentListener.closeService()
            },
            { error ->
                requestQueue.stop()
                val errorStatus = getErrorStatusCode(error)
                // The analytics record uses "PUT" to match the request method, and it has no zip
                // path.
                AnalyticsReporter.sendAnalytics(
                    applicationContext,
                    AnalyticsData(
                        ApiUrls.getAttachBaseUrl(TortavikLensHelper.getSettings()),
                        "Server error: ",
                        AnalyticsReporter.getAndroidInfo(),
                        "PUT",
                        errorStatus
                    ), {}
                )
                // For a null error this gives "0 Unknown error description". The same text goes to
                // both listener error callbacks below.
                val errorMessage = "$errorStatus ${getErrorDescription(error)}"
                documentListener.onErrorNotifyServer(errorMessage)
                documentListener.onErrorUploading(errorMessage)
            }, method = Request.Method.PUT
        )
        addDefaultRetryPolicy(request)
        requestQueue.add(request)
    }

    /**
     * POSTs the session id, the extraction engine name and the stored document information to the
     * partner doc-ready URL. It is used before the package upload.
     */
    fun notifyServerBeforeUpload(
        uploadId: String,
        zipName: String,
        regionFolder: String,
        arrayFiles: Array<String>,
        documentListener: DocumentListener,
        applicationContext: Context
    ) {
        // The region folder plus zip name appears only in the analytics record on failure.
        val zipFilePath = "$regionFolder/$zipName"
        val body = JSONObject().apply {
            put("session_id", uploadId)
            put("data_extraction_engine", TortavikLensHelper.getDataExtractionEngineName())
        }
        addDocumentInformation(body, uploadId, applicationContext)

        val docReadyUrl = ApiUrls.getPartnerDocReadyUrl(TortavikLensHelper.getSettings())
        val requestQueue = Volley.newRequestQueue(applicationContext)
        val request = createRequest(
            docReadyUrl,
            body,
            { response ->
                requestQueue.stop()
                Logger.debug("TRACK_UPLOAD", "Response: $response")
                documentListener.onSuccessNotifyServer(response)
            },
            { error ->
                requestQueue.stop()
                // On failure the upload is first marked failed with a JSON error built from
                // status, upload id and URL. Then analytics are sent, the zip and files are
                // deleted, and the listener is told last.
                val status = getErrorStatusCode(error)
                val errorMsg = "Request error: $status"
                TortavikLensHelper.getUploadingProcessHelper()
                    .uploadFailed(uploadId, ResponseErrorHelper.getJsonResponseError(errorMsg, status, uploadId, docReadyUrl))
                Logger.debug("TRACK_UPLOAD", "Server error:  $errorMsg  $docReadyUrl")
                AnalyticsReporter.sendAnalytics(
                    applicationContext,
                    AnalyticsData(
                        docReadyUrl,
                        getErrorDescription(error), AnalyticsReporter.getAndroidInfo(),
                        "POST", status, zipFilePath
                    ),
                    {}
                )
                // Deletes the package and clears the per-upload settings, so a retry after this
                // error has to build the zip again.
                cleanZipPackage(zipName, arrayFiles, applicationContext)
                documentListener.onErrorNotifyServer("$status ${getErrorDescription(error)}")
            }
        )
        addDefaultRetryPolicy(request)
        requestQueue.add(request)
    }

    /**
     * Sends the same body to the same URL as notifyServerBeforeUpload. Its error path does not
     * mark the upload failed and deletes no files; it only reports to analytics and the listener.
     */
    fun notifyServerOfDocumentReady(
        uploadId: String,
        zipName: String,
        file: File,
        regionFolder: String,
        documentListener: DocumentListener,
        applicationContext: Context
    ) {
        val zipFilePath = "$regionFolder/$zipName"
        val body = JSONObject().apply {
            put("session_id", uploadId)
            put("data_extraction_engine", TortavikLensHelper.getDataExtractionEngineName())
        }
        addDocumentInformation(body, uploadId, applicationContext)
        // The file is used only here, where its name is logged; it is not sent with the request.
        Logger.debug("TRACK_UPLOAD", file.name)

        val docReadyUrl = ApiUrls.getPartnerDocReadyUrl(TortavikLensHelper.getSettings())
        val requestQueue = Volley.newRequestQueue(applicationContext)
        val request = createRequest(
            docReadyUrl,
            body,
            { response ->
                requestQueue.stop()
                Logger.debug("TRACK_UPLOAD", "Response: $response")
                appendLog("notifyServerOfDocumentReady url: $docReadyUrl Response: $response", applicationContext)
                documentListener.onSuccessNotifyServer(response)
            },
            { error ->
                requestQueue.stop()
                val status = getErrorStatusCode(error)
                val errorMsg = "Request error: $status"
                Logger.debug("TRACK_UPLOAD", "Server error:  $errorMsg  $docReadyUrl")
                AnalyticsReporter.sendAnalytics(
                    applicationContext,
                    AnalyticsData(
                        docReadyUrl, getErrorDescription(error),
                        AnalyticsReporter.getAndroidInfo(), "POST", status, zipFilePath
                    ),
                    {}
                )
                documentListener.onErrorNotifyServer("$status ${getErrorDescription(error)}")
            }
        )
        addDefaultRetryPolicy(request)
        requestQueue.add(request)
    }

    /**
     * ocrJSON must carry ocr_uuid, ocr_score and ocr_text. getString throws a JSONException for a
     * missing key before any request is built. The other fields are fixed values or come from
     * android.os.Build.
     */
    fun notifyServerOfOCRReady(ocrJSON: JSONObject, documentListener: DocumentListener, applicationContext: Context) {
        val body = JSONObject().apply {
            put("session_id", ocrJSON.getString("ocr_uuid"))
            put("data_extraction_engine", "mobile")
            put("app_ver", "2.1.0.5 100979")
            put("document_type", "mobile_ocr")
            put("device_platform", Build.MODEL)
            put("system_ver", Build.VERSION.SDK_INT.toString())
            put("sdk", "lens-ocr")
            put("ocr_score", ocrJSON.getString("ocr_score"))
            put("ocr_text", ocrJSON.getString("ocr_text"))
        }
        // Logs the full request body with an indent of two spaces before sending it.
        appendLog(body.toString(2), applicationContext)

        val docReadyUrl = ApiUrls.getPartnerDocReadyUrl(TortavikLensHelper.getSettings())
        val requestQueue = Volley.newRequestQueue(applicationContext)
        val request = createRequest(
            docReadyUrl,
            body,
            { response ->
                requestQueue.stop()
                appendLog("notifyServerOfOCRReady url: $docReadyUrl Response: $response", applicationContext)
                // Copies the OCR uuid into the server response so the listener can tell which OCR
                // run the answer belongs to.
                response.put("ocr_uuid", ocrJSON.getString("ocr_uuid"))
                documentListener.onSuccessNotifyServer(response)
            },
            { error ->
                requestQueue.stop()
                val status = getErrorStatusCode(error)
                // This analytics record sends an empty device-info string and the method name in
                // the slot other paths use for the HTTP verb.
                AnalyticsReporter.sendAnalytics(
                    applicationContext,
                    AnalyticsData(
                        docReadyUrl, getErrorDescription(error),
                        "", "notifyServerOfOCRReady", status, ""
                    ),
                    {}
                )
                documentListener.onErrorNotifyServer("$status ${getErrorDescription(error)}")
            }
        )
        addDefaultRetryPolicy(request)
        requestQueue.add(request)
    }

    fun notifyServerUploadDocument(
        uploadId: String,
        zipName: String,
        arrayFiles: Array<String>,
        oldFiles: Array<String>,
        tortavikLensRegion: TortavikLensRegion,
        documentListener: DocumentListener,
        applicationContext: Context,
        uploadTime: Long,
        isWhatsapp: Boolean
    ) {
        // The document type decides both the template name and the endpoint below; a null type
        // falls through to the defaults in both places.
        val documentType = DocumentInfoHelper.getDocumentType(uploadId)
        val zipFilePath = "${tortavikLensRegion.getFolder()}/$zipName"

        // uploadTime is sent only when the partner endpoint is in use; otherwise getParams
        // receives null for it.
        val isPartnerEndpoint = ApiUrls.isPartner()
        val bodyParameters = DocumentRequest.getParams(
            DocumentInfoHelper.getCategories(uploadId),
            zipFilePath,
            documentType,
            tortavikLensRegion.getBucket(),
            TortavikLensHelper.getSettings(),
            AppPreferences(applicationContext),
            resolveTemplateName(documentType),
            if (isPartnerEndpoint) uploadTime else null
        )

        Logger.debug("TRACK_UPLOAD", "Body: $bodyParameters")
        // The serialized body is logged and, on the isWhatsapp path, also becomes the event
        // payload.
        val bodyResponseJson = bodyParameters.toString()
        appendLog(bodyResponseJson, applicationContext)

        // WhatsApp uploads skip the server call and report the request body directly
        if (isWhatsapp) {
            // No server id exists on this path, so 0 is used, matching the default the server path
            // uses when the response has no id.
            val id = 0
            EventBus.getDefault().post(PackageUploadEvent(uploadId, id, bodyResponseJson))
            Logger.debug("TRACK_UPLOAD", "Response: $bodyResponseJson")
            // Cleanup runs at once and the listener gets no callback on this path; the
            // client-started flag is reset afterward.
            cleanPackage(uploadId, zipName, arrayFiles, oldFiles, applicationContext)
            TortavikLensHelper.getSettings().whatsappClientStarted = false
            return
        }

        val requestQueue = Volley.newRequestQueue(applicationContext)
        // Six types share the any-document URL and are told apart by the template name in the
        // body. For example, DRIVER_LICENSE is sent with "us_driver_license". A null or unlisted
        // type goes to the general URL.
        val endpoint = when (documentType) {
            DocumentType.ANY_DOCUMENT.value,
            DocumentType.INSURANCE_CARD.value,
            DocumentType.PASSPORT.value,
            DocumentType.DRIVER_LICENSE.value,
            DocumentType.NUTRITION_FACTS.value,
            DocumentType.SHIPPING_LABEL.value -> ApiUrls.getAnyDocumentUrl(TortavikLensHelper.getSettings())
            DocumentType.BUSINESS_CARD.value -> ApiUrls.getBusinessCardUrl(TortavikLensHelper.getSettings())
            DocumentType.CHECK.value -> ApiUrls.getCheckURL(TortavikLensHelper.getSettings())
            DocumentType.W2.value -> ApiUrls.getW2URL(TortavikLensHelper.getSettings())
            DocumentType.W9.value -> ApiUrls.getW9URL(TortavikLensHelper.getSettings())
            DocumentType.BANK_STATEMENTS.value -> ApiUrls.getBankStatementsURL(TortavikLensHelper.getSettings())
            else -> ApiUrls.getUrl(TortavikLensHelper.getSettings())
        }

        val request = createRequest(
            endpoint,
            bodyParameters,
            { response ->
                requestQueue.stop()
                appendLog("TRACK_UPLOAD notifyServer", applicationContext)
                // A response without "id" gives 0 instead of throwing.
                val id = if (response.has("id")) response.getInt("id") else 0

                // Runs before the event is posted, so subscribers and the listener see any
                // extracted business-card field in the response.
                addBusinessCardOcr(response, documentType, applicationContext)

                EventBus.getDefault().post(PackageUploadEvent(uploadId, id, response.toString()))
                Logger.debug("TRACK_UPLOAD", "Response: $response")
                appendLog(response.toString(2), applicationContext)

                // Cleanup starts before the listener is told of success; the settings reset inside
                // it waits for the log-upload callback.
                cleanPackage(uploadId, zipName, arrayFiles, oldFiles, applicationContext)
                documentListener.onSuccessNotifyServer(response)
            },
            { error ->
                requestQueue.stop()
                // The body text is decoded only when the error has a network response with both
                // data and headers. The charset comes from Content-Type, and Volley's parser falls
                // back to ISO-8859-1 when none is given. For example, a 400 reply gives "Request
                // error: 400 " followed by the body. Errors with no response, such as timeouts,
                // give "Request error: Unknown".
                val errorMsg = if (error?.networkResponse != null && error.networkResponse.data != null && error.networkResponse.headers != null) {
                    "Request error: ${
                        ServerErrorParser.getResponseStatusCode(
                            error
                        )
                    } ${
                        String(
                            error.networkResponse.data,
                            charset(HttpHeaderParser.parseCharset(error.networkResponse.headers))
                        )
                    }"
                } else "Request error: Unknown"

                val status = getErrorStatusCode(error)
                // The detailed message, including the server body, goes only into the
                // upload-failed record; the listener gets the shorter status and description.
                TortavikLensHelper.getUploadingProcessHelper().uploadFailed(
                    uploadId, ResponseErrorHelper.getJsonResponseError(errorMsg, status, uploadId, endpoint)
                )
                AnalyticsReporter.sendAnalytics(
                    applicationContext,
                    AnalyticsData(
                        endpoint, getErrorDescription(error),
                        "", "POST", status, zipFilePath
                    ),
                    {}
                )
                // Deletes the zip and the files but keeps oldFiles, so the images stay on the
                // device after a failed upload.
                cleanZipPackage(zipName, arrayFiles, applicationContext)
                documentListener.onErrorNotifyServer("$status ${getErrorDescription(error)}")
            }
        )
        addDefaultRetryPolicy(request)
        requestQueue.add(request)
    }

    fun sendSuccessNotification(uploadId: String, applicationContext: Context) {
        // Passes straight to BroadcastSender, with no request and no cleanup.
        BroadcastSender.sendBroadcastDocumentReady(uploadId, applicationContext)
    }

    /**
     * Same as sendSuccessNotification, but also passes a JSON string with the broadcast.
     */
    fun sendSuccessNotificationJsonString(uploadId: String, jsonString: String, applicationContext: Context) {
        BroadcastSender.sendBroadcastDocumentReadyJsonString(uploadId, jsonString, applicationContext)
    }

    // JSON request that sends the client credentials with every call
    class AuthenticatedJsonRequest(
        method: Int,
        url: String,
        body: JSONObject,
        listener: Response.Listener<JSONObject>,
        errorListener: Response.ErrorListener
    ) : JsonObjectRequest(method, url, body, listener, errorListener) {
        /**
         * Returns a new map instead of adding to the superclass headers. The three values are read
         * again for every request, including each retry.
         */
        override fun getHeaders(): MutableMap<String, String> {
            val headers: MutableMap<String, String> = HashMap()
            headers["CLIENT-ID"] = ApiUrls.clientId
            headers["AUTHORIZATION"] = ApiUrls.getHeaderForUser()
            headers["User-Agent"] = ApiUrls.getUserAgent()
            return headers
        }

        override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject> {
            // Logs the trace-id response header when headers exist; a response without that header
            // logs "null" as its value. Parsing is then left to JsonObjectRequest.
            response?.headers?.let { appendLog("x-tortavik-trace-id ${it["x-tortavik-trace-id"]}") }
            return super.parseNetworkResponse(response)
        }
    }
}
