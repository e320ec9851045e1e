package com.tortavik.lens.helpers.models

/**
 * One timing record of DurationTracker, in epoch milliseconds.
 */
class DurationRecord(val start: Long, var end: Long, var isTracking: Boolean)
