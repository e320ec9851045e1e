/*
 * Reports night mode from the current configuration: only UI_MODE_NIGHT_YES gives true, while
 * undefined or unexpected values give false.
 */
package com.tortavik.lens.camera.extensions

import android.content.Context
import android.content.res.Configuration

internal fun Context.isNightModeActive(): Boolean {
    return when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_YES -> true
        Configuration.UI_MODE_NIGHT_NO -> false
        Configuration.UI_MODE_NIGHT_UNDEFINED -> false
        else -> false
    }
}
