package com.tortavik.lens

import org.json.JSONObject

/**
 * Receives what the SDK reports to the host app, on the main thread.
 */
interface TortavikLensDelegate {
    fun tortavikLensUpdate(json: JSONObject)
    fun tortavikLensSuccess(json: JSONObject)
    fun tortavikLensError(json: JSONObject)
    fun tortavikLensClose(json: JSONObject)
}
