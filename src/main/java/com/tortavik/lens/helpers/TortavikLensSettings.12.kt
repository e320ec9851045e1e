package com.tortavik.lens.helpers

import androidx.fragment.app.Fragment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the scanner's capture, upload and appearance options with their defaults. toJSONObject
 * turns them into one JSON object keyed by SettingKey values. A null field counts as unset: it is
 * left out of the JSON, or replaced by an empty value where toJSONObject gives a fallback.
 */
class TortavikLensSettings() {
    private var isProduction = true
    private var autoDocDetectionAndCropIsOn = true
    private var forceLandscapeImage = false
    private var autoSubmitDocumentOnCapture = false
    private var buttonFullWidth = false
    private var buttonTopPadding = 16
    /**
     * Handed to JSONArray as it stands. Unlike tags and documentTypes, no empty-string fallback is
     * applied, so null is not turned into [""].
     */
    private var categories: ArrayList<String>? = null
    private var closeCameraOnSubmit = true
    private var creditCardAutoCaptureMode = CreditCardAutoCaptureMode.Normal
    private var creditCardMarginBottom = 0
    /**
     * An empty list is not null, so it serializes as [] rather than the single empty entry written
     * for null. For example, [A, B] becomes [A.value, B.value].
     */
    private var documentTypes: ArrayList<DocumentType>? = null
    private var fraudDetectionIsOn = false
    private var stitchTitleIsOn = false
    private var autoTagSource = false
    private var defaultSelectedDocumentType: DocumentType? = null
    private var computeIsOn = true
    private var enableScreenshots = true
    private var cameraProcessingMode = CameraProcessingMode.Document
    private var shareLogsIsOn = false
    private var blurDetectionIsOn = true
    private var browseIsOn = true
    private var locationServicesIsOn = false
    private var alertSheetStyleIsOn = true
    private var isReimbursableDefault = false
    private var browseDocumentDetectorIsOn = true
    private var emailCCIsOn = true
    private var galleryIcon = false
    private var autoDeleteLocalResourcesAfterProcessing = true
    private var galleryDocumentDetectorIsOn = true
    private var emailCCDomain = "email-cc.example"
    private var highQualityThumbnail = false
    private var anyDocumentType: AnyDocumentType? = null
    private var returnStitchedPDF = false
    /**
     * Null leaves APP_VERSION out of the JSON entirely rather than writing an empty string.
     */
    private var appVersion: String? = null
    private var autoCaptureIsOn = false
    private var autoCaptureMarginRatio = 0.0
    private var autoCropBrowserIsOn = false
    private var autoCropGalleryIsOn = false
    private var autoDeleteAfterProcessing = false
    private var autoRotateIsOn = false
    private var autoSkewCorrectionIsOn = false
    private var autoTagDeviceId = false
    private var autoTagLensVersion = false
    private var autoTagPlatform = false
    private var barcodeExtractionIsOn = false
    private var blurDetectionInAutocaptureIsOn = false
    private var boostModeIsOn = false
    private var boundingBoxesIsOn = false
    /**
     * Null omits BRAND_IMAGE; a set value is written as a plain number.
     */
    private var brandImage: Int? = null
    private var browseOtherIsOn = false
    private var checkSequenceMode = false
    private var checksBackIsOn = false
    private var checksBackIsRequired = false
    private var cleanBorderIsOn = false
    private var confidenceDetailsIsOn = false
    private var detectBlurResponseIsOn = false
    private var dewarpingIsOn = false
    /**
     * These dialog, stroke and document-type colors default to null, and a null color leaves its
     * key out of the JSON. The non-null colors below, such as accentColor, are always written.
     * Colors are kept as text, and no format check is made on them here.
     */
    private var dialogLeftButtonTextColor: String? = null
    private var dialogLeftButtonTextColorDark: String? = null
    private var dialogMessageColor: String? = null
    private var dialogMessageColorDark: String? = null
    private var dialogRightButtonBackgroundColor: String? = null
    private var dialogRightButtonBackgroundColorDark: String? = null
    private var dialogRightButtonTextColor: String? = null
    private var dialogRightButtonTextColorDark: String? = null
    private var docDetectStrokeUIColor: String? = null
    private var docDetectStrokeUIColorDark: String? = null
    private var documentTypesTextColor: String? = null
    private var documentTypesTextColorDark: String? = null
    private var galleryMultipleSelectionIsOn = false
    private var ignoreRemoteSettings = false
    private var isReactNative = false
    private var noCompressOnWifi = false
    /**
     * Null omits OCR_REGEX. A set pattern is written as text and is not compiled here.
     */
    private var ocrRegex: String? = null
    private var parseAddressIsOn = false
    private var pdfPreviewIsOn = false
    private var showBrowserButton = false
    private var showDocumentTypes = false
    private var showGuideCounter = 0
    private var showInfoButton: Fragment? = null
    private var showLCDIsNotAllowed = false
    private var showStitchCounterNumber = false
    private var singleScanPackages = false
    private var softBinarizationIsOn = false
    private var stitchOtherIsOn = false
    private var submitWithoutClose = false
    private var switchCameraIsOn = false
    /**
     * Serialized with the same fallback as documentTypes. Null gives a one-element array holding
     * an empty string, while an empty list gives []: null -> [""], [] -> [], ["a"] -> ["a"].
     */
    private var tags: ArrayList<String>? = null
    private var tryAgainLightIsOn = false
    private var webhookIsOn = false
    private var accentColor = "#005AC1"
    private var accentDarkColor = "#DBE2F9"
    private var afterScanCloseCameraIsOn = true
    private var allowSubmitLowQualityDocsIsOn = true
    private var allowSubmitUndetectedDocsIsOn = true
    /**
     * Empty by default, like the value written for a null anyDocumentType, so an unset template
     * and an unset type both appear as "" in the JSON.
     */
    private var anyDocumentTemplate = ""
    private var autoCaptureFrameConfidence = 10
    private var autoCaptureOtherIsOn = true
    private var autoLightDetectionIsOn = true
    private var backgroundColorConfirmationScreen = "#000000"
    private var backgroundDarkColorConfirmationScreen = "#000000"
    private var backupDocsToGallery = true
    private var buttonFont = ""
    private var buttonFontSize = 16
    private var buttonHeight = 40
    private var buttonHorizontalPadding = 16
    private var creditCardMarginTop = 100
    private var deviceUserUuid = ""
    private var dictateIsOn = true
    private var docDetectFillUIColor = "#9653BF8A"
    private var docDetectFillUIColorDark = "#9653BF8A"
    private var externalId = ""
    private var font = ""

    /**
     * Declared so Java callers see the checked exception, since Kotlin has none. JSONObject.put
     * throws JSONException for a null name or a NaN or infinite double.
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
            // The fallback to "" keeps ANY_DOCUMENT_TYPE in the JSON even when no type is set,
            // unlike the nullable fields that put drops. The type is written through its key.
            put(SettingKey.ANY_DOCUMENT_TYPE.value, this@TortavikLensSettings.anyDocumentType?.key ?: "")
            put(SettingKey.APP_VERSION.value, this@TortavikLensSettings.appVersion)
            put(SettingKey.AUTO_CAPTURE_FRAME_CONFIDENCE.value, this@TortavikLensSettings.autoCaptureFrameConfidence)
            // This is the only double in the object. put(String, double) rejects NaN and infinite
            // values, so such a ratio makes the whole call throw and no object is returned.
            put(SettingKey.AUTO_CAPTURE_MARGIN_RATIO.value, this@TortavikLensSettings.autoCaptureMarginRatio)
            put(SettingKey.AUTO_CAPTURE_IS_ON.value, this@TortavikLensSettings.autoCaptureIsOn)
            put(SettingKey.AUTO_CAPTURE_OTHER_IS_ON.value, this@TortavikLensSettings.autoCaptureOtherIsOn)
            put(SettingKey.AUTO_CROP_BROWSER_IS_ON.value, this@TortavikLensSettings.autoCropBrowserIsOn)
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
            // The enum constant is stored as an object, not a string;
            // CREDIT_CARD_AUTO_CAPTURE_MODE is stored the same way.
            put(SettingKey.CAMERA_PROCESSING_MODE.value, this@TortavikLensSettings.cameraProcessingMode)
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
            put(SettingKey.DATA_EXTRACTION_ENGINE.value, this@TortavikLensSettings.getExtractionEngine())
            // The DocumentType object itself is stored here, not its value string as in
            // DOCUMENT_TYPES. Null leaves the key out.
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
            put(SettingKey.SHOW_INFO_BUTTON.value, this@TortavikLensSettings.showInfoButton)
            put(SettingKey.SHOW_LCD_NOT_ALLOWED.value, this@TortavikLensSettings.showLCDIsNotAllowed)
            put(SettingKey.SHOW_NO_DOCUMENT_DETECTED_WARNING.value, this@TortavikLensSettings.showNoDocumentDetectedWarning)
            put(SettingKey.SINGLE_SCAN_PACKAGES.value, this@TortavikLensSettings.singleScanPackages)
            put(SettingKey.SOFT_BINARIZATION_IS_ON.value, this@TortavikLensSettings.softBinarizationIsOn)
            put(SettingKey.SHOW_STITCH_COUNTER_NUMBER.value, this@TortavikLensSettings.showStitchCounterNumber)
            put(SettingKey.STITCH_IS_ON.value, this@TortavikLensSettings.stitchIsOn)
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
}
