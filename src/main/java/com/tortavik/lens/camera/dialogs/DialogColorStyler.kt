/*
 * Colors a dialog's message text and its two buttons from the lens settings, picking the dark or
 * light variant of each setting by the night-mode flag. All work happens in the constructor, so
 * building an instance is enough and callers may discard it. Message and right-button text colors
 * change only when a matching setting exists, while left-button text and right-button background
 * fall back to the primary or primary-dark color.
 */
package com.tortavik.lens.camera.dialogs

import android.widget.Button
import android.widget.TextView
import com.tortavik.lens.helpers.ColorParser
import com.tortavik.lens.helpers.TortavikLensSettings

/**
 * leftBtn may be null for single-button dialogs; rightBtn is required because its text and
 * background are styled on every construction.
 */
internal class DialogColorStyler(
    private val settings: TortavikLensSettings,
    private val isNightMode: Boolean,
    messageTxtView: TextView,
    private val leftBtn: Button? = null,
    private val rightBtn: Button,
) {
    init {
        setMessageColor(messageTxtView)
        applyLeftButtonTextColor()
        applyRightBtnTextColor()
        applyRightBtnBgColor()
    }

    /**
     * Public so a caller can give another text view, such as a title, the same color; for example,
     * night mode with only dialogMessageColor set yields null and leaves the view's current color
     * untouched.
     */
    fun setMessageColor(txtView: TextView) {
        val dialogTxtColor =
            if (isNightMode && settings.dialogMessageColorDark != null) {
                ColorParser.colorFromString(settings.dialogMessageColorDark)
            } else if (!isNightMode && settings.dialogMessageColor != null) {
                ColorParser.colorFromString(settings.dialogMessageColor)
            } else {
                null
            }
        dialogTxtColor?.also {
            txtView.setTextColor(it.toInt())
        }
    }

    private fun applyRightBtnBgColor() {
        val bgColor =
            if (isNightMode && settings.dialogRightButtonBackgroundColorDark != null) {
                ColorParser.colorFromString(settings.dialogRightButtonBackgroundColorDark)
            } else if (!isNightMode && settings.dialogRightButtonBackgroundColor != null) {
                ColorParser.colorFromString(settings.dialogRightButtonBackgroundColor)
            } else if (isNightMode) {
                ColorParser.colorFromString(settings.primaryDarkColor)
            } else {
                ColorParser.colorFromString(settings.primaryColor)
            }
        // A null parse result skips the call and keeps the button's existing background.
        bgColor?.also {
            rightBtn.setBackgroundColor(it.toInt())
        }
    }

    private fun applyRightBtnTextColor() {
        val txtColor =
            if (isNightMode && settings.dialogRightButtonTextColorDark != null) {
                ColorParser.colorFromString(settings.dialogRightButtonTextColorDark)
            } else if (!isNightMode && settings.dialogRightButtonTextColor != null) {
                ColorParser.colorFromString(settings.dialogRightButtonTextColor)
            } else {
                null
            }
        txtColor?.also {
            rightBtn.setTextColor(it.toInt())
        }
    }

    /**
     * The fallback color is parsed even when leftBtn is null; the null check on leftBtn below then
     * skips setting it.
     */
    private fun applyLeftButtonTextColor() {
        val txtColor =
            if (isNightMode && settings.dialogLeftButtonTextColorDark != null) {
                ColorParser.colorFromString(settings.dialogLeftButtonTextColorDark)
            } else if (!isNightMode && settings.dialogLeftButtonTextColor != null) {
                ColorParser.colorFromString(settings.dialogLeftButtonTextColor)
            } else if (isNightMode) {
                ColorParser.colorFromString(settings.primaryDarkColor)
            } else {
                ColorParser.colorFromString(settings.primaryColor)
            }
        txtColor?.also {
            leftBtn?.setTextColor(it.toInt())
        }
    }
}
