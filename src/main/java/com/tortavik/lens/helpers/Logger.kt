package com.tortavik.lens.helpers

import android.util.Log

/**
 * Every method is a no-op unless BuildConfig.DEBUG, so release builds write nothing to logcat.
 */
internal object Logger {
    @JvmStatic
    fun d(
        tag: String,
        log: String,
    ) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, log)
        }
    }

    @JvmStatic
    fun e(
        tag: String,
        log: String,
    ) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, log)
        }
    }

    @JvmStatic
    fun d(
        tag: String,
        log: String,
        error: Throwable,
    ) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, log, error)
        }
    }

    @JvmStatic
    fun e(
        tag: String,
        log: String,
        error: Throwable,
    ) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, log, error)
        }
    }
}
