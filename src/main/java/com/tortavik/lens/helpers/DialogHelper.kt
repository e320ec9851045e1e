/*
 * Builds and shows Material alert dialogs whose background tint, text color and button colors come
 * from TortavikLensHelper.settings, with separate values for night and day modes. Each public
 * builder sets the tinted background and content, calls show(), then colors the buttons and
 * applies a custom font. Button coloring has to follow show() because AlertDialog only has its
 * buttons once it is shown. Button click handlers dismiss the dialog first and then run the
 * caller's Runnable, if one was given.
 */
package com.tortavik.lens.helpers

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.tortavik.lens.R
import unnamed.FontHelper

internal object DialogHelper {

    /**
     * Uses the dark variant in night mode; a missing setting gives 0, which is a fully transparent
     * color, and a string Color.parseColor cannot read throws.
     */
    private fun getSecondaryColor(context: Context): Int {
        val settings = TortavikLensHelper.settings
        return when {
            context.isNightUiMode -> settings.secondaryDarkColor?.let { Color.parseColor(it) }
            else -> settings.secondaryColor?.let { Color.parseColor(it) }
        } ?: 0
    }

    /**
     * Null resources or configuration makes the comparison false, so that case counts as day.
     */
    private val Context.isNightUiMode: Boolean
        get() = resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /**
     * Wraps the background drawable so it can take a tint and tints it with the secondary color;
     * gives null when the drawable cannot be loaded.
     */
    private fun Context.createDialogBackground(): Drawable? {
        return ContextCompat.getDrawable(this, R.drawable.background_alerts_view_tortavik_lens)?.let { drawable ->
            DrawableCompat.wrap(drawable).apply {
                DrawableCompat.setTint(this, getSecondaryColor(this@createDialogBackground))
            }
        }
    }

    private fun Context.getDialogMessage(textRes: Int): CharSequence {
        val message = getString(textRes)
        return styleDialogMessage(context = this, message = message)
    }

    /**
     * Colors the whole text, from 0 to its length, with the message color for the current mode;
     * with no color set the plain string comes back unchanged. It is also used for titles.
     */
    private fun styleDialogMessage(context: Context, message: String): CharSequence {

        val nightMode = context.isNightModeActive()
        val settings = TortavikLensHelper.settings
        val messageStyle = if (nightMode) {
            settings.dialogMessageColorDark?.let { Color.parseColor(it) }
        } else {
            settings.dialogMessageColor?.let { Color.parseColor(it) }
        }
        return messageStyle?.let {
            SpannableString(message).apply {
                setSpan(
                    ForegroundColorSpan(it),
                    0,
                    length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
        } ?: message
    }

    /**
     * A mode-specific setting wins; otherwise night falls back to primaryDarkColor and day to
     * primaryColor. Example: night mode with dialogLeftButtonTextColorDark null gives
     * Color.parseColor(primaryDarkColor).
     */
    private fun getLeftButtonColor(context: Context): Int {
        val nightMode = context.isNightModeActive()
        val settings = TortavikLensHelper.settings
        val darkColor = settings.dialogLeftButtonTextColorDark
        val lightColor = settings.dialogLeftButtonTextColor
        return when {
            nightMode && darkColor != null -> Color.parseColor(darkColor)
            nightMode == false && lightColor != null -> Color.parseColor(lightColor)
            nightMode -> Color.parseColor(settings.primaryDarkColor)
            else -> Color.parseColor(settings.primaryColor)
        }
    }

    /**
     * Same choice as getLeftButtonColor, but reads the right-button settings, which color the
     * positive button.
     */
    private fun getRightButtonColor(context: Context): Int {
        val nightMode = context.isNightModeActive()
        val settings = TortavikLensHelper.settings
        val darkColor = settings.dialogRightButtonTextColorDark
        val lightColor = settings.dialogRightButtonTextColor
        return when {
            nightMode && darkColor != null -> Color.parseColor(darkColor)
            nightMode == false && lightColor != null -> Color.parseColor(lightColor)
            nightMode -> Color.parseColor(settings.primaryDarkColor)
            else -> Color.parseColor(settings.primaryColor)
        }
    }

    /**
     * Negative and neutral buttons share the left color.
     */
    private fun AlertDialog.tintNegativeButtons(context: Context) {
        getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getLeftButtonColor(context))
        getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getLeftButtonColor(context))
    }

    private fun AlertDialog.tintPositiveButton(context: Context) {
        getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getRightButtonColor(context))
    }

    /**
     * Non-cancelable confirmation. A button is added only when its text resource is given, and
     * after show() only the buttons that were added get colored.
     */
    fun askConfirm(
        context: Context,
        title: String,
        message: String?,

        positiveTextRes: Int?,
        onPositive: Runnable?,
        negativeTextRes: Int?,
        onNegative: Runnable?,
    ) {
        MaterialAlertDialogBuilder(context)
            .setTitle(styleDialogMessage(context = context, message = title))
            .setBackground(context.createDialogBackground())
            .setCancelable(false)
            .apply {
                message?.let {
                    setMessage(styleDialogMessage(context = context, message = it))
                }
                positiveTextRes?.let {
                    setPositiveButton(it) { dialog, _ ->
                        dialog.dismiss()
                        onPositive?.run()
                    }
                }
                negativeTextRes?.let {
                    setNegativeButton(it) { dialog, _ ->
                        dialog.dismiss()
                        onNegative?.run()
                    }
                }
            }
            .show()
            .also { dialog ->
                positiveTextRes?.let { dialog.tintPositiveButton(context) }
                negativeTextRes?.let { dialog.tintNegativeButtons(context) }
            }
            .also { FontHelper.applyCustomFont(null, it) }
    }

    /**
     * Reads resources without null checks, unlike isNightUiMode; both report night only for
     * UI_MODE_NIGHT_YES.
     */
    fun Context.isNightModeActive(): Boolean {
        return when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_NO -> false // Night mode is not active, we're in day time
            Configuration.UI_MODE_NIGHT_YES -> true // Night mode is active
            Configuration.UI_MODE_NIGHT_UNDEFINED -> false // We don't know what mode we're in, assume not night
            else -> false
        }
    }

    /**
     * Cancelable alert with one OK button in the positive slot; title and message are optional and
     * are styled only when present.
     */
    fun showAlert(
        context: Context,
        title: String? = null,
        message: String? = null,
        onOk: Runnable? = null,
    ) {
        MaterialAlertDialogBuilder(context)
            .setBackground(context.createDialogBackground())
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                onOk?.run()
            }
            .apply {
                title?.let {
                    setTitle(styleDialogMessage(context = context, message = it))
                }
                message?.let {
                    setMessage(styleDialogMessage(context = context, message = it))
                }
            }.show()
            .also { dialog ->
                dialog.tintNegativeButtons(context)
                dialog.tintPositiveButton(context)
            }
            .also { FontHelper.applyCustomFont(null, it) }
    }

    /**
     * Does nothing for a null or destroyed activity. A null online value falls back to a live
     * connectivity check, and the message gets a suffix such as " (connectivity=offline)". The
     * dialog cannot be cancelled, and its only button finishes the activity before dismissing the
     * dialog.
     */
    fun Activity?.showAlertMessage(
        online: Boolean?,
    ) {
        val activity = this ?: return
        if (activity.isDestroyed) return

        val isOnline = online ?: ConnectivityChecker.isConnected(activity)
        val baseMessage = activity.getString(R.string.tortavik_lens_partner_body)
        val connectivity = if (isOnline) " (connectivity=online)" else " (connectivity=offline)"
        val message = "$baseMessage$connectivity"

        MaterialAlertDialogBuilder(activity)
            .setBackground(activity.createDialogBackground())
            .setTitle(activity.getDialogMessage(textRes = R.string.tortavik_lens_partner_title))
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.tortavik_lens_partner_ok) { dialog, _ ->
                activity.finish()
                dialog.dismiss()
            }
            .show()
            .also { dialog ->
                dialog.tintNegativeButtons(activity)
                dialog.tintPositiveButton(activity)
            }
            .also { FontHelper.applyCustomFont(null, it) }
    }

    /**
     * Returns the shown dialog so the caller can keep it. Title and message are not color-styled
     * here. Back press or an outside touch runs onCancel through the cancel listener, while each
     * button runs only its own callback.
     */
    fun showInfo(
        context: Context,
        title: String,
        message: String,
        positiveString: String,
        onPositive: Runnable?,
        negativeString: String,
        onNegative: Runnable?,
        onCancel: Runnable?,
    ): AlertDialog = MaterialAlertDialogBuilder(context)
        .setTitle(title)
        .setBackground(context.createDialogBackground())
        .setMessage(message)
        .setNegativeButton(negativeString) { dialog, _ ->
            dialog.dismiss()
            onNegative?.run()
        }
        .setPositiveButton(positiveString) { dialog, _ ->
            dialog.dismiss()
            onPositive?.run()
        }
        .setOnCancelListener { dialog ->
            dialog.dismiss()
            onCancel?.run()
        }
        .show()
        .also { dialog ->
            dialog.tintNegativeButtons(context)
            dialog.tintPositiveButton(context)
        }
        .also { FontHelper.applyCustomFont(null, it) }
}
