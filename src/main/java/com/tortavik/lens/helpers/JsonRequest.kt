/*
 * Wraps a Volley request so that the body of every response is parsed as JSON. Volley calls
 * parseNetworkResponse first, then deliverResponse, and the parsed object is handed on through
 * this instance's field.
 */
package com.tortavik.lens.helpers

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import org.json.JSONObject

abstract class JsonRequest(
    method: Int,
    url: String?,
    private val listener: ResponseCallback,
    errorListener: Response.ErrorListener?
) : Request<NetworkResponse>(method, url, errorListener) {

    /**
     * This is set during parsing and read during delivery. It is null only if delivery happens
     * without a successful parse.
     */
    private var jsonResponse: JSONObject? = null

    override fun deliverResponse(response: NetworkResponse) {
        listener.onResponse(jsonResponse, response)
    }

    /**
     * A body that is not a valid UTF-8 JSON object throws here. It then becomes a ParseError sent
     * to the error listener, so the ResponseCallback is not called.
     */
    override fun parseNetworkResponse(networkResponse: NetworkResponse): Response<NetworkResponse> {
        return try {
            val jsonString = String(networkResponse.data, Charsets.UTF_8)
            jsonResponse = JSONObject(jsonString)
            Response.success(networkResponse, HttpHeaderParser.parseCacheHeaders(networkResponse))
        } catch (e: Exception) {
            Response.error(ParseError(e))
        }
    }
}
