/*
 * Holds the fields sent to the document-ready endpoint, with toJson building the request body and
 * toString feeding the exported log.
 */
package com.tortavik.lens.whatsapp

import org.json.JSONObject

data class BotParams(
    val campaignId: Int?,
    val userId: Int?,
    val packagePath: String?,
    val bucket: String?,
    val sessionId: String?,
    val uploadingTime: Double?
) {
    override fun toString(): String {
        return "WhatsAppBotParams(campaignId=$campaignId, userId=$userId, packagePath=$packagePath, bucket=$bucket, sessionId=$sessionId, uploadingTime=$uploadingTime)"
    }

    /**
     * A null campaignId or userId is sent as the text "null", because toString is called on the
     * nullable Int before it is put in.
     */
    fun toJson() = JSONObject().apply {
        put("campaignId", campaignId.toString())
        put("userId", userId.toString())
        put("packagePath", packagePath)
        put("bucket", bucket)
        put("sessionId", sessionId)
        put("uploadingTime", uploadingTime)
    }
}
