package com.tortavik.lens.opencv

import android.content.Context
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.preferences.AppPreferences

/**
 * Stores the GPU test result in both TortavikLensHelper and AppPreferences so the two agree, then
 * writes it to both logs.
 */
internal class GpuSupportCallback(private val context: Context) : (Boolean) -> Unit {
    override fun invoke(isSupported: Boolean) {
        TortavikLensHelper.isGPUSupported = isSupported
        AppPreferences(context).setGPUSupported(isSupported)
        ExportLogsHelper.appendLog("Testing GPU -> finish isGpuSupported: $isSupported")
        Logger.debug("ImageProcessor", "Testing GPU -> finish isGpuSupported: $isSupported")
    }
}
