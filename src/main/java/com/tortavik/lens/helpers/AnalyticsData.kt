/*
 * Holds the values of one analytics record as strings. Callers can leave out the optional fields,
 * which default to null or false.
 */
package com.tortavik.lens.helpers

internal data class AnalyticsData(
    val url: String,
    val note: String,
    val state: String,
    val section: String,
    val statusCode: String,
    val packageId: String? = null,
    val retry: Int? = null,
    val amazonMode: String? = null,
    val tortavikLensRegion: UploadConfig? = null,
    val skipSendingEmail: Boolean = false,
)
