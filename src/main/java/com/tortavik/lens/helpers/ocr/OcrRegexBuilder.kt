package com.tortavik.lens.helpers.ocr

import com.tortavik.lens.helpers.TortavikLensSettings.AnyDocumentType

/**
 * The field to pull from OCR text: the response key it goes under and the pattern that finds it.
 */
class OcrRegex(val key: String, val pattern: Regex, val text: String)

object OcrRegexBuilder {
    /**
     * The identifying number of the any-document type: the CURP of an INE card, the passport,
     * Colombian ID, driver license or health insurance member number.
     */
    fun toOCRRegex(anyDocumentType: AnyDocumentType, text: String): OcrRegex = when (anyDocumentType) {
        AnyDocumentType.IneType -> OcrRegex("curp", Regex("\\b[A-Z]{4}\\d{6}[HM][A-Z]{5}[A-Z0-9]\\d\\b"), text)
        AnyDocumentType.PassportType -> OcrRegex("passport_number", Regex("\\b[A-Z]?\\d{8,9}\\b"), text)
        AnyDocumentType.ColombianIdType -> OcrRegex("id_number", Regex("\\b\\d{1,3}(?:\\.\\d{3}){2,3}\\b|\\b\\d{6,10}\\b"), text)
        AnyDocumentType.DriverLicenseType -> OcrRegex("license_number", Regex("\\b[A-Z]{0,2}\\d{5,12}\\b"), text)
        AnyDocumentType.HealthCareType -> OcrRegex("member_id", Regex("\\b[A-Z]{0,3}\\d{6,12}[A-Z0-9]{0,3}\\b"), text)
    }
}
