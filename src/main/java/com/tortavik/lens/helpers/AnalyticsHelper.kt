/*
 * Records analytics events in two ways. Each event is broadcast as an intent limited to the app's
 * package and is also appended as a JSON object to an in-memory array. log hands the work to a new
 * single-thread executor, which runs sendBroadcastEvent; that method calls addJsonEvent before it
 * sends. Events build up in jsonEvents until clearEvents puts a new empty array in its place.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

internal object AnalyticsHelper {
    /**
     * Any code can read this array, but only this object can reassign it.
     */
    internal var jsonEvents = JSONArray()
        private set

    private fun sendBroadcastEvent(
        event: AnalyticsEvent,
        parameter: EventParameter?,
        value: String?,
        context: Context?
    ) {
        val intent = Intent("com.tortavik.lens.TortavikLensAnalyticsEvent")
        // With a null context the intent gets no package and is never sent, but the JSON event is
        // still recorded.
        context?.let { intent.setPackage(it.packageName) }
        intent.putExtra("event", event.value)
        if (parameter != null) {
            intent.putExtra("params", parameter.value)
        }
        // The broadcast carries the lowercased value, while the JSON event keeps the original
        // case.
        intent.putExtra("value", value?.lowercase())
        addJsonEvent(event, parameter, value)
        context?.sendBroadcast(intent)
    }

    fun addJsonEvent(event: AnalyticsEvent, parameter: EventParameter?, value: String?) {
        try {
            val jsonEvent = JSONObject()
            val jsonParams = JSONObject()
            jsonEvent.put("event", event.value)
            if (parameter != null) {
                // A null value is stored as an empty string. Without a parameter, the "params" key
                // is left out entirely.
                jsonParams.put(parameter.value, value ?: "")
                jsonEvent.put("params", jsonParams)
            }
            // Milliseconds become whole seconds by integer division; for example, 12_345_678 ms is
            // stored as 12345.
            jsonEvent.put("time", (System.currentTimeMillis() / 1000).toInt())
            jsonEvent.put("customer_id", ApiUrls.username)
            jsonEvents.put(jsonEvent)
        } catch (e: Exception) {
            // JSON errors are logged and swallowed, so recording an event never throws to the
            // caller.
            Logger.e(TAG, "addJsonEvent: " + e.message)
        }
    }

    fun clearEvents() {
        // The array is replaced rather than emptied, so a reference read earlier still holds the
        // old events.
        jsonEvents = JSONArray()
    }

    /**
     * The same object, for callers that name it instance.
     */
    val instance get() = this

    fun log(
        event: AnalyticsEvent,
        context: Context?,
        parameterName: EventParameter? = null,
        parameterValue: String? = null
    ) {
        // Runs off the caller's thread; each call gets its own executor, so ordering across calls
        // is not guaranteed. Its thread ends with the task.
        val executor = Executors.newSingleThreadExecutor()
        // The parameter is only attached to the event when parameterName is non-null.
        executor.execute { sendBroadcastEvent(event, parameterName, parameterValue, context) }
        executor.shutdown()
    }

    private const val TAG = "AnalyticsHelper"
}
