package unnamed

import android.content.DialogInterface
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.tortavik.lens.helpers.TortavikLensHelper

/**
 * Applies the fonts named in the settings (titleFont, buttonFont, textFont; font where one is
 * empty), read from the host app's assets. An empty or unreadable name leaves the view's font.
 */
object FontHelper {
    @get:JvmName("titleTypefaceValue")
    val titleTypeface: Typeface?
        get() = typeface(TortavikLensHelper.settings.titleFont)

    @get:JvmName("buttonTypefaceValue")
    val buttonTypeface: Typeface?
        get() = typeface(TortavikLensHelper.settings.buttonFont)

    private val textTypeface: Typeface?
        get() = typeface(TortavikLensHelper.settings.textFont)

    @JvmStatic
    fun getTitleTypeface(): Typeface? = titleTypeface

    @JvmStatic
    fun getButtonTypeface(): Typeface? = buttonTypeface

    private fun typeface(name: String?): Typeface? {
        val fontName = name?.ifEmpty { null } ?: TortavikLensHelper.settings.font?.ifEmpty { null } ?: return null
        return listOf(fontName, "fonts/$fontName").firstNotNullOfOrNull {
            runCatching { Typeface.createFromAsset(TortavikLensHelper.context.assets, it) }.getOrNull()
        }
    }

    /**
     * Buttons get the button font and other texts the text font, through the whole view tree; a
     * dialog's title gets the title font.
     */
    @JvmStatic
    fun applyCustomFont(root: View?, dialog: AlertDialog?) {
        root?.let { applyToTree(it, buttonTypeface, textTypeface) }
        dialog?.let {
            val button = buttonTypeface
            val text = textTypeface
            it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.let { title -> titleTypeface?.let(title::setTypeface) }
            it.findViewById<TextView>(android.R.id.message)?.let { message -> text?.let(message::setTypeface) }
            listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL).forEach { which ->
                button?.let { face -> it.getButton(which)?.typeface = face }
            }
        }
    }

    private fun applyToTree(view: View, button: Typeface?, text: Typeface?) {
        when (view) {
            is Button -> button?.let { view.typeface = it }
            is TextView -> text?.let { view.typeface = it }
            is ViewGroup -> for (i in 0 until view.childCount) applyToTree(view.getChildAt(i), button, text)
        }
    }
}
