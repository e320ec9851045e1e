package com.tortavik.lens.cpp.detectors.cards

import com.tortavik.lens.cpp.detectors.models.CardDetectorSettings
import com.tortavik.lens.cpp.interfaces.ExportLogs
import com.tortavik.lens.cpp.interfaces.Logger

/**
 * The last card detector's settings and logs, and the card text its auto-capture read, for CardDetector.getCardData.
 */
object CardDataHolder {
    var exportLogs: ExportLogs? = null
    var logger: Logger? = null
    var settings: CardDetectorSettings? = null
    var extractedData: Array<String>? = null
}
