/*
 * Records wall-clock start and end times for each timing metric in one process-wide map, so a
 * duration can be read after both calls. Calling start while a metric is already being tracked
 * keeps the first start time, and stop records an end only once per start. Because start also sets
 * end to the start time, reading a duration before stop gives 0.0. For example, a start at 1000
 * and a stop at 3500 give 2.5 seconds.
 */
package com.tortavik.lens.helpers.models

/**
 * Helper class for profiling purpose
 */
object DurationTracker {
    private var durations = mutableMapOf<TimingMetric, DurationRecord>()

    fun startTrackingDurationFor(event: TimingMetric): Long {
        if (durations[event]?.isTracking == true) return durations[event]?.start ?: 0L
        durations[event] = DurationRecord(System.currentTimeMillis(), System.currentTimeMillis(), true)
        return durations[event]?.start ?: 0L
    }

    fun stopTrackingDurationFor(event: TimingMetric): Long {
        if (durations[event]?.isTracking == true) {
            durations[event]?.isTracking = false
            durations[event]?.end = System.currentTimeMillis()
        }

        return durations[event]?.end ?: 0L
    }

    fun durationInSecondsFor(event: TimingMetric): Double? {
        durations[event]?.run {
            if (start <= 0 || end <= 0) return null
            return (end - start) / 1000.0
        }
        return null
    }

    fun clear() {
        durations.clear()
    }
}
