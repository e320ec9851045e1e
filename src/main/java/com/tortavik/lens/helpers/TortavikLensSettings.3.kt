package com.tortavik.lens.helpers

import org.json.JSONObject

// This file shows part 3 of 13 of the TortavikLensSettings class. This part reads
// the boolean, string, int, double and integer settings from a JSON object into
// the settings fields, trying the camel-case key and then the snake-case key.
// Used here, declared in other parts:
//   enum class SettingKey
class TortavikLensSettings {
    var accentColor: String = "#005AC1"
    var accentDarkColor: String = "#DBE2F9"
    var afterScanCloseCameraIsOn = true
    var alertSheetStyleIsOn = true
    var allowSubmitLowQualityDocsIsOn = true
    var allowSubmitUndetectedDocsIsOn = true
    var autoCaptureFrameConfidence: Int = 10
    var autoCaptureIsOn = false
    var autoCaptureMarginRatio = 0.0
    var autoCaptureOtherIsOn = true
    var boostModeIsOn = false
    var boundingBoxesIsOn = false
    var autoDocDetectionAndCropIsOn = true
    var autoSkewCorrectionIsOn = false
    var autoDeleteAfterProcessing = false
    var autoLightDetectionIsOn = true
    var autoTagSource = false
    var backupDocsToGallery = true
    var blurDetectionInAutocaptureIsOn = false
    var blurDetectionIsOn = true
    var brandImage: Int? = null
    var computeIsOn = true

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
        json.doIfHasBoolean(SettingKey.AFTER_SCAN_CLOSE_CAMERA_IS_ON) { settings.afterScanCloseCameraIsOn = it }
        json.doIfHasBoolean(SettingKey.ALERT_SHEET_STYLE_IS_ON) { settings.alertSheetStyleIsOn = it }
        json.doIfHasInt(SettingKey.AUTO_CAPTURE_FRAME_CONFIDENCE) { settings.autoCaptureFrameConfidence = it }
        // A bad value, such as a non-numeric string, leaves the ratio at its current value, 0.0 by
        // default.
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
        // brandImage stays null unless the JSON supplies an int for it.
        json.doIfHasInt(SettingKey.BRAND_IMAGE) { settings.brandImage = it }
        json.doIfHasBoolean(SettingKey.BACK_UP_DOCS_TO_GALLERY) { settings.backupDocsToGallery = it }
        json.doIfHasBoolean(SettingKey.COMPUTE_IS_ON) { settings.computeIsOn = it }
    }

    /**
     * Camel-case key wins: when both forms are present, the snake-case value is never read. A
     * value of the wrong type makes org.json throw; the catch swallows it, so the action is
     * skipped and the field keeps its current value.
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
     * Same lookup order and failure handling as doIfHasBoolean.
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
     * Same lookup order and failure handling as doIfHasBoolean.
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
     * Same lookup order and failure handling as doIfHasBoolean.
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

}
