/*
 * Feeds JSON through TortavikLensSettings.initWithJsonObject and checks the parsed fields and what
 * toJSONObject writes back. Together the tests pin down the parser's rules: camelCase and
 * snake_case keys are both accepted, string booleans are read, document type names are trimmed and
 * matched without regard to case, and a value of the wrong type leaves the field's default without
 * stopping the other keys.
 */
package com.tortavik.lens.helpers

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TortavikLensSettingsTest {

    /**
     * Each call starts from a fresh TortavikLensSettings, so fields the JSON leaves out keep their
     * defaults.
     */
    private fun parse(json: String) = TortavikLensSettings().initWithJsonObject(JSONObject(json))

    @Test
    fun cordovaSettingsJsonFillsTheFieldsAndComesBackInToJSONObject() {
        // Keys are mixed on purpose: secondary_dark_color, submit_button_font_color_dark,
        // stitch_is_on, alert_sheet_style_is_on, original_image_max_size_in_mb and document_types
        // use snake_case, the rest camelCase.
        val settings = parse(
            """{"primaryColor": "#112233", "secondary_dark_color": "#445566",
                "dialogMessageColor": "#778899", "submit_button_font_color_dark": "#ABCDEF",
                "autoCaptureIsOn": true, "stitch_is_on": false, "alert_sheet_style_is_on": "false",
                "isProduction": false, "packageMaxScans": 12, "original_image_max_size_in_mb": 1.5,
                "document_types": [" Receipt", "credit_card", "unknown"],
                "dataExtractionEngine": "Mobile", "anyDocumentType": "passport", "externalId": "ext-1"}"""
        )
        assertEquals("#112233", settings.primaryColor)
        assertEquals("#445566", settings.secondaryDarkColor)
        assertEquals("#778899", settings.dialogMessageColor)
        assertEquals("#ABCDEF", settings.submitButtonFontColorDark)
        assertTrue(settings.autoCaptureIsOn)
        assertFalse(settings.stitchIsOn)
        // The string "false" for alert_sheet_style_is_on is read as a boolean, not rejected.
        assertFalse(settings.alertSheetStyleIsOn)
        assertFalse(settings.isProduction)
        assertEquals(12, settings.packageMaxScans)
        assertEquals(1.5f, settings.originalImageMaxSizeInMB)
        // " Receipt" is trimmed and matched without case to RECEIPT, credit_card matches
        // CREDIT_CARD and "unknown" is dropped, so three names give two types.
        assertEquals(listOf(DocumentType.RECEIPT, DocumentType.CREDIT_CARD), settings.documentTypes)
        // "Mobile" selects TortavikInApp, which toJSONObject writes back as "mobile".
        assertEquals(TortavikLensSettings.ExtractionEngine.TortavikInApp, settings.dataExtractionEngine)
        assertEquals(TortavikLensSettings.AnyDocumentType.PassportType, settings.anyDocumentType)

        // The output always uses camelCase keys, so secondary_dark_color read in comes back as
        // secondaryDarkColor.
        val out = settings.toJSONObject()
        assertEquals("#112233", out.getString("primaryColor"))
        assertEquals("#445566", out.getString("secondaryDarkColor"))
        assertEquals("#778899", out.getString("dialogMessageColor"))
        assertFalse(out.getBoolean("stitchIsOn"))
        assertEquals(12, out.getInt("packageMaxScans"))
        // Types are written back by their lower-case names, in input order.
        assertEquals("receipt", out.getJSONArray("documentTypes").getString(0))
        assertEquals("credit_card", out.getJSONArray("documentTypes").getString(1))
        assertEquals("mobile", out.getString("dataExtractionEngine"))
        assertEquals("passport", out.getString("anyDocumentType"))
        assertEquals("ext-1", out.getString("externalId"))
    }

    @Test
    fun valueOfWrongTypeIsSkippedAndDefaultStays() {
        // An unreadable camelCase value is not replaced by its snake_case twin; other keys still apply.
        val settings = parse(
            """{"packageMaxScans": "many", "zoomIsOn": "maybe", "zoom_is_on": false,
                "documentTypes": "receipt", "ocrViewWidth": 70}"""
        )
        // "many" cannot be read as a number, so the default of 5 stays.
        assertEquals(5, settings.packageMaxScans)
        // zoomIsOn "maybe" is unreadable, yet zoom_is_on false is not used in its place; the
        // default of true stays.
        assertTrue(settings.zoomIsOn)
        // A key after the unreadable ones still applies: ocrViewWidth becomes 70.
        assertEquals(70, settings.ocrViewWidth)
        // A plain string where an array is expected leaves documentTypes null.
        assertNull(settings.documentTypes)
    }

    @Test
    fun withoutDocumentTypesTheDefaultSelectedTypeIsTheList() {
        // With no document type list, the trimmed default type " W9 " becomes the one-item list
        // W9.
        assertEquals(listOf(DocumentType.W9), parse("""{"default_selected_document_type": " W9 "}""").documentTypes)
        // An unknown default name such as "fax" maps to OTHER, whereas an unknown name inside
        // document_types is dropped.
        assertEquals(listOf(DocumentType.OTHER), parse("""{"defaultSelectedDocumentType": "fax"}""").documentTypes)
        // An engine named "cloud" is written back as "api".
        assertEquals("api", parse("""{"dataExtractionEngine": "cloud"}""").toJSONObject().getString("dataExtractionEngine"))
    }
}
