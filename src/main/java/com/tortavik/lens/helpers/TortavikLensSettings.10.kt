package com.tortavik.lens.helpers

import com.tortavik.lens.helpers.models.Category
import com.tortavik.lens.helpers.models.CustomerProject
import com.tortavik.lens.helpers.models.Job
import com.tortavik.lens.helpers.models.Tag

/**
 * A plain mutable holder in which every property has a default, so a no-argument instance is
 * usable as is.
 */
class TortavikLensSettings {

    enum class ExtractionEngine {
        TortavikCloudAPI,
        TortavikInApp,
        None
    }

    enum class CameraProcessingMode {
        Document,
        Card
    }

    enum class CreditCardAutoCaptureMode {
        Speed,
        Normal, // Default
        Accuracy
    }

    /**
     * Each key carries its camelCase string separately from the constant name, and lookups by
     * string go through value.
     */
    enum class SettingKey(val value: String) {
        ICON_COLOR("iconColor"),
        CROP_BACKGROUND_COLOR("cropBackgroundColor"),

        // Notification channel name
        NOTIFICATION_CHANNEL_NAME("notificationChannelName"),
    }

    var ignoreRemoteSettings = false

    var documentTypes: ArrayList<DocumentType>? = null

    var returnStitchedPDF: Boolean = false
    var emailCCDomain: String = "cc-mail.example"
    var emailCCIsOn: Boolean = true
    /**
     * Nullable but starts as an empty string rather than null, so readers should treat both as
     * unset.
     */
    var externalId: String? = ""
    var receiptId: String? = null
    var deviceUserUuid: String? = ""


    /**
     * Defaults to the key's own string, so the channel name reads "notificationChannelName" until
     * a caller assigns one.
     */
    var notificationChannelName: String = SettingKey.NOTIFICATION_CHANNEL_NAME.value
    var pdfMaxSizeInMB: Int = 0
    var pdfPreviewIsOn: Boolean = true


    // Flag for react native
    var isReactNative : Boolean = false

    // Data extraction engine used for captured documents
    var dataExtractionEngine: ExtractionEngine? = ExtractionEngine.TortavikCloudAPI

    // Category flags
    var categoriesList: List<Category>? = null
    var category: Category? = null

    //Buttons config


    var buttonHorizontalPadding = 16

    // Tag flags
    var coreTags: List<Tag>? = null

    // UI customization
    var categories: ArrayList<String>? = null
    var notes: String? = null

    var isReimbursableDefault = false

    // Display customization
    var ocrViewWidth: Int? = null
    var ocrViewHeight: Int? = null
    var ocrViewCornerRadius: Int? = null

    var floatMenu = true

    var cameraProcessingMode = CameraProcessingMode.Document

    var browseDocumentDetectorIsOn = true

    var galleryDocumentDetectorIsOn = true

    /**
     * Starts on the value the enum marks as the default.
     */
    var creditCardAutoCaptureMode = CreditCardAutoCaptureMode.Normal

    var creditCardDetectCardDate = true
    var creditCardDetectCardHolderName = true

    var creditCardDetectCardCVC = true


    var creditCardDetectCardNumber = true


    /**
     * Starts as an empty string rather than null, like buttonFont, even though null is allowed.
     */
    var font: String? = ""


    var buttonFont: String? = ""

    var buttonFontSize = 16

    var buttonTopPadding = 16

    var buttonHeight = 40


    var creditCardMarginTop = 100


    var creditCardMarginBottom = 0


    /**
     * Nullable, so callers can clear it to null instead of keeping the starting value of 10.
     */
    var packageMaxScans: Int? = 10


    var isProduction: Boolean = false


    var enableScreenshots = true

    // Capture and processing flags
    var autoSkewCorrectionIsOn = false
    var autoSubmitDocumentOnCapture = false
    var barcodeExtractionIsOn = false
    var blurDetectionInAutocaptureIsOn = false
    var blurDetectionIsOn = true
    var boostModeIsOn = false
    var boundingBoxesIsOn = false
    var checkSequenceMode = false
    var checksBackIsOn = false
    var checksBackIsRequired = false
    var cleanBorderIsOn = false
    var closeCameraOnSubmit = true
    var computeIsOn = true
    var confidenceDetailsIsOn = false
    var detectBlurResponseIsOn = false
    var dewarpingIsOn = false
    var dictateIsOn = true
    var forceLandscapeImage = false
    var fraudDetectionIsOn = false
    var glareDetectionIsOn = true
    var gpuIsOn = true
    var highQualityThumbnail = false
    var locationServicesIsOn = false
    var manualCropIsOn = true
    var multipleDocumentsIsOn = true
    var multiplePagesCaptureIsOn = true
    var noCompressOnWifi = false
    var parseAddressIsOn = false
    var pdfEditIsOn = false
    var pdfFormatIsOn = false
    var ocrRegex: String? = null
    var originalImageMaxSizeInMB: Float? = null
    var awsRegion: String? = null

    // Auto tag flags
    var autoTagDeviceId = false
    var autoTagLensVersion = false
    var autoTagPlatform = false
    var autoTagSource = false

    // Browse and gallery flags
    var backupDocsToGallery = true
    var browseIsOn = true
    var browseOtherIsOn = false
    var galleryIcon = false
    var galleryIsOn = true
    var galleryMultipleSelectionIsOn = false
    var galleryOtherIsOn = true
    var moreMenuIsOn = true
    var moreSettingsMenuIsOn = true

    // Job, customer and document type selection
    var costCode: Job? = null
    var costCodes: List<Job>? = null
    var customer: CustomerProject? = null
    var customers: List<CustomerProject>? = null
    var defaultSelectedDocumentType: DocumentType? = null

    // Colors and branding
    var brandImage: Int? = null
    var buttonFullWidth = false
    var primaryColor: String? = null
    var primaryDarkColor: String? = null
    /**
     * The light and dark variants start with the same color, so setting only one leaves the other
     * at this default.
     */
    var backgroundColorConfirmationScreen: String? = "#000000"
    var backgroundDarkColorConfirmationScreen: String? = "#000000"
    var dialogLeftButtonTextColor: String? = null
    var dialogLeftButtonTextColorDark: String? = null
    var dialogMessageColor: String? = null
    var dialogMessageColorDark: String? = null
    var dialogRightButtonBackgroundColor: String? = null
    var dialogRightButtonBackgroundColorDark: String? = null
    var dialogRightButtonTextColor: String? = null
    var dialogRightButtonTextColorDark: String? = null
    /**
     * The fill starts with the same value for light and dark, unlike the stroke below, which
     * starts as null.
     */
    var docDetectFillUIColor: String? = "#9653BF8A"
    var docDetectFillUIColorDark: String? = "#9653BF8A"
    var docDetectStrokeUIColor: String? = null
    var docDetectStrokeUIColorDark: String? = null
    var documentTypesTextColor: String? = null
    var documentTypesTextColorDark: String? = null
}
