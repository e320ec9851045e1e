/*
 * Validates the app's client ID against a remote endpoint and keeps the outcome in AppPreferences.
 * validateClientId moves the work to a background executor. If the device is online, checkClientId
 * posts a Volley request; if not, a cached, unexpired region decides the result. Successful
 * responses flow into checkRegions, which stores regions, model keys, flags and an expiration
 * date, while invalid or failing responses report false and, for partners, show an alert. A 429
 * response resends the request through the shared requestQueue, counting attempts in preferences,
 * instead of reporting a result at once.
 */
package com.tortavik.lens.helpers

import android.app.Activity
import android.app.Application
import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.tortavik.lens.helpers.preferences.AppPreferences
import org.json.JSONObject
import java.util.concurrent.Executors

internal object PartnerHelper {
    private const val TAG = "PartnerHelper"
    /**
     * Created lazily by checkClientId; the retry path in handleRetryOrError dereferences it with
     * !! and so relies on checkClientId having run first.
     */
    private var requestQueue: RequestQueue? = null

    /**
     * POST request for the non-partner endpoint. It sends the body it is given, which is an empty
     * JSON object from createClientIdRequest, together with the CLIENT-ID and User-Agent headers.
     */
    class ValidateClientRequest(
        url: String?,
        body: JSONObject?,
        listener: Response.Listener<JSONObject>?,
        errorListener: Response.ErrorListener?
    ) :
        JsonObjectRequest(
            Request.Method.POST, url, body, listener, errorListener
        ) {
        /**
         * The returned map holds just these two headers.
         */
        override fun getHeaders(): MutableMap<String, String> {
            val params: MutableMap<String, String> =
                HashMap()
            params["CLIENT-ID"] = ApiUrls.clientId
            params["User-Agent"] = ApiUrls.getUserAgent()
            return params
        }
    }

    /**
     * Partner-endpoint POST built on JsonRequest. It reports through a JsonRequestCallback that
     * receives both a JSONObject and a NetworkResponse, and it sends the same headers as
     * ValidateClientRequest.
     */
    class ValidatePartnerRequest(
        url: String?,
        listener: JsonRequestCallback,
        errorListener: Response.ErrorListener?
    ) : JsonRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getHeaders(): MutableMap<String, String> {
            val params: MutableMap<String, String> =
                HashMap()
            params["CLIENT-ID"] = ApiUrls.clientId
            params["User-Agent"] = ApiUrls.getUserAgent()
            return params
        }
    }

    /**
     * Remote settings are merged only when the response carries lens_settings and the current
     * settings do not set ignoreRemoteSettings. The object returned by initWithJsonObject then
     * replaces the stored settings.
     */
    private fun applyRemoteSettings(response: JSONObject) {
        if (response.has("lens_settings")
            && !TortavikLensHelper.getSettings()
                .ignoreRemoteSettings
        ) {
            TortavikLensHelper.setSettings(
                TortavikLensHelper.getSettings().initWithJsonObject(
                    response.getJSONObject("lens_settings")
                )
            )
        }
    }

    private fun createClientIdRequest(
        applicationContext: Context,
        activity: Activity?,
        url: String,
        requestCallback: (Boolean) -> Unit
    ): ValidateClientRequest {
        val body = JSONObject()
        return ValidateClientRequest(
            url,
            body,
            { response ->
                handleValidationResult(
                    activity,
                    applicationContext,
                    url,
                    requestCallback,
                    response
                )
            },
            createErrorListener(applicationContext, url, false, activity, requestCallback)
        )
    }

    /**
     * A response with is_valid equal to 0 goes to the invalid path and any other value goes to
     * checkRegions. A missing is_valid key makes getInt throw JSONException before either path
     * runs.
     */
    private fun handleValidationResult(
        activity: Activity?,
        applicationContext: Context,
        url: String,
        requestCallback: (Boolean) -> Unit,
        response: JSONObject
    ) {
        if (response.getInt("is_valid") == 0) {
            handleInvalidClient(
                activity,
                applicationContext,
                url,
                false,
                response,
                requestCallback
            )
        } else {
            checkRegions(activity, applicationContext, url, false, response, requestCallback)
        }
        // Any delivered response ends the 429 retry sequence, so the next rate limit starts
        // counting from zero.
        AppPreferences(applicationContext).setValidateClientRetry(0)
    }

    private fun createPartnerRequest(
        applicationContext: Context,
        activity: Activity?,
        url: String,
        requestCallback: (Boolean) -> Unit
    ): JsonRequest {
        return ValidatePartnerRequest(
            url,
            JsonRequestCallback { response: JSONObject?, error: NetworkResponse? ->
                handlePartnerResponse(
                    activity,
                    applicationContext,
                    url,
                    requestCallback,
                    response,
                    error
                )
            },
            createErrorListener(applicationContext, url, true, activity, requestCallback)
        )
    }

    /**
     * The partner result is judged by the NetworkResponse. Only a non-null one with status 200
     * leads to checkRegions; every other case is handled as an invalid client.
     */
    private fun handlePartnerResponse(
        activity: Activity?,
        applicationContext: Context,
        url: String,
        requestCallback: (Boolean) -> Unit,
        response: JSONObject?,
        error: NetworkResponse?
    ) {
        if (error != null && error.statusCode == 200) {
            // A null body is replaced by an empty JSONObject, so checkRegions fails on the missing
            // regions array and reports false from its catch block.
            checkRegions(
                activity,
                applicationContext,
                url,
                true,
                response ?: JSONObject(),
                requestCallback
            )
        } else {
            handleInvalidClient(
                activity,
                applicationContext,
                url,
                true,
                response ?: JSONObject(),
                requestCallback
            )
        }
        AppPreferences(applicationContext).setValidateClientRetry(0)
    }

    /**
     * Passes validation_time_window_d to DateHelper.getFutureDateInMillis, or 1 when the key is
     * absent. The result is stored as the deadline that checkInternetConnectionAndValidateClientId
     * compares with the current time when the device is offline.
     */
    private fun getExpirationWindow(response: JSONObject): Long {
        return if (response.has("validation_time_window_d")) {
            var validationTimeWindowD = response.getInt("validation_time_window_d")
            DateHelper.getFutureDateInMillis(validationTimeWindowD)
        } else {
            DateHelper.getFutureDateInMillis(1)
        }
    }

    /**
     * Clears the valid-client flag and the cached region JSON, then always reports false. Only
     * partners also get analytics, an error broadcast and the alert.
     */
    private fun handleInvalidClient(
        activity: Activity?,
        applicationContext: Context,
        url: String,
        isPartner: Boolean,
        response: JSONObject,
        requestCallback: (Boolean) -> Unit
    ) {
        AppPreferences(applicationContext).setValidClient(false)
        AppPreferences(applicationContext).setUploadRegionsJson(null)
        if (isPartner) {
            // The response is pretty-printed with an indent of 2 and recorded with method POST and
            // status string 200.
            val analyticsData = AnalyticsData(
                url, response.toString(2),
                AnalyticsReporter.getAndroidInfo(),
                "POST", "200"
            )
            AnalyticsReporter.sendAnalytics(applicationContext, analyticsData) {}
            BroadcastHelper.sendBroadcastGeneric(
                PackageUploadEvent(
                    "",
                    PackageUploadEvent.UploadEventType.ERROR,
                    "The Partnership Client ID used in this Camera SDK is not authorized. Please contact Acme Imaging to resolve this issue (response=" + response + ")"
                ), applicationContext
            )
            showAuthorizationAlert(
                applicationContext,
                activity,
                null
            )
        }
        requestCallback.invoke(false)
    }

    /**
     * Both request types share this listener; isPartner tells the retry logic which request to
     * rebuild.
     */
    private fun createErrorListener(
        applicationContext: Context,
        url: String,
        isPartner: Boolean,
        activity: Activity?,
        requestCallback: (Boolean) -> Unit
    ): Response.ErrorListener {
        return Response.ErrorListener { error: VolleyError ->
            handleErrorResponse(
                applicationContext,
                url,
                isPartner,
                activity,
                requestCallback,
                error
            )
        }
    }

    private fun handleErrorResponse(
        applicationContext: Context,
        url: String,
        isPartner: Boolean,
        activity: Activity?,
        requestCallback: (Boolean) -> Unit,
        error: VolleyError
    ) {
        handleRetryOrError(
            applicationContext,
            url,
            isPartner,
            activity,
            requestCallback,
            error
        )
    }

    /**
     * isConnected is passed on to showAlertMessage. The paths driven by a server response pass
     * null, while the offline path passes false.
     */
    private fun showAuthorizationAlert(
        applicationContext: Context,
        activity: Activity?,
        isConnected: Boolean?
    ) {
        Logger.d(
            TAG,
            "Show Alert: The Partnership Client ID used in this Camera SDK is not authorized. Please contact Acme Imaging to resolve this issue."
        )
        ExportLogsHelper.appendLog(
            "Show Alert: The Partnership Client ID used in this Camera SDK is not authorized. Please contact Acme Imaging to resolve this issue.",
            applicationContext
        )
        // Validation runs on an executor, so the dialog is shown on the activity's UI thread.
        activity?.runOnUiThread { with(DialogHelper) { activity.showAlertMessage(isConnected) } }
    }

    /**
     * Shows the alert only to partners whose stored valid-client flag is false, so a partner that
     * was validated earlier gets no alert while offline.
     */
    private fun showAlertIfInvalid(
        isPartner: Boolean,
        applicationContext: Context,
        activity: Activity?,
        isConnected: Boolean
    ) {
        if (!AppPreferences(applicationContext).isValidClient() && isPartner) {
            showAuthorizationAlert(
                applicationContext,
                activity,
                isConnected
            )
        }
    }

    private fun checkConnectionAndValidate(
        activity: Activity?,
        applicationContext: Context,
        isPartner: Boolean,
        requestCallback: (Boolean) -> Unit
    ) {
        checkInternetConnectionAndValidateClientId(
            activity,
            applicationContext,
            isPartner,
            requestCallback
        )
    }

    private fun handleRetryOrError(
        applicationContext: Context,
        url: String,
        isPartner: Boolean,
        activity: Activity?,
        requestCallback: (Boolean) -> Unit,
        error: VolleyError
    ) {
        // ServerErrorParser supplies the status as a string, so 429 is compared as text.
        val responseStatusCode = ServerErrorParser.getResponseStatusCode(error)
        val serverErrorDescription =
            ServerErrorParser.getServerErrorDescription(error)
        // Rate-limit responses are not reported to analytics; every other error response is.
        if (responseStatusCode != "429") {
            val analyticsData = AnalyticsData(
                url, serverErrorDescription,
                AnalyticsReporter.getAndroidInfo(),
                "POST",
                responseStatusCode
            )
            AnalyticsReporter.sendAnalytics(applicationContext, analyticsData) {}
        }
        // Rate limited: wait for the server's retry-after seconds and resend, up to 3 times
        if (AppPreferences(applicationContext).getValidateClientRetry() < 3 && responseStatusCode == "429") {
            // The counter is kept in preferences across requests. Values 0, 1 and 2 allow a retry,
            // so a fourth 429 in a row falls through to the error branch, which resets the counter
            // to 0.
            val preferences = AppPreferences(applicationContext)
            preferences.setValidateClientRetry(preferences.getValidateClientRetry() + 1)
            // Without a retry-after header the wait is 0 and the request is resent at once. A
            // header value of 5 gives a sleep of 5000 ms on the thread running this listener.
            var retryAfter: Long = 0
            val headerValue = error.networkResponse?.headers?.get("retry-after")
            if (headerValue != null) {
                retryAfter = headerValue.toLong()
            }
            Thread.sleep(retryAfter * 1000)
            // The rebuilt request carries the same url and callback, so its outcome still reaches
            // the original caller.
            if (isPartner) {
                requestQueue!!.add(
                    createPartnerRequest(
                        applicationContext,
                        activity,
                        url,
                        requestCallback
                    )
                )
            } else {
                requestQueue!!.add(
                    createClientIdRequest(
                        applicationContext,
                        activity,
                        url,
                        requestCallback
                    )
                )
            }
        } else {
            AppPreferences(applicationContext).setValidateClientRetry(0)
            Logger.e(TAG, serverErrorDescription)
            if (isPartner) {
                // BroadcastClient works as a once-per-validation guard. checkClientId resets it to
                // 0 and the first partner error here sets it to 1, so repeated failures send only
                // one broadcast.
                if (AppPreferences(applicationContext).getBroadcastClient() == 0) {
                    AppPreferences(applicationContext).setBroadcastClient(1)
                    BroadcastHelper.sendBroadcastGeneric(
                        PackageUploadEvent(
                            "",
                            PackageUploadEvent.UploadEventType.ERROR,
                            "The Partnership Client ID used in this Camera SDK is not authorized. Please contact Acme Imaging to resolve this issue (" + serverErrorDescription + ")"
                        ), applicationContext
                    )
                }
                showAuthorizationAlert(
                    applicationContext,
                    activity,
                    null
                )
            }
            requestCallback.invoke(false)
        }
    }

    /**
     * Sends a fresh request without checking connectivity and resets the broadcast guard used by
     * handleRetryOrError. Partners use the partner URL with ValidatePartnerRequest; other apps use
     * the client URL with ValidateClientRequest.
     */
    fun checkClientId(
        activity: Activity?,
        applicationContext: Context,
        isPartner: Boolean,
        requestCallback: (Boolean) -> Unit
    ) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(applicationContext)
        }
        AppPreferences(applicationContext).setBroadcastClient(0)
        if (isPartner) {
            val url = ApiUrls.getPartnerValidateUrl(
                TortavikLensHelper.getSettings()
            )

            val request = createPartnerRequest(
                applicationContext,
                activity, url, requestCallback
            )
            requestQueue!!.add(request)
        } else {
            val url = ApiUrls.getTortavikValidateUrl(
                TortavikLensHelper.getSettings()
            )
            val request = createClientIdRequest(
                applicationContext,
                activity, url, requestCallback
            )
            requestQueue!!.add(request)
        }
    }

    /**
     * When online, validation always goes to the server. When offline, true is reported only while
     * the current time is on or before the stored expiration date and RegionHelper returns a valid
     * region; in that case the callback gets true without any request.
     */
    fun checkInternetConnectionAndValidateClientId(
        activity: Activity?,
        applicationContext: Context,
        isPartner: Boolean,
        requestCallback: (Boolean) -> Unit
    ) {
        val isConnected = ConnectivityChecker.isConnected(applicationContext)
        if (isConnected) {
            checkClientId(activity, applicationContext, isPartner, requestCallback)
        } else {
            if (System.currentTimeMillis() <= AppPreferences(applicationContext).getExpirationDate()) {
                if (RegionHelper.getTortavikLensRegion(applicationContext, null, TortavikLensHelper.getSettings()).isValid) {
                    requestCallback.invoke(true)
                } else {
                    // isConnected is always false here, so the log reads "Client is connected
                    // false".
                    ExportLogsHelper.appendLog("Client is connected $isConnected", applicationContext)
                    showAlertIfInvalid(isPartner, applicationContext, activity, isConnected)
                    requestCallback.invoke(false)
                }
            } else {
                ExportLogsHelper.appendLog("Client is connected $isConnected", applicationContext)
                showAlertIfInvalid(isPartner, applicationContext, activity, isConnected)
                requestCallback.invoke(false)
            }
        }
    }

    /**
     * Returns true for the demo package and for every package other than the partner app, so only
     * com.example.partnerapp yields false.
     */
    fun checkIsPartner(application: Application): Boolean {
        return (application.packageName == "com.example.lensdemo"
                || application.packageName != "com.example.partnerapp")
    }

    /**
     * Succeeds only when the response has a non-empty regions array and the three required model
     * keys. A missing regions array or missing required key throws, and the catch block below
     * handles it.
     */
    fun checkRegions(
        activity: Activity?,
        applicationContext: Context,
        url: String,
        isPartner: Boolean,
        response: JSONObject,
        requestCallback: (Boolean) -> Unit
    ) {
        try {
            val regions = response.getJSONArray("regions")
            if (regions.length() > 0) {
                applyRemoteSettings(response)
                AppPreferences(applicationContext).setUploadRegionsJson(response.toString())
                AppPreferences(applicationContext).setValidClient(true)
                // getString throws when a model key is missing. The preferences written above,
                // including the valid-client flag, stay set when that happens.
                AppPreferences(applicationContext).setCropModelKey(response.getString("model_key_crop_v2"))
                AppPreferences(applicationContext).setStitchModelKey(
                    response.getString("model_key_stitch_v2")
                )
                AppPreferences(applicationContext).setCropCardModelKey(
                    response.getString("model_key_creditcard_v2")
                )
                // is_log_video_on may be a boolean or a number. For a number, 1 means true and any
                // other value means false.
                try {
                    AppPreferences(applicationContext).setLogVideoOn(
                        response.getBoolean("is_log_video_on")
                    )
                } catch (e: Exception) {
                    AppPreferences(applicationContext).setLogVideoOn(response.getInt("is_log_video_on") == 1)
                }
                // Optional flag: when the key is absent, the value stored earlier is kept.
                if (response.has("detect_fraud_on")) {
                    AppPreferences(applicationContext).setFraudDetectionOn(
                        response.getBoolean("detect_fraud_on")
                    )
                }
                AppPreferences(applicationContext).setExpirationDate(
                    getExpirationWindow(response)
                )
                // Uses the same boolean-or-1 handling as is_log_video_on, and only when the key is
                // present.
                if (response.has("show_powered_by_tortavik")) {
                    try {
                        AppPreferences(applicationContext).setShowPoweredByTortavik(
                            response.getBoolean("show_powered_by_tortavik")
                        )
                    } catch (e: Exception) {
                        AppPreferences(applicationContext).setShowPoweredByTortavik(
                            response.getInt(
                                "show_powered_by_tortavik"
                            ) == 1
                        )
                    }
                }
                requestCallback.invoke(true)
            } else {
                // An empty regions array is treated as invalid and reported with status 0. The
                // stored valid-client flag and region JSON are left as they were.
                val analyticsData = AnalyticsData(
                    url, "regions empty",
                    AnalyticsReporter.getAndroidInfo(),
                    "POST", "0"
                )
                AnalyticsReporter.sendAnalytics(applicationContext, analyticsData) {}
                if (isPartner) {
                    showAuthorizationAlert(
                        applicationContext,
                        activity,
                        null
                    )
                }
                requestCallback.invoke(false)
            }
        } catch (e: Exception) {
            // Any parse failure, including a missing regions key, is reported with the full stack
            // trace and status 0.
            val stacktrace = e.stackTraceToString()
            val analyticsData = AnalyticsData(
                url, stacktrace,
                AnalyticsReporter.getAndroidInfo(),
                "POST", "0"
            )
            AnalyticsReporter.sendAnalytics(applicationContext, analyticsData) {}
            Logger.e(TAG, stacktrace)
            if (isPartner) {
                showAuthorizationAlert(
                    applicationContext,
                    activity,
                    null
                )
            }
            requestCallback.invoke(false)
        }
    }

    /**
     * Public entry point that runs the connectivity check and validation off the caller's thread,
     * creating a new single-thread executor on each call. The callback may arrive on that executor
     * thread on the offline path, or through Volley's response delivery on the online path.
     */
    fun validateClientId(
        activity: Activity?,
        applicationContext: Context,
        isPartner: Boolean,
        requestCallback: (Boolean) -> Unit
    ) {
        Executors.newSingleThreadExecutor().execute {
            checkConnectionAndValidate(
                activity,
                applicationContext,
                isPartner,
                requestCallback
            )
        }
    }
}
