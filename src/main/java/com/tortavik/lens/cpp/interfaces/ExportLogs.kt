package com.tortavik.lens.cpp.interfaces

/**
 * Where the detectors write lines for the exported log file (LogSinkImpl sends them to ExportLogsHelper).
 */
interface ExportLogs {
    fun appendLog(text: String)
}
