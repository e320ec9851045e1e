package com.tortavik.lens.cpp

import com.tortavik.lens.helpers.ExportLogsHelper

/**
 * Log lines of the native side, appended to the exported log file.
 */
object ExportLogsCpp {
    @JvmStatic
    fun appendLog(text: String) {
        ExportLogsHelper.appendLog(text)
    }
}
