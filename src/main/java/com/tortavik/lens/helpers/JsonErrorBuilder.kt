/*
 * Serializes an upload failure as a JSON string holding a status of "error", the message, the
 * upload id and a code. An optional overload also adds the URL.
 */
package com.tortavik.lens.helpers

import org.json.JSONObject

object JsonErrorBuilder {

    fun getJsonResponseError(error: String, code: String, uploadId: String): String {
        val json = JSONObject()
        json.put("status", "error")
        json.put("message", error)
        json.put("uploadId", uploadId)
        json.put("code", code)
        return json.toString()
    }
    /**
     * This is the same as the version above, plus a "url" key for failures tied to a specific
     * address.
     */
    fun getJsonResponseError(error: String, code: String, uploadId: String, url: String): String {
        val json = JSONObject()
        json.put("status", "error")
        json.put("message", error)
        json.put("uploadId", uploadId)
        json.put("code", code)
        json.put("url", url)
        return json.toString()
    }
}
