package com.tortavik.lens.helpers

import androidx.fragment.app.Fragment

import com.tortavik.lens.helpers.models.Category
import com.tortavik.lens.helpers.models.CustomerProject
import com.tortavik.lens.helpers.models.Job
import com.tortavik.lens.helpers.models.Tag

import org.json.JSONObject

class TortavikLensSettings {

    private var isProduction = true
    var accentColor: String = "#005AC1"
    var primaryColor: String = "#005AC1"
    var secondaryColor: String = "#DBE2F9"
    var primaryDarkColor: String = "#ADC6FF"
    var accentDarkColor: String = "#DBE2F9"
    var secondaryDarkColor: String = "#3F4759"
    private var buttonFont: String = ""
    var titleFont: String = ""
    private var textFont: String = ""
    var showBrowserButton: Boolean = false
    var singleScanPackages: Boolean = false
    private var autoCropBrowserIsOn: Boolean = false
    private var switchCameraIsOn: Boolean = false
    var browseIsOn: Boolean = true
    var galleryMultipleSelectionIsOn: Boolean = false
    var fraudDetectionIsOn: Boolean = false
    var appVersion: String? = null
    var dictateIsOn: Boolean = true
    var zoomIsOn: Boolean = true
    var softBinarizationIsOn: Boolean = false
    var shareLogsIsOn: Boolean = false
    var showLCDIsNotAllowed: Boolean = false
    var showGuideCounter: Int = 0
    var externalId: String = ""
    var boundingBoxesIsOn: Boolean = false
    var cleanBorderIsOn: Boolean = false
    var pdfPreviewIsOn: Boolean = false
    var stitchOtherIsOn: Boolean = false
    var galleryOtherIsOn: Boolean = true
    var browseOtherIsOn: Boolean = false
    var costCodes: List<Job>? = null
    var tags: ArrayList<String>? = null
    var categories: ArrayList<String>? = null
    var customers: List<CustomerProject>? = null
    var category: Category? = null
    var costCode: Job? = null
    var customer: CustomerProject? = null
    var categoriesList: List<Category>? = null
    var tagsSelected: List<String>? = null
    var dewarpingIsOn: Boolean = false
    var showInfoButton: Fragment? = null
    var autoRotateIsOn: Boolean = false
    var checkSequenceMode: Boolean = false
    var autoCaptureMarginRatio: Double = 0.0
    var highQualityThumbnail: Boolean = false
    var moreMenuIsOn: Boolean = true
    var pdfFormatIsOn: Boolean = true
    var pdfEditIsOn: Boolean = true
    var ignoreRemoteSettings: Boolean = false
    var alertSheetStyleIsOn: Boolean = true
    var afterScanCloseCameraIsOn: Boolean = true
    var brandImage: Int? = null
    var autoCaptureOtherIsOn: Boolean = true
    var defaultSelectedDocumentType: DocumentType? = null
    var whatsappClientStarted: Boolean = false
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
    var creditCardMarginTop: Int = 100

    var creditCardMarginBottom: Int = 0
    var cameraProcessingMode: CameraProcessingMode = CameraProcessingMode.Document
    var creditCardAutoCaptureMode: CreditCardAutoCaptureMode = CreditCardAutoCaptureMode.Normal
    var creditCardDetectCardHolderName: Boolean = true
    var creditCardDetectCardDate: Boolean = true
    var creditCardDetectCardCVC: Boolean = true
    var creditCardDetectCardNumber: Boolean = true
    /**
     * This is nullable even though it has a default, so readers must handle null if a caller
     * clears it.
     */
    var originalImageMaxSizeInMB: Float? = 2.5f
    /**
     * Nullable with a non-null default, like the size limit above.
     */
    var stitchedPDFPixelDensityMultiplier: Float? = 2.0f
    /**
     * Nullable with a default of 5, so code that reads it must handle null.
     */
    var packageMaxScans: Int? = 5
    var manualCropIsOn: Boolean = true
    var receiptId: String = ""
    var glareDetectionIsOn: Boolean = true

    /**
     * The type is inferred from the default as ExtractionEngine, so only the constants of that
     * enum can be assigned.
     */
    var dataExtractionEngine = ExtractionEngine.TortavikCloudAPI
    var ocrRegex: String? = null
    var anyDocumentType: AnyDocumentType? = null
    var anyDocumentTemplate: String = ""

    /**
     * The light and dark variants share the same default value (see docDetectFillUIColorDark).
     */
    var docDetectFillUIColor: String = "#9653BF8A"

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
    var deviceUserUuid: String = ""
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
     * The default is taken from the key's own value, so changing that SettingKey string also
     * changes the default channel name.
     */
    var notificationChannelName: String = SettingKey.NOTIFICATION_CHANNEL_NAME.value
    /**
     * The three OCR view sizes are nullable with non-null defaults, so readers must handle null.
     */
    var ocrViewCornerRadius: Int? = 20
    var ocrViewHeight: Int? = 8
    var ocrViewWidth: Int? = 85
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
     * Copies one group of keys from json into the settings argument, not into this instance. A key
     * that is absent leaves its field unchanged, so the defaults declared above, or values set
     * earlier, survive a partial JSON object. Because settings is of this same class, private
     * fields such as autoCropBrowserIsOn can be written here.
     */
    private fun eighthPartSettings(json: JSONObject, settings: TortavikLensSettings) {

        // Each key is read by its value first, then by its snake-case value.
        val documentTypesTextColorKey = SettingKey.DOCUMENT_TYPES_TEXT_COLOR
        // Each key has its own try block, so a bad value for one key skips only that key and the
        // keys after it are still read.
        try {
            // When both spellings are present, the first one wins and the snake-case key is never
            // read.
            if (json.has(documentTypesTextColorKey.value)) {
                // The field is assigned only after the read returns, so a read that throws leaves
                // the previous value in place.
                settings.documentTypesTextColor = json.getString(documentTypesTextColorKey.value)
            } else if (json.has(documentTypesTextColorKey.snakeValue)) {
                settings.documentTypesTextColor = json.getString(documentTypesTextColorKey.snakeValue)
            }
        } catch (e: Exception) {
            // e.message can be null, and appending it then adds the text "null".
            val message = e.message
            // The message is built but not logged.
            StringBuilder().append("doIfHasString(): ").append(message)
        }

        val barcodeExtractionKey = SettingKey.BARCODE_EXTRACTION_IS_ON
        try {
            if (json.has(barcodeExtractionKey.value)) {
                // getBoolean also accepts the strings "true" and "false" in any letter case. A
                // number or any other string throws, and the field keeps its old value.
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
                // autoCropBrowserIsOn is private, and in this file only these assignments change
                // it.
                settings.autoCropBrowserIsOn = json.getBoolean(autoCropBrowserKey.value)
            } else if (json.has(autoCropBrowserKey.snakeValue)) {
                settings.autoCropBrowserIsOn = json.getBoolean(autoCropBrowserKey.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            StringBuilder().append("doIfHasBoolean(): ").append(message)
        }

        val checkBackRequiredKey = SettingKey.CHECK_BACK_IS_REQUIRED
        try {
            if (json.has(checkBackRequiredKey.value)) {
                // The key is named CHECK_BACK_IS_REQUIRED but it fills checksBackIsRequired, so
                // searching for the field name will not find the key.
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

        val autoDeleteLocalResourcesKey = SettingKey.AUTO_DELETE_LOCAL_RESOURCES_AFTER_PROCESSING
        try {
            if (json.has(autoDeleteLocalResourcesKey.value)) {
                // The default is true, so JSON can only turn this off or confirm it.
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

    /**
     * Runs action only when the two strings are equal by ==, which is case-sensitive. Otherwise
     * nothing runs, and nothing is returned either way.
     */
    private fun doIfEquals(string: String, type: String, action: () -> Unit) {
        if (string == type)
            action.invoke()
    }

    /**
     * The default for dataExtractionEngine is TortavikCloudAPI. None is a constant of this enum and
     * is distinct from a null reference.
     */
    enum class ExtractionEngine {
        TortavikCloudAPI,
        TortavikInApp,
        None
    }

    /**
     * creditCardAutoCaptureMode starts as Normal, the middle constant.
     */
    enum class CreditCardAutoCaptureMode {
        Speed,
        Normal,
        Accuracy
    }

    /**
     * cameraProcessingMode starts as Document.
     */
    enum class CameraProcessingMode {
        Document,
        Card
    }
}
