/*
 * Passes each text given through the ExportLogs interface straight to ExportLogsHelper.appendLog.
 */
package com.tortavik.lens.opencv

import com.tortavik.lens.cpp.interfaces.ExportLogs
import com.tortavik.lens.helpers.ExportLogsHelper

class LogSinkImpl : ExportLogs {

    override fun appendLog(text: String) {
        ExportLogsHelper.appendLog(text)
    }
}
