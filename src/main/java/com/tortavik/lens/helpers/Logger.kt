/*
 * Wraps android.util.Log so that debug and error messages, with or without a throwable, are
 * written only when BuildConfig.DEBUG is true. The debug and error names forward to d and e.
 * @JvmStatic lets Java call these as static methods.
 */
package com.tortavik.lens.helpers

import android.util.Log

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

    @JvmStatic
    fun debug(tag: String, log: String) = d(tag, log)

    @JvmStatic
    fun debug(tag: String, log: String, error: Throwable) = d(tag, log, error)

    @JvmStatic
    fun error(tag: String, log: String) = e(tag, log)

    @JvmStatic
    fun error(tag: String, log: String, error: Throwable) = e(tag, log, error)
}
