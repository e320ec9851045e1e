package com.tortavik.lens.helpers.ocr

import android.content.Context
import com.tortavik.lens.helpers.ExportLogsHelper

object OcrExtractor {
    /**
     * The first match in the upper-cased text, or null when there is none (the key is then left
     * out of the response).
     */
    fun extract(ocrRegex: OcrRegex, context: Context): Any? {
        val value = ocrRegex.pattern.find(ocrRegex.text.uppercase())?.value
        ExportLogsHelper.appendLog("OCR ${ocrRegex.key}: ${value ?: "not found"}", context)
        return value
    }
}
