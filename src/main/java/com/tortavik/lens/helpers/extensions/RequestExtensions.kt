/*
 * Gives a Volley request a 150-second initial timeout with Volley's default retry count and
 * backoff multiplier.
 */
package com.tortavik.lens.helpers.extensions

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request

fun addDefaultRetryPolicy(request: Request<*>) {
    // Replaces any retry policy the request already had.
    request.setRetryPolicy(
        DefaultRetryPolicy(
            150000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT,
        ),
    )
}
