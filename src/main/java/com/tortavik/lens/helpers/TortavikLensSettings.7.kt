package com.tortavik.lens.helpers

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the Lens UI options. Each field keeps its default unless a parsed key overrides it, so a
 * key that is absent or unreadable leaves the current value in place.
 */
class TortavikLensSettings {
    private var submitButtonBorderColor: String = "#005AC1"
    private var submitButtonCornerRadius: Int = 20
    private var submitButtonFontColor: String = "#FFFFFF"
    /**
     * Null until a tags key is read. An empty JSON array gives an empty list, not null.
     */
    private var tags: ArrayList<String>? = null
    private var textFont: String = ""
    private var titleFont: String = ""
    private var toolbarIconsColor: String = "#4A454A"
    private var toolbarIconsDarkColor: String = "#CEC6D6"
    private var zoomIsOn: Boolean = true
    /**
     * The dialog colors have no default and stay null unless a key supplies them.
     */
    private var dialogMessageColor: String? = null
    private var dialogMessageColorDark: String? = null
    private var dialogRightButtonTextColor: String? = null
    private var dialogRightButtonTextColorDark: String? = null
    private var dialogLeftButtonTextColor: String? = null
    private var dialogLeftButtonTextColorDark: String? = null
    private var dialogRightButtonBackgroundColor: String? = null
    private var dialogRightButtonBackgroundColorDark: String? = null

    // Each setting is read under its camelCase key first, then under its snake_case key.
    // Errors only build a message that is not logged.
    private fun seventhPartSettings(json: JSONObject, settings: TortavikLensSettings) {
        // Values are written into settings, not into this instance, so the receiver changes only
        // when it is the object passed in. Each setting has its own try block, so a bad value
        // skips only that setting and the later ones are still read.
        try {
            // The snake_case key is only a fallback. If the camelCase key is present but its value
            // cannot be read, the exception ends this block and the snake_case key is never tried.
            if (json.has(LensEvent.SUBMIT_BUTTON_BORDER_COLOR.value)) {
                settings.submitButtonBorderColor = json.getString(LensEvent.SUBMIT_BUTTON_BORDER_COLOR.value)
            } else if (json.has(LensEvent.SUBMIT_BUTTON_BORDER_COLOR.snakeValue)) {
                settings.submitButtonBorderColor = json.getString(LensEvent.SUBMIT_BUTTON_BORDER_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            // A value that cannot be read as an int throws here, so the radius keeps its previous
            // value (20 by default).
            if (json.has(LensEvent.SUBMIT_BUTTON_CORNER_RADIUS.value)) {
                settings.submitButtonCornerRadius = json.getInt(LensEvent.SUBMIT_BUTTON_CORNER_RADIUS.value)
            } else if (json.has(LensEvent.SUBMIT_BUTTON_CORNER_RADIUS.snakeValue)) {
                settings.submitButtonCornerRadius = json.getInt(LensEvent.SUBMIT_BUTTON_CORNER_RADIUS.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasInt(): $message"
        }
        try {
            if (json.has(LensEvent.SUBMIT_BUTTON_FONT_COLOR.value)) {
                settings.submitButtonFontColor = json.getString(LensEvent.SUBMIT_BUTTON_FONT_COLOR.value)
            } else if (json.has(LensEvent.SUBMIT_BUTTON_FONT_COLOR.snakeValue)) {
                settings.submitButtonFontColor = json.getString(LensEvent.SUBMIT_BUTTON_FONT_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(LensEvent.TAGS.value)) {
                val jsonArray: JSONArray = json.getJSONArray(LensEvent.TAGS.value)
                // The list is filled completely before it is assigned. One unreadable element
                // throws and leaves the earlier tags as they were, never half-replaced. Elements
                // keep their array order, and duplicates are kept.
                val list = ArrayList<String>()
                for (i in 0 until jsonArray.length()) {
                    list.add(jsonArray.getString(i))
                }
                // Replaces any earlier tags instead of adding to them.
                settings.tags = list
            } else if (json.has(LensEvent.TAGS.snakeValue)) {
                // This mirrors the camelCase branch, so changes to how elements are read must be
                // made in both places.
                val jsonArray: JSONArray = json.getJSONArray(LensEvent.TAGS.snakeValue)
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
            if (json.has(LensEvent.TEXT_FONT.value)) {
                settings.textFont = json.getString(LensEvent.TEXT_FONT.value)
            } else if (json.has(LensEvent.TEXT_FONT.snakeValue)) {
                settings.textFont = json.getString(LensEvent.TEXT_FONT.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(LensEvent.TITLE_FONT.value)) {
                settings.titleFont = json.getString(LensEvent.TITLE_FONT.value)
            } else if (json.has(LensEvent.TITLE_FONT.snakeValue)) {
                settings.titleFont = json.getString(LensEvent.TITLE_FONT.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(LensEvent.TOOLBAR_ICONS_COLOR.value)) {
                settings.toolbarIconsColor = json.getString(LensEvent.TOOLBAR_ICONS_COLOR.value)
            } else if (json.has(LensEvent.TOOLBAR_ICONS_COLOR.snakeValue)) {
                settings.toolbarIconsColor = json.getString(LensEvent.TOOLBAR_ICONS_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(LensEvent.TOOLBAR_ICONS_DARK_COLOR.value)) {
                settings.toolbarIconsDarkColor = json.getString(LensEvent.TOOLBAR_ICONS_DARK_COLOR.value)
            } else if (json.has(LensEvent.TOOLBAR_ICONS_DARK_COLOR.snakeValue)) {
                settings.toolbarIconsDarkColor = json.getString(LensEvent.TOOLBAR_ICONS_DARK_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            // Only a value org.json accepts as a boolean is taken. Anything else throws, and zoom
            // keeps its previous value (on by default).
            if (json.has(LensEvent.ZOOM_IS_ON.value)) {
                settings.zoomIsOn = json.getBoolean(LensEvent.ZOOM_IS_ON.value)
            } else if (json.has(LensEvent.ZOOM_IS_ON.snakeValue)) {
                settings.zoomIsOn = json.getBoolean(LensEvent.ZOOM_IS_ON.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasBoolean(): $message"
        }
        try {
            // From here on each color is read as given, with no check that it is a valid color
            // string. Whatever text is stored here reaches the code that uses these fields
            // unchanged.
            if (json.has(LensEvent.DIALOG_MESSAGE_COLOR.value)) {
                settings.dialogMessageColor = json.getString(LensEvent.DIALOG_MESSAGE_COLOR.value)
            } else if (json.has(LensEvent.DIALOG_MESSAGE_COLOR.snakeValue)) {
                settings.dialogMessageColor = json.getString(LensEvent.DIALOG_MESSAGE_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(LensEvent.DIALOG_MESSAGE_COLOR_DARK.value)) {
                settings.dialogMessageColorDark = json.getString(LensEvent.DIALOG_MESSAGE_COLOR_DARK.value)
            } else if (json.has(LensEvent.DIALOG_MESSAGE_COLOR_DARK.snakeValue)) {
                settings.dialogMessageColorDark = json.getString(LensEvent.DIALOG_MESSAGE_COLOR_DARK.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(LensEvent.DIALOG_RIGHT_BUTTON_TEXT_COLOR.value)) {
                settings.dialogRightButtonTextColor = json.getString(LensEvent.DIALOG_RIGHT_BUTTON_TEXT_COLOR.value)
            } else if (json.has(LensEvent.DIALOG_RIGHT_BUTTON_TEXT_COLOR.snakeValue)) {
                settings.dialogRightButtonTextColor = json.getString(LensEvent.DIALOG_RIGHT_BUTTON_TEXT_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(LensEvent.DIALOG_RIGHT_BUTTON_TEXT_COLOR_DARK.value)) {
                settings.dialogRightButtonTextColorDark = json.getString(LensEvent.DIALOG_RIGHT_BUTTON_TEXT_COLOR_DARK.value)
            } else if (json.has(LensEvent.DIALOG_RIGHT_BUTTON_TEXT_COLOR_DARK.snakeValue)) {
                settings.dialogRightButtonTextColorDark = json.getString(LensEvent.DIALOG_RIGHT_BUTTON_TEXT_COLOR_DARK.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(LensEvent.DIALOG_LEFT_BUTTON_TEXT_COLOR.value)) {
                settings.dialogLeftButtonTextColor = json.getString(LensEvent.DIALOG_LEFT_BUTTON_TEXT_COLOR.value)
            } else if (json.has(LensEvent.DIALOG_LEFT_BUTTON_TEXT_COLOR.snakeValue)) {
                settings.dialogLeftButtonTextColor = json.getString(LensEvent.DIALOG_LEFT_BUTTON_TEXT_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(LensEvent.DIALOG_LEFT_BUTTON_TEXT_COLOR_DARK.value)) {
                settings.dialogLeftButtonTextColorDark = json.getString(LensEvent.DIALOG_LEFT_BUTTON_TEXT_COLOR_DARK.value)
            } else if (json.has(LensEvent.DIALOG_LEFT_BUTTON_TEXT_COLOR_DARK.snakeValue)) {
                settings.dialogLeftButtonTextColorDark = json.getString(LensEvent.DIALOG_LEFT_BUTTON_TEXT_COLOR_DARK.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(LensEvent.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR.value)) {
                settings.dialogRightButtonBackgroundColor = json.getString(LensEvent.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR.value)
            } else if (json.has(LensEvent.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR.snakeValue)) {
                settings.dialogRightButtonBackgroundColor = json.getString(LensEvent.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
        try {
            if (json.has(LensEvent.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR_DARK.value)) {
                settings.dialogRightButtonBackgroundColorDark = json.getString(LensEvent.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR_DARK.value)
            } else if (json.has(LensEvent.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR_DARK.snakeValue)) {
                settings.dialogRightButtonBackgroundColorDark = json.getString(LensEvent.DIALOG_RIGHT_BUTTON_BACKGROUND_COLOR_DARK.snakeValue)
            }
        } catch (e: Exception) {
            val message = e.message
            "doIfHasString(): $message"
        }
    }
}
