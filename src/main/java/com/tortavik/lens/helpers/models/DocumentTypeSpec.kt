package com.tortavik.lens.helpers.models

/**
 * One timing record of DurationTracker, in epoch milliseconds.
 */
class DocumentTypeSpec(val start: Long, var end: Long, var isTracking: Boolean)
