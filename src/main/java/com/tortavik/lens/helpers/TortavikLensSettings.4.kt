package com.tortavik.lens.helpers

import org.json.JSONObject

// Settings of the lens. Each setting can be read from a JSON object under its camel-case key or,
// failing that, under its snake-case key.
data class TortavikLensSettings (

    /** Document Detection **/

    var docDetectStrokeUIColor: String = "#53BF8A"
) {
    /**
     * Every property from here on is declared in the class body. Unlike docDetectStrokeUIColor,
     * these are left out of the data class's equals, hashCode, toString and copy, and copy() gives
     * them their defaults.
     */
    var docDetectFillUIColor: String = "#9653BF8A"

    /**
     * Stays null until a document type key is read.
     */
    var anyDocumentType: DocumentType2? = null
    var anyDocumentTemplate: String = ""

    /**
     * Stays null until an app version key is read. No default is set here.
     */
    var appVersion: String? = null
    /**
     * Like every setting below, this default holds until a matching key is read.
     */
    var ignoreRemoteSettings: Boolean = false
    var isReactNative: Boolean = false
    var isReimbursableDefault: Boolean = false
    var isProduction: Boolean = true
    var gpuIsOn: Boolean = true
    var galleryOtherIsOn: Boolean = true
    var galleryMultipleSelectionIsOn: Boolean = false
    var galleryIsOn: Boolean = true
    var galleryIcon: Boolean = false
    var galleryDocumentDetectorIsOn: Boolean = true
    var fraudDetectionIsOn: Boolean = false
    /**
     * Defaults to the key's own value from SettingKey.NOTIFICATION_CHANNEL_NAME.
     */
    var notificationChannelName: String = SettingKey.NOTIFICATION_CHANNEL_NAME.value
    var manualCropIsOn: Boolean = true
    var externalId: String = ""
    var emailCCDomain: String = "cc-mail.example"
    var emailCCIsOn: Boolean = true

    /** Data Extraction **/

    var dataExtractionEngine: ExtractionEngine? = ExtractionEngine.TortavikCloudAPI

    /**
     * getExtractionEngine maps these constants to "api", "mobile" and "none". A new constant needs
     * a branch there, because that when must stay exhaustive.
     */
    enum class ExtractionEngine{
        TortavikCloudAPI,
        TortavikInApp,
        None
    }

    /**
     * Copies every key found in json onto the given settings object, not onto this one. Each
     * setting has its own try block, so an unreadable value leaves only that setting unchanged and
     * the rest are still applied.
     */
    private fun fourPartSettings(json: JSONObject, settings: TortavikLensSettings)
    {
        // A value that cannot be read leaves its setting unchanged.

        // hasString
        try {
            // The camel-case key wins. The snake-case key is read only when the camel-case key is
            // absent. If both are present, the snake-case value is ignored.
            if (json.has(SettingKey.ANY_DOCUMENT_TEMPLATE.value)) {
                // If the camel-case value throws here, the catch is reached without trying the
                // snake-case key, so the setting keeps its old value.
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
                // The raw string goes through DocumentType2.getType. A present key always
                // overwrites anyDocumentType with whatever getType returns.
                settings.anyDocumentType = DocumentType2.getType(updateValue)
            } else if (json.has(SettingKey.ANY_DOCUMENT_TYPE.snakeValue)) {
                val updateValue = json.getString(SettingKey.ANY_DOCUMENT_TYPE.snakeValue)
                settings.anyDocumentType = DocumentType2.getType(updateValue)
            }
        } catch (e: Exception) {
            "doIfHasString(): ${e.message}"
        }

        // hasString
        try {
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
            // org.json getBoolean accepts a JSON boolean or the strings "true"/"false" in any
            // case. Any other value throws, so the setting keeps its current value.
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
            // The string is stored as given. It is not checked here to be a well-formed color.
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
            // Read as #AARRGGBB, the default fill is the stroke's RGB 53BF8A with alpha 0x96,
            // which is 150 of 255.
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

    private fun getExtractionEngine(): String {
        // The when covers every constant plus null, so it needs no else branch. Null and None both
        // give "none".
        return when (dataExtractionEngine) {
            ExtractionEngine.TortavikInApp -> "mobile"
            ExtractionEngine.TortavikCloudAPI -> "api"
            ExtractionEngine.None -> "none"
            null -> "none"
        }
    }

}
