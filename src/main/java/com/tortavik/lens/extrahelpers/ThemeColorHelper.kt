/*
 * Resolves theme colours for the lens screens from TortavikLensHelper.settings, picking the dark
 * or light variant by the current night mode. The getters return parsed colour ints. Some fall
 * back to 0 or a fixed default, while others return null and leave the choice to the caller. The
 * setters apply the secondary colour choice straight to the status bar, the action bar or a
 * toolbar view. Settings are read and parsed on every call, so a changed value is used on the next
 * call.
 */
package com.tortavik.lens.extrahelpers

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.tortavik.lens.R
import com.tortavik.lens.camera.extensions.isNightModeActive
import com.tortavik.lens.helpers.ColorParser
import com.tortavik.lens.helpers.TortavikLensHelper

object ThemeColorHelper {
    fun getPrimaryColorFromTortavikSettings(activity: Activity): Int {
        val primaryColor = TortavikLensHelper.settings.primaryColor
        // Both the light and the dark primary colour must be set; if either is missing, or the
        // chosen one fails to parse, 0 is returned.
        if (primaryColor != null) {
            val primaryDarkColor = TortavikLensHelper.settings.primaryDarkColor
            if (primaryDarkColor != null) {
                // Only UI_MODE_NIGHT_YES picks the dark variant; an undefined mode or missing
                // resources fall through to the light one.
                when (activity.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        ColorParser.colorFromString(primaryDarkColor)?.let { return it }
                    }
                    else -> {
                        ColorParser.colorFromString(primaryColor)?.let { return it }
                    }
                }
            }
        }
        return 0
    }

    /**
     * Mirrors the primary getter for the secondary pair, but accepts any Context rather than an
     * Activity.
     */
    fun getSecondaryColorFromTortavikSettings(context: Context): Int {
        val secondaryColor = TortavikLensHelper.settings.secondaryColor
        if (secondaryColor != null) {
            val secondaryDarkColor = TortavikLensHelper.settings.secondaryDarkColor
            if (secondaryDarkColor != null) {
                when (context.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        ColorParser.colorFromString(secondaryDarkColor)?.let { return it }
                    }
                    else -> {
                        ColorParser.colorFromString(secondaryColor)?.let { return it }
                    }
                }
            }
        }
        return 0
    }

    fun setSecondaryColorToStatusBar(activity: Activity) {
        val secondaryColor = TortavikLensHelper.settings.secondaryColor
        if (secondaryColor != null) {
            val secondaryDarkColor = TortavikLensHelper.settings.secondaryDarkColor
            if (secondaryDarkColor != null) {
                // Starts from the light colour, so an undefined night mode still paints the light
                // variant.
                var color = ColorParser.colorFromString(secondaryColor)
                when (activity.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        color = ColorParser.colorFromString(secondaryDarkColor)
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        color = ColorParser.colorFromString(secondaryColor)
                    }
                }
                if (color != null) {
                    // The cast below requires an AppCompatActivity; any other Activity throws
                    // ClassCastException.
                    activity.window.statusBarColor = color
                    (activity as AppCompatActivity).supportActionBar?.setBackgroundDrawable(ColorDrawable(color))
                }
            }
        }
    }
    fun setSecondaryColorToMaterialToolbar(activity: Activity) {
        if (TortavikLensHelper.settings.secondaryColor != null) {
            TortavikLensHelper.settings.secondaryDarkColor
        }
    }
    /**
     * Unlike the getters, this changes nothing when a colour is missing or fails to parse, so the
     * toolbar keeps its current background.
     */
    fun setSecondaryColorToMaterialToolbar(activity: Activity, toolbar: View) {
        val secondaryColor = TortavikLensHelper.settings.secondaryColor
        if (secondaryColor != null) {
            val secondaryDarkColor = TortavikLensHelper.settings.secondaryDarkColor
            if (secondaryDarkColor != null) {
                when (activity.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        ColorParser.colorFromString(secondaryDarkColor)?.let { toolbar.setBackgroundColor(it) }
                    }
                    else -> {
                        ColorParser.colorFromString(secondaryColor)?.let { toolbar.setBackgroundColor(it) }
                    }
                }
            }
        }
    }

    fun getSubmitButtonBackgroundColor(context: Context): Int {
        // The fallback is used when the string for the current mode yields no colour; the other
        // mode's setting is never consulted.
        val defaultColor = ColorParser.colorFromString("#005AC1")!!
        val color =
            if (context.isNightModeActive()) TortavikLensHelper.settings.submitButtonBackgroundColorDark
            else TortavikLensHelper.settings.submitButtonBackgroundColor
        return ColorParser.colorFromString(color) ?: defaultColor
    }

    fun getSubmitButtonFontColor(context: Context): Int {
        // Same pattern as the submit button background, with its own fixed fallback.
        val defaultColor = ColorParser.colorFromString("#FFFFFF")!!
        val color =
            if (context.isNightModeActive()) TortavikLensHelper.settings.submitButtonFontColorDark
            else TortavikLensHelper.settings.submitButtonFontColor
        return ColorParser.colorFromString(color) ?: defaultColor
    }

    /**
     * Returns null when the chosen setting yields no colour, so callers must supply their own
     * fallback.
     */
    fun getBackgroundConfirmationScreen(context: Context): Int? {
        val color =
            if (context.isNightModeActive()) TortavikLensHelper.settings.backgroundDarkColorConfirmationScreen
            else TortavikLensHelper.settings.backgroundColorConfirmationScreen
        return ColorParser.colorFromString(color)
    }

    fun getDocDetectFillUIColor(context: Context): Int? {
        val color =
            if (context.isNightModeActive()) TortavikLensHelper.settings.docDetectFillUIColorDark
            else TortavikLensHelper.settings.docDetectFillUIColor
        return ColorParser.colorFromString(color)
    }

    fun getDocDetectStrokeUIColor(context: Context): Int? {
        val color =
            if (context.isNightModeActive()) TortavikLensHelper.settings.docDetectStrokeUIColorDark
            else TortavikLensHelper.settings.docDetectStrokeUIColor
        return ColorParser.colorFromString(color)
    }

    /**
     * The fill, stroke and document type text getters follow the same nullable pattern as the
     * confirmation screen background.
     */
    fun getDocumentTypesTextColor(context: Context): Int? {
        val color =
            if (context.isNightModeActive()) TortavikLensHelper.settings.documentTypesTextColorDark
            else TortavikLensHelper.settings.documentTypesTextColor
        return ColorParser.colorFromString(color)
    }

    fun getTextColor(context: Context): Int {
        // Returns colour resource ids, not colour ints, so callers must resolve them, e.g. with
        // ContextCompat.getColor, before painting.
        return if (context.isNightModeActive()) R.color.tortavik_lens_white else R.color.tortavik_lens_md_black_1000
    }
}

/**
 * The camera sheets' name for the theme colours.
 */
typealias ColorHelper = ThemeColorHelper
