package com.tortavik.lens.helpers

import androidx.fragment.app.Fragment
import org.json.JSONException
import org.json.JSONObject

/**
 * Each field starts at the default declared below and changes only when a parser finds a readable
 * value for its key. Fields whose keys are absent from the JSON keep whatever value they already
 * hold.
 */
class TortavikLensSettings {
    /** Color of the text on custom document type in Dark theme */
    var documentTypesTextColorDark: String? = null

    /** Submit button background color in Dark theme */
    var submitButtonBackgroundColorDark: String = "#005AC1"

    /** Submit button border color in Dark theme */
    var submitButtonBorderColorDark: String = "#005AC1"

    /** Submit button font color in Dark theme */
    var submitButtonFontColorDark: String = "#FFFFFF"

    /** doc detect fill ui color Dark theme */
    var docDetectFillUIColorDark: String = "#9653BF8A"

    /** doc detect stroke ui color Dark theme */
    var docDetectStrokeUIColorDark: String? = null

    /** Background color of the confirmation screen */
    var backgroundColorConfirmationScreen: String = "#000000"

    /** Background color of the confirmation screen In Dark theme */
    var backgroundDarkColorConfirmationScreen: String = "#000000"

    /** Font setting */
    var font: String = ""

    /** Fragment for the info button */
    var showInfoButton: Fragment? = null

    /** Force landscape image */
    var forceLandscapeImage: Boolean = false

    /** Allow one single scan of packages */
    var singleScanPackages: Boolean = false

    /** Set torch button status on Try Again screen */
    var tryAgainLightIsOn: Boolean = false

    /** Unique ID of the device user */
    var deviceUserUuid: String = ""

    // Reads dark-mode colours, confirmation screen colours, font and flags from the JSON object,
    // trying the camel case key first and the snake case key second.
    @Throws(JSONException::class)
    private fun ninthPartSettings(json: JSONObject, settings: TortavikLensSettings) {
        // Each key is read in its own block with its own try. A bad value therefore affects only
        // that field: the exception is caught, the field keeps its current value, and the
        // remaining keys are still read. Results are written to the settings argument, not to this
        // instance.
        run {
            val key = LensEvent.DOCUMENT_TYPES_TEXT_COLOR_DARK
            // When both spellings are present, the camel case key wins and the snake case key is
            // never looked at. When the camel case key is present but cannot be read as a string,
            // the exception ends this block, so the snake case key is not tried either.
            try {
                if (json.has(key.getValue())) {
                    val value = json.getString(key.getValue())
                    settings.documentTypesTextColorDark = value
                } else if (json.has(key.getSnakeValue())) {
                    val value = json.getString(key.getSnakeValue())
                    settings.documentTypesTextColorDark = value
                }
            } catch (exception: Exception) {
                // message is built but not logged
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = LensEvent.SUBMIT_BUTTON_BACKGROUND_COLOR_DARK
            try {
                if (json.has(key.getValue())) {
                    val value = json.getString(key.getValue())
                    settings.submitButtonBackgroundColorDark = value
                } else if (json.has(key.getSnakeValue())) {
                    val value = json.getString(key.getSnakeValue())
                    settings.submitButtonBackgroundColorDark = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = LensEvent.SUBMIT_BUTTON_BORDER_COLOR_DARK
            try {
                if (json.has(key.getValue())) {
                    val value = json.getString(key.getValue())
                    settings.submitButtonBorderColorDark = value
                } else if (json.has(key.getSnakeValue())) {
                    val value = json.getString(key.getSnakeValue())
                    settings.submitButtonBorderColorDark = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = LensEvent.SUBMIT_BUTTON_FONT_COLOR_DARK
            try {
                if (json.has(key.getValue())) {
                    val value = json.getString(key.getValue())
                    settings.submitButtonFontColorDark = value
                } else if (json.has(key.getSnakeValue())) {
                    val value = json.getString(key.getSnakeValue())
                    settings.submitButtonFontColorDark = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = LensEvent.DOC_DETECT_FILL_COLOR_DARK
            try {
                if (json.has(key.getValue())) {
                    val value = json.getString(key.getValue())
                    settings.docDetectFillUIColorDark = value
                } else if (json.has(key.getSnakeValue())) {
                    val value = json.getString(key.getSnakeValue())
                    settings.docDetectFillUIColorDark = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = LensEvent.DOC_DETECT_STROKE_COLOR_DARK
            try {
                if (json.has(key.getValue())) {
                    val value = json.getString(key.getValue())
                    settings.docDetectStrokeUIColorDark = value
                } else if (json.has(key.getSnakeValue())) {
                    val value = json.getString(key.getSnakeValue())
                    settings.docDetectStrokeUIColorDark = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = LensEvent.BACKGROUND_COLOR_CONFIRMATION
            try {
                if (json.has(key.getValue())) {
                    val value = json.getString(key.getValue())
                    settings.backgroundColorConfirmationScreen = value
                } else if (json.has(key.getSnakeValue())) {
                    val value = json.getString(key.getSnakeValue())
                    settings.backgroundColorConfirmationScreen = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = LensEvent.BACKGROUND_DARK_COLOR_CONFIRMATION
            try {
                if (json.has(key.getValue())) {
                    val value = json.getString(key.getValue())
                    settings.backgroundDarkColorConfirmationScreen = value
                } else if (json.has(key.getSnakeValue())) {
                    val value = json.getString(key.getSnakeValue())
                    settings.backgroundDarkColorConfirmationScreen = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        // Unlike the other blocks, this one has no try/catch, so any exception raised here leaves
        // the method and the keys after it are not read.
        run {
            val key = LensEvent.SHOW_INFO_BUTTON
            if (json.has(key.getValue())) {
                val value = json.get(key.getValue())

                // Only a Fragment instance stored in the JSON object is accepted. A string or any
                // other value is ignored and showInfoButton keeps its current value. A camel case
                // key holding a non-Fragment value still stops the snake case key from being
                // checked.
                val description: Fragment? = if (value is Fragment) {
                    value
                } else {
                    null
                }

                if (description != null) {
                    settings.showInfoButton = description
                }
            } else if (json.has(key.getSnakeValue())) {
                val value = json.get(key.getSnakeValue())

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
        // A value that getBoolean cannot read as a boolean is caught like the string cases, so the
        // flag is left as it was.
        run {
            val key = LensEvent.SINGLE_SCAN_PACKAGES
            try {
                if (json.has(key.getValue())) {
                    val value = json.getBoolean(key.getValue())
                    settings.singleScanPackages = value
                } else if (json.has(key.getSnakeValue())) {
                    val value = json.getBoolean(key.getSnakeValue())
                    settings.singleScanPackages = value
                }
            } catch (exception: Exception) {
                "doIfHasBoolean(): " + exception.message
            }
        }
        run {
            val key = LensEvent.TRY_AGAIN_LIGHT_IS_ON
            try {
                if (json.has(key.getValue())) {
                    val value = json.getBoolean(key.getValue())
                    settings.tryAgainLightIsOn = value
                } else if (json.has(key.getSnakeValue())) {
                    val value = json.getBoolean(key.getSnakeValue())
                    settings.tryAgainLightIsOn = value
                }
            } catch (exception: Exception) {
                "doIfHasBoolean(): " + exception.message
            }
        }
        run {
            val key = LensEvent.FONT
            try {
                if (json.has(key.getValue())) {
                    val value = json.getString(key.getValue())
                    settings.font = value
                } else if (json.has(key.getSnakeValue())) {
                    val value = json.getString(key.getSnakeValue())
                    settings.font = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
        run {
            val key = LensEvent.FORCE_LANDSCAPE_IMAGE
            try {
                if (json.has(key.getValue())) {
                    val value = json.getBoolean(key.getValue())
                    settings.forceLandscapeImage = value
                } else if (json.has(key.getSnakeValue())) {
                    val value = json.getBoolean(key.getSnakeValue())
                    settings.forceLandscapeImage = value
                }
            } catch (exception: Exception) {
                "doIfHasBoolean(): " + exception.message
            }
        }
        run {
            val key = LensEvent.DEVICE_USER_UUID
            try {
                if (json.has(key.getValue())) {
                    val value = json.getString(key.getValue())
                    settings.deviceUserUuid = value
                } else if (json.has(key.getSnakeValue())) {
                    val value = json.getString(key.getSnakeValue())
                    settings.deviceUserUuid = value
                }
            } catch (exception: Exception) {
                "doIfHasString(): " + exception.message
            }
        }
    }
}
