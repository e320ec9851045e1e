package com.tortavik.lens.helpers

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Public properties have private setters, so they change only from within this class. A property
 * whose key is absent from the JSON keeps the default it already had.
 */
class TortavikLensSettings {

    // -------------------------------------------------- //
    // ------------ COLOR/THEME SETTINGS ---------------- //
    // -------------------------------------------------- //
    /** The background color of the confirmation screen. */
    var backgroundColorConfirmationScreen: String? = "#000000"
        private set
    /** The background color of the confirmation screen in dark mode. */
    var backgroundDarkColorConfirmationScreen: String? = "#000000"
        private set
    /** The accent color for the UI. */
    var accentColor: String? = "#005AC1"
        private set
    /** The accent color for the UI in dark mode. */
    var accentDarkColor: String? = "#DBE2F9"
        private set
    private var secondaryColor: String = "#DBE2F9"
    private var secondaryDarkColor: String = "#3F4759"
    private var submitButtonBackgroundColor = "#005AC1"

    // ----------------------------------------------- //
    // ------------ AUTOMATIONS SETTINGS ------------- //
    // ----------------------------------------------- //
    /** Flag indicating whether auto-capture is enabled. */
    var autoCaptureIsOn: Boolean = false
        private set
    /** Auto-capture margin ratio. */
    var autoCaptureMarginRatio: Double = 0.0
        private set
    /** Flag indicating whether auto-document detection and cropping are enabled. */
    var autoDocDetectionAndCropIsOn: Boolean = true
        private set
    /** Flag indicating whether to delete documents after processing. */
    var autoDeleteAfterProcessing: Boolean = false
        private set
    /**
     * Flag indicating whether to delete scanned files from the device at the end of a processing
     * session.
     */
    var autoDeleteLocalResourcesAfterProcessing: Boolean = true
        private set
    /** Frame confidence setting for auto-capture. */
    var autoCaptureFrameConfidence: Int = 10
        private set
    /** Flag indicating whether auto-light detection is enabled. */
    var autoLightDetectionIsOn: Boolean = true
        private set
    /** Flag indicating whether other forms of automatic capture are enabled. */
    var autoCaptureOtherIsOn: Boolean = true
        private set
    /** Flag indicating whether to automatically submit the document on capture. */
    var autoSubmitDocumentOnCapture: Boolean = false
        private set
    /** Flag indicating whether undetected docs may be submitted. */
    var allowSubmitUndetectedDocsIsOn: Boolean = true
        private set
    private var switchCameraIsOn = false
    var afterScanCloseCameraIsOn: Boolean = true
        private set

    /** Flag indicating whether low quality docs may be submitted. */
    var allowSubmitLowQualityDocsIsOn: Boolean = true
        private set
    /** Flag indicating whether the alert sheet style is used. True by default. */
    var alertSheetStyleIsOn: Boolean = true
        private set

    // ----------------------------------------------- //
    // ------------- IO/OPERATION SETTINGS ----------- //
    // ----------------------------------------------- //
    /** Flag indicating whether logs from the library will be saved. */
    private var saveLogsIsOn = true
    /** Flag indicating whether logs from the library will be shared. */
    private var shareLogsIsOn = false
    /** Flag indicating whether attaching document mode is enabled. */
    var attachDocumentMode: Boolean = false
        private set
    /** Flag indicating whether to show the browser button. */
    var showBrowserButton: Boolean = false
        private set
    /** Flag indicating whether docs are submitted without closing. */
    var submitWithoutClose: Boolean = false
        private set
    /** Flag indicating whether doc scans will be backed up to the gallery. */
    var backupDocsToGallery: Boolean = true
        private set
    /** Flag indicating whether to auto-tag Lens version. */
    var autoTagLensVersion: Boolean = false
        private set
    /** Flag indicating whether to auto-tag source. */
    var autoTagSource: Boolean = false
        private set
    /** Flag indicating whether to auto-tag device ID. */
    var autoTagDeviceId: Boolean = false
        private set
    /** Flag indicating whether to auto-tag platform. */
    var autoTagPlatform: Boolean = false
        private set

    // ---------------------------------------------- //
    // ------------ STITCHING SETTINGS -------------- //
    // ---------------------------------------------- //
    /** Flag indicating whether to enable stitching functionality. */
    private var stitchIsOn = true
    /** Flag indicating whether to enable autocrop at gallery. */
    var autoCropGalleryIsOn: Boolean = false
        private set
    /** Flag indicating whether to enable soft binarization. */
    var softBinarizationIsOn: Boolean = false
        private set
    /** Flag indicating whether to enable auto rotate. */
    var autoRotateIsOn: Boolean = false
        private set
    /** Flag indicating whether to enable automatic skew correction. */
    var autoSkewCorrectionIsOn: Boolean = false
        private set
    /** Flag indicating whether to enable autocrop at doc browser. */
    var autoCropBrowserIsOn: Boolean = false
        private set
    /** Flag indicating whether to display the stitching counter number. */
    private var showStitchCounterNumber = false
    /** Flag indicating whether to enable document type selection. */
    private var showDocumentTypes = false
    /** Which types of documents it supports. */
    private var documentTypes: ArrayList<DocumentType>? = null
    /** Flag indicating whether to enable stitching classification of Other docs. */
    private var stitchOtherIsOn = false
    /** Flag indicating whether to enable stitching classification of Title docs. */
    private var stitchTitleIsOn = false

    // ----------------------------------------------- //
    // ------------ UI/FRONT-END SETTINGS ------------ //
    // ----------------------------------------------- //
    /** Flag indicating whether document rotation is enabled. */
    private var rotateDocIsOn = true
    /** Counter for showing the guide. */
    private var showGuideCounter = 0
    /** Flag indicating whether to show that LCD is not allowed. */
    var showLCDIsNotAllowed: Boolean = false
        private set
    // --------------------------------------------------------- //
    // ----------- SUBORDINATE INTERNAL SETTINGS --------------- //
    // --------------------------------------------------------- //
    var anyDocumentTemplate: String? = ""
        private set
    var anyDocumentType: DocumentType2? = null
        private set
    /** The app version. */
    var appVersion: String? = null
        private set
    /** Return a single stitched pdf. */
    private var returnStitchedPDF = false
    /** Pixel density multiplier of the stitched pdf. */
    var stitchedPDFPixelDensityMultiplier: Float? = 2.0f
        /**
         * The type is nullable, yet it starts at 2.0f and the reader below stores only non-null
         * values.
         */
        private set
    /** The AWS region. */
    var awsRegion: String? = null
        private set

    // Each setting is read by its camel case key, else by its snake case key; read errors are ignored.
    private fun sixthPartSettings(json: JSONObject, settings: TortavikLensSettings) {
        // Writes go to settings, not to this. Private members are visible across instances of the
        // same class, so a caller can fill any instance. Each key has its own try, so one
        // unreadable value never stops the keys after it, and a bad value cannot be told apart
        // from a missing key.
        val itemRotateDocIsOn: SettingKey = SettingKey.ROTATE_DOC_IS_ON
        try {
            // The camel case key takes priority, so when both spellings are present the snake case
            // value is never read. If the camel case value has the wrong type, getBoolean throws
            // and the snake case key is not tried either, leaving the field with the value it had
            // before this call.
            if (json.has(itemRotateDocIsOn.value)) {
                // getBoolean also accepts the strings "true" and "false" in any letter case.
                // Anything else, including 1 or 0, throws, and the field keeps its previous value.
                settings.rotateDocIsOn = json.getBoolean(itemRotateDocIsOn.value)
            } else if (json.has(itemRotateDocIsOn.snakeValue)) {
                settings.rotateDocIsOn = json.getBoolean(itemRotateDocIsOn.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // Return a single stitched pdf
        val itemReturnStitchedPDF: SettingKey = SettingKey.RETURN_STITCHED_PDF
        try {
            if (json.has(itemReturnStitchedPDF.value)) {
                settings.returnStitchedPDF = json.getBoolean(itemReturnStitchedPDF.value)
            } else if (json.has(itemReturnStitchedPDF.snakeValue)) {
                settings.returnStitchedPDF = json.getBoolean(itemReturnStitchedPDF.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // Flag indicating whether logs from the library will be saved.
        val itemSaveLogsIsOn: SettingKey = SettingKey.SAVE_LOGS_IS_ON
        try {
            if (json.has(itemSaveLogsIsOn.value)) {
                settings.saveLogsIsOn = json.getBoolean(itemSaveLogsIsOn.value)
            } else if (json.has(itemSaveLogsIsOn.snakeValue)) {
                settings.saveLogsIsOn = json.getBoolean(itemSaveLogsIsOn.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // the hex color secondary
        val itemSecondaryColor: SettingKey = SettingKey.SECONDARY_COLOR
        try {
            if (json.has(itemSecondaryColor.value)) {
                // The string is stored exactly as given; nothing here checks that it is a hex
                // color.
                settings.secondaryColor = json.getString(itemSecondaryColor.value)
            } else if (json.has(itemSecondaryColor.snakeValue)) {
                settings.secondaryColor = json.getString(itemSecondaryColor.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasString(): ").append(e.message)
        }

        // the hex color secondary dark
        val itemSecondaryColorDark: SettingKey = SettingKey.SECONDARY_DARK_COLOR
        try {
            if (json.has(itemSecondaryColorDark.value)) {
                settings.secondaryDarkColor = json.getString(itemSecondaryColorDark.value)
            } else if (json.has(itemSecondaryColorDark.snakeValue)) {
                settings.secondaryDarkColor = json.getString(itemSecondaryColorDark.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasString(): ").append(e.message)
        }

        // Flag indicating whether logs from the library will be shared.
        val itemShareLogsIsOn: SettingKey = SettingKey.SHARE_LOGS_IS_ON
        try {
            if (json.has(itemShareLogsIsOn.value)) {
                settings.shareLogsIsOn = json.getBoolean(itemShareLogsIsOn.value)
            } else if (json.has(itemShareLogsIsOn.snakeValue)) {
                settings.shareLogsIsOn = json.getBoolean(itemShareLogsIsOn.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // Flag indicating whether to show the browser button
        val itemShowBrowserButton: SettingKey = SettingKey.SHOW_BROWSER_BUTTON
        try {
            if (json.has(itemShowBrowserButton.value)) {
                settings.showBrowserButton = json.getBoolean(itemShowBrowserButton.value)
            } else if (json.has(itemShowBrowserButton.snakeValue)) {
                settings.showBrowserButton = json.getBoolean(itemShowBrowserButton.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // Flag indicating whether to enable stitching functionality.
        val itemStitchIsOn: SettingKey = SettingKey.STITCH_IS_ON
        try {
            if (json.has(itemStitchIsOn.value)) {
                settings.stitchIsOn = json.getBoolean(itemStitchIsOn.value)
            } else if (json.has(itemStitchIsOn.snakeValue)) {
                settings.stitchIsOn = json.getBoolean(itemStitchIsOn.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // Flag indicating whether to show the stitching counter number.
        val itemShowStitchCounterNumber: SettingKey = SettingKey.SHOW_STITCH_COUNTER_NUMBER
        try {
            if (json.has(itemShowStitchCounterNumber.value)) {
                settings.showStitchCounterNumber = json.getBoolean(itemShowStitchCounterNumber.value)
            } else if (json.has(itemShowStitchCounterNumber.snakeValue)) {
                settings.showStitchCounterNumber = json.getBoolean(itemShowStitchCounterNumber.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // Flag indicating whether to enable document type selection.
        val itemShowDocumentTypes: SettingKey = SettingKey.SHOW_DOCUMENT_TYPES
        try {
            if (json.has(itemShowDocumentTypes.value)) {
                settings.showDocumentTypes = json.getBoolean(itemShowDocumentTypes.value)
            } else if (json.has(itemShowDocumentTypes.snakeValue)) {
                settings.showDocumentTypes = json.getBoolean(itemShowDocumentTypes.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        val itemShowGuideCounter: SettingKey = SettingKey.SHOW_GUIDE_COUNTER
        try {
            if (json.has(itemShowGuideCounter.value)) {
                // getInt accepts any JSON number and truncates it, so 2.9 is stored as 2. A value
                // that cannot be read as a number throws, and the counter keeps its previous
                // value.
                settings.showGuideCounter = json.getInt(itemShowGuideCounter.value)
            } else if (json.has(itemShowGuideCounter.snakeValue)) {
                settings.showGuideCounter = json.getInt(itemShowGuideCounter.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasInt(): ").append(e.message)
        }

        val itemShowLCDNotAllowed: SettingKey = SettingKey.SHOW_LCD_NOT_ALLOWED
        try {
            if (json.has(itemShowLCDNotAllowed.value)) {
                settings.showLCDIsNotAllowed = json.getBoolean(itemShowLCDNotAllowed.value)
            } else if (json.has(itemShowLCDNotAllowed.snakeValue)) {
                settings.showLCDIsNotAllowed = json.getBoolean(itemShowLCDNotAllowed.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // Flag indicating whether to enable soft binarization
        val itemSoftBinarizationIsOn: SettingKey = SettingKey.SOFT_BINARIZATION_IS_ON
        try {
            if (json.has(itemSoftBinarizationIsOn.value)) {
                settings.softBinarizationIsOn = json.getBoolean(itemSoftBinarizationIsOn.value)
            } else if (json.has(itemSoftBinarizationIsOn.snakeValue)) {
                settings.softBinarizationIsOn = json.getBoolean(itemSoftBinarizationIsOn.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // Pixel density multiplier of the stitched pdf.
        val itemStitchedPDFPixelDensity: SettingKey = SettingKey.STITCHED_PDF_PIXEL_DENSITY_MULTIPLIER
        try {
            if (json.has(itemStitchedPDFPixelDensity.value)) {
                // The double is narrowed to Float, so precision drops past about seven significant
                // digits. A value above Float.MAX_VALUE, such as 1e40, becomes Infinity. Only a
                // non-null value is ever stored here.
                settings.stitchedPDFPixelDensityMultiplier = json.getDouble(itemStitchedPDFPixelDensity.value).toFloat()
            } else if (json.has(itemStitchedPDFPixelDensity.snakeValue)) {
                settings.stitchedPDFPixelDensityMultiplier = json.getDouble(itemStitchedPDFPixelDensity.snakeValue).toFloat()
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasDouble(): ").append(e.message)
        }

        // Flag indicating whether to enable stitching classification of Other docs
        val itemStitchOtherIsOn: SettingKey = SettingKey.STITCH_OTHER_IS_ON
        try {
            if (json.has(itemStitchOtherIsOn.value)) {
                settings.stitchOtherIsOn = json.getBoolean(itemStitchOtherIsOn.value)
            } else if (json.has(itemStitchOtherIsOn.snakeValue)) {
                settings.stitchOtherIsOn = json.getBoolean(itemStitchOtherIsOn.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // Flag indicating whether to enable stitching classification of Title document
        val itemStitchTitleIsOn: SettingKey = SettingKey.STITCH_TITLE_IS_ON
        try {
            if (json.has(itemStitchTitleIsOn.value)) {
                settings.stitchTitleIsOn = json.getBoolean(itemStitchTitleIsOn.value)
            } else if (json.has(itemStitchTitleIsOn.snakeValue)) {
                settings.stitchTitleIsOn = json.getBoolean(itemStitchTitleIsOn.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // Flag indicating whether docs are submitted without closing
        val itemSubmitWithoutClose: SettingKey = SettingKey.SUBMIT_WITHOUT_CLOSE
        try {
            if (json.has(itemSubmitWithoutClose.value)) {
                settings.submitWithoutClose = json.getBoolean(itemSubmitWithoutClose.value)
            } else if (json.has(itemSubmitWithoutClose.snakeValue)) {
                settings.submitWithoutClose = json.getBoolean(itemSubmitWithoutClose.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // Flag showing switch camera button
        val itemSwitchCamera: SettingKey = SettingKey.SWITCH_CAMERA
        try {
            if (json.has(itemSwitchCamera.value)) {
                settings.switchCameraIsOn = json.getBoolean(itemSwitchCamera.value)
            } else if (json.has(itemSwitchCamera.snakeValue)) {
                settings.switchCameraIsOn = json.getBoolean(itemSwitchCamera.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // This field's type is a non-null String, inferred from its default, so only a string read
        // from the JSON can replace it.
        val itemSubmitButtonBackgroundColor: SettingKey = SettingKey.SUBMIT_BUTTON_BACKGROUND_COLOR
        try {
            if (json.has(itemSubmitButtonBackgroundColor.value)) {
                settings.submitButtonBackgroundColor = json.getString(itemSubmitButtonBackgroundColor.value)
            } else if (json.has(itemSubmitButtonBackgroundColor.snakeValue)) {
                settings.submitButtonBackgroundColor = json.getString(itemSubmitButtonBackgroundColor.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasString(): ").append(e.message)
        }
    }

    /**
     * Only the document types key is read here. When neither spelling is present the block is
     * skipped, so an earlier list survives unchanged.
     */
    private fun thirdPartSettings(json: JSONObject, settings: TortavikLensSettings) {
        // Which types of documents it supports.
        val itemDocumentTypes: SettingKey = SettingKey.DOCUMENT_TYPES
        try {
            // A value under either key that is not an array makes getJSONArray throw. The catch
            // then leaves documentTypes as it was, including null when it was never set.
            val jsonArray: JSONArray? = if (json.has(itemDocumentTypes.value)) {
                json.getJSONArray(itemDocumentTypes.value)
            } else if (json.has(itemDocumentTypes.snakeValue)) {
                json.getJSONArray(itemDocumentTypes.snakeValue)
            } else {
                null
            }
            if (jsonArray != null) {
                // The old list is replaced before any element is read. An empty array therefore
                // yields an empty list rather than null, and an element that fails to read leaves
                // the list holding only the types matched before it.
                settings.documentTypes = ArrayList()
                for (i in 0..<jsonArray.length()) {
                    val type: String = jsonArray.getString(i).trim().lowercase(Locale.ROOT)
                    // Every element is compared against all eighteen names, and each handler
                    // object is constructed on every pass whether or not it matches. A name
                    // outside this list matches nothing and adds no type.
                    doIfEquals(type, "receipt", AddReceiptType(settings))
                    doIfEquals(type, "long_receipt", AddLongReceiptType(settings))
                    doIfEquals(type, "any_document", AddAnyDocumentType(settings))
                    doIfEquals(type, "credit_card", AddCreditCardType(settings))
                    doIfEquals(type, "business_card", AddBusinessCardType(settings))
                    doIfEquals(type, "check", AddCheckType(settings))
                    doIfEquals(type, "bill", AddBillType(settings))
                    doIfEquals(type, "code", AddCodeType(settings))
                    doIfEquals(type, "other", AddOtherType(settings))
                    doIfEquals(type, "w2", AddW2Type(settings))
                    doIfEquals(type, "w9", AddW9Type(settings))
                    doIfEquals(type, "barcodes", AddBarcodesType(settings))
                    doIfEquals(type, "bank_statements", AddBankStatementsType(settings))
                    doIfEquals(type, "insurance_card", AddInsuranceCardType(settings))
                    doIfEquals(type, "passport", AddPassportType(settings))
                    doIfEquals(type, "driver_license", AddDriverLicenseType(settings))
                    doIfEquals(type, "nutrition_facts", AddNutritionFactsType(settings))
                    doIfEquals(type, "shipping_label", AddShippingLabelType(settings))
                }
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasArray(): ").append(e.message)
        }
    }
}
