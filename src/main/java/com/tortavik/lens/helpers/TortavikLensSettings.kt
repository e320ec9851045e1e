/*
 * Holds the scanner's configuration as mutable fields with defaults, fills them from a JSONObject
 * and writes them back out as one. initWithJsonObject runs nine private reader steps in a fixed
 * order on the same instance. Each step looks a setting up under its camelCase key from SettingKey
 * and, only when that key is absent, under its snake_case key. A field stays unchanged when
 * neither key exists or its value cannot be read. toJSONObject builds a new object keyed only by
 * the camelCase names, and the nested enums and sealed class supply the keys and the parsed
 * values.
 */
package com.tortavik.lens.helpers

import androidx.fragment.app.Fragment

import com.tortavik.lens.helpers.models.Category
import com.tortavik.lens.helpers.models.CustomerProject
import com.tortavik.lens.helpers.models.Job
import com.tortavik.lens.helpers.models.Tag

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.util.Locale

/**
 * Instances carry no synchronisation and are changed in place: initWithJsonObject assigns into
 * this object and returns it. Parsing a second JSON over the first therefore keeps every value the
 * second one lacks. For example, parsing {"zoomIsOn": false} and then {"gpuIsOn": false} leaves
 * both flags false. Only fields named in the reader steps or in toJSONObject take part in JSON;
 * the others keep their defaults until assigned directly.
 */
class TortavikLensSettings {

    /**
     * Read from isProduction or is_production in fourPartSettings. Because it starts at true, a
     * JSON that omits both keys leaves it true; only an explicit false, or the string "false",
     * turns it off.
     */
    var isProduction = true
    /**
     * The theme colours are kept as the text given, with no check that it is a valid colour, so a
     * value like "blue" is stored unchanged. accentColor and accentDarkColor come from
     * firstPartSettings, the primary pair from fifthPartSettings and the secondary pair from
     * sixthPartSettings. Each is read on its own, so setting a light colour never changes its dark
     * partner.
     */
    var accentColor: String = "#005AC1"
    var primaryColor: String = "#005AC1"
    var secondaryColor: String = "#DBE2F9"
    var primaryDarkColor: String = "#ADC6FF"
    var accentDarkColor: String = "#DBE2F9"
    var secondaryDarkColor: String = "#3F4759"
    /**
     * buttonFont is read in secondPartSettings, titleFont and textFont in seventhPartSettings, and
     * the general font field in ninthPartSettings; none of these steps copies one font into
     * another.
     */
    var buttonFont: String = ""
    var titleFont: String = ""
    var textFont: String = ""
    var showBrowserButton: Boolean = false
    var singleScanPackages: Boolean = false
    var autoCropBrowserIsOn: Boolean = false
    var switchCameraIsOn: Boolean = false
    var browseIsOn: Boolean = true
    var galleryMultipleSelectionIsOn: Boolean = false
    var fraudDetectionIsOn: Boolean = false
    /**
     * Stays null until appVersion or app_version is read in fourPartSettings.
     */
    var appVersion: String? = null
    var dictateIsOn: Boolean = true
    var zoomIsOn: Boolean = true
    var softBinarizationIsOn: Boolean = false
    var shareLogsIsOn: Boolean = false
    var showLCDIsNotAllowed: Boolean = false
    /**
     * Read with getInt in sixthPartSettings, which truncates a fractional number, so 2.9 in the
     * JSON is stored as 2. No range check is applied, so a negative count is kept as well.
     */
    var showGuideCounter: Int = 0
    /**
     * Typed nullable, but the reader only ever assigns what getString returns, which is never
     * null; a JSON number such as 12345 arrives as the text "12345".
     */
    var externalId: String? = ""
    var boundingBoxesIsOn: Boolean = false
    var cleanBorderIsOn: Boolean = false
    var pdfPreviewIsOn: Boolean = false
    var stitchOtherIsOn: Boolean = false
    var galleryOtherIsOn: Boolean = true
    var browseOtherIsOn: Boolean = false
    /**
     * costCodes, customers, category, costCode, customer, categoriesList and tagsSelected take no
     * part in initWithJsonObject or toJSONObject. Among the list fields here, only tags and
     * categories are read from and written to JSON.
     */
    var costCodes: List<Job>? = null
    /**
     * Replaced as a whole from the tags array in seventhPartSettings. When it is null,
     * toJSONObject writes [""], so that output parsed again gives a one-element list holding an
     * empty string instead of null.
     */
    var tags: ArrayList<String>? = null
    /**
     * Filled by the local doIfHasArray in secondPartSettings, which assigns a new list only after
     * every element has been read.
     */
    var categories: ArrayList<String>? = null
    var customers: List<CustomerProject>? = null
    var category: Category? = null
    var costCode: Job? = null
    var customer: CustomerProject? = null
    var categoriesList: List<Category>? = null
    var tagsSelected: List<String>? = null
    var dewarpingIsOn: Boolean = false
    /**
     * Set only when the JSONObject passed in holds an actual Fragment instance under
     * showInfoButton, which can only come from a caller putting that object there in code. JSON
     * parsed from text holds strings, numbers, booleans, arrays, objects or null, never a
     * Fragment, so text input leaves this unchanged.
     */
    var showInfoButton: Fragment? = null
    var autoRotateIsOn: Boolean = false
    var checkSequenceMode: Boolean = false
    /**
     * Read with getDouble in firstPartSettings, so an integer 1 arrives as 1.0. toJSONObject
     * passes it to put as a double, and Android's JSONObject.put rejects NaN and infinite values
     * with JSONException.
     */
    var autoCaptureMarginRatio: Double = 0.0
    var highQualityThumbnail: Boolean = false
    var moreMenuIsOn: Boolean = true
    var pdfFormatIsOn: Boolean = true
    var pdfEditIsOn: Boolean = true
    var ignoreRemoteSettings: Boolean = false
    var alertSheetStyleIsOn: Boolean = true
    var afterScanCloseCameraIsOn: Boolean = true
    /**
     * Read with getInt in firstPartSettings; without either key it stays null.
     */
    var brandImage: Int? = null
    var autoCaptureOtherIsOn: Boolean = true
    /**
     * Set in secondPartSettings from a string. Any unrecognised word maps to OTHER, so once the
     * key is present this is never null. doIfHasArray2 uses it as the fallback entry for
     * documentTypes.
     */
    var defaultSelectedDocumentType: DocumentType? = null
    var whatsappClientStarted: Boolean = false
    /**
     * Null at construction and usually non-null after initWithJsonObject, because either
     * thirdPartSettings builds it from an array or doIfHasArray2 creates it. It stays null only
     * when documentTypes holds a non-array value and no list existed before, since
     * thirdPartSettings then throws before resetting it.
     */
    var documentTypes: ArrayList<DocumentType>? = null
    var stitchTitleIsOn: Boolean = false
    var returnStitchedPDF: Boolean = false
    var submitWithoutClose: Boolean = false
    var usesAlternativeOCRModel: Boolean = false
    var locationServicesIsOn: Boolean = false
    var parseAddressIsOn: Boolean = false
    var notes: String? = null
    var attachDocumentMode: Boolean = false
    var isReimbursableDefault: Boolean = false
    var showDocumentTypes: Boolean = false
    var documentTypesTextColor: String? = null
    /**
     * creditCardMarginTop, creditCardMarginBottom and creditCardAutoCaptureMode are written by
     * toJSONObject, but no reader step parses their keys. Parsing JSON therefore never changes
     * them from these defaults or from values set in code.
     */
    var creditCardMarginTop: Int = 100

    var creditCardMarginBottom: Int = 0
    /**
     * Set from text in secondPartSettings, where "card" selects Card and every other word selects
     * Document.
     */
    var cameraProcessingMode: CameraProcessingMode = CameraProcessingMode.Document
    var creditCardAutoCaptureMode: CreditCardAutoCaptureMode = CreditCardAutoCaptureMode.Normal
    /**
     * The four creditCardDetect flags have keys in SettingKey, yet neither the reader steps nor
     * toJSONObject touch them; they change only by direct assignment.
     */
    var creditCardDetectCardHolderName: Boolean = true
    var creditCardDetectCardDate: Boolean = true
    var creditCardDetectCardCVC: Boolean = true
    var creditCardDetectCardNumber: Boolean = true
    /**
     * Read with getDouble and converted to Float in fifthPartSettings, so 3 becomes 3.0f and 2.75
     * stays 2.75f. Fractional megabytes are kept here, unlike pdfMaxSizeInMB, which is an Int.
     */
    var originalImageMaxSizeInMB: Float? = 2.5f
    var stitchedPDFPixelDensityMultiplier: Float? = 2.0f
    /**
     * Read with getInt in fifthPartSettings; 0 or a negative number is accepted as is, since no
     * range check is made.
     */
    var packageMaxScans: Int? = 5
    var manualCropIsOn: Boolean = true
    var receiptId: String? = null
    var glareDetectionIsOn: Boolean = true

    /**
     * Inferred as the non-null ExtractionEngine. secondPartSettings maps text to it, and
     * getExtractionEngine maps it back to text for toJSONObject.
     */
    var dataExtractionEngine = ExtractionEngine.TortavikCloudAPI
    var ocrRegex: String? = null
    /**
     * Set from a string through AnyDocumentType.getType, which can return null, so a present but
     * unknown key clears this field.
     */
    var anyDocumentType: AnyDocumentType? = null
    /**
     * Raw text from anyDocumentTemplate or any_document_template, stored without parsing or
     * trimming.
     */
    var anyDocumentTemplate: String = ""

    /**
     * Light fill colour for the detection overlay, read in fourPartSettings; its dark variant,
     * docDetectFillUIColorDark, is read separately in ninthPartSettings.
     */
    var docDetectFillUIColor: String = "#9653BF8A"

    /**
     * Starts null. Once read from JSON, parsing cannot set it back to null, because getString
     * never returns null.
     */
    var docDetectStrokeUIColor: String? = null

    var autoCaptureIsOn: Boolean = false
    var autoCropGalleryIsOn: Boolean = false
    var autoDeleteAfterProcessing: Boolean = false
    var autoSkewCorrectionIsOn: Boolean = false
    var autoSubmitDocumentOnCapture: Boolean = false
    var autoTagDeviceId: Boolean = false
    var autoTagLensVersion: Boolean = false
    var autoTagPlatform: Boolean = false
    var autoTagSource: Boolean = false
    var awsRegion: String? = null
    var barcodeExtractionIsOn: Boolean = false
    var blurDetectionInAutocaptureIsOn: Boolean = false
    var boostModeIsOn: Boolean = false
    var buttonFullWidth: Boolean = false
    var checksBackIsOn: Boolean = false
    var checksBackIsRequired: Boolean = false
    var confidenceDetailsIsOn: Boolean = false
    /**
     * Like awsRegion, floatMenu and the other fields that appear in no reader step and not in
     * toJSONObject, coreTags changes only by direct assignment.
     */
    var coreTags: List<Tag>? = null
    var detectBlurResponseIsOn: Boolean = false
    var dialogLeftButtonTextColor: String? = null
    var dialogLeftButtonTextColorDark: String? = null
    var dialogMessageColor: String? = null
    var dialogMessageColorDark: String? = null
    var dialogRightButtonBackgroundColor: String? = null
    var dialogRightButtonBackgroundColorDark: String? = null
    var dialogRightButtonTextColor: String? = null
    var dialogRightButtonTextColorDark: String? = null
    var docDetectStrokeUIColorDark: String? = null
    var documentTypesTextColorDark: String? = null
    var forceLandscapeImage: Boolean = false
    var galleryIcon: Boolean = false
    var isReactNative: Boolean = false
    var noCompressOnWifi: Boolean = false
    var showStitchCounterNumber: Boolean = false
    var tryAgainLightIsOn: Boolean = false
    var webhookIsOn: Boolean = false
    var allowSubmitLowQualityDocsIsOn: Boolean = true
    var allowSubmitUndetectedDocsIsOn: Boolean = true
    /**
     * Read with getInt in firstPartSettings: a JSON 12.8 is stored as 12, and Android's getInt
     * accepts the numeric string "15" as 15.
     */
    var autoCaptureFrameConfidence: Int = 10
    var autoDeleteLocalResourcesAfterProcessing: Boolean = true
    var autoDocDetectionAndCropIsOn: Boolean = true
    var autoLightDetectionIsOn: Boolean = true
    var backgroundColorConfirmationScreen: String = "#000000"
    var backgroundDarkColorConfirmationScreen: String = "#000000"
    var backupDocsToGallery: Boolean = true
    var blurDetectionIsOn: Boolean = true
    var browseDocumentDetectorIsOn: Boolean = true
    var buttonFontSize: Int = 16
    var buttonHeight: Int = 40
    var buttonHorizontalPadding: Int = 16
    var buttonTopPadding: Int = 16
    var closeCameraOnSubmit: Boolean = true
    var computeIsOn: Boolean = true
    /**
     * Read with getString in ninthPartSettings and written under deviceUserUuid; the type is
     * nullable, but no reader step assigns null.
     */
    var deviceUserUuid: String? = ""
    var docDetectFillUIColorDark: String = "#9653BF8A"
    var emailCCDomain: String = "cc-domain.example"
    var emailCCIsOn: Boolean = true
    var enableScreenshots: Boolean = true
    var font: String = ""
    var galleryDocumentDetectorIsOn: Boolean = true
    var galleryIsOn: Boolean = true
    var gpuIsOn: Boolean = true
    var moreSettingsMenuIsOn: Boolean = true
    var multipleDocumentsIsOn: Boolean = true
    var multiplePagesCaptureIsOn: Boolean = true
    /**
     * Defaults to the camelCase key text of NOTIFICATION_CHANNEL_NAME, so until JSON provides a
     * name this holds "notificationChannelName" itself.
     */
    var notificationChannelName: String = SettingKey.NOTIFICATION_CHANNEL_NAME.value
    /**
     * The three OCR view sizes are read with getInt in fifthPartSettings, each in its own try. A
     * fractional 85.5 becomes 85, and one bad value still lets the other two apply.
     */
    var ocrViewCornerRadius: Int? = 20
    var ocrViewHeight: Int? = 8
    var ocrViewWidth: Int? = 85
    /**
     * Whole megabytes only: read with getInt, so 7.5 in the JSON is stored as 7.
     */
    var pdfMaxSizeInMB: Int = 10
    var rotateDocIsOn: Boolean = true
    var saveLogsIsOn: Boolean = true
    var showNoDocumentDetectedWarning: Boolean = true
    var stitchIsOn: Boolean = true
    var submitButtonBackgroundColor: String = "#005AC1"
    var submitButtonBackgroundColorDark: String = "#005AC1"
    var submitButtonBorderColor: String = "#005AC1"
    var submitButtonBorderColorDark: String = "#005AC1"
    var submitButtonCornerRadius: Int = 20
    var submitButtonFontColor: String = "#FFFFFF"
    var submitButtonFontColorDark: String = "#FFFFFF"
    var toolbarIconsColor: String = "#4A454A"
    var toolbarIconsDarkColor: String = "#CEC6D6"
    var floatMenu: Boolean = true

    /**
     * Relies on the inline JSONObject helpers at the end of the class, each of which wraps its own
     * lookup in try. A wrongly typed value for one key, such as "autoCaptureFrameConfidence":
     * "high", leaves that field alone while the later keys in this method still apply. Each lambda
     * assigns into settings, which initWithJsonObject passes as this instance.
     */
    @Suppress("CyclomaticComplexMethod")
    private fun firstPartSettings(json: JSONObject, settings: TortavikLensSettings) {
        json.doIfHasBoolean(SettingKey.ALLOW_SUBMIT_LOW_QUALITY_DOC_IS_ON) {
            settings.allowSubmitLowQualityDocsIsOn = it
        }
        json.doIfHasBoolean(SettingKey.ALLOW_SUBMIT_UNDETECTED_DOC_IS_ON) {
            settings.allowSubmitUndetectedDocsIsOn = it
        }
        json.doIfHasString(SettingKey.ACCENT_COLOR) { settings.accentColor = it }
        json.doIfHasString(SettingKey.ACCENT_DARK_COLOR) { settings.accentDarkColor = it }
        // afterScanCloseCameraIsOn defaults to true, so this line changes it only when the JSON
        // supplies false.
        json.doIfHasBoolean(SettingKey.AFTER_SCAN_CLOSE_CAMERA_IS_ON) { settings.afterScanCloseCameraIsOn = it }
        json.doIfHasBoolean(SettingKey.ALERT_SHEET_STYLE_IS_ON) { settings.alertSheetStyleIsOn = it }
        // getInt here accepts a whole number, a fractional one (truncated, so 10.9 gives 10) or a
        // numeric string. Text such as "ten" throws inside the helper, and the current value
        // stays.
        json.doIfHasInt(SettingKey.AUTO_CAPTURE_FRAME_CONFIDENCE) { settings.autoCaptureFrameConfidence = it }
        // getDouble widens an integer, so 1 is stored as 1.0; the ratio is not clamped to any
        // range here.
        json.doIfHasDouble(SettingKey.AUTO_CAPTURE_MARGIN_RATIO) { settings.autoCaptureMarginRatio = it }

        json.doIfHasBoolean(SettingKey.AUTO_CAPTURE_IS_ON) { settings.autoCaptureIsOn = it }
        json.doIfHasBoolean(SettingKey.AUTO_CAPTURE_OTHER_IS_ON) { settings.autoCaptureOtherIsOn = it }
        json.doIfHasBoolean(SettingKey.AUTO_DOC_DETECTION_AND_CROP_IS_ON) { settings.autoDocDetectionAndCropIsOn = it }
        json.doIfHasBoolean(SettingKey.AUTO_SKEW_CORRECTION_IS_ON) { settings.autoSkewCorrectionIsOn = it }
        json.doIfHasBoolean(SettingKey.AUTO_DELETE_AFTER_PROCESSING) { settings.autoDeleteAfterProcessing = it }
        json.doIfHasBoolean(SettingKey.AUTO_LIGHT_DETECTION_IS_ON) { settings.autoLightDetectionIsOn = it }
        json.doIfHasBoolean(SettingKey.AUTO_TAG_SOURCE) { settings.autoTagSource = it }
        json.doIfHasBoolean(SettingKey.BOOST_MODE_IS_ON) { settings.boostModeIsOn = it }
        json.doIfHasBoolean(SettingKey.BOUNDING_BOXES_IS_ON) { settings.boundingBoxesIsOn = it }
        json.doIfHasBoolean(SettingKey.BLUR_DETECTION_IN_AUTOCAPTURE_IS_ON) {
            settings.blurDetectionInAutocaptureIsOn = it
        }
        json.doIfHasBoolean(SettingKey.BLUR_DETECTION_IS_ON) { settings.blurDetectionIsOn = it }
        // A present brandImage makes the field non-null. A non-integer value such as "logo" throws
        // inside doIfHasInt and leaves the field null or as it was before.
        json.doIfHasInt(SettingKey.BRAND_IMAGE) { settings.brandImage = it }
        // BACK_UP_DOCS_TO_GALLERY spells its snake key backup_docs_to_gallery, with no underscore
        // between back and up, so back_up_docs_to_gallery is not recognised.
        json.doIfHasBoolean(SettingKey.BACK_UP_DOCS_TO_GALLERY) { settings.backupDocsToGallery = it }
        json.doIfHasBoolean(SettingKey.COMPUTE_IS_ON) { settings.computeIsOn = it }
    }

    /**
     * Each setting here gets its own local function with two flags, which the call below it
     * computes as (snake key present, camel key present). The camel flag is tested first, so when
     * both keys are present the camelCase value wins. Every call sits in its own try, so a failure
     * stops only that one setting. Order matters at the end: doIfHasArray2 reads
     * defaultSelectedDocumentType, which doIfHasString2 earlier in this method may just have set.
     */
    private fun secondPartSettings(
        jsonSettings : JSONObject,
        settings: TortavikLensSettings
    ) {
        // Builds a fresh list and assigns categories only after every element has been read, so a
        // failure mid-array leaves the old categories rather than a half-filled list. CATEGORIES
        // uses "categories" for both spellings, so both flags are always equal and the first
        // branch is the one taken.
        fun doIfHasArray(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue: JSONArray = jsonSettings.getJSONArray(SettingKey.CATEGORIES.value)
                val settingValue: ArrayList<String> = ArrayList<String>()
                for (i in 0 until jsonValue.length()) {
                    settingValue.add(jsonValue.getString(i))
                }
                settings.categories = settingValue
            } else if (hasSnakeValue) {
                val jsonValue: JSONArray = jsonSettings.getJSONArray(SettingKey.CATEGORIES.snakeValue)
                val settingValue: ArrayList<String> = ArrayList<String>()
                for (i in 0 until jsonValue.length()) {
                    settingValue.add(jsonValue.getString(i))
                }
                settings.categories = settingValue
            }
        }
        try {
            // The arguments are passed as (snake present, camel present), matching the parameter
            // order hasSnakeValue, hasPascalValue. Swapping them at any call would let a
            // snake_case key take precedence over the camelCase one for that setting.
            doIfHasArray(jsonSettings.has(SettingKey.CATEGORIES.snakeValue), jsonSettings.has(SettingKey.CATEGORIES.value))
        } catch (e: Exception) {
            "doIfHasArray(): ${e.message}"
        }

        // Android's getBoolean accepts true and false, and also the strings "true" and "false" in
        // any letter case. Anything else, such as "yes" or 1, throws, and the try below keeps
        // cleanBorderIsOn unchanged.
        fun doIfHasBoolean(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.CLEAN_BORDER_IS_ON.value)
                settings.cleanBorderIsOn = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.CLEAN_BORDER_IS_ON.snakeValue)
                settings.cleanBorderIsOn = jsonValue
            }
        }
        try {
            doIfHasBoolean(jsonSettings.has(SettingKey.CLEAN_BORDER_IS_ON.snakeValue), jsonSettings.has(SettingKey.CLEAN_BORDER_IS_ON.value))
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // Precedence example: with {"check_sequence_mode": true, "checkSequenceMode": false},
        // hasPascalValue is true, so checkSequenceMode becomes false and the snake value is never
        // read.
        fun doIfHasBoolean2(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.CHECK_SEQUENCE_MODE.value)
                settings.checkSequenceMode = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.CHECK_SEQUENCE_MODE.snakeValue)
                settings.checkSequenceMode = jsonValue
            }
        }
        try {
            doIfHasBoolean2(jsonSettings.has(SettingKey.CHECK_SEQUENCE_MODE.snakeValue), jsonSettings.has(SettingKey.CHECK_SEQUENCE_MODE.value))
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // The JSON keys use the plural checks (checksBackIsOn, checks_back_is_on), even though the
        // enum constant is CHECK_BACK_IS_ON. checksBackIsRequired is a separate flag, read later
        // in eighthPartSettings.
        fun doIfHasBoolean3(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.CHECK_BACK_IS_ON.value)
                settings.checksBackIsOn = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.CHECK_BACK_IS_ON.snakeValue)
                settings.checksBackIsOn = jsonValue
            }
        }
        try {
            doIfHasBoolean3(jsonSettings.has(SettingKey.CHECK_BACK_IS_ON.snakeValue), jsonSettings.has(SettingKey.CHECK_BACK_IS_ON.value))
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // closeCameraOnSubmit defaults to true, so this local function makes a difference only
        // when a key supplies false or the string "false".
        fun doIfHasBoolean4(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.CLOSE_CAMERA_ON_SUBMIT.value)
                settings.closeCameraOnSubmit = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.CLOSE_CAMERA_ON_SUBMIT.snakeValue)
                settings.closeCameraOnSubmit = jsonValue
            }
        }
        try {
            doIfHasBoolean4(jsonSettings.has(SettingKey.CLOSE_CAMERA_ON_SUBMIT.snakeValue),jsonSettings.has(SettingKey.CLOSE_CAMERA_ON_SUBMIT.value)
            )
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // Same two-flag pattern for confidenceDetailsIsOn. A read failure throws out of
        // doIfHasBoolean5 and is caught by the try that follows, leaving the field as it was.
        fun doIfHasBoolean5(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.CONFIDENCE_DETAILS_IS_ON.value)
                settings.confidenceDetailsIsOn = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.CONFIDENCE_DETAILS_IS_ON.snakeValue)
                settings.confidenceDetailsIsOn = jsonValue
            }
        }
        try {
            doIfHasBoolean5(jsonSettings.has(SettingKey.CONFIDENCE_DETAILS_IS_ON.snakeValue),jsonSettings.has(SettingKey.CONFIDENCE_DETAILS_IS_ON.value)
            )
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        fun doIfHasString(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                // The value is trimmed and lowercased, so " Mobile " maps to TortavikInApp. Anything
                // unrecognised, including an empty string, maps to TortavikCloudAPI, the same as the
                // field default. A misspelt engine name therefore selects the cloud engine without
                // any error.
                val jsonValue: String = jsonSettings.getString(SettingKey.DATA_EXTRACTION_ENGINE.value).trim().lowercase()
                val settingValue : ExtractionEngine = when(jsonValue) {
                    "mobile" -> ExtractionEngine.TortavikInApp
                    "none" -> ExtractionEngine.None
                    else -> ExtractionEngine.TortavikCloudAPI
                }
                // Together with getExtractionEngine this gives a stable round trip: toJSONObject
                // writes "mobile", "none" or "api", and "api" reaches the else branch.
                // TortavikCloudAPI written out therefore comes back as TortavikCloudAPI.
                settings.dataExtractionEngine = settingValue
            } else if (hasSnakeValue) {
                // The snake_case branch repeats the camelCase mapping word for word, so a new
                // engine word has to be added to both when expressions and to getExtractionEngine.
                val jsonValue: String = jsonSettings.getString(SettingKey.DATA_EXTRACTION_ENGINE.snakeValue).trim().lowercase()
                val settingValue : ExtractionEngine = when(jsonValue) {
                    "mobile" -> ExtractionEngine.TortavikInApp
                    "none" -> ExtractionEngine.None
                    else -> ExtractionEngine.TortavikCloudAPI
                }
                settings.dataExtractionEngine = settingValue
            }
        }
        try {
            doIfHasString(jsonSettings.has(SettingKey.DATA_EXTRACTION_ENGINE.snakeValue), jsonSettings.has(SettingKey.DATA_EXTRACTION_ENGINE.value)
            )
        } catch (e: Exception) {
            "doIfHasString(): ${e.message}"
        }

        // Unlike thirdPartSettings, this maps an unknown or empty word to OTHER instead of
        // skipping it, so a present key always leaves defaultSelectedDocumentType non-null.
        // Examples: " Receipt " trims and lowercases to receipt and gives RECEIPT; "invoice" gives
        // OTHER.
        fun doIfHasString2(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue: String = jsonSettings.getString(SettingKey.DEFAULT_SELECTED_DOCUMENT_TYPE.value).trim().lowercase()
                val settingValue: DocumentType = when(jsonValue) {
                    "any_document" -> DocumentType.ANY_DOCUMENT
                    "barcodes" -> DocumentType.BARCODES
                    "bank_statements" -> DocumentType.BANK_STATEMENTS
                    "shipping_label" -> DocumentType.SHIPPING_LABEL
                    "credit_card" -> DocumentType.CREDIT_CARD
                    "w2" -> DocumentType.W2
                    "w9" -> DocumentType.W9
                    "bill" -> DocumentType.BILL
                    "code" -> DocumentType.CODE
                    "check" -> DocumentType.CHECK
                    "other" -> DocumentType.OTHER
                    "business_card" -> DocumentType.BUSINESS_CARD
                    "driver_license" -> DocumentType.DRIVER_LICENSE
                    "long_receipt" -> DocumentType.LONG_RECEIPT
                    "receipt" -> DocumentType.RECEIPT
                    "passport" -> DocumentType.PASSPORT
                    "nutrition_facts" -> DocumentType.NUTRITION_FACTS
                    "insurance_card" -> DocumentType.INSURANCE_CARD
                    else -> DocumentType.OTHER
                }
                settings.defaultSelectedDocumentType = settingValue
            } else if (hasSnakeValue) {
                // This copy of the word table serves the snake_case key. It and the camelCase copy
                // above list the same eighteen words that thirdPartSettings recognises for
                // documentTypes.
                val jsonValue: String = jsonSettings.getString(SettingKey.DEFAULT_SELECTED_DOCUMENT_TYPE.snakeValue).trim().lowercase()
                val settingValue: DocumentType = when(jsonValue) {
                    "any_document" -> DocumentType.ANY_DOCUMENT
                    "barcodes" -> DocumentType.BARCODES
                    "bank_statements" -> DocumentType.BANK_STATEMENTS
                    "shipping_label" -> DocumentType.SHIPPING_LABEL
                    "credit_card" -> DocumentType.CREDIT_CARD
                    "w2" -> DocumentType.W2
                    "w9" -> DocumentType.W9
                    "bill" -> DocumentType.BILL
                    "code" -> DocumentType.CODE
                    "check" -> DocumentType.CHECK
                    "other" -> DocumentType.OTHER
                    "business_card" -> DocumentType.BUSINESS_CARD
                    "driver_license" -> DocumentType.DRIVER_LICENSE
                    "long_receipt" -> DocumentType.LONG_RECEIPT
                    "receipt" -> DocumentType.RECEIPT
                    "passport" -> DocumentType.PASSPORT
                    "nutrition_facts" -> DocumentType.NUTRITION_FACTS
                    "insurance_card" -> DocumentType.INSURANCE_CARD
                    else -> DocumentType.OTHER
                }
                settings.defaultSelectedDocumentType = settingValue
            }
        }
        try {
            doIfHasString2(jsonSettings.has(SettingKey.DEFAULT_SELECTED_DOCUMENT_TYPE.snakeValue), jsonSettings.has(SettingKey.DEFAULT_SELECTED_DOCUMENT_TYPE.value))
        } catch (e: Exception) {
            "doIfHasString(): ${e.message}"
        }

        // detectBlurResponseIsOn is independent of blurDetectionIsOn and
        // blurDetectionInAutocaptureIsOn, both read in firstPartSettings; setting one never
        // changes the others.
        fun doIfHasBoolean6(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.DETECT_BLUR_RESPONSE_IS_ON.value)
                settings.detectBlurResponseIsOn = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.DETECT_BLUR_RESPONSE_IS_ON.snakeValue)
                settings.detectBlurResponseIsOn = jsonValue
            }
        }
        try {
            doIfHasBoolean6(jsonSettings.has(SettingKey.DETECT_BLUR_RESPONSE_IS_ON.snakeValue), jsonSettings.has(SettingKey.DETECT_BLUR_RESPONSE_IS_ON.value)
            )
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // A JSON null under the dewarping key makes getBoolean throw, so the field keeps false or
        // whatever value it held before.
        fun doIfHasBoolean7(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.DEWARPING_IS_ON.value)
                settings.dewarpingIsOn = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.DEWARPING_IS_ON.snakeValue)
                settings.dewarpingIsOn = jsonValue
            }
        }
        try {
            doIfHasBoolean7(jsonSettings.has(SettingKey.DEWARPING_IS_ON.snakeValue), jsonSettings.has(SettingKey.DEWARPING_IS_ON.value)
            )
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // dictateIsOn starts true, so this function changes it only when the JSON supplies false.
        fun doIfHasBoolean8(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.DICTATE_IS_ON.value)
                settings.dictateIsOn = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.DICTATE_IS_ON.snakeValue)
                settings.dictateIsOn = jsonValue
            }
        }
        try {
            doIfHasBoolean8(jsonSettings.has(SettingKey.DICTATE_IS_ON.snakeValue), jsonSettings.has(SettingKey.DICTATE_IS_ON.value)
            )
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // browseDocumentDetectorIsOn and browseIsOn, read next, are separate flags; neither read
        // changes the other.
        fun doIfHasBoolean9(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.BROWSE_DOCUMENT_DETECTOR_IS_ON.value)
                settings.browseDocumentDetectorIsOn = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.BROWSE_DOCUMENT_DETECTOR_IS_ON.snakeValue)
                settings.browseDocumentDetectorIsOn = jsonValue
            }
        }
        try {
            doIfHasBoolean9(jsonSettings.has(SettingKey.BROWSE_DOCUMENT_DETECTOR_IS_ON.snakeValue), jsonSettings.has(SettingKey.BROWSE_DOCUMENT_DETECTOR_IS_ON.value)
            )
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        fun doIfHasBoolean10(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.BROWSE_IS_ON.value)
                settings.browseIsOn = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.BROWSE_IS_ON.snakeValue)
                settings.browseIsOn = jsonValue
            }
        }
        try {
            doIfHasBoolean10(jsonSettings.has(SettingKey.BROWSE_IS_ON.snakeValue), jsonSettings.has(SettingKey.BROWSE_IS_ON.value)
            )
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // browseOtherIsOn is the last of the three browse flags read in this method;
        // galleryOtherIsOn is read separately in fourPartSettings.
        fun doIfHasBoolean11(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.BROWSE_OTHER_IS_ON.value)
                settings.browseOtherIsOn = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.BROWSE_OTHER_IS_ON.snakeValue)
                settings.browseOtherIsOn = jsonValue
            }
        }
        try {
            doIfHasBoolean11(jsonSettings.has(SettingKey.BROWSE_OTHER_IS_ON.snakeValue), jsonSettings.has(SettingKey.BROWSE_OTHER_IS_ON.value)
            )
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // buttonFont accepts any text, including an empty string. Android's getString turns a
        // non-string such as 12 into "12" rather than failing.
        fun doIfHasString3(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getString(SettingKey.BUTTON_FONT.value)
                settings.buttonFont = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getString(SettingKey.BUTTON_FONT.snakeValue)
                settings.buttonFont = jsonValue
            }
        }
        try {
            doIfHasString3(jsonSettings.has(SettingKey.BUTTON_FONT.snakeValue), jsonSettings.has(SettingKey.BUTTON_FONT.value))
        } catch (e: Exception) {
            "doIfHasString(): ${e.message}"
        }

        // getInt for buttonFontSize: 18.6 gives 18 and "20" gives 20. A value such as "large"
        // throws, is caught below, and keeps the default 16 or the earlier value.
        fun doIfHasInt(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getInt(SettingKey.BUTTON_FONT_SIZE.value)
                settings.buttonFontSize = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getInt(SettingKey.BUTTON_FONT_SIZE.snakeValue)
                settings.buttonFontSize = jsonValue
            }
        }
        try {
            doIfHasInt(jsonSettings.has(SettingKey.BUTTON_FONT_SIZE.snakeValue), jsonSettings.has(SettingKey.BUTTON_FONT_SIZE.value))
        } catch (e: Exception) {
            "doIfHasInt(): ${e.message}"
        }

        // buttonFullWidth is read on its own and does not change buttonHorizontalPadding, which is
        // read two functions later.
        fun doIfHasBoolean12(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.BUTTON_FULL_WIDTH.value)
                settings.buttonFullWidth = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.BUTTON_FULL_WIDTH.snakeValue)
                settings.buttonFullWidth = jsonValue
            }
        }
        try {
            doIfHasBoolean12(jsonSettings.has(SettingKey.BUTTON_FULL_WIDTH.snakeValue), jsonSettings.has(SettingKey.BUTTON_FULL_WIDTH.value)
            )
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // buttonHeight, buttonHorizontalPadding and buttonTopPadding are read in three separate
        // functions, so a bad height does not block the two paddings.
        fun doIfHasInt2(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getInt(SettingKey.BUTTON_HEIGHT.value)
                settings.buttonHeight = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getInt(SettingKey.BUTTON_HEIGHT.snakeValue)
                settings.buttonHeight = jsonValue
            }
        }
        try {
            doIfHasInt2(jsonSettings.has(SettingKey.BUTTON_HEIGHT.snakeValue), jsonSettings.has(SettingKey.BUTTON_HEIGHT.value))
        } catch (e: Exception) {
            "doIfHasInt(): ${e.message}"
        }

        fun doIfHasInt3(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getInt(SettingKey.BUTTON_HORIZONTAL_PADDING.value)
                settings.buttonHorizontalPadding = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getInt(SettingKey.BUTTON_HORIZONTAL_PADDING.snakeValue)
                settings.buttonHorizontalPadding = jsonValue
            }
        }
        try {
            doIfHasInt3(jsonSettings.has(SettingKey.BUTTON_HORIZONTAL_PADDING.snakeValue), jsonSettings.has(SettingKey.BUTTON_HORIZONTAL_PADDING.value)
            )
        } catch (e: Exception) {
            "doIfHasInt(): ${e.message}"
        }

        fun doIfHasInt4(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue = jsonSettings.getInt(SettingKey.BUTTON_TOP_PADDING.value)
                settings.buttonTopPadding = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getInt(SettingKey.BUTTON_TOP_PADDING.snakeValue)
                settings.buttonTopPadding = jsonValue
            }
        }
        try {
            doIfHasInt4(jsonSettings.has(SettingKey.BUTTON_TOP_PADDING.snakeValue), jsonSettings.has(SettingKey.BUTTON_TOP_PADDING.value)
            )
        } catch (e: Exception) {
            "doIfHasInt(): ${e.message}"
        }

        // Example: " CARD " trims and lowercases to card and selects Card; "document", "" and any
        // unknown word all select Document.
        fun doIfHasString4(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                val jsonValue: String = jsonSettings.getString(SettingKey.CAMERA_PROCESSING_MODE.value).trim().lowercase()
                val settingValue : CameraProcessingMode = when(jsonValue) {
                    "document" -> CameraProcessingMode.Document
                    "card" -> CameraProcessingMode.Card
                    else -> CameraProcessingMode.Document

                }
                settings.cameraProcessingMode = settingValue
            } else if (hasSnakeValue) {
                val jsonValue: String = jsonSettings.getString(SettingKey.CAMERA_PROCESSING_MODE.snakeValue).trim().lowercase()
                val settingValue : CameraProcessingMode = when(jsonValue) {
                    "document" -> CameraProcessingMode.Document
                    "card" -> CameraProcessingMode.Card
                    else -> CameraProcessingMode.Document

                }
                settings.cameraProcessingMode = settingValue
            }
        }
        try {
            doIfHasString4(jsonSettings.has(SettingKey.CAMERA_PROCESSING_MODE.snakeValue), jsonSettings.has(SettingKey.CAMERA_PROCESSING_MODE.value))
        } catch (e: Exception) {
            "doIfHasString(): ${e.message}"
        }

        // Without document types in the JSON, fall back to a single entry for the default selected type
        fun doIfHasArray2(hasPascalValue: Boolean) {
            // Only the camelCase documentTypes key suppresses this fallback. With only
            // document_types present, the default entry is still added here, and thirdPartSettings
            // then replaces the whole list from the snake_case array, so the entry does not
            // survive.
            if (!hasPascalValue) {
                // Creating the list when it is null guarantees that the non-null assertion on the
                // next line cannot fail.
                if (settings.documentTypes == null) settings.documentTypes = arrayListOf()
                settings.documentTypes!!.let { documentTypes ->
                    if (documentTypes.count() == 0) {
                        // Reads this instance's defaultSelectedDocumentType, the same object as
                        // settings because initWithJsonObject passes this. Starting from a null
                        // list, JSON with defaultSelectedDocumentType "w9" and no documentTypes
                        // ends with [W9], and JSON with neither key ends with [OTHER]. A list that
                        // already has entries is left as it is.
                        settings.documentTypes?.add(defaultSelectedDocumentType ?: DocumentType.OTHER)
                    }
                }
            }
        }
        doIfHasArray2(jsonSettings.has(SettingKey.DOCUMENT_TYPES.value))
    }

    /**
     * Replaces documentTypes entirely when either key holds an array, trying the camelCase key
     * first. Each element is trimmed, lowercased and compared with all eighteen words. At most one
     * word matches, and its Add...Type action is invoked with settings. Unknown words are skipped:
     * for ["Receipt", "invoice"] only the receipt action runs, and an array of unknown words only
     * leaves the list empty.
     */
    private fun thirdPartSettings(json: JSONObject, settings: TortavikLensSettings) {
        // Which types of documents it supports.
        val itemDocumentTypes: SettingKey = SettingKey.DOCUMENT_TYPES
        try {
            // When the key holds something other than an array, getJSONArray throws here, before
            // the list is reset, so the earlier documentTypes survive.
            val jsonArray: JSONArray? = if (json.has(itemDocumentTypes.value)) {
                json.getJSONArray(itemDocumentTypes.value)
            } else if (json.has(itemDocumentTypes.snakeValue)) {
                json.getJSONArray(itemDocumentTypes.snakeValue)
            } else {
                null
            }
            if (jsonArray != null) {
                // The list is reset before any element is read, so a failure inside the loop keeps
                // the entries added so far rather than the old list.
                settings.documentTypes = ArrayList()
                for (i in 0..<jsonArray.length()) {
                    // Locale.ROOT keeps the lowercasing independent of the device language; for
                    // example, "BILL" always becomes "bill", even under a locale with its own
                    // rules for the letter I.
                    val type: String = jsonArray.getString(i).trim().lowercase(Locale.ROOT)
                    // Every Add...Type(settings) argument is evaluated for each element before
                    // doIfEquals compares; only the action whose word equals type is invoked.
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

    /**
     * Each block below has its own try, so one bad value never stops the next. String settings use
     * getString, which on Android turns a non-string such as 3 into "3" and a JSON null into the
     * text "null". Boolean settings accept only true, false or those words as strings.
     */
    private fun fourPartSettings(json: JSONObject, settings: TortavikLensSettings)
    {
        // A value that cannot be read leaves its setting unchanged.

        // hasString
        try {
            // Any text is stored, including an empty string; the template is not parsed or checked
            // here.
            if (json.has(SettingKey.ANY_DOCUMENT_TEMPLATE.value)) {
                val updateValue = json.getString(SettingKey.ANY_DOCUMENT_TEMPLATE.value)
                settings.anyDocumentTemplate = updateValue
            } else if (json.has(SettingKey.ANY_DOCUMENT_TEMPLATE.snakeValue)) {
                val updateValue = json.getString(SettingKey.ANY_DOCUMENT_TEMPLATE.snakeValue)
                settings.anyDocumentTemplate = updateValue
            }
        } catch (e: Exception) {
            "doIfHasString(): ${e.message}"
        }

        // hasString
        try {
            if (json.has(SettingKey.ANY_DOCUMENT_TYPE.value)) {
                val updateValue = json.getString(SettingKey.ANY_DOCUMENT_TYPE.value)
                // The raw string goes through AnyDocumentType.getType. A present key always
                // overwrites anyDocumentType with whatever getType returns.
                settings.anyDocumentType = AnyDocumentType.getType(updateValue)
            } else if (json.has(SettingKey.ANY_DOCUMENT_TYPE.snakeValue)) {
                // Example: {"any_document_type": "colombian_id"} sets ColombianIdType, and
                // toJSONObject later writes "colombian_id" back under the camelCase key
                // anyDocumentType.
                val updateValue = json.getString(SettingKey.ANY_DOCUMENT_TYPE.snakeValue)
                settings.anyDocumentType = AnyDocumentType.getType(updateValue)
            }
        } catch (e: Exception) {
            "doIfHasString(): ${e.message}"
        }

        // hasString
        try {
            // With {"appVersion": null}, has is true and getString returns the text "null", so
            // appVersion becomes the four-letter string rather than staying null.
            if (json.has(SettingKey.APP_VERSION.value)) {
                val updateValue = json.getString(SettingKey.APP_VERSION.value)
                settings.appVersion = updateValue
            } else if (json.has(SettingKey.APP_VERSION.snakeValue)) {
                val updateValue = json.getString(SettingKey.APP_VERSION.snakeValue)
                settings.appVersion = updateValue
            }
        } catch (e: Exception) {
            "doIfHasString(): ${e.message}"
        }

        // hasBoolean
        try {
            // Only stored here. No reader step consults ignoreRemoteSettings, so a true value does
            // not stop the other keys in the same JSON from being applied.
            if (json.has(SettingKey.IGNORE_REMOTE_SETTINGS.value)) {
                val updateValue = json.getBoolean(SettingKey.IGNORE_REMOTE_SETTINGS.value)
                settings.ignoreRemoteSettings = updateValue
            } else if (json.has(SettingKey.IGNORE_REMOTE_SETTINGS.snakeValue)) {
                val updateValue = json.getBoolean(SettingKey.IGNORE_REMOTE_SETTINGS.snakeValue)
                settings.ignoreRemoteSettings = updateValue
            }
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // hasBoolean
        try {
            // Stored as read; nothing in this class branches on isReactNative.
            if (json.has(SettingKey.IS_REACT_NATIVE.value)) {
                val updateValue = json.getBoolean(SettingKey.IS_REACT_NATIVE.value)
                settings.isReactNative = updateValue
            } else if (json.has(SettingKey.IS_REACT_NATIVE.snakeValue)) {
                val updateValue = json.getBoolean(SettingKey.IS_REACT_NATIVE.snakeValue)
                settings.isReactNative = updateValue
            }
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // hasBoolean
        try {
            // The JSON keys are isReimbursableDefault and is_reimbursable_default, although the
            // enum constant is IS_REIMBURSABLE, so a key named isReimbursable matches neither.
            if (json.has(SettingKey.IS_REIMBURSABLE.value)) {
                val updateValue = json.getBoolean(SettingKey.IS_REIMBURSABLE.value)
                settings.isReimbursableDefault = updateValue
            } else if (json.has(SettingKey.IS_REIMBURSABLE.snakeValue)) {
                val updateValue = json.getBoolean(SettingKey.IS_REIMBURSABLE.snakeValue)
                settings.isReimbursableDefault = updateValue
            }
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // hasBoolean
        try {
            // getBoolean ignores letter case in strings, so "FALSE" under isProduction sets it to
            // false just as the literal false does.
            if (json.has(SettingKey.IS_PRODUCTION.value)) {
                val updateValue = json.getBoolean(SettingKey.IS_PRODUCTION.value)
                settings.isProduction = updateValue
            } else if (json.has(SettingKey.IS_PRODUCTION.snakeValue)) {
                val updateValue = json.getBoolean(SettingKey.IS_PRODUCTION.snakeValue)
                settings.isProduction = updateValue
            }
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // hasBoolean
        try {
            // gpuIsOn starts true, so a JSON without either key keeps it on.
            if (json.has(SettingKey.GPU_IS_ON.value)) {
                val updateValue = json.getBoolean(SettingKey.GPU_IS_ON.value)
                settings.gpuIsOn = updateValue
            } else if (json.has(SettingKey.GPU_IS_ON.snakeValue)) {
                val updateValue = json.getBoolean(SettingKey.GPU_IS_ON.snakeValue)
                settings.gpuIsOn = updateValue
            }
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // hasBoolean
        try {
            // The five gallery blocks that follow are independent: galleryIsOn set to false does
            // not change galleryOtherIsOn, galleryMultipleSelectionIsOn, galleryIcon or
            // galleryDocumentDetectorIsOn.
            if (json.has(SettingKey.GALLERY_OTHER_IS_ON.value)) {
                val updateValue = json.getBoolean(SettingKey.GALLERY_OTHER_IS_ON.value)
                settings.galleryOtherIsOn = updateValue
            } else if (json.has(SettingKey.GALLERY_OTHER_IS_ON.snakeValue)) {
                val updateValue = json.getBoolean(SettingKey.GALLERY_OTHER_IS_ON.snakeValue)
                settings.galleryOtherIsOn = updateValue
            }
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // hasBoolean
        try {
            if (json.has(SettingKey.GALLERY_MULTIPLE_SELECTION_IS_ON.value)) {
                val updateValue = json.getBoolean(SettingKey.GALLERY_MULTIPLE_SELECTION_IS_ON.value)
                settings.galleryMultipleSelectionIsOn = updateValue
            } else if (json.has(SettingKey.GALLERY_MULTIPLE_SELECTION_IS_ON.snakeValue)) {
                val updateValue = json.getBoolean(SettingKey.GALLERY_MULTIPLE_SELECTION_IS_ON.snakeValue)
                settings.galleryMultipleSelectionIsOn = updateValue
            }
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // hasBoolean
        try {
            if (json.has(SettingKey.GALLERY_IS_ON.value)) {
                val updateValue = json.getBoolean(SettingKey.GALLERY_IS_ON.value)
                settings.galleryIsOn = updateValue
            } else if (json.has(SettingKey.GALLERY_IS_ON.snakeValue)) {
                val updateValue = json.getBoolean(SettingKey.GALLERY_IS_ON.snakeValue)
                settings.galleryIsOn = updateValue
            }
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // hasBoolean
        try {
            if (json.has(SettingKey.GALLERY_ICON.value)) {
                val updateValue = json.getBoolean(SettingKey.GALLERY_ICON.value)
                settings.galleryIcon = updateValue
            } else if (json.has(SettingKey.GALLERY_ICON.snakeValue)) {
                val updateValue = json.getBoolean(SettingKey.GALLERY_ICON.snakeValue)
                settings.galleryIcon = updateValue
            }
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // hasBoolean
        try {
            if (json.has(SettingKey.GALLERY_DOCUMENT_DETECTOR_IS_ON.value)) {
                val updateValue = json.getBoolean(SettingKey.GALLERY_DOCUMENT_DETECTOR_IS_ON.value)
                settings.galleryDocumentDetectorIsOn = updateValue
            } else if (json.has(SettingKey.GALLERY_DOCUMENT_DETECTOR_IS_ON.snakeValue)) {
                val updateValue = json.getBoolean(SettingKey.GALLERY_DOCUMENT_DETECTOR_IS_ON.snakeValue)
                settings.galleryDocumentDetectorIsOn = updateValue
            }
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // hasBoolean
        try {
            // fraudDetectionIsOn defaults to false and changes only when a key supplies true.
            if (json.has(SettingKey.FRAUD_DETECTION_IS_ON.value)) {
                val updateValue = json.getBoolean(SettingKey.FRAUD_DETECTION_IS_ON.value)
                settings.fraudDetectionIsOn = updateValue
            } else if (json.has(SettingKey.FRAUD_DETECTION_IS_ON.snakeValue)) {
                val updateValue = json.getBoolean(SettingKey.FRAUD_DETECTION_IS_ON.snakeValue)
                settings.fraudDetectionIsOn = updateValue
            }
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // hasString
        try {
            // Any text replaces the default channel name, including an empty string, since nothing
            // here checks the value.
            if (json.has(SettingKey.NOTIFICATION_CHANNEL_NAME.value)) {
                val updateValue = json.getString(SettingKey.NOTIFICATION_CHANNEL_NAME.value)
                settings.notificationChannelName = updateValue
            } else if (json.has(SettingKey.NOTIFICATION_CHANNEL_NAME.snakeValue)) {
                val updateValue = json.getString(SettingKey.NOTIFICATION_CHANNEL_NAME.snakeValue)
                settings.notificationChannelName = updateValue
            }
        } catch (e: Exception) {
            "doIfHasString(): ${e.message}"
        }

        // hasBoolean
        try {
            if (json.has(SettingKey.MANUAL_CROP_IS_ON.value)) {
                val updateValue = json.getBoolean(SettingKey.MANUAL_CROP_IS_ON.value)
                settings.manualCropIsOn = updateValue
            } else if (json.has(SettingKey.MANUAL_CROP_IS_ON.snakeValue)) {
                val updateValue = json.getBoolean(SettingKey.MANUAL_CROP_IS_ON.snakeValue)
                settings.manualCropIsOn = updateValue
            }
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // hasString
        try {
            // externalId takes whatever getString yields: a number 42 becomes "42", and an array
            // becomes its JSON text.
            if (json.has(SettingKey.EXTERNAL_ID.value)) {
                val updateValue = json.getString(SettingKey.EXTERNAL_ID.value)
                settings.externalId = updateValue
            } else if (json.has(SettingKey.EXTERNAL_ID.snakeValue)) {
                val updateValue = json.getString(SettingKey.EXTERNAL_ID.snakeValue)
                settings.externalId = updateValue
            }
        } catch (e: Exception) {
            "doIfHasString(): ${e.message}"
        }

        // hasString
        try {
            // Stored as given; the text is not checked to be a domain, and emailCCIsOn, read next,
            // is independent of it.
            if (json.has(SettingKey.EMAIL_CC_DOMAIN.value)){
                val updateValue= json.getString(SettingKey.EMAIL_CC_DOMAIN.value)
                settings.emailCCDomain = updateValue
            } else if (json.has(SettingKey.EMAIL_CC_DOMAIN.snakeValue)){
                val updateValue= json.getString(SettingKey.EMAIL_CC_DOMAIN.snakeValue)
                settings.emailCCDomain = updateValue
            }
        } catch (e: Exception) {
            "doIfHasString(): ${e.message}"
        }

        // hasBoolean
        try {
            if (json.has(SettingKey.EMAIL_CC_IS_ON.value)) {
                val updateValue = json.getBoolean(SettingKey.EMAIL_CC_IS_ON.value)
                settings.emailCCIsOn = updateValue
            } else if (json.has(SettingKey.EMAIL_CC_IS_ON.snakeValue)) {
                val updateValue = json.getBoolean(SettingKey.EMAIL_CC_IS_ON.snakeValue)
                settings.emailCCIsOn = updateValue
            }
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

        // hasString
        try {
            // Once a stroke colour is read, parsing cannot return docDetectStrokeUIColor to null;
            // a JSON null would store the text "null".
            if (json.has(SettingKey.DOC_DETECT_STROKE_COLOR.value)) {
                val updateValue = json.getString(SettingKey.DOC_DETECT_STROKE_COLOR.value)
                settings.docDetectStrokeUIColor = updateValue
            } else if (json.has(SettingKey.DOC_DETECT_STROKE_COLOR.snakeValue)) {
                val updateValue = json.getString(SettingKey.DOC_DETECT_STROKE_COLOR.snakeValue)
                settings.docDetectStrokeUIColor = updateValue
            }
        } catch (e: Exception) {
            "doIfHasString(): ${e.message}"
        }

        // hasString
        try {
            // The fill colour starts with a non-null default, so without either key the default
            // text stays.
            if (json.has(SettingKey.DOC_DETECT_FILL_COLOR.value)) {
                val updateValue = json.getString(SettingKey.DOC_DETECT_FILL_COLOR.value)
                settings.docDetectFillUIColor = updateValue
            } else if (json.has(SettingKey.DOC_DETECT_FILL_COLOR.snakeValue)) {
                val updateValue = json.getString(SettingKey.DOC_DETECT_FILL_COLOR.snakeValue)
                settings.docDetectFillUIColor = updateValue
            }
        } catch (e: Exception) {
            "doIfHasString(): ${e.message}"
        }
    }

    /**
     * Same camel-then-snake lookup as the earlier steps, with each SettingKey held in a local val
     * so that both spellings of one setting come from the same constant.
     */
    private fun fifthPartSettings(jsonObject: JSONObject, settings: TortavikLensSettings) {
        // Failures are swallowed; the message is built but not logged.
        val locationServicesKey = SettingKey.LOCATION_SERVICES_IS_ON
        try {
            // Example: {"location_services_is_on": "True"} has no camelCase key, so the snake
            // branch runs, and getBoolean turns "True" into true.
            if (jsonObject.has(locationServicesKey.value)) {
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

        // getDouble followed by toFloat: 2 becomes 2.0f and the numeric string "3.5" becomes 3.5f.
        // The nullable field is never set to null by this read.
        val originalImageMaxSizeKey = SettingKey.ORIGINAL_IMAGE_MAX_SIZE_IN_MB
        try {
            if (jsonObject.has(originalImageMaxSizeKey.value)) {
                settings.originalImageMaxSizeInMB =
                    jsonObject.getDouble(originalImageMaxSizeKey.value).toFloat()
            } else if (jsonObject.has(originalImageMaxSizeKey.snakeValue)) {
                settings.originalImageMaxSizeInMB =
                    jsonObject.getDouble(originalImageMaxSizeKey.snakeValue).toFloat()
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasDouble(): ").append(e.message)
        }

        // Stored as raw text and not compiled here, so a pattern such as "[" is accepted at this
        // point without any error.
        val ocrRegexKey = SettingKey.OCR_REGEX
        try {
            if (jsonObject.has(ocrRegexKey.value)) {
                settings.ocrRegex = jsonObject.getString(ocrRegexKey.value)
            } else if (jsonObject.has(ocrRegexKey.snakeValue)) {
                settings.ocrRegex = jsonObject.getString(ocrRegexKey.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasString(): ").append(e.message)
        }

        // The corner radius, height and width are each read in their own try, so a bad height does
        // not stop the width from being read.
        val ocrViewCornerRadiusKey = SettingKey.OCR_VIEW_CORNER_RADIUS
        try {
            if (jsonObject.has(ocrViewCornerRadiusKey.value)) {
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

        // packageMaxScans has no bounds check: 0, -1 or 1000 are all stored as given.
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

        // pdfMaxSizeInMB is an Int read with getInt, so 2.5 in the JSON becomes 2, whereas
        // originalImageMaxSizeInMB above keeps fractions.
        val pdfMaxSizeKey = SettingKey.PDF_MAX_SIZE_IN_MB
        try {
            if (jsonObject.has(pdfMaxSizeKey.value)) {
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

        // primaryColor and primaryDarkColor are read independently; supplying only the light one
        // leaves the dark default in place.
        val primaryColorKey = SettingKey.PRIMARY_COLOR
        try {
            if (jsonObject.has(primaryColorKey.value)) {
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

    // Each setting is read by its camel case key, else by its snake case key; read errors are ignored.
    private fun sixthPartSettings(json: JSONObject, settings: TortavikLensSettings) {
        // rotateDocIsOn defaults to true, so this read matters only when false is supplied.
        val itemRotateDocIsOn: SettingKey = SettingKey.ROTATE_DOC_IS_ON
        try {
            if (json.has(itemRotateDocIsOn.value)) {
                settings.rotateDocIsOn = json.getBoolean(itemRotateDocIsOn.value)
            } else if (json.has(itemRotateDocIsOn.snakeValue)) {
                settings.rotateDocIsOn = json.getBoolean(itemRotateDocIsOn.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // Return a single stitched pdf
        val itemReturnStitchedPDF: SettingKey = SettingKey.RETURN_STITCHED_PDF
        // returnStitchedPDF is read separately from stitchIsOn, further below; neither value is
        // derived from the other.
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
        // saveLogsIsOn and shareLogsIsOn are separate keys; turning saving off does not turn
        // sharing off.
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
        // stitchIsOn, stitchOtherIsOn and stitchTitleIsOn are read in three separate blocks, so
        // any combination of them can be stored.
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

        // getInt truncates, so 1.9 becomes 1, and negative counts are kept without checking.
        val itemShowGuideCounter: SettingKey = SettingKey.SHOW_GUIDE_COUNTER
        try {
            if (json.has(itemShowGuideCounter.value)) {
                settings.showGuideCounter = json.getInt(itemShowGuideCounter.value)
            } else if (json.has(itemShowGuideCounter.snakeValue)) {
                settings.showGuideCounter = json.getInt(itemShowGuideCounter.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasInt(): ").append(e.message)
        }

        // The key strings are showLCDIsNotAllowed and show_lcd_is_not_allowed, while the enum
        // constant is SHOW_LCD_NOT_ALLOWED; JSON must use the key strings.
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
        // getDouble then toFloat: 1.5 stays 1.5f and an integer 3 becomes 3.0f.
        try {
            if (json.has(itemStitchedPDFPixelDensity.value)) {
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
        // The keys are switchCameraIsOn and switch_camera_is_on, while the enum constant is plain
        // SWITCH_CAMERA.
        try {
            if (json.has(itemSwitchCamera.value)) {
                settings.switchCameraIsOn = json.getBoolean(itemSwitchCamera.value)
            } else if (json.has(itemSwitchCamera.snakeValue)) {
                settings.switchCameraIsOn = json.getBoolean(itemSwitchCamera.snakeValue)
            }
        } catch (e: Exception) {
            StringBuilder().append("doIfHasBoolean(): ").append(e.message)
        }

        // Only the light submit button background is read here; submitButtonBackgroundColorDark is
        // read in ninthPartSettings.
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

    // Each setting is read under its camelCase key first, then under its snake_case key.
    // Errors only build a message that is not logged.
    private fun seventhPartSettings(json: JSONObject, settings: TortavikLensSettings) {
        // The submit button border, corner radius and font colour are read one after another, each
        // guarded by its own try.
        try {
            if (json.has(SettingKey.SUBMIT_BUTTON_BORDER_COLOR.value)) {
                settings.submitButtonBorderColor = json.getString(SettingKey.SUBMIT_BUTTON_BORDER_COLOR.value)
            } else if (json.has(SettingKey.SUBMIT_BUTTON_BORDER_COLOR.snakeValue)) {
                settings.submitButtonBorderColor = json.getString(SettingKey.SUBMIT_BUTTON_BORDER_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        // getInt for the corner radius: 12.7 becomes 12, and text such as "round" throws and keeps
        // the current value.
        try {
            if (json.has(SettingKey.SUBMIT_BUTTON_CORNER_RADIUS.value)) {
                settings.submitButtonCornerRadius = json.getInt(SettingKey.SUBMIT_BUTTON_CORNER_RADIUS.value)
            } else if (json.has(SettingKey.SUBMIT_BUTTON_CORNER_RADIUS.snakeValue)) {
                settings.submitButtonCornerRadius = json.getInt(SettingKey.SUBMIT_BUTTON_CORNER_RADIUS.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasInt(): $message"
        }
        try {
            if (json.has(SettingKey.SUBMIT_BUTTON_FONT_COLOR.value)) {
                settings.submitButtonFontColor = json.getString(SettingKey.SUBMIT_BUTTON_FONT_COLOR.value)
            } else if (json.has(SettingKey.SUBMIT_BUTTON_FONT_COLOR.snakeValue)) {
                settings.submitButtonFontColor = json.getString(SettingKey.SUBMIT_BUTTON_FONT_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        // TAGS uses "tags" for both spellings, so the first branch runs whenever the key exists.
        // As with categories, the new list is assigned only after every element has been read.
        try {
            if (json.has(SettingKey.TAGS.value)) {
                val jsonArray: JSONArray = json.getJSONArray(SettingKey.TAGS.value)
                val list = ArrayList<String>()
                // Elements are read as strings, so a number 7 inside the array becomes "7".
                for (i in 0 until jsonArray.length()) {
                    list.add(jsonArray.getString(i))
                }
                settings.tags = list
            } else if (json.has(SettingKey.TAGS.snakeValue)) {
                val jsonArray: JSONArray = json.getJSONArray(SettingKey.TAGS.snakeValue)
                val list = ArrayList<String>()
                for (i in 0 until jsonArray.length()) {
                    list.add(jsonArray.getString(i))
                }
                settings.tags = list
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasArray(): $message"
        }
        try {
            if (json.has(SettingKey.TEXT_FONT.value)) {
                settings.textFont = json.getString(SettingKey.TEXT_FONT.value)
            } else if (json.has(SettingKey.TEXT_FONT.snakeValue)) {
                settings.textFont = json.getString(SettingKey.TEXT_FONT.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(SettingKey.TITLE_FONT.value)) {
                settings.titleFont = json.getString(SettingKey.TITLE_FONT.value)
            } else if (json.has(SettingKey.TITLE_FONT.snakeValue)) {
                settings.titleFont = json.getString(SettingKey.TITLE_FONT.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(SettingKey.TOOLBAR_ICONS_COLOR.value)) {
                settings.toolbarIconsColor = json.getString(SettingKey.TOOLBAR_ICONS_COLOR.value)
            } else if (json.has(SettingKey.TOOLBAR_ICONS_COLOR.snakeValue)) {
                settings.toolbarIconsColor = json.getString(SettingKey.TOOLBAR_ICONS_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        // The keys are toolbarIconsDarkColor and toolbar_icons_color_dark, with "dark" in
        // different places in the two spellings.
        try {
            if (json.has(SettingKey.TOOLBAR_ICONS_DARK_COLOR.value)) {
                settings.toolbarIconsDarkColor = json.getString(SettingKey.TOOLBAR_ICONS_DARK_COLOR.value)
            } else if (json.has(SettingKey.TOOLBAR_ICONS_DARK_COLOR.snakeValue)) {
                settings.toolbarIconsDarkColor = json.getString(SettingKey.TOOLBAR_ICONS_DARK_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        // zoomIsOn defaults to true, so this read changes it only when false is supplied.
        try {
            if (json.has(SettingKey.ZOOM_IS_ON.value)) {
                settings.zoomIsOn = json.getBoolean(SettingKey.ZOOM_IS_ON.value)
            } else if (json.has(SettingKey.ZOOM_IS_ON.snakeValue)) {
                settings.zoomIsOn = json.getBoolean(SettingKey.ZOOM_IS_ON.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasBoolean(): $message"
        }
        // Each dialog colour and its dark variant are read separately; a dark value left unset
        // stays null and is not filled from the light one.
        try {
            if (json.has(SettingKey.DIALOG_MESSAGE_COLOR.value)) {
                settings.dialogMessageColor = json.getString(SettingKey.DIALOG_MESSAGE_COLOR.value)
            } else if (json.has(SettingKey.DIALOG_MESSAGE_COLOR.snakeValue)) {
                settings.dialogMessageColor = json.getString(SettingKey.DIALOG_MESSAGE_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(SettingKey.DIALOG_MESSAGE_COLOR_DARK.value)) {
                settings.dialogMessageColorDark = json.getString(SettingKey.DIALOG_MESSAGE_COLOR_DARK.value)
            } else if (json.has(SettingKey.DIALOG_MESSAGE_COLOR_DARK.snakeValue)) {
                settings.dialogMessageColorDark = json.getString(SettingKey.DIALOG_MESSAGE_COLOR_DARK.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(SettingKey.DIALOG_RIGHT_BUTTON_TEXT_COLOR.value)) {
                settings.dialogRightButtonTextColor = json.getString(SettingKey.DIALOG_RIGHT_BUTTON_TEXT_COLOR.value)
            } else if (json.has(SettingKey.DIALOG_RIGHT_BUTTON_TEXT_COLOR.snakeValue)) {
                settings.dialogRightButtonTextColor = json.getString(SettingKey.DIALOG_RIGHT_BUTTON_TEXT_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(SettingKey.DIALOG_RIGHT_BUTTON_TEXT_COLOR_DARK.value)) {
                settings.dialogRightButtonTextColorDark = json.getString(SettingKey.DIALOG_RIGHT_BUTTON_TEXT_COLOR_DARK.value)
            } else if (json.has(SettingKey.DIALOG_RIGHT_BUTTON_TEXT_COLOR_DARK.snakeValue)) {
                settings.dialogRightButtonTextColorDark = json.getString(SettingKey.DIALOG_RIGHT_BUTTON_TEXT_COLOR_DARK.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(SettingKey.DIALOG_LEFT_BUTTON_TEXT_COLOR.value)) {
                settings.dialogLeftButtonTextColor = json.getString(SettingKey.DIALOG_LEFT_BUTTON_TEXT_COLOR.value)
            } else if (json.has(SettingKey.DIALOG_LEFT_BUTTON_TEXT_COLOR.snakeValue)) {
                settings.dialogLeftButtonTextColor = json.getString(SettingKey.DIALOG_LEFT_BUTTON_TEXT_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(SettingKey.DIALOG_LEFT_BUTTON_TEXT_COLOR_DARK.value)) {
                settings.dialogLeftButtonTextColorDark = json.getString(SettingKey.DIALOG_LEFT_BUTTON_TEXT_COLOR_DARK.value)
            } else if (json.has(SettingKey.DIALOG_LEFT_BUTTON_TEXT_COLOR_DARK.snakeValue)) {
                settings.dialogLeftButtonTextColorDark = json.getString(SettingKey.DIALOG_LEFT_BUTTON_TEXT_COLOR_DARK.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(SettingKey.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR.value)) {
                settings.dialogRightButtonBackgroundColor = json.getString(SettingKey.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR.value)
            } else if (json.has(SettingKey.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR.snakeValue)) {
                settings.dialogRightButtonBackgroundColor = json.getString(SettingKey.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(SettingKey.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR_DARK.value)) {
                settings.dialogRightButtonBackgroundColorDark = json.getString(SettingKey.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR_DARK.value)
            } else if (json.has(SettingKey.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR_DARK.snakeValue)) {
                settings.dialogRightButtonBackgroundColorDark = json.getString(SettingKey.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR_DARK.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
    }

    /**
     * Covers document type text colour, barcode, webhook, tagging, thumbnail and screenshot flags;
     * like the other steps, a failed read only leaves that one setting unchanged.
     */
    private fun eighthPartSettings(json: JSONObject, settings: TortavikLensSettings) {

        // Each key is read by its value first, then by its snake-case value.
        val documentTypesTextColorKey = SettingKey.DOCUMENT_TYPES_TEXT_COLOR
        try {
            if (json.has(documentTypesTextColorKey.value)) {
                settings.documentTypesTextColor = json.getString(documentTypesTextColorKey.value)
            } else if (json.has(documentTypesTextColorKey.snakeValue)) {
                settings.documentTypesTextColor = json.getString(documentTypesTextColorKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            // The message is built but not logged.
            StringBuilder().append("doIfHasString(): ").append(message)
        }

        // barcodeExtractionIsOn defaults to false; a present true or "true" turns it on.
        val barcodeExtractionKey = SettingKey.BARCODE_EXTRACTION_IS_ON
        try {
            if (json.has(barcodeExtractionKey.value)) {
                settings.barcodeExtractionIsOn = json.getBoolean(barcodeExtractionKey.value)
            } else if (json.has(barcodeExtractionKey.snakeValue)) {
                settings.barcodeExtractionIsOn = json.getBoolean(barcodeExtractionKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }

        val webhookKey = SettingKey.WEBHOOK_IS_ON
        try {
            if (json.has(webhookKey.value)) {
                settings.webhookIsOn = json.getBoolean(webhookKey.value)
            } else if (json.has(webhookKey.snakeValue)) {
                settings.webhookIsOn = json.getBoolean(webhookKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }

        val autoCropBrowserKey = SettingKey.AUTO_CROP_BROWSER_IS_ON
        try {
            if (json.has(autoCropBrowserKey.value)) {
                settings.autoCropBrowserIsOn = json.getBoolean(autoCropBrowserKey.value)
            } else if (json.has(autoCropBrowserKey.snakeValue)) {
                settings.autoCropBrowserIsOn = json.getBoolean(autoCropBrowserKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }

        // checksBackIsRequired is independent of checksBackIsOn, read in secondPartSettings, so
        // requiring a back side does not switch it on here.
        val checkBackRequiredKey = SettingKey.CHECK_BACK_IS_REQUIRED
        try {
            if (json.has(checkBackRequiredKey.value)) {
                settings.checksBackIsRequired = json.getBoolean(checkBackRequiredKey.value)
            } else if (json.has(checkBackRequiredKey.snakeValue)) {
                settings.checksBackIsRequired = json.getBoolean(checkBackRequiredKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }

        val noDocumentWarningKey = SettingKey.SHOW_NO_DOCUMENT_DETECTED_WARNING
        try {
            if (json.has(noDocumentWarningKey.value)) {
                settings.showNoDocumentDetectedWarning = json.getBoolean(noDocumentWarningKey.value)
            } else if (json.has(noDocumentWarningKey.snakeValue)) {
                settings.showNoDocumentDetectedWarning = json.getBoolean(noDocumentWarningKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }

        // autoDeleteLocalResourcesAfterProcessing is a different flag from
        // autoDeleteAfterProcessing, which firstPartSettings reads.
        val autoDeleteLocalResourcesKey = SettingKey.AUTO_DELETE_LOCAL_RESOURCES_AFTER_PROCESSING
        try {
            if (json.has(autoDeleteLocalResourcesKey.value)) {
                settings.autoDeleteLocalResourcesAfterProcessing = json.getBoolean(autoDeleteLocalResourcesKey.value)
            } else if (json.has(autoDeleteLocalResourcesKey.snakeValue)) {
                settings.autoDeleteLocalResourcesAfterProcessing = json.getBoolean(autoDeleteLocalResourcesKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }

        val glareDetectionKey = SettingKey.GLARE_DETECTION_IS_ON
        try {
            if (json.has(glareDetectionKey.value)) {
                settings.glareDetectionIsOn = json.getBoolean(glareDetectionKey.value)
            } else if (json.has(glareDetectionKey.snakeValue)) {
                settings.glareDetectionIsOn = json.getBoolean(glareDetectionKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }

        val highQualityThumbnailKey = SettingKey.HIGH_QUALITY_THUMBNAIL
        try {
            if (json.has(highQualityThumbnailKey.value)) {
                settings.highQualityThumbnail = json.getBoolean(highQualityThumbnailKey.value)
            } else if (json.has(highQualityThumbnailKey.snakeValue)) {
                settings.highQualityThumbnail = json.getBoolean(highQualityThumbnailKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }

        val noCompressOnWifiKey = SettingKey.NO_COMPRESS_ON_WIFI
        try {
            if (json.has(noCompressOnWifiKey.value)) {
                settings.noCompressOnWifi = json.getBoolean(noCompressOnWifiKey.value)
            } else if (json.has(noCompressOnWifiKey.snakeValue)) {
                settings.noCompressOnWifi = json.getBoolean(noCompressOnWifiKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }

        // autoTagDeviceId, autoTagLensVersion and autoTagPlatform are read here, while
        // autoTagSource is read in firstPartSettings; each of the four is independent.
        val autoTagDeviceIdKey = SettingKey.AUTO_TAG_DEVICE_ID
        try {
            if (json.has(autoTagDeviceIdKey.value)) {
                settings.autoTagDeviceId = json.getBoolean(autoTagDeviceIdKey.value)
            } else if (json.has(autoTagDeviceIdKey.snakeValue)) {
                settings.autoTagDeviceId = json.getBoolean(autoTagDeviceIdKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }

        val autoTagLensVersionKey = SettingKey.AUTO_TAG_LENS_VERSION
        try {
            if (json.has(autoTagLensVersionKey.value)) {
                settings.autoTagLensVersion = json.getBoolean(autoTagLensVersionKey.value)
            } else if (json.has(autoTagLensVersionKey.snakeValue)) {
                settings.autoTagLensVersion = json.getBoolean(autoTagLensVersionKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }

        val autoTagPlatformKey = SettingKey.AUTO_TAG_PLATFORM
        try {
            if (json.has(autoTagPlatformKey.value)) {
                settings.autoTagPlatform = json.getBoolean(autoTagPlatformKey.value)
            } else if (json.has(autoTagPlatformKey.snakeValue)) {
                settings.autoTagPlatform = json.getBoolean(autoTagPlatformKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }

        // The keys spell the model flag as usesAlternativeOCRModel and uses_alternative_ocr_model.
        val alternativeOcrModelKey = SettingKey.USES_ALTERNATIVE_OCR_MODEL
        try {
            if (json.has(alternativeOcrModelKey.value)) {
                settings.usesAlternativeOCRModel = json.getBoolean(alternativeOcrModelKey.value)
            } else if (json.has(alternativeOcrModelKey.snakeValue)) {
                settings.usesAlternativeOCRModel = json.getBoolean(alternativeOcrModelKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }

        // enableScreenshots defaults to true, so only a supplied false changes it.
        val enableScreenshotsKey = SettingKey.ENABLE_SCREENSHOTS
        try {
            if (json.has(enableScreenshotsKey.value)) {
                settings.enableScreenshots = json.getBoolean(enableScreenshotsKey.value)
            } else if (json.has(enableScreenshotsKey.snakeValue)) {
                settings.enableScreenshots = json.getBoolean(enableScreenshotsKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }
    }

    // Reads dark-mode colours, confirmation screen colours, font and flags from the JSON object,
    // trying the camel case key first and the snake case key second.
    @Throws(JSONException::class)
    private fun ninthPartSettings(json: JSONObject, settings: TortavikLensSettings) {
        // Each run block declares its own key and value vals, which keeps those names scoped to
        // one setting so the next block can reuse them.
        run {
            val key = SettingKey.DOCUMENT_TYPES_TEXT_COLOR_DARK
            try {
                if (json.has(key.value)) {
                    val value = json.getString(key.value)
                    settings.documentTypesTextColorDark = value
                } else if (json.has(key.snakeValue)) {
                    val value = json.getString(key.snakeValue)
                    settings.documentTypesTextColorDark = value
                }
            } catch (exception: Exception) {
                // message is built but not logged
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = SettingKey.SUBMIT_BUTTON_BACKGROUND_COLOR_DARK
            try {
                if (json.has(key.value)) {
                    val value = json.getString(key.value)
                    settings.submitButtonBackgroundColorDark = value
                } else if (json.has(key.snakeValue)) {
                    val value = json.getString(key.snakeValue)
                    settings.submitButtonBackgroundColorDark = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = SettingKey.SUBMIT_BUTTON_BORDER_COLOR_DARK
            try {
                if (json.has(key.value)) {
                    val value = json.getString(key.value)
                    settings.submitButtonBorderColorDark = value
                } else if (json.has(key.snakeValue)) {
                    val value = json.getString(key.snakeValue)
                    settings.submitButtonBorderColorDark = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = SettingKey.SUBMIT_BUTTON_FONT_COLOR_DARK
            try {
                if (json.has(key.value)) {
                    val value = json.getString(key.value)
                    settings.submitButtonFontColorDark = value
                } else if (json.has(key.snakeValue)) {
                    val value = json.getString(key.snakeValue)
                    settings.submitButtonFontColorDark = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = SettingKey.DOC_DETECT_FILL_COLOR_DARK
            try {
                if (json.has(key.value)) {
                    val value = json.getString(key.value)
                    settings.docDetectFillUIColorDark = value
                } else if (json.has(key.snakeValue)) {
                    val value = json.getString(key.snakeValue)
                    settings.docDetectFillUIColorDark = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = SettingKey.DOC_DETECT_STROKE_COLOR_DARK
            try {
                if (json.has(key.value)) {
                    val value = json.getString(key.value)
                    settings.docDetectStrokeUIColorDark = value
                } else if (json.has(key.snakeValue)) {
                    val value = json.getString(key.snakeValue)
                    settings.docDetectStrokeUIColorDark = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        // The light and dark confirmation screen backgrounds are read separately and start with
        // the same default text.
        run {
            val key = SettingKey.BACKGROUND_COLOR_CONFIRMATION
            try {
                if (json.has(key.value)) {
                    val value = json.getString(key.value)
                    settings.backgroundColorConfirmationScreen = value
                } else if (json.has(key.snakeValue)) {
                    val value = json.getString(key.snakeValue)
                    settings.backgroundColorConfirmationScreen = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = SettingKey.BACKGROUND_DARK_COLOR_CONFIRMATION
            try {
                if (json.has(key.value)) {
                    val value = json.getString(key.value)
                    settings.backgroundDarkColorConfirmationScreen = value
                } else if (json.has(key.snakeValue)) {
                    val value = json.getString(key.snakeValue)
                    settings.backgroundDarkColorConfirmationScreen = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        // This block has no try: has() has just confirmed the key, so get() returns the stored
        // object without throwing, and no type conversion is attempted.
        run {
            val key = SettingKey.SHOW_INFO_BUTTON
            if (json.has(key.value)) {
                val value = json.get(key.value)

                // Any value that is not a Fragment, such as a string or a number, gives null here,
                // and showInfoButton keeps its current value.
                val description: Fragment? = if (value is Fragment) {
                    value
                } else {
                    null
                }

                if (description != null) {
                    settings.showInfoButton = description
                }
            } else if (json.has(key.snakeValue)) {
                val value = json.get(key.snakeValue)

                val description: Fragment? = if (value is Fragment) {
                    value
                } else {
                    null
                }

                if (description != null) {
                    settings.showInfoButton = description
                }
            }
        }
        // singleScanPackages defaults to false and changes only when a key supplies a boolean.
        run {
            val key = SettingKey.SINGLE_SCAN_PACKAGES
            try {
                if (json.has(key.value)) {
                    val value = json.getBoolean(key.value)
                    settings.singleScanPackages = value
                } else if (json.has(key.snakeValue)) {
                    val value = json.getBoolean(key.snakeValue)
                    settings.singleScanPackages = value
                }
            } catch (exception: Exception) {
                "doIfHasBoolean(): " + exception.message
            }
        }
        run {
            val key = SettingKey.TRY_AGAIN_LIGHT_IS_ON
            try {
                if (json.has(key.value)) {
                    val value = json.getBoolean(key.value)
                    settings.tryAgainLightIsOn = value
                } else if (json.has(key.snakeValue)) {
                    val value = json.getBoolean(key.snakeValue)
                    settings.tryAgainLightIsOn = value
                }
            } catch (exception: Exception) {
                "doIfHasBoolean(): " + exception.message
            }
        }
        // The general font is stored as given; an empty string is accepted.
        run {
            val key = SettingKey.FONT
            try {
                if (json.has(key.value)) {
                    val value = json.getString(key.value)
                    settings.font = value
                } else if (json.has(key.snakeValue)) {
                    val value = json.getString(key.snakeValue)
                    settings.font = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = SettingKey.FORCE_LANDSCAPE_IMAGE
            try {
                if (json.has(key.value)) {
                    val value = json.getBoolean(key.value)
                    settings.forceLandscapeImage = value
                } else if (json.has(key.snakeValue)) {
                    val value = json.getBoolean(key.snakeValue)
                    settings.forceLandscapeImage = value
                }
            } catch (exception: Exception) {
                "doIfHasBoolean(): " + exception.message
            }
        }
        // deviceUserUuid takes any text, with no UUID format check; a JSON null stores the text
        // "null".
        run {
            val key = SettingKey.DEVICE_USER_UUID
            try {
                if (json.has(key.value)) {
                    val value = json.getString(key.value)
                    settings.deviceUserUuid = value
                } else if (json.has(key.snakeValue)) {
                    val value = json.getString(key.snakeValue)
                    settings.deviceUserUuid = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
    }

    /**
     * Inline, so each lambda body is copied into firstPartSettings and assigns settings fields
     * directly. The try encloses the action call too, so an exception thrown inside the lambda is
     * swallowed just like a read failure. With neither key present, the else branch does nothing.
     */
    private inline fun JSONObject.doIfHasBoolean(settingKey: SettingKey, action: (Boolean) -> Unit) {
        try {
            when {
                this.has(settingKey.value) -> action(this.getBoolean(settingKey.value))
                this.has(settingKey.snakeValue) -> action(this.getBoolean(settingKey.snakeValue))
                else -> null
            }
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }
    }

    /**
     * Same lookup for strings: getString converts any non-null value to its text, so this helper
     * fails only when the read itself throws.
     */
    private inline fun JSONObject.doIfHasString(settingKey: SettingKey, action: (String) -> Unit) {
        try {
            when {
                this.has(settingKey.value) -> action(this.getString(settingKey.value))
                this.has(settingKey.snakeValue) -> action(this.getString(settingKey.snakeValue))
                else -> null
            }
        } catch (e: Exception) {
            "doIfHasString(): ${e.message}"
        }
    }

    /**
     * getInt truncates fractional numbers and parses numeric strings, so 9.99 and "9" both yield
     * 9.
     */
    private inline fun JSONObject.doIfHasInt(settingKey: SettingKey, action: (Int) -> Unit) {
        try {
            when {
                this.has(settingKey.value) -> action(this.getInt(settingKey.value))
                this.has(settingKey.snakeValue) -> action(this.getInt(settingKey.snakeValue))
                else -> null
            }
        } catch (e: Exception) {
            "doIfHasInt(): ${e.message}"
        }
    }

    /**
     * getDouble accepts integers and numeric strings, so 2 and "2" both yield 2.0.
     */
    private inline fun JSONObject.doIfHasDouble(settingKey: SettingKey, action: (Double) -> Unit) {
        try {
            when {
                this.has(settingKey.value) -> action(this.getDouble(settingKey.value))
                this.has(settingKey.snakeValue) -> action(this.getDouble(settingKey.snakeValue))
                else -> null
            }
        } catch (e: Exception) {
            "doIfHasDouble(): ${e.message}"
        }
    }

    /**
     * The comparison is exact and case-sensitive; thirdPartSettings trims and lowercases the
     * element first, so "Receipt " still matches "receipt".
     */
    private fun doIfEquals(string: String, type: String, action: () -> Unit) {
        if (string == type)
            action.invoke()
    }

    /**
     * The when is exhaustive over ExtractionEngine, so adding a constant to the enum stops this
     * from compiling until a word is chosen for it.
     */
    private fun getExtractionEngine(): String {
        return when (dataExtractionEngine) {
            ExtractionEngine.TortavikInApp -> "mobile"
            ExtractionEngine.TortavikCloudAPI -> "api"
            ExtractionEngine.None -> "none"
            null -> "none"
        }
    }

    // Applies every group of settings found in the JSON object to this instance.
    @Throws(JSONException::class)
    fun initWithJsonObject(json: JSONObject): TortavikLensSettings {

        // Runs the nine steps in this fixed order on this instance. Order matters for
        // documentTypes: secondPartSettings parses defaultSelectedDocumentType, may add it as a
        // fallback entry, and thirdPartSettings then replaces the whole list when an array is
        // present. No other field is assigned by more than one step.
        firstPartSettings(json, this)
        secondPartSettings(json, this)
        thirdPartSettings(json, this)
        fourPartSettings(json, this)
        fifthPartSettings(json, this)
        sixthPartSettings(json, this)
        seventhPartSettings(json, this)
        eighthPartSettings(json, this)
        ninthPartSettings(json, this)
        // Returning this allows a chained call such as
        // TortavikLensSettings().initWithJsonObject(json).
        return this
    }

    /**
     * The Throws annotation matches Android's JSONObject.put, which throws for a NaN or infinite
     * number, for example autoCaptureMarginRatio set to Double.NaN. Only camelCase keys are
     * written, the spelling every reader step tries first, so the result can be passed to
     * initWithJsonObject on another instance.
     */
    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject {
        // Inside apply the receiver is the new JSONObject, so every field is qualified with
        // this@TortavikLensSettings to read the settings rather than the JSON object. put with a
        // null value removes the mapping, so any nullable field that is null is absent from the
        // result instead of being written as JSON null. A fresh object is built on every call.
        return JSONObject().apply {
            put(SettingKey.ACCENT_COLOR.value, this@TortavikLensSettings.accentColor)
            put(SettingKey.ACCENT_DARK_COLOR.value, this@TortavikLensSettings.accentDarkColor)
            put(SettingKey.AFTER_SCAN_CLOSE_CAMERA_IS_ON.value, this@TortavikLensSettings.afterScanCloseCameraIsOn)
            put(SettingKey.ALERT_SHEET_STYLE_IS_ON.value, this@TortavikLensSettings.alertSheetStyleIsOn)
            put(SettingKey.ALLOW_SUBMIT_LOW_QUALITY_DOC_IS_ON.value, this@TortavikLensSettings.allowSubmitLowQualityDocsIsOn)
            put(SettingKey.ALLOW_SUBMIT_UNDETECTED_DOC_IS_ON.value, this@TortavikLensSettings.allowSubmitUndetectedDocsIsOn)
            put(SettingKey.ANY_DOCUMENT_TEMPLATE.value, this@TortavikLensSettings.anyDocumentTemplate)
            // A null anyDocumentType is written as "", and getType maps "" back to null, so that
            // case survives a round trip.
            put(SettingKey.ANY_DOCUMENT_TYPE.value, this@TortavikLensSettings.anyDocumentType?.key ?: "")
            put(SettingKey.APP_VERSION.value, this@TortavikLensSettings.appVersion)
            put(SettingKey.AUTO_CAPTURE_FRAME_CONFIDENCE.value, this@TortavikLensSettings.autoCaptureFrameConfidence)
            put(SettingKey.AUTO_CAPTURE_MARGIN_RATIO.value, this@TortavikLensSettings.autoCaptureMarginRatio)
            put(SettingKey.AUTO_CAPTURE_IS_ON.value, this@TortavikLensSettings.autoCaptureIsOn)
            put(SettingKey.AUTO_CAPTURE_OTHER_IS_ON.value, this@TortavikLensSettings.autoCaptureOtherIsOn)
            put(SettingKey.AUTO_CROP_BROWSER_IS_ON.value, this@TortavikLensSettings.autoCropBrowserIsOn)
            // autoCropGalleryIsOn is written here, but no reader step parses its key. The same
            // holds for autoRotateIsOn and autoSubmitDocumentOnCapture below, so after a round
            // trip the receiving instance keeps its own values for these three.
            put(SettingKey.AUTO_CROP_GALLERY_IS_ON.value, this@TortavikLensSettings.autoCropGalleryIsOn)
            put(SettingKey.AUTO_DELETE_AFTER_PROCESSING.value, this@TortavikLensSettings.autoDeleteAfterProcessing)
            put(SettingKey.AUTO_DELETE_LOCAL_RESOURCES_AFTER_PROCESSING.value, this@TortavikLensSettings.autoDeleteLocalResourcesAfterProcessing)
            put(SettingKey.AUTO_DOC_DETECTION_AND_CROP_IS_ON.value, this@TortavikLensSettings.autoDocDetectionAndCropIsOn)
            put(SettingKey.AUTO_LIGHT_DETECTION_IS_ON.value, this@TortavikLensSettings.autoLightDetectionIsOn)
            put(SettingKey.AUTO_ROTATE_IS_ON.value, this@TortavikLensSettings.autoRotateIsOn)
            put(SettingKey.AUTO_SKEW_CORRECTION_IS_ON.value, this@TortavikLensSettings.autoSkewCorrectionIsOn)
            put(SettingKey.AUTO_SUBMIT_DOCUMENT_ON_CAPTURE.value, this@TortavikLensSettings.autoSubmitDocumentOnCapture)
            put(SettingKey.AUTO_TAG_DEVICE_ID.value, this@TortavikLensSettings.autoTagDeviceId)
            put(SettingKey.AUTO_TAG_LENS_VERSION.value, this@TortavikLensSettings.autoTagLensVersion)
            put(SettingKey.AUTO_TAG_PLATFORM.value, this@TortavikLensSettings.autoTagPlatform)
            put(SettingKey.AUTO_TAG_SOURCE.value, this@TortavikLensSettings.autoTagSource)
            put(SettingKey.BACKGROUND_COLOR_CONFIRMATION.value, this@TortavikLensSettings.backgroundColorConfirmationScreen)
            put(SettingKey.BACKGROUND_DARK_COLOR_CONFIRMATION.value, this@TortavikLensSettings.backgroundDarkColorConfirmationScreen)
            put(SettingKey.BACK_UP_DOCS_TO_GALLERY.value, this@TortavikLensSettings.backupDocsToGallery)
            put(SettingKey.BARCODE_EXTRACTION_IS_ON.value, this@TortavikLensSettings.barcodeExtractionIsOn)
            put(SettingKey.BLUR_DETECTION_IN_AUTOCAPTURE_IS_ON.value, this@TortavikLensSettings.blurDetectionInAutocaptureIsOn)
            put(SettingKey.BLUR_DETECTION_IS_ON.value, this@TortavikLensSettings.blurDetectionIsOn)
            put(SettingKey.BOOST_MODE_IS_ON.value, this@TortavikLensSettings.boostModeIsOn)
            put(SettingKey.BOUNDING_BOXES_IS_ON.value, this@TortavikLensSettings.boundingBoxesIsOn)
            put(SettingKey.BRAND_IMAGE.value, this@TortavikLensSettings.brandImage)
            put(SettingKey.BROWSE_DOCUMENT_DETECTOR_IS_ON.value, this@TortavikLensSettings.browseDocumentDetectorIsOn)
            put(SettingKey.BROWSE_IS_ON.value, this@TortavikLensSettings.browseIsOn)
            put(SettingKey.BROWSE_OTHER_IS_ON.value, this@TortavikLensSettings.browseOtherIsOn)
            put(SettingKey.BUTTON_FONT.value, this@TortavikLensSettings.buttonFont)
            put(SettingKey.BUTTON_FONT_SIZE.value, this@TortavikLensSettings.buttonFontSize)
            put(SettingKey.BUTTON_FULL_WIDTH.value, this@TortavikLensSettings.buttonFullWidth)
            put(SettingKey.BUTTON_HEIGHT.value, this@TortavikLensSettings.buttonHeight)
            put(SettingKey.BUTTON_HORIZONTAL_PADDING.value, this@TortavikLensSettings.buttonHorizontalPadding)
            put(SettingKey.BUTTON_TOP_PADDING.value, this@TortavikLensSettings.buttonTopPadding)
            // The enum constant itself is stored. When the object is turned into text it is
            // written by its name, for example "Card", which secondPartSettings lowercases and
            // maps back.
            put(SettingKey.CAMERA_PROCESSING_MODE.value, this@TortavikLensSettings.cameraProcessingMode)
            // Unlike tags and documentTypes, categories is passed to JSONArray as it is, with no
            // [""] fallback.
            put(SettingKey.CATEGORIES.value, JSONArray(this@TortavikLensSettings.categories))
            put(SettingKey.CHECK_SEQUENCE_MODE.value, this@TortavikLensSettings.checkSequenceMode)
            put(SettingKey.CHECK_BACK_IS_ON.value, this@TortavikLensSettings.checksBackIsOn)
            put(SettingKey.CHECK_BACK_IS_REQUIRED.value, this@TortavikLensSettings.checksBackIsRequired)
            put(SettingKey.CLEAN_BORDER_IS_ON.value, this@TortavikLensSettings.cleanBorderIsOn)
            put(SettingKey.CLOSE_CAMERA_ON_SUBMIT.value, this@TortavikLensSettings.closeCameraOnSubmit)
            put(SettingKey.COMPUTE_IS_ON.value, this@TortavikLensSettings.computeIsOn)
            put(SettingKey.CONFIDENCE_DETAILS_IS_ON.value, this@TortavikLensSettings.confidenceDetailsIsOn)
            put(SettingKey.CREDIT_CARD_AUTO_CAPTURE_MODE.value, this@TortavikLensSettings.creditCardAutoCaptureMode)
            put(SettingKey.CREDIT_CARD_MARGIN_BOTTOM.value, this@TortavikLensSettings.creditCardMarginBottom)
            put(SettingKey.CREDIT_CARD_MARGIN_TOP.value, this@TortavikLensSettings.creditCardMarginTop)
            // Written as the text from getExtractionEngine, not as the enum constant, so the
            // reader's word table applies when it is parsed again.
            put(SettingKey.DATA_EXTRACTION_ENGINE.value, this@TortavikLensSettings.getExtractionEngine())
            put(SettingKey.DEFAULT_SELECTED_DOCUMENT_TYPE.value, this@TortavikLensSettings.defaultSelectedDocumentType)
            put(SettingKey.DETECT_BLUR_RESPONSE_IS_ON.value, this@TortavikLensSettings.detectBlurResponseIsOn)
            put(SettingKey.DEWARPING_IS_ON.value, this@TortavikLensSettings.dewarpingIsOn)
            put(SettingKey.DEVICE_USER_UUID.value, this@TortavikLensSettings.deviceUserUuid)
            put(SettingKey.DIALOG_LEFT_BUTTON_TEXT_COLOR.value, this@TortavikLensSettings.dialogLeftButtonTextColor)
            put(SettingKey.DIALOG_LEFT_BUTTON_TEXT_COLOR_DARK.value, this@TortavikLensSettings.dialogLeftButtonTextColorDark)
            put(SettingKey.DIALOG_MESSAGE_COLOR.value, this@TortavikLensSettings.dialogMessageColor)
            put(SettingKey.DIALOG_MESSAGE_COLOR_DARK.value, this@TortavikLensSettings.dialogMessageColorDark)
            put(SettingKey.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR.value, this@TortavikLensSettings.dialogRightButtonBackgroundColor)
            put(SettingKey.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR_DARK.value, this@TortavikLensSettings.dialogRightButtonBackgroundColorDark)
            put(SettingKey.DIALOG_RIGHT_BUTTON_TEXT_COLOR.value, this@TortavikLensSettings.dialogRightButtonTextColor)
            put(SettingKey.DIALOG_RIGHT_BUTTON_TEXT_COLOR_DARK.value, this@TortavikLensSettings.dialogRightButtonTextColorDark)
            put(SettingKey.DICTATE_IS_ON.value, this@TortavikLensSettings.dictateIsOn)
            put(SettingKey.DOC_DETECT_FILL_COLOR.value, this@TortavikLensSettings.docDetectFillUIColor)
            put(SettingKey.DOC_DETECT_FILL_COLOR_DARK.value, this@TortavikLensSettings.docDetectFillUIColorDark)
            put(SettingKey.DOC_DETECT_STROKE_COLOR.value, this@TortavikLensSettings.docDetectStrokeUIColor)
            put(SettingKey.DOC_DETECT_STROKE_COLOR_DARK.value, this@TortavikLensSettings.docDetectStrokeUIColorDark)
            // Without document types a single empty entry is written
            put(
                SettingKey.DOCUMENT_TYPES.value,
                JSONArray((this@TortavikLensSettings.documentTypes?.map { it.value } ?: arrayListOf("")).toTypedArray())
            )
            put(SettingKey.DOCUMENT_TYPES_TEXT_COLOR.value, this@TortavikLensSettings.documentTypesTextColor)
            put(SettingKey.DOCUMENT_TYPES_TEXT_COLOR_DARK.value, this@TortavikLensSettings.documentTypesTextColorDark)
            put(SettingKey.EMAIL_CC_DOMAIN.value, this@TortavikLensSettings.emailCCDomain)
            put(SettingKey.EMAIL_CC_IS_ON.value, this@TortavikLensSettings.emailCCIsOn)
            put(SettingKey.ENABLE_SCREENSHOTS.value, this@TortavikLensSettings.enableScreenshots)
            put(SettingKey.EXTERNAL_ID.value, this@TortavikLensSettings.externalId)
            put(SettingKey.FONT.value, this@TortavikLensSettings.font)
            put(SettingKey.FORCE_LANDSCAPE_IMAGE.value, this@TortavikLensSettings.forceLandscapeImage)
            put(SettingKey.FRAUD_DETECTION_IS_ON.value, this@TortavikLensSettings.fraudDetectionIsOn)
            put(SettingKey.GALLERY_DOCUMENT_DETECTOR_IS_ON.value, this@TortavikLensSettings.galleryDocumentDetectorIsOn)
            put(SettingKey.GALLERY_ICON.value, this@TortavikLensSettings.galleryIcon)
            put(SettingKey.GALLERY_IS_ON.value, this@TortavikLensSettings.galleryIsOn)
            put(SettingKey.GALLERY_MULTIPLE_SELECTION_IS_ON.value, this@TortavikLensSettings.galleryMultipleSelectionIsOn)
            put(SettingKey.GALLERY_OTHER_IS_ON.value, this@TortavikLensSettings.galleryOtherIsOn)
            put(SettingKey.GLARE_DETECTION_IS_ON.value, this@TortavikLensSettings.glareDetectionIsOn)
            put(SettingKey.HIGH_QUALITY_THUMBNAIL.value, this@TortavikLensSettings.highQualityThumbnail)
            put(SettingKey.GPU_IS_ON.value, this@TortavikLensSettings.gpuIsOn)
            put(SettingKey.IS_PRODUCTION.value, this@TortavikLensSettings.isProduction)
            put(SettingKey.IGNORE_REMOTE_SETTINGS.value, this@TortavikLensSettings.ignoreRemoteSettings)
            put(SettingKey.IS_REACT_NATIVE.value, this@TortavikLensSettings.isReactNative)
            put(SettingKey.IS_REIMBURSABLE.value, this@TortavikLensSettings.isReimbursableDefault)
            put(SettingKey.LOCATION_SERVICES_IS_ON.value, this@TortavikLensSettings.locationServicesIsOn)
            put(SettingKey.MANUAL_CROP_IS_ON.value, this@TortavikLensSettings.manualCropIsOn)
            put(SettingKey.MORE_MENU_IS_ON.value, this@TortavikLensSettings.moreMenuIsOn)
            put(SettingKey.MORE_SETTINGS_MENU_IS_ON.value, this@TortavikLensSettings.moreSettingsMenuIsOn)
            put(SettingKey.MULTIPLE_DOCUMENTS_IS_ON.value, this@TortavikLensSettings.multipleDocumentsIsOn)
            put(SettingKey.MULTIPLE_PAGES_CAPTURE_IS_ON.value, this@TortavikLensSettings.multiplePagesCaptureIsOn)
            put(SettingKey.NO_COMPRESS_ON_WIFI.value, this@TortavikLensSettings.noCompressOnWifi)
            put(SettingKey.NOTIFICATION_CHANNEL_NAME.value, this@TortavikLensSettings.notificationChannelName)
            put(SettingKey.OCR_REGEX.value, this@TortavikLensSettings.ocrRegex)
            put(SettingKey.OCR_VIEW_CORNER_RADIUS.value, this@TortavikLensSettings.ocrViewCornerRadius)
            put(SettingKey.OCR_VIEW_HEIGHT.value, this@TortavikLensSettings.ocrViewHeight)
            put(SettingKey.OCR_VIEW_WIDTH.value, this@TortavikLensSettings.ocrViewWidth)
            put(SettingKey.ORIGINAL_IMAGE_MAX_SIZE_IN_MB.value, this@TortavikLensSettings.originalImageMaxSizeInMB)
            put(SettingKey.PACKAGE_MAX_SCANS.value, this@TortavikLensSettings.packageMaxScans)
            put(SettingKey.PARSE_ADDRESS_IS_ON.value, this@TortavikLensSettings.parseAddressIsOn)
            put(SettingKey.PDF_FORMAT_IS_ON.value, this@TortavikLensSettings.pdfFormatIsOn)
            put(SettingKey.PDF_EDIT_IS_ON.value, this@TortavikLensSettings.pdfEditIsOn)
            put(SettingKey.PDF_MAX_SIZE_IN_MB.value, this@TortavikLensSettings.pdfMaxSizeInMB)
            put(SettingKey.PDF_PREVIEW_IS_ON.value, this@TortavikLensSettings.pdfPreviewIsOn)
            put(SettingKey.PRIMARY_COLOR.value, this@TortavikLensSettings.primaryColor)
            put(SettingKey.PRIMARY_DARK_COLOR.value, this@TortavikLensSettings.primaryDarkColor)
            put(SettingKey.RETURN_STITCHED_PDF.value, this@TortavikLensSettings.returnStitchedPDF)
            put(SettingKey.ROTATE_DOC_IS_ON.value, this@TortavikLensSettings.rotateDocIsOn)
            put(SettingKey.SAVE_LOGS_IS_ON.value, this@TortavikLensSettings.saveLogsIsOn)
            put(SettingKey.SECONDARY_COLOR.value, this@TortavikLensSettings.secondaryColor)
            put(SettingKey.SECONDARY_DARK_COLOR.value, this@TortavikLensSettings.secondaryDarkColor)
            put(SettingKey.SHARE_LOGS_IS_ON.value, this@TortavikLensSettings.shareLogsIsOn)
            put(SettingKey.SHOW_BROWSER_BUTTON.value, this@TortavikLensSettings.showBrowserButton)
            put(SettingKey.SHOW_DOCUMENT_TYPES.value, this@TortavikLensSettings.showDocumentTypes)
            put(SettingKey.SHOW_GUIDE_COUNTER.value, this@TortavikLensSettings.showGuideCounter)
            // The Fragment is stored as an object. A JSONObject passed straight back to
            // initWithJsonObject keeps it, but once turned into text and parsed again the value is
            // a string, which ninthPartSettings ignores.
            put(SettingKey.SHOW_INFO_BUTTON.value, this@TortavikLensSettings.showInfoButton)
            put(SettingKey.SHOW_LCD_NOT_ALLOWED.value, this@TortavikLensSettings.showLCDIsNotAllowed)
            put(SettingKey.SHOW_NO_DOCUMENT_DETECTED_WARNING.value, this@TortavikLensSettings.showNoDocumentDetectedWarning)
            put(SettingKey.SINGLE_SCAN_PACKAGES.value, this@TortavikLensSettings.singleScanPackages)
            put(SettingKey.SOFT_BINARIZATION_IS_ON.value, this@TortavikLensSettings.softBinarizationIsOn)
            put(SettingKey.SHOW_STITCH_COUNTER_NUMBER.value, this@TortavikLensSettings.showStitchCounterNumber)
            put(SettingKey.STITCH_IS_ON.value, this@TortavikLensSettings.stitchIsOn)
            // The nullable Float goes through put(String, Object); Android's put checks Number
            // values, so a NaN multiplier throws here as well.
            put(SettingKey.STITCHED_PDF_PIXEL_DENSITY_MULTIPLIER.value,
                this@TortavikLensSettings.stitchedPDFPixelDensityMultiplier)
            put(SettingKey.STITCH_OTHER_IS_ON.value, this@TortavikLensSettings.stitchOtherIsOn)
            put(SettingKey.STITCH_TITLE_IS_ON.value, this@TortavikLensSettings.stitchTitleIsOn)
            put(SettingKey.SUBMIT_BUTTON_BACKGROUND_COLOR.value, this@TortavikLensSettings.submitButtonBackgroundColor)
            put(SettingKey.SUBMIT_BUTTON_BACKGROUND_COLOR_DARK.value, this@TortavikLensSettings.submitButtonBackgroundColorDark)
            put(SettingKey.SUBMIT_BUTTON_BORDER_COLOR.value, this@TortavikLensSettings.submitButtonBorderColor)
            put(SettingKey.SUBMIT_BUTTON_BORDER_COLOR_DARK.value, this@TortavikLensSettings.submitButtonBorderColorDark)
            put(SettingKey.SUBMIT_BUTTON_CORNER_RADIUS.value, this@TortavikLensSettings.submitButtonCornerRadius)
            put(SettingKey.SUBMIT_BUTTON_FONT_COLOR.value, this@TortavikLensSettings.submitButtonFontColor)
            put(SettingKey.SUBMIT_BUTTON_FONT_COLOR_DARK.value, this@TortavikLensSettings.submitButtonFontColorDark)
            put(SettingKey.SUBMIT_WITHOUT_CLOSE.value, this@TortavikLensSettings.submitWithoutClose)
            put(SettingKey.SWITCH_CAMERA.value, this@TortavikLensSettings.switchCameraIsOn)
            put(
                SettingKey.TAGS.value,
                JSONArray((this@TortavikLensSettings.tags?.map { it } ?: arrayListOf("")).toTypedArray())
            )
            put(SettingKey.TEXT_FONT.value, this@TortavikLensSettings.textFont)
            put(SettingKey.TITLE_FONT.value, this@TortavikLensSettings.titleFont)
            put(SettingKey.TOOLBAR_ICONS_COLOR.value, this@TortavikLensSettings.toolbarIconsColor)
            put(SettingKey.TOOLBAR_ICONS_DARK_COLOR.value, this@TortavikLensSettings.toolbarIconsDarkColor)
            put(SettingKey.TRY_AGAIN_LIGHT_IS_ON.value, this@TortavikLensSettings.tryAgainLightIsOn)
            put(SettingKey.WEBHOOK_IS_ON.value, this@TortavikLensSettings.webhookIsOn)
            put(SettingKey.ZOOM_IS_ON.value, this@TortavikLensSettings.zoomIsOn)
        }
    }

    /**
     * The default for dataExtractionEngine is TortavikCloudAPI. None is a constant of this enum and
     * is distinct from a null reference.
     */
    enum class ExtractionEngine {
        /**
         * Each constant corresponds to one word in the JSON: TortavikCloudAPI to "api",
         * TortavikInApp to "mobile" and None to "none".
         */
        TortavikCloudAPI,
        TortavikInApp,
        None
    }

    /**
     * Held in creditCardAutoCaptureMode, which starts at Normal and is written by toJSONObject; no
     * reader step sets it from JSON.
     */
    enum class CreditCardAutoCaptureMode {
        Speed,
        Normal,
        Accuracy
    }

    /**
     * Parsed from the words "document" and "card" in secondPartSettings; any other word falls back
     * to Document.
     */
    enum class CameraProcessingMode {
        Document,
        Card
    }

    // Settings Keys
    enum class SettingKey(val snakeValue: String, val value: String) {
        /**
         * The constructor takes the snake_case text first and the camelCase text second. A new
         * entry written the other way round would make the readers treat the snake text as the
         * preferred key and make toJSONObject write it. CATEGORIES, FONT and TAGS use the same
         * text for both.
         */
        ACCENT_COLOR("accent_color", "accentColor"),
        ACCENT_DARK_COLOR("accent_dark_color", "accentDarkColor"),
        AFTER_SCAN_CLOSE_CAMERA_IS_ON(
            "after_scan_close_camera_is_on",
            "afterScanCloseCameraIsOn"
        ),
        ALERT_SHEET_STYLE_IS_ON("alert_sheet_style_is_on", "alertSheetStyleIsOn"),
        ALLOW_SUBMIT_LOW_QUALITY_DOC_IS_ON(
            "allow_submit_low_quality_docs_is_on",
            "allowSubmitLowQualityDocsIsOn"
        ),
        ALLOW_SUBMIT_UNDETECTED_DOC_IS_ON(
            "allow_submit_undetected_docs_is_on",
            "allowSubmitUndetectedDocsIsOn"
        ),
        ANY_DOCUMENT_TEMPLATE("any_document_template", "anyDocumentTemplate"),
        ANY_DOCUMENT_TYPE("any_document_type", "anyDocumentType"),
        APP_VERSION("app_version", "appVersion"),
        AUTO_CAPTURE_FRAME_CONFIDENCE(
            "auto_capture_frame_confidence",
            "autoCaptureFrameConfidence"
        ),
        AUTO_CAPTURE_MARGIN_RATIO("auto_capture_margin_ratio", "autoCaptureMarginRatio"),
        AUTO_CAPTURE_IS_ON("auto_capture_is_on", "autoCaptureIsOn"),
        AUTO_CAPTURE_OTHER_IS_ON("auto_capture_other_is_on", "autoCaptureOtherIsOn"),
        AUTO_CROP_BROWSER_IS_ON("auto_crop_browser_is_on", "autoCropBrowserIsOn"),
        AUTO_CROP_GALLERY_IS_ON("auto_crop_gallery_is_on", "autoCropGalleryIsOn"),
        AUTO_DELETE_AFTER_PROCESSING(
            "auto_delete_after_processing",
            "autoDeleteAfterProcessing"
        ),
        AUTO_DELETE_LOCAL_RESOURCES_AFTER_PROCESSING(
            "auto_delete_local_resources_after_processing",
            "autoDeleteLocalResourcesAfterProcessing"
        ),
        AUTO_DOC_DETECTION_AND_CROP_IS_ON(
            "auto_doc_detection_and_crop_is_on",
            "autoDocDetectionAndCropIsOn"
        ),
        AUTO_LIGHT_DETECTION_IS_ON("auto_light_detection_is_on", "autoLightDetectionIsOn"),
        AUTO_ROTATE_IS_ON("auto_rotate_is_on", "autoRotateIsOn"),
        AUTO_SKEW_CORRECTION_IS_ON("auto_skew_correction_is_on", "autoSkewCorrectionIsOn"),
        AUTO_SUBMIT_DOCUMENT_ON_CAPTURE(
            "auto_submit_document_on_capture",
            "autoSubmitDocumentOnCapture"
        ),
        AUTO_TAG_DEVICE_ID("auto_tag_device_id", "autoTagDeviceId"),
        AUTO_TAG_LENS_VERSION("auto_tag_lens_version", "autoTagLensVersion"),
        AUTO_TAG_PLATFORM("auto_tag_platform", "autoTagPlatform"),
        AUTO_TAG_SOURCE("auto_tag_source", "autoTagSource"),
        BACK_UP_DOCS_TO_GALLERY("backup_docs_to_gallery", "backupDocsToGallery"),
        BACKGROUND_COLOR_CONFIRMATION(
            "background_color_confirmation_screen",
            "backgroundColorConfirmationScreen"
        ),
        BACKGROUND_DARK_COLOR_CONFIRMATION(
            "background_dark_color_confirmation_screen",
            "backgroundDarkColorConfirmationScreen"
        ),
        BARCODE_EXTRACTION_IS_ON("barcode_extraction_is_on", "barcodeExtractionIsOn"),
        BLUR_DETECTION_IN_AUTOCAPTURE_IS_ON(
            "blur_detection_in_autocapture_is_on",
            "blurDetectionInAutocaptureIsOn"
        ),
        BLUR_DETECTION_IS_ON("blur_detection_is_on", "blurDetectionIsOn"),
        BOOST_MODE_IS_ON("boost_mode_is_on", "boostModeIsOn"),
        BOUNDING_BOXES_IS_ON("bounding_boxes_is_on", "boundingBoxesIsOn"),
        BRAND_IMAGE("brand_image", "brandImage"),
        BROWSE_DOCUMENT_DETECTOR_IS_ON(
            "browse_document_detector_is_on",
            "browseDocumentDetectorIsOn"
        ),
        BROWSE_IS_ON("browse_is_on", "browseIsOn"),
        BROWSE_OTHER_IS_ON("browse_other_is_on", "browseOtherIsOn"),
        BUTTON_FONT("button_font", "buttonFont"),
        BUTTON_FONT_SIZE("button_font_size", "buttonFontSize"),
        BUTTON_FULL_WIDTH("button_full_width", "buttonFullWidth"),
        BUTTON_HORIZONTAL_PADDING(
            "button_horizontal_padding",
            "buttonHorizontalPadding"
        ),
        BUTTON_TOP_PADDING("button_top_padding", "buttonTopPadding"),
        BUTTON_HEIGHT("button_height", "buttonHeight"),
        CAMERA_PROCESSING_MODE("camera_processing_mode", "cameraProcessingMode"),
        CATEGORIES("categories", "categories"),
        CHECK_SEQUENCE_MODE("check_sequence_mode", "checkSequenceMode"),
        CHECK_BACK_IS_ON("checks_back_is_on", "checksBackIsOn"),
        CHECK_BACK_IS_REQUIRED("checks_back_is_required", "checksBackIsRequired"),
        CLEAN_BORDER_IS_ON("clean_border_is_on", "cleanBorderIsOn"),
        CLOSE_CAMERA_ON_SUBMIT(
            "close_camera_on_submit",
            "closeCameraOnSubmit"
        ),
        COMPUTE_IS_ON("compute_is_on", "computeIsOn"),
        CONFIDENCE_DETAILS_IS_ON("confidence_details_is_on", "confidenceDetailsIsOn"),
        CREDIT_CARD_AUTO_CAPTURE_MODE(
            "credit_card_auto_capture_mode",
            "creditCardAutoCaptureMode"
        ),
        CREDIT_CARD_DETECT_CARD_CVC(
            "credit_card_detect_card_cvc",
            "creditCardDetectCardCVC"
        ),
        CREDIT_CARD_DETECT_CARD_DATE(
            "credit_card_detect_card_date",
            "creditCardDetectCardDate"
        ),
        CREDIT_CARD_DETECT_CARD_HOLDER_NAME(
            "credit_card_detect_card_holder_name",
            "creditCardDetectCardHolderName"
        ),
        CREDIT_CARD_DETECT_CARD_NUMBER(
            "credit_card_detect_card_number",
            "creditCardDetectCardNumber"
        ),
        CREDIT_CARD_MARGIN_BOTTOM(
            "credit_card_margin_bottom",
            "creditCardMarginBottom"
        ),
        CREDIT_CARD_MARGIN_TOP(
            "credit_card_margin_top",
            "creditCardMarginTop"
        ),
        DATA_EXTRACTION_ENGINE("data_extraction_engine", "dataExtractionEngine"),
        DEFAULT_SELECTED_DOCUMENT_TYPE(
            "default_selected_document_type",
            "defaultSelectedDocumentType"
        ),
        DETECT_BLUR_RESPONSE_IS_ON("detect_blur_response_is_on", "detectBlurResponseIsOn"),
        DEWARPING_IS_ON("dewarping_is_on", "dewarpingIsOn"),
        DEVICE_USER_UUID("device_user_uuid", "deviceUserUuid"),
        DIALOG_LEFT_BUTTON_TEXT_COLOR(
            "dialog_left_button_text_color",
            "dialogLeftButtonTextColor"
        ),
        DIALOG_LEFT_BUTTON_TEXT_COLOR_DARK(
            "dialog_left_button_text_color_dark",
            "dialogLeftButtonTextColorDark"
        ),
        DIALOG_MESSAGE_COLOR("dialog_message_color", "dialogMessageColor"),
        DIALOG_MESSAGE_COLOR_DARK(
            "dialog_message_color_dark",
            "dialogMessageColorDark"
        ),
        DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR(
            "dialog_right_button_background_color",
            "dialogRightButtonBackgroundColor"
        ),
        DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR_DARK(
            "dialog_right_button_background_color_dark",
            "dialogRightButtonBackgroundColorDark"
        ),
        DIALOG_RIGHT_BUTTON_TEXT_COLOR(
            "dialog_right_button_text_color",
            "dialogRightButtonTextColor"
        ),
        DIALOG_RIGHT_BUTTON_TEXT_COLOR_DARK(
            "dialog_right_button_text_color_dark",
            "dialogRightButtonTextColorDark"
        ),
        DICTATE_IS_ON("dictate_is_on", "dictateIsOn"),
        DOC_DETECT_FILL_COLOR("doc_detect_fill_ui_color", "docDetectFillUIColor"),
        DOC_DETECT_FILL_COLOR_DARK("doc_detect_fill_ui_color_dark", "docDetectFillUIColorDark"),
        DOC_DETECT_STROKE_COLOR("doc_detect_stroke_ui_color", "docDetectStrokeUIColor"),
        DOC_DETECT_STROKE_COLOR_DARK("doc_detect_stroke_ui_color_dark", "docDetectStrokeUIColorDark"),
        DOCUMENT_TYPES("document_types", "documentTypes"),
        DOCUMENT_TYPES_TEXT_COLOR("document_types_text_color", "documentTypesTextColor"),
        DOCUMENT_TYPES_TEXT_COLOR_DARK(
            "document_types_text_color_dark",
            "documentTypesTextColorDark"
        ),
        EMAIL_CC_DOMAIN("email_cc_domain", "emailCCDomain"),
        EMAIL_CC_IS_ON("email_cc_is_on", "emailCCIsOn"),
        ENABLE_SCREENSHOTS("enable_screenshots", "enableScreenshots"),
        EXTERNAL_ID("external_id", "externalId"),
        FONT("font", "font"),
        FORCE_LANDSCAPE_IMAGE("force_landscape_image", "forceLandscapeImage"),
        FRAUD_DETECTION_IS_ON("fraud_detection_is_on", "fraudDetectionIsOn"),
        GALLERY_DOCUMENT_DETECTOR_IS_ON(
            "gallery_document_detector_is_on",
            "galleryDocumentDetectorIsOn"
        ),
        GALLERY_ICON("gallery_icon", "galleryIcon"),
        GALLERY_IS_ON("gallery_is_on", "galleryIsOn"),
        GALLERY_MULTIPLE_SELECTION_IS_ON(
            "gallery_multiple_selection_is_on",
            "galleryMultipleSelectionIsOn"
        ),
        GALLERY_OTHER_IS_ON("gallery_other_is_on", "galleryOtherIsOn"),
        GLARE_DETECTION_IS_ON("glare_detection_is_on", "glareDetectionIsOn"),
        HIGH_QUALITY_THUMBNAIL(
            "high_quality_thumbnail",
            "highQualityThumbnail"
        ),
        GPU_IS_ON("gpu_is_on", "gpuIsOn"),
        IS_PRODUCTION("is_production", "isProduction"),
        IGNORE_REMOTE_SETTINGS("ignore_remote_settings", "ignoreRemoteSettings"),
        IS_REACT_NATIVE("is_react_native", "isReactNative"),
        IS_REIMBURSABLE("is_reimbursable_default", "isReimbursableDefault"),
        LOCATION_SERVICES_IS_ON("location_services_is_on", "locationServicesIsOn"),
        MANUAL_CROP_IS_ON("manual_crop_is_on", "manualCropIsOn"),
        MORE_MENU_IS_ON("more_menu_is_on", "moreMenuIsOn"),
        MORE_SETTINGS_MENU_IS_ON("more_settings_menu_is_on", "moreSettingsMenuIsOn"),
        MULTIPLE_DOCUMENTS_IS_ON("multiple_documents_is_on", "multipleDocumentsIsOn"),
        MULTIPLE_PAGES_CAPTURE_IS_ON(
            "multiple_pages_capture_is_on",
            "multiplePagesCaptureIsOn"
        ),
        NO_COMPRESS_ON_WIFI("no_compress_on_wifi", "noCompressOnWifi"),
        NOTIFICATION_CHANNEL_NAME(
            "notification_channel_name",
            "notificationChannelName"
        ),
        OCR_REGEX("ocr_regex", "ocrRegex"),
        OCR_VIEW_CORNER_RADIUS(
            "ocr_view_corner_radius",
            "ocrViewCornerRadius"
        ),
        OCR_VIEW_HEIGHT("ocr_view_height", "ocrViewHeight"),
        OCR_VIEW_WIDTH("ocr_view_width", "ocrViewWidth"),
        ORIGINAL_IMAGE_MAX_SIZE_IN_MB(
            "original_image_max_size_in_mb",
            "originalImageMaxSizeInMB"
        ),
        PACKAGE_MAX_SCANS("package_max_scans", "packageMaxScans"),
        PARSE_ADDRESS_IS_ON("parse_address_is_on", "parseAddressIsOn"),
        PDF_FORMAT_IS_ON("pdf_format_is_on", "pdfFormatIsOn"),
        PDF_EDIT_IS_ON("pdf_edit_is_on", "pdfEditIsOn"),
        PDF_MAX_SIZE_IN_MB("pdf_max_size_in_mb", "pdfMaxSizeInMB"),
        PDF_PREVIEW_IS_ON("pdf_preview_is_on", "pdfPreviewIsOn"),
        PRIMARY_COLOR("primary_color", "primaryColor"),
        PRIMARY_DARK_COLOR("primary_dark_color", "primaryDarkColor"),
        RETURN_STITCHED_PDF("return_stitched_pdf", "returnStitchedPDF"),
        ROTATE_DOC_IS_ON("rotate_doc_is_on", "rotateDocIsOn"),
        SAVE_LOGS_IS_ON("save_logs_is_on", "saveLogsIsOn"),
        SECONDARY_COLOR("secondary_color", "secondaryColor"),
        SECONDARY_DARK_COLOR("secondary_dark_color", "secondaryDarkColor"),
        SHARE_LOGS_IS_ON("share_logs_is_on", "shareLogsIsOn"),
        SHOW_BROWSER_BUTTON("show_browser_button", "showBrowserButton"),
        SHOW_DOCUMENT_TYPES("show_document_types", "showDocumentTypes"),
        SHOW_GUIDE_COUNTER("show_guide_counter", "showGuideCounter"),
        SHOW_INFO_BUTTON("show_info_button", "showInfoButton"),
        SHOW_LCD_NOT_ALLOWED("show_lcd_is_not_allowed", "showLCDIsNotAllowed"),
        SHOW_NO_DOCUMENT_DETECTED_WARNING(
            "show_no_document_detected_warning",
            "showNoDocumentDetectedWarning"
        ),
        SHOW_STITCH_COUNTER_NUMBER(
            "show_stitch_counter_number",
            "showStitchCounterNumber"
        ),
        SINGLE_SCAN_PACKAGES("single_scan_packages", "singleScanPackages"),
        SOFT_BINARIZATION_IS_ON("soft_binarization_is_on", "softBinarizationIsOn"),
        STITCH_IS_ON("stitch_is_on", "stitchIsOn"),
        STITCHED_PDF_PIXEL_DENSITY_MULTIPLIER(
            "stitched_pdf_pixel_density_multiplier",
            "stitchedPDFPixelDensityMultiplier"
        ),
        STITCH_OTHER_IS_ON("stitch_other_is_on", "stitchOtherIsOn"),
        STITCH_TITLE_IS_ON("stitch_title_is_on", "stitchTitleIsOn"),
        SUBMIT_BUTTON_BACKGROUND_COLOR(
            "submit_button_background_color",
            "submitButtonBackgroundColor"
        ),
        SUBMIT_BUTTON_BACKGROUND_COLOR_DARK(
            "submit_button_background_color_dark",
            "submitButtonBackgroundColorDark"
        ),
        SUBMIT_BUTTON_BORDER_COLOR(
            "submit_button_border_color",
            "submitButtonBorderColor"
        ),
        SUBMIT_BUTTON_BORDER_COLOR_DARK(
            "submit_button_border_color_dark",
            "submitButtonBorderColorDark"
        ),
        SUBMIT_BUTTON_CORNER_RADIUS(
            "submit_button_corner_radius",
            "submitButtonCornerRadius"
        ),
        SUBMIT_BUTTON_FONT_COLOR("submit_button_font_color", "submitButtonFontColor"),
        SUBMIT_BUTTON_FONT_COLOR_DARK(
            "submit_button_font_color_dark",
            "submitButtonFontColorDark"
        ),
        SUBMIT_WITHOUT_CLOSE("submit_without_close", "submitWithoutClose"),
        SWITCH_CAMERA("switch_camera_is_on", "switchCameraIsOn"),
        TAGS("tags", "tags"),
        TEXT_FONT("text_font", "textFont"),
        TITLE_FONT("title_font", "titleFont"),
        TOOLBAR_ICONS_COLOR("toolbar_icons_color", "toolbarIconsColor"),
        TOOLBAR_ICONS_DARK_COLOR("toolbar_icons_color_dark", "toolbarIconsDarkColor"),
        TRY_AGAIN_LIGHT_IS_ON("try_again_light_is_on", "tryAgainLightIsOn"),
        USES_ALTERNATIVE_OCR_MODEL("uses_alternative_ocr_model", "usesAlternativeOCRModel"),
        WEBHOOK_IS_ON("webhook_is_on", "webhookIsOn"),
        ZOOM_IS_ON("zoom_is_on", "zoomIsOn")
    }

    /**
     * The private constructor limits subclasses to the objects nested here. Each is a singleton,
     * so the values getType returns can be compared by identity.
     */
    sealed class AnyDocumentType private constructor() {

        object IneType : AnyDocumentType() {
            override val key: String = "ine"

        }

        object PassportType : AnyDocumentType() {
            override val key: String = "passport"

        }

        object ColombianIdType : AnyDocumentType() {
            override val key: String = "colombian_id"

        }

        object DriverLicenseType : AnyDocumentType() {
            override val key: String = "driver_license"

        }

        object HealthCareType : AnyDocumentType() {
            override val key: String = "health_care"

        }

        /**
         * key is both the text getType matches and what toJSONObject writes for anyDocumentType,
         * so changing an object's key changes accepted input and produced output together.
         */
        abstract val key: String

        companion object {
            /**
             * Matches the whole string exactly and is case-sensitive. "Passport", " passport" and
             * "" all return null, as does any key not listed, so callers must handle null. When a
             * new AnyDocumentType object is added, it needs a branch here too or its key will also
             * map to null.
             */
            fun getType(type: String): AnyDocumentType? {
                return when (type) {
                    IneType.key -> IneType
                    PassportType.key -> PassportType
                    ColombianIdType.key -> ColombianIdType
                    DriverLicenseType.key -> DriverLicenseType
                    HealthCareType.key -> HealthCareType
                    else -> null
                }
            }
        }
    }

    /**
     * This is a nested enum whose name happens to be Companion, not a companion object. Its values
     * are reached as TortavikLensSettings.Companion.BOTTOM_SHEET. An unnamed `companion object`
     * added to this class would take the same name and clash with it.
     */
    enum class Companion {
        FULL_SCREEN_DIALOG, BOTTOM_SHEET, ONLY_FOR_BOTTOM_SHEET
    }
}
