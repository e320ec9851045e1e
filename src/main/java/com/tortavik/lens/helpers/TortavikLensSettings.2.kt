package com.tortavik.lens.helpers

import org.json.JSONObject

// Reads a group of settings from a JSON object into the settings fields.
// Each key is looked up by its camel-case name first, then by its snake-case name.
// SettingKey (with its value and snakeValue properties) is declared elsewhere in this class.
class TortavikLensSettings() {

    private var locationServicesIsOn: Boolean = false
    private var ocrRegex: String? = null
    private var parseAddressIsOn: Boolean = false
    private var pdfPreviewIsOn: Boolean = false
    private var moreMenuIsOn: Boolean = true
    private var moreSettingsMenuIsOn: Boolean = true
    private var multipleDocumentsIsOn: Boolean = true
    private var multiplePagesCaptureIsOn: Boolean = true
    private var ocrViewCornerRadius: Int? = 20
    private var ocrViewHeight: Int? = 8
    private var ocrViewWidth: Int? = 85
    private var originalImageMaxSizeInMB: Float? = 2.5f
    private var packageMaxScans: Int? = 5
    private var pdfFormatIsOn: Boolean = true
    private var pdfEditIsOn: Boolean = true
    private var pdfMaxSizeInMB: Int = 10
    private var primaryColor: String = "#005AC1"
    private var primaryDarkColor: String = "#ADC6FF"

    /**
     * Writes into settings rather than into this instance. A key that is absent or fails to read
     * leaves that field at its current value, which for a new instance is the default declared
     * above.
     */
    private fun fifthPartSettings(jsonObject: JSONObject, settings: TortavikLensSettings) {
        // Failures are swallowed; the message is built but not logged.
        val locationServicesKey = SettingKey.LOCATION_SERVICES_IS_ON
        // Each key has its own try block, so one bad value does not stop the keys after it from
        // being read.
        try {
            if (jsonObject.has(locationServicesKey.value)) {
                // getBoolean also accepts the strings "true" and "false". Any other value throws
                // and leaves the field unchanged. That includes JSON null, which has() still
                // reports as present.
                settings.locationServicesIsOn =
                    jsonObject.getBoolean(locationServicesKey.value)
            } else if (jsonObject.has(locationServicesKey.snakeValue)) {
                settings.locationServicesIsOn =
                    jsonObject.getBoolean(locationServicesKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        val moreMenuKey = SettingKey.MORE_MENU_IS_ON
        try {
            if (jsonObject.has(moreMenuKey.value)) {
                settings.moreMenuIsOn =
                    jsonObject.getBoolean(moreMenuKey.value)
            } else if (jsonObject.has(moreMenuKey.snakeValue)) {
                settings.moreMenuIsOn =
                    jsonObject.getBoolean(moreMenuKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        val moreSettingsMenuKey = SettingKey.MORE_SETTINGS_MENU_IS_ON
        try {
            if (jsonObject.has(moreSettingsMenuKey.value)) {
                settings.moreSettingsMenuIsOn =
                    jsonObject.getBoolean(moreSettingsMenuKey.value)
            } else if (jsonObject.has(moreSettingsMenuKey.snakeValue)) {
                settings.moreSettingsMenuIsOn =
                    jsonObject.getBoolean(moreSettingsMenuKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        val multipleDocumentsKey = SettingKey.MULTIPLE_DOCUMENTS_IS_ON
        try {
            if (jsonObject.has(multipleDocumentsKey.value)) {
                settings.multipleDocumentsIsOn =
                    jsonObject.getBoolean(multipleDocumentsKey.value)
            } else if (jsonObject.has(multipleDocumentsKey.snakeValue)) {
                settings.multipleDocumentsIsOn =
                    jsonObject.getBoolean(multipleDocumentsKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        val multiplePagesCaptureKey = SettingKey.MULTIPLE_PAGES_CAPTURE_IS_ON
        try {
            if (jsonObject.has(multiplePagesCaptureKey.value)) {
                settings.multiplePagesCaptureIsOn =
                    jsonObject.getBoolean(multiplePagesCaptureKey.value)
            } else if (jsonObject.has(multiplePagesCaptureKey.snakeValue)) {
                settings.multiplePagesCaptureIsOn =
                    jsonObject.getBoolean(multiplePagesCaptureKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        val originalImageMaxSizeKey = SettingKey.ORIGINAL_IMAGE_MAX_SIZE_IN_MB
        try {
            if (jsonObject.has(originalImageMaxSizeKey.value)) {
                // The number is read as a double and narrowed to Float. 2.5 stays exactly 2.5, but
                // a value such as 0.1 is stored as the nearest float. This method never sets the
                // nullable field to null.
                settings.originalImageMaxSizeInMB =
                    jsonObject.getDouble(originalImageMaxSizeKey.value).toFloat()
            } else if (jsonObject.has(originalImageMaxSizeKey.snakeValue)) {
                settings.originalImageMaxSizeInMB =
                    jsonObject.getDouble(originalImageMaxSizeKey.snakeValue).toFloat()
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasDouble(): ").append(e.message)
        }

        val ocrRegexKey = SettingKey.OCR_REGEX
        try {
            if (jsonObject.has(ocrRegexKey.value)) {
                // The pattern is stored as text and is not compiled here. An invalid expression is
                // kept as is.
                settings.ocrRegex = jsonObject.getString(ocrRegexKey.value)
            } else if (jsonObject.has(ocrRegexKey.snakeValue)) {
                settings.ocrRegex = jsonObject.getString(ocrRegexKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasString(): ").append(e.message)
        }

        val ocrViewCornerRadiusKey = SettingKey.OCR_VIEW_CORNER_RADIUS
        try {
            if (jsonObject.has(ocrViewCornerRadiusKey.value)) {
                // getInt accepts any JSON number and drops the fraction, so 20.9 becomes 20. Like
                // the other Int? fields read here, this one is never set to null by this method.
                settings.ocrViewCornerRadius =
                    jsonObject.getInt(ocrViewCornerRadiusKey.value)
            } else if (jsonObject.has(ocrViewCornerRadiusKey.snakeValue)) {
                settings.ocrViewCornerRadius =
                    jsonObject.getInt(ocrViewCornerRadiusKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasInt(): ").append(e.message)
        }

        val ocrViewHeightKey = SettingKey.OCR_VIEW_HEIGHT
        try {
            if (jsonObject.has(ocrViewHeightKey.value)) {
                settings.ocrViewHeight =
                    jsonObject.getInt(ocrViewHeightKey.value)
            } else if (jsonObject.has(ocrViewHeightKey.snakeValue)) {
                settings.ocrViewHeight =
                    jsonObject.getInt(ocrViewHeightKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasInt(): ").append(e.message)
        }

        val ocrViewWidthKey = SettingKey.OCR_VIEW_WIDTH
        try {
            if (jsonObject.has(ocrViewWidthKey.value)) {
                settings.ocrViewWidth =
                    jsonObject.getInt(ocrViewWidthKey.value)
            } else if (jsonObject.has(ocrViewWidthKey.snakeValue)) {
                settings.ocrViewWidth =
                    jsonObject.getInt(ocrViewWidthKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasInt(): ").append(e.message)
        }

        val packageMaxScansKey = SettingKey.PACKAGE_MAX_SCANS
        try {
            if (jsonObject.has(packageMaxScansKey.value)) {
                settings.packageMaxScans =
                    jsonObject.getInt(packageMaxScansKey.value)
            } else if (jsonObject.has(packageMaxScansKey.snakeValue)) {
                settings.packageMaxScans =
                    jsonObject.getInt(packageMaxScansKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasInt(): ").append(e.message)
        }

        val parseAddressKey = SettingKey.PARSE_ADDRESS_IS_ON
        try {
            if (jsonObject.has(parseAddressKey.value)) {
                settings.parseAddressIsOn =
                    jsonObject.getBoolean(parseAddressKey.value)
            } else if (jsonObject.has(parseAddressKey.snakeValue)) {
                settings.parseAddressIsOn =
                    jsonObject.getBoolean(parseAddressKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        val pdfFormatKey = SettingKey.PDF_FORMAT_IS_ON
        try {
            if (jsonObject.has(pdfFormatKey.value)) {
                settings.pdfFormatIsOn =
                    jsonObject.getBoolean(pdfFormatKey.value)
            } else if (jsonObject.has(pdfFormatKey.snakeValue)) {
                settings.pdfFormatIsOn =
                    jsonObject.getBoolean(pdfFormatKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        val pdfEditKey = SettingKey.PDF_EDIT_IS_ON
        try {
            if (jsonObject.has(pdfEditKey.value)) {
                settings.pdfEditIsOn =
                    jsonObject.getBoolean(pdfEditKey.value)
            } else if (jsonObject.has(pdfEditKey.snakeValue)) {
                settings.pdfEditIsOn =
                    jsonObject.getBoolean(pdfEditKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        val pdfMaxSizeKey = SettingKey.PDF_MAX_SIZE_IN_MB
        try {
            if (jsonObject.has(pdfMaxSizeKey.value)) {
                // This size is read as an integer, unlike originalImageMaxSizeInMB. A value of 2.5
                // here would be stored as 2.
                settings.pdfMaxSizeInMB =
                    jsonObject.getInt(pdfMaxSizeKey.value)
            } else if (jsonObject.has(pdfMaxSizeKey.snakeValue)) {
                settings.pdfMaxSizeInMB =
                    jsonObject.getInt(pdfMaxSizeKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasInt(): ").append(e.message)
        }

        val pdfPreviewKey = SettingKey.PDF_PREVIEW_IS_ON
        try {
            if (jsonObject.has(pdfPreviewKey.value)) {
                settings.pdfPreviewIsOn =
                    jsonObject.getBoolean(pdfPreviewKey.value)
            } else if (jsonObject.has(pdfPreviewKey.snakeValue)) {
                settings.pdfPreviewIsOn =
                    jsonObject.getBoolean(pdfPreviewKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        val primaryColorKey = SettingKey.PRIMARY_COLOR
        try {
            if (jsonObject.has(primaryColorKey.value)) {
                // The color string is stored as given. Nothing here checks that it matches the
                // "#RRGGBB" form of the default.
                settings.primaryColor =
                    jsonObject.getString(primaryColorKey.value)
            } else if (jsonObject.has(primaryColorKey.snakeValue)) {
                settings.primaryColor =
                    jsonObject.getString(primaryColorKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasString(): ").append(e.message)
        }

        val primaryDarkColorKey = SettingKey.PRIMARY_DARK_COLOR
        try {
            if (jsonObject.has(primaryDarkColorKey.value)) {
                settings.primaryDarkColor =
                    jsonObject.getString(primaryDarkColorKey.value)
            } else if (jsonObject.has(primaryDarkColorKey.snakeValue)) {
                settings.primaryDarkColor =
                    jsonObject.getString(primaryDarkColorKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasString(): ").append(e.message)
        }
    }
}
