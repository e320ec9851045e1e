package com.tortavik.lens.helpers

import androidx.fragment.app.Fragment
import com.tortavik.lens.helpers.models.Category
import com.tortavik.lens.helpers.models.CustomerProject
import com.tortavik.lens.helpers.models.Job
import com.tortavik.lens.helpers.models.Tag
import org.json.JSONException
import org.json.JSONObject

/**
 * Mutable holder for every capture, UI and upload option, with no synchronization. Most options
 * are private with getters. A few are public vars that anyone can read but that are written only
 * from inside this module.
 */
class TortavikLensSettings {
    private var appVersion: String? = null
    /**
     * `internal set` makes this readable by host code but writable only within this module. The
     * same rule holds for every public var below that carries it.
     */
    var barcodeExtractionIsOn = false
        internal set
    private var blurDetectionInAutocaptureIsOn = false
    var boostModeIsOn = false
        internal set
    private var boundingBoxesIsOn = false
    private var brandImage: Int? = null
    private var browseOtherIsOn = false
    private var buttonFullWidth = false
    private var categories: ArrayList<String>? = null
    private var categoriesList: List<Category>? = null
    private var category: Category? = null
    private var checkSequenceMode = false
    private var checksBackIsOn = false

    enum class CameraProcessingMode {
        Document, Card
    }

    var checksBackIsRequired = false
        internal set
    private var cleanBorderIsOn = false
    private var confidenceDetailsIsOn = false
    private var coreTags: List<Tag>? = null
    private var costCode: Job? = null
    private var costCodes: List<Job>? = null
    private var creditCardMarginBottom = 0
    private var customer: CustomerProject? = null
    private var customers: List<CustomerProject>? = null
    private var defaultSelectedDocumentType: DocumentType? = null
    private var detectBlurResponseIsOn = false
    var dewarpingIsOn = false
        internal set
    private var dialogLeftButtonTextColor: String? = null
    private var dialogLeftButtonTextColorDark: String? = null
    private var dialogMessageColor: String? = null
    private var dialogMessageColorDark: String? = null
    var dialogRightButtonBackgroundColor: String? = null
        internal set
    var dialogRightButtonBackgroundColorDark: String? = null
        internal set
    private var dialogRightButtonTextColor: String? = null
    private var dialogRightButtonTextColorDark: String? = null
    private var docDetectStrokeUIColor: String? = null
    private var docDetectStrokeUIColorDark: String? = null
    private var documentTypes: ArrayList<DocumentType>? = null
    private var documentTypesTextColor: String? = null
    private var documentTypesTextColorDark: String? = null
    private var forceLandscapeImage = false
    var fraudDetectionIsOn = false
        internal set
    private var galleryIcon = false
    var galleryMultipleSelectionIsOn = false
        internal set
    private var highQualityThumbnail = false
    private var ignoreRemoteSettings = false
    private var locationServicesIsOn = false
    private var noCompressOnWifi = false
    private var notes: String? = null
    private var ocrRegex: String? = null
    private var parseAddressIsOn = false
    /**
     * From this line down, the boolean options start out true, while the ones above start out
     * false. Moving a field between the two groups without changing its initializer keeps its
     * default.
     */
    private var blurDetectionIsOn = true
    private var browseDocumentDetectorIsOn = true
    private var browseIsOn = true
    private var buttonFont = ""
    private var buttonFontSize = 16
    private var buttonHeight = 40
    private var buttonHorizontalPadding = 16
    private var buttonTopPadding = 16
    private var cameraProcessingMode = CameraProcessingMode.Document
    private var closeCameraOnSubmit = true
    var computeIsOn = true
        internal set
    private var creditCardAutoCaptureMode = CreditCardAutoCaptureMode.Normal
    private var creditCardDetectCardCVC = true
    private var creditCardDetectCardDate = true
    private var creditCardDetectCardHolderName = true
    private var creditCardDetectCardNumber = true
    private var creditCardMarginTop = 100
    /**
     * Cloud extraction is the starting engine. ExtractionEngine.None is a separate value, so
     * turning extraction off means assigning it explicitly.
     */
    private var dataExtractionEngine = ExtractionEngine.TortavikCloudAPI
    private var deviceUserUuid = ""
    private var dictateIsOn = true
    /**
     * The light and dark fill share one starting value. The overlay keeps the same fill in both
     * themes until the dark one is set on its own.
     */
    private var docDetectFillUIColor = "#9653BF8A"
    private var docDetectFillUIColorDark = "#9653BF8A"
    /**
     * CC e-mail starts enabled with a placeholder domain. Anything reading these two fields gets
     * that placeholder until it is replaced.
     */
    private var emailCCDomain = "cc.example"
    private var emailCCIsOn = true
    var enableScreenshots = true
        internal set
    private var font = ""
    private var galleryDocumentDetectorIsOn = true
    var galleryIsOn = true
        internal set
    private var galleryOtherIsOn = true
    var glareDetectionIsOn = true
        internal set
    private var gpuIsOn = true
    var manualCropIsOn = true
        internal set
    private var moreMenuIsOn = true
    private var moreSettingsMenuIsOn = true
    private var multipleDocumentsIsOn = true
    private var multiplePagesCaptureIsOn = true
    /**
     * These are typed nullable even though each has a default. Callers of their getters must still
     * handle null, because the type allows the value to be cleared.
     */
    private var ocrViewCornerRadius: Int? = 20
    private var ocrViewHeight: Int? = 8
    private var ocrViewWidth: Int? = 85
    private var originalImageMaxSizeInMB: Float? = 2.5f
    private var packageMaxScans: Int? = 5
    private var pdfFormatIsOn = true
    private var pdfEditIsOn = true
    private var pdfMaxSizeInMB = 10
    private var floatMenu = true

    fun getSecondaryColor(): String? {
        return secondaryColor
    }

    fun getSecondaryDarkColor(): String? {
        return secondaryDarkColor
    }

    fun getToolbarIconsColor(): String? {
        return toolbarIconsColor
    }

    fun getToolbarIconsDarkColor(): String? {
        return toolbarIconsDarkColor
    }

    /**
     * The fill colors never return null because they always start with a value. The stroke colors
     * below start as null and need a fallback at the call site.
     */
    fun getDocDetectFillUIColor(): String {
        return docDetectFillUIColor
    }

    fun getDocDetectFillUIColorDark(): String {
        return docDetectFillUIColorDark
    }

    fun getDocDetectStrokeUIColor(): String? {
        return docDetectStrokeUIColor
    }

    fun getDocDetectStrokeUIColorDark(): String? {
        return docDetectStrokeUIColorDark
    }

    fun getSubmitButtonBackgroundColor(): String? {
        return submitButtonBackgroundColor
    }

    fun getSubmitButtonBackgroundColorDark(): String? {
        return submitButtonBackgroundColorDark
    }

    fun getSubmitButtonBorderColor(): String? {
        return submitButtonBorderColor
    }

    fun getSubmitButtonBorderColorDark(): String? {
        return submitButtonBorderColorDark
    }

    fun getSubmitButtonFontColor(): String? {
        return submitButtonFontColor
    }

    fun getSubmitButtonFontColorDark(): String? {
        return submitButtonFontColorDark
    }

    fun getDocumentTypesTextColor(): String? {
        return documentTypesTextColor
    }

    fun getDocumentTypesTextColorDark(): String? {
        return documentTypesTextColorDark
    }

    fun getBrandImage(): Int? {
        return brandImage
    }

    fun getPdfMaxSizeInMB(): Int {
        return pdfMaxSizeInMB
    }

    fun getShowDocumentTypes(): Boolean {
        return showDocumentTypes
    }

    fun getOcrViewHeight(): Int? {
        return ocrViewHeight
    }

    fun getOcrViewWidth(): Int? {
        return ocrViewWidth
    }

    fun getOcrViewCornerRadius(): Int? {
        return ocrViewCornerRadius
    }

    fun getFont(): String {
        return font
    }

    fun getDialogMessageColor(): String? {
        return dialogMessageColor
    }

    fun getDialogMessageColorDark(): String? {
        return dialogMessageColorDark
    }

    fun getDialogLeftButtonTextColor(): String? {
        return dialogLeftButtonTextColor
    }

    fun getDialogLeftButtonTextColorDark(): String? {
        return dialogLeftButtonTextColorDark
    }

    fun getDialogRightButtonTextColor(): String? {
        return dialogRightButtonTextColor
    }

    fun getDialogRightButtonTextColorDark(): String? {
        return dialogRightButtonTextColorDark
    }

    fun getShowLCDIsNotAllowed(): Boolean {
        return showLCDIsNotAllowed
    }

    fun getShowNoDocumentDetectedWarning(): Boolean {
        return showNoDocumentDetectedWarning
    }

    fun getButtonFont(): String {
        return buttonFont
    }

    fun getButtonFontSize(): Int {
        return buttonFontSize
    }

    fun getOriginalImageMaxSizeInMB(): Float? {
        return originalImageMaxSizeInMB
    }

    fun getShowInfoButton(): Fragment? {
        return showInfoButton
    }

    fun getPackageMaxScans(): Int? {
        return packageMaxScans
    }

    fun getSingleScanPackages(): Boolean {
        return singleScanPackages
    }

    fun getGalleryIcon(): Boolean {
        return galleryIcon
    }

    fun getCategories(): ArrayList<String>? {
        return categories
    }

    fun getCategory(): Category? {
        return category
    }

    fun getCategoriesList(): List<Category>? {
        return categoriesList
    }

    fun getShowStitchCounterNumber(): Boolean {
        return showStitchCounterNumber
    }

    fun getShowGuideCounter(): Int {
        return showGuideCounter
    }

    fun getAutoDeleteLocalResourcesAfterProcessing(): Boolean {
        return autoDeleteLocalResourcesAfterProcessing
    }

    fun setAutoDeleteLocalResourcesAfterProcessing(autoDeleteLocalResourcesAfterProcessing: Boolean) {
        this.autoDeleteLocalResourcesAfterProcessing = autoDeleteLocalResourcesAfterProcessing
    }

    fun getTags(): ArrayList<String>? {
        return tags
    }

    fun getCoreTags(): List<Tag>? {
        return coreTags
    }

    fun getButtonFullWidth(): Boolean {
        return buttonFullWidth
    }

    fun getCostCodes(): List<Job>? {
        return costCodes
    }

    fun getCostCode(): Job? {
        return costCode
    }

    fun getCustomers(): List<CustomerProject>? {
        return customers
    }

    fun getCustomer(): CustomerProject? {
        return customer
    }

    fun getTagsSelected(): List<String>? {
        return tagsSelected
    }

    fun getDataExtractionEngine(): ExtractionEngine {
        return dataExtractionEngine
    }

    enum class ExtractionEngine {
        TortavikCloudAPI, TortavikInApp, None
    }

    fun getEmailCCIsOn(): Boolean {
        return emailCCIsOn
    }

    fun getEmailCCDomain(): String {
        return emailCCDomain
    }

    fun getReceiptId(): String? {
        return receiptId
    }

    fun getButtonHorizontalPadding(): Int {
        return buttonHorizontalPadding
    }

    fun getButtonTopPadding(): Int {
        return buttonTopPadding
    }

    fun getButtonHeight(): Int {
        return buttonHeight
    }

    fun getDetectBlurResponseIsOn(): Boolean {
        return detectBlurResponseIsOn
    }

    fun getBlurDetectionInAutocaptureIsOn(): Boolean {
        return blurDetectionInAutocaptureIsOn
    }

    fun getBlurDetectionIsOn(): Boolean {
        return blurDetectionIsOn
    }

    fun getForceLandscapeImage(): Boolean {
        return forceLandscapeImage
    }

    fun getBrowseIsOn(): Boolean {
        return browseIsOn
    }

    fun getSaveLogsIsOn(): Boolean {
        return saveLogsIsOn
    }

    fun getShareLogsIsOn(): Boolean {
        return shareLogsIsOn
    }

    fun getGpuIsOn(): Boolean {
        return gpuIsOn
    }

    fun getFloatMenu(): Boolean {
        return floatMenu
    }

    fun getMoreMenuIsOn(): Boolean {
        return moreMenuIsOn
    }

    var externalId: String = ""
        internal set

    fun getShowBrowserButton(): Boolean {
        return showBrowserButton
    }

    fun getSwitchCameraIsOn(): Boolean {
        return switchCameraIsOn
    }

    fun getZoomIsOn(): Boolean {
        return zoomIsOn
    }

    fun getConfidenceDetailsIsOn(): Boolean {
        return confidenceDetailsIsOn
    }

    fun getAutoCropBrowserIsOn(): Boolean {
        return autoCropBrowserIsOn
    }

    fun getBoundingBoxesIsOn(): Boolean {
        return boundingBoxesIsOn
    }

    fun getUsesAlternativeOCRModel(): Boolean {
        return usesAlternativeOCRModel
    }

    fun getMultiplePagesCaptureIsOn(): Boolean {
        return multiplePagesCaptureIsOn
    }

    fun setAutoCropBrowserIsOn(autoCropBrowserIsOn: Boolean) {
        this.autoCropBrowserIsOn = autoCropBrowserIsOn
    }

    fun getOcrRegex(): String? {
        return ocrRegex
    }

    fun getCreditCardMarginTop(): Int {
        return creditCardMarginTop
    }

    fun getCreditCardMarginBottom(): Int {
        return creditCardMarginBottom
    }

    fun getCreditCardAutoCaptureMode(): CreditCardAutoCaptureMode {
        return creditCardAutoCaptureMode
    }

    enum class CreditCardAutoCaptureMode {
        Speed, Normal, Accuracy
    }

    fun getCreditCardDetectCardNumber(): Boolean {
        return creditCardDetectCardNumber
    }

    fun getCreditCardDetectCardHolderName(): Boolean {
        return creditCardDetectCardHolderName
    }

    fun getCreditCardDetectCardCVC(): Boolean {
        return creditCardDetectCardCVC
    }

    fun getCreditCardDetectCardDate(): Boolean {
        return creditCardDetectCardDate
    }

    fun getCleanBorderIsOn(): Boolean {
        return cleanBorderIsOn
    }

    fun getDeviceUserUuid(): String {
        return deviceUserUuid
    }

    fun getParseAddressIsOn(): Boolean {
        return parseAddressIsOn
    }

    fun setSaveLogsIsOn(saveLogsIsOn: Boolean) {
        this.saveLogsIsOn = saveLogsIsOn
    }

    fun setAfterScanCloseCameraIsOn(afterScanCloseCameraIsOn: Boolean) {
        this.afterScanCloseCameraIsOn = afterScanCloseCameraIsOn
    }

    fun getNoCompressOnWifi(): Boolean {
        return noCompressOnWifi
    }

    fun getAlertSheetStyleIsOn(): Boolean {
        return alertSheetStyleIsOn
    }

    fun setAlertSheetStyleIsOn(alertSheetStyleIsOn: Boolean) {
        this.alertSheetStyleIsOn = alertSheetStyleIsOn
    }

    fun getBrowseOtherIsOn(): Boolean {
        return browseOtherIsOn
    }

    fun getGalleryOtherIsOn(): Boolean {
        return galleryOtherIsOn
    }

    fun getIgnoreRemoteSettings(): Boolean {
        return ignoreRemoteSettings
    }

    fun getPdfPreviewIsOn(): Boolean {
        return pdfPreviewIsOn
    }

    fun getLocationServicesIsOn(): Boolean {
        return locationServicesIsOn
    }

    fun getMoreSettingsMenuIsOn(): Boolean {
        return moreSettingsMenuIsOn
    }

    fun getNotes(): String? {
        return notes
    }

    fun getMultipleDocumentsIsOn(): Boolean {
        return multipleDocumentsIsOn
    }

    fun getBrowseDocumentDetectorIsOn(): Boolean {
        return browseDocumentDetectorIsOn
    }

    fun getGalleryDocumentDetectorIsOn(): Boolean {
        return galleryDocumentDetectorIsOn
    }

    fun getCheckSequenceMode(): Boolean {
        return checkSequenceMode
    }

    fun getChecksBackIsOn(): Boolean {
        return checksBackIsOn
    }

    /**
     * Starts from the shared DefaultValues entry, so it always holds a name even if nothing
     * assigns one.
     */
    var notificationChannelName = DefaultValues.NOTIFICATION_CHANNEL_NAME.value
        internal set

    fun getCloseCameraOnSubmit(): Boolean {
        return closeCameraOnSubmit
    }

    fun getSubmitWithoutClose(): Boolean {
        return submitWithoutClose
    }

    fun getWebhookIsOn(): Boolean {
        return webhookIsOn
    }

    fun getReturnStitchedPDF(): Boolean {
        return returnStitchedPDF
    }

    fun getPdfFormatIsOn(): Boolean {
        return pdfFormatIsOn
    }

    fun getPdfEditIsOn(): Boolean {
        return pdfEditIsOn
    }

    fun getHighQualityThumbnail(): Boolean {
        return highQualityThumbnail
    }

    fun getDictateIsOn(): Boolean {
        return dictateIsOn
    }

    fun getAutoCaptureIsOn(): Boolean {
        return autoCaptureIsOn
    }

    fun getAutoCaptureOtherIsOn(): Boolean {
        return autoCaptureOtherIsOn
    }

    fun getTitleFont(): String? {
        return titleFont
    }

    fun getTextFont(): String? {
        return textFont
    }

    fun getStitchedPDFPixelDensityMultiplier(): Float? {
        return stitchedPDFPixelDensityMultiplier
    }

    fun getStitchIsOn(): Boolean {
        return stitchIsOn
    }

    fun getStitchOtherIsOn(): Boolean {
        return stitchOtherIsOn
    }

    fun getStitchTitleIsOn(): Boolean {
        return stitchTitleIsOn
    }

    fun getTryAgainLightIsOn(): Boolean {
        return tryAgainLightIsOn
    }

    fun getAllowSubmitUndetectedDocsIsOn(): Boolean {
        return allowSubmitUndetectedDocsIsOn
    }

    fun getAllowSubmitLowQualityDocsIsOn(): Boolean {
        return allowSubmitLowQualityDocsIsOn
    }

    fun getSubmitButtonCornerRadius(): Int {
        return submitButtonCornerRadius
    }

    fun getAnyDocumentTemplate(): String {
        return anyDocumentTemplate
    }

    fun getAnyDocumentType(): DocumentType2? {
        return anyDocumentType
    }

    fun getDefaultSelectedDocumentType(): DocumentType? {
        return defaultSelectedDocumentType
    }

    fun getDocumentTypes(): ArrayList<DocumentType>? {
        return documentTypes
    }

    fun getAppVersion(): String? {
        return appVersion
    }

    /**
     * Passing null clears any stored version.
     */
    fun setAppVersion(appVersion: String?) {
        this.appVersion = appVersion
    }

    fun getWhatsappClientStarted(): Boolean {
        return whatsappClientStarted
    }

    fun getCameraProcessingMode(): CameraProcessingMode {
        return cameraProcessingMode
    }

    /**
     * The dark and light accents are stored independently, so setting one never fills in the
     * other.
     */
    fun setAccentDarkColor(accentDarkColor: String?) {
        this.accentDarkColor = accentDarkColor
    }

    fun setAccentColor(accentColor: String?) {
        this.accentColor = accentColor
    }

    fun getPrimaryDarkColor(): String? {
        return primaryDarkColor
    }

    fun getPrimaryColor(): String? {
        return primaryColor
    }

    fun getSoftBinarizationIsOn(): Boolean {
        return softBinarizationIsOn
    }

    fun getRotateDocIsOn(): Boolean {
        return rotateDocIsOn
    }

    fun setAutoCaptureOtherIsOn(autoCaptureOtherIsOn: Boolean) {
        this.autoCaptureOtherIsOn = autoCaptureOtherIsOn
    }

    fun setAutoCaptureIsOn(autoCaptureIsOn: Boolean) {
        this.autoCaptureIsOn = autoCaptureIsOn
    }

    /**
     * Stored as given, with no range check in this class.
     */
    fun setAutoCaptureMarginRatio(autoCaptureMarginRatio: Double) {
        this.autoCaptureMarginRatio = autoCaptureMarginRatio
    }

    fun setAutoRotateIsOn(autoRotateIsOn: Boolean) {
        this.autoRotateIsOn = autoRotateIsOn
    }

    fun setAutoDocDetectionAndCropIsOn(autoDocDetectionAndCropIsOn: Boolean) {
        this.autoDocDetectionAndCropIsOn = autoDocDetectionAndCropIsOn
    }

    fun setAutoLightDetectionIsOn(autoLightDetectionIsOn: Boolean) {
        this.autoLightDetectionIsOn = autoLightDetectionIsOn
    }

    fun isReimbursableDefault(): Boolean {
        return isReimbursableDefault
    }

    fun isReactNative(): Boolean {
        return isReactNative
    }

    fun setAllowSubmitLowQualityDocsIsOn(allowSubmitLowQualityDocsIsOn: Boolean) {
        this.allowSubmitLowQualityDocsIsOn = allowSubmitLowQualityDocsIsOn
    }

    fun setAllowSubmitUndetectedDocsIsOn(allowSubmitUndetectedDocsIsOn: Boolean) {
        this.allowSubmitUndetectedDocsIsOn = allowSubmitUndetectedDocsIsOn
    }

    fun setAnyDocumentTemplate(anyDocumentTemplate: String) {
        this.anyDocumentTemplate = anyDocumentTemplate
    }

    fun setAnyDocumentType(anyDocumentType: DocumentType2?) {
        this.anyDocumentType = anyDocumentType
    }

    fun setPdfPreviewIsOn(pdfPreviewIsOn: Boolean) {
        this.pdfPreviewIsOn = pdfPreviewIsOn
    }

    fun setAutoCropGalleryIsOn(autoCropGalleryIsOn: Boolean) {
        this.autoCropGalleryIsOn = autoCropGalleryIsOn
    }

    /**
     * Stored as given, with no bounds applied in this class.
     */
    fun setAutoCaptureFrameConfidence(autoCaptureFrameConfidence: Int) {
        this.autoCaptureFrameConfidence = autoCaptureFrameConfidence
    }

    fun setAutoDeleteAfterProcessing(autoDeleteAfterProcessing: Boolean) {
        this.autoDeleteAfterProcessing = autoDeleteAfterProcessing
    }

    fun setAttachDocumentMode(attachDocumentMode: Boolean) {
        this.attachDocumentMode = attachDocumentMode
    }

    /**
     * Each dialog color setter accepts null and has a separate dark counterpart. Both must be set
     * for the color to apply in both themes.
     */
    fun setDialogMessageColor(dialogMessageColor: String?) {
        this.dialogMessageColor = dialogMessageColor
    }

    fun setDialogMessageColorDark(dialogMessageColorDark: String?) {
        this.dialogMessageColorDark = dialogMessageColorDark
    }

    fun setDialogLeftButtonTextColor(dialogLeftButtonTextColor: String?) {
        this.dialogLeftButtonTextColor = dialogLeftButtonTextColor
    }

    fun setDialogLeftButtonTextColorDark(dialogLeftButtonTextColorDark: String?) {
        this.dialogLeftButtonTextColorDark = dialogLeftButtonTextColorDark
    }

    fun setDialogRightButtonTextColor(dialogRightButtonTextColor: String?) {
        this.dialogRightButtonTextColor = dialogRightButtonTextColor
    }

    fun setDialogRightButtonTextColorDark(dialogRightButtonTextColorDark: String?) {
        this.dialogRightButtonTextColorDark = dialogRightButtonTextColorDark
    }

    // Applies every group of settings found in the JSON object to this instance.
    @Throws(JSONException::class)
    fun initWithJsonObject(json: JSONObject): TortavikLensSettings {

        // Every part receives this same instance, not a copy, and the parts run strictly in this
        // order. If one part throws JSONException, whatever the earlier parts wrote stays in
        // place, because nothing here rolls it back.
        firstPartSettings(json, this)
        secondPartSettings(json, this)
        thirdPartSettings(json, this)
        fourPartSettings(json, this)
        fifthPartSettings(json, this)
        sixthPartSettings(json, this)
        seventhPartSettings(json, this)
        eighthPartSettings(json, this)
        ninthPartSettings(json, this)
        // Returns the same instance so a new object can be created and filled in a single
        // expression.
        return this
    }

    fun isProduction(): Boolean {
        return isProduction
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
