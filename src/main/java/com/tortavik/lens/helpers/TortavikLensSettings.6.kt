package com.tortavik.lens.helpers

import org.json.JSONArray
import org.json.JSONObject

// This file shows part 6 of 13 of the class TortavikLensSettings. This part holds the private
// parsing of the second group of settings from a JSON object into a settings instance.
// Used here, declared in other parts:
//   public enum SettingKey
public class TortavikLensSettings {
    public var dewarpingIsOn = false

    public var confidenceDetailsIsOn = false

    public var cameraProcessingMode: CameraProcessingMode = CameraProcessingMode.Document

    public var cleanBorderIsOn = false

    public var checkSequenceMode = false

    public var browseIsOn: Boolean = true

    public var buttonFullWidth: Boolean = false

    public var browseDocumentDetectorIsOn: Boolean = true

    public var dictateIsOn: Boolean = true

    public var browseOtherIsOn: Boolean = false

    public var detectBlurResponseIsOn: Boolean = false

    public var checksBackIsOn: Boolean = false

    public var categories: ArrayList<String>? = null

    public var defaultSelectedDocumentType: DocumentType? = null

    public var documentTypes: ArrayList<DocumentType>? = null

    public var buttonFont: String = ""

    public var buttonFontSize: Int = 16

    public var buttonHeight: Int = 40

    public var buttonHorizontalPadding: Int = 16

    public var buttonTopPadding: Int = 16

    public var closeCameraOnSubmit: Boolean = true

    public var dataExtractionEngine: ExtractionEngine = ExtractionEngine.TortavikCloudAPI

    /**
     * Copies the second group of settings from jsonSettings onto settings. Each key may be spelled
     * two ways, SettingKey.value or SettingKey.snakeValue. When both are present the value
     * spelling wins and the snake one is ignored. An absent key leaves the field untouched, so the
     * defaults declared above stay in force; for example closeCameraOnSubmit stays true. Each
     * setting is read inside its own try, so one bad value does not stop the rest.
     */
    private fun secondPartSettings(
        jsonSettings : JSONObject,
        settings: TortavikLensSettings
    ) {
        // Callers pass the snake flag first and the value flag second, the reverse of the order
        // checked below. Swapping the arguments at a call site would flip which spelling wins.
        fun doIfHasArray(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                // The list is filled completely before it is assigned. If reading any element
                // throws, categories keeps its previous value rather than holding a partial list.
                // An empty JSON array gives an empty list, not null.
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
        // has() already rules out a missing key, so this catch only sees a value of the wrong
        // type, such as categories given as a plain string. The field then keeps its previous
        // value and parsing moves on to the next setting.
        try {
            doIfHasArray(jsonSettings.has(SettingKey.CATEGORIES.snakeValue), jsonSettings.has(SettingKey.CATEGORIES.value))
        } catch (e: Exception) {
            "doIfHasArray(): ${e.message}"
        }

        fun doIfHasBoolean(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                // org.json getBoolean accepts true/false and the strings "true"/"false" in any
                // case. Any other value throws, which the surrounding try absorbs.
                val jsonValue = jsonSettings.getBoolean(SettingKey.CLEAN_BORDER_IS_ON.value)
                settings.cleanBorderIsOn = jsonValue
            } else if (hasSnakeValue) {
                val jsonValue = jsonSettings.getBoolean(SettingKey.CLEAN_BORDER_IS_ON.snakeValue)
                settings.cleanBorderIsOn = jsonValue
            }
        }
        // Same pattern as every setting below: one local reader per key, called once inside its
        // own try. The readers capture jsonSettings and settings from the enclosing call.
        try {
            doIfHasBoolean(jsonSettings.has(SettingKey.CLEAN_BORDER_IS_ON.snakeValue), jsonSettings.has(SettingKey.CLEAN_BORDER_IS_ON.value))
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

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
            // closeCameraOnSubmit defaults to true. Only an explicit false in the JSON turns it
            // off.
            doIfHasBoolean4(jsonSettings.has(SettingKey.CLOSE_CAMERA_ON_SUBMIT.snakeValue),jsonSettings.has(SettingKey.CLOSE_CAMERA_ON_SUBMIT.value)
            )
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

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
                settings.dataExtractionEngine = settingValue
            } else if (hasSnakeValue) {
                // Same normalisation and fallback as the value spelling above. The snake spelling
                // is used only when the value spelling is absent.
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

        fun doIfHasString2(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                // Matching is on trimmed, lowercased snake-style names. "W2" maps to W2, but
                // "BusinessCard" becomes "businesscard" and falls through to OTHER. An
                // unrecognised name cannot be told apart from an explicit "other".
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
                // Same mapping as the value spelling above. A new document type must be added to
                // both branches, or the two spellings will disagree.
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
            // browseIsOn defaults to true. Omitting the key keeps browsing enabled.
            doIfHasBoolean10(jsonSettings.has(SettingKey.BROWSE_IS_ON.snakeValue), jsonSettings.has(SettingKey.BROWSE_IS_ON.value)
            )
        } catch (e: Exception) {
            "doIfHasBoolean(): ${e.message}"
        }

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

        fun doIfHasString3(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                // The font name is stored verbatim, with no trimming or validation. An empty
                // string in the JSON sets it back to the empty default.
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

        // Button sizes and paddings are stored as given, with no range check. Zero or negative
        // numbers from the JSON reach the settings unchanged. The same holds for height and both
        // paddings below.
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

        fun doIfHasString4(hasSnakeValue: Boolean, hasPascalValue: Boolean) {
            if (hasPascalValue) {
                // Only "card" (after trim and lowercase) changes the mode. Every other string,
                // including "Document " and typos, gives Document, the same as the default.
                val jsonValue: String = jsonSettings.getString(SettingKey.CAMERA_PROCESSING_MODE.value).trim().lowercase()
                val settingValue : CameraProcessingMode = when(jsonValue) {
                    "document" -> CameraProcessingMode.Document
                    "card" -> CameraProcessingMode.Card
                    else -> CameraProcessingMode.Document

                }
                settings.cameraProcessingMode = settingValue
            } else if (hasSnakeValue) {
                // Same mapping as the value spelling above. Both branches must be kept in step.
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
            // Only the value spelling of DOCUMENT_TYPES is tested here. A JSON holding only the
            // snake spelling still takes this fallback path.
            if (!hasPascalValue) {
                // Creates the list when it is null, so the non-null assertion on the next line
                // cannot fail.
                if (settings.documentTypes == null) settings.documentTypes = arrayListOf()
                settings.documentTypes!!.let { documentTypes ->
                    if (documentTypes.count() == 0) {
                        // The fallback reads this instance's defaultSelectedDocumentType, not the
                        // one parsed into settings above. The two agree only when settings is this
                        // instance. With neither set, the list becomes [OTHER].
                        settings.documentTypes?.add(defaultSelectedDocumentType ?: DocumentType.OTHER)
                    }
                }
            }
        }
        // Called last and outside any try. When settings is this instance, running after
        // DEFAULT_SELECTED_DOCUMENT_TYPE is parsed lets the fallback use that parsed type.
        doIfHasArray2(jsonSettings.has(SettingKey.DOCUMENT_TYPES.value))
    }

    /**
     * The JSON spells these as "mobile" for TortavikInApp and "none" for None. Any other string
     * selects TortavikCloudAPI, so new entries need a matching branch in the DATA_EXTRACTION_ENGINE
     * parser above.
     */
    public enum class ExtractionEngine {
        TortavikCloudAPI,
        TortavikInApp,
        None
    }

    /**
     * The JSON spells these as "document" and "card". Unknown strings map to Document, so a new
     * mode needs its own branch in the CAMERA_PROCESSING_MODE parser.
     */
    public enum class CameraProcessingMode {
        Document,
        Card
    }
}
