/*
 * Warns that glare was found, either as a themed bottom sheet or as a plain confirm dialog, chosen
 * by the alertSheetStyleIsOn setting in show. In the sheet path the buttons report to the parent
 * fragment, which must implement GlareDetectionListener. In the dialog path they report to the
 * listener passed to show. Either way a click counts only when the listener returns true; only
 * then is the action logged and, for try again, the gallery counter reduced.
 * allowSubmitUndetectedDocsIsOn must be set before show, since it decides the continue option and,
 * for the sheet, cancelability.
 */
package com.tortavik.lens.camera.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tortavik.lens.R
import com.tortavik.lens.camera.dialogs.base.GalleryCounterReducer
import com.tortavik.lens.camera.extensions.isNightModeActive
import com.tortavik.lens.databinding.GlareDialogBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.DialogHelper
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.TortavikLensHelper
import unnamed.FontHelper

class GlareConfirmDialog(): BottomSheetDialogFragment() {
    /**
     * Callbacks for the glare dialog's buttons; returning true means the click was handled.
     */
    interface GlareDetectionListener {
        fun onTryAgainGlareDetectionClicked(): Boolean
        fun onOkGlareDetectionClicked(): Boolean
    }
    /**
     * Controls whether the continue option is shown and whether the dialog can be cancelled.
     */
    var allowSubmitUndetectedDocsIsOn = true

    /**
     * Set in onCreateView and cleared in onDestroyView so the fragment keeps no views once its
     * view is gone; code running after that sees null.
     */
    private var binding: GlareDialogBinding? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? {
        binding = GlareDialogBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)

        // Stops setup if the view is already gone; later steps read this non-null copy.
        val b = binding ?: return

        b.documentDetectedText.setText(R.string.tortavik_lens_crop_confirm_fragment_glare_detected_text)

        context?.let { context ->
            val drawable = ContextCompat.getDrawable(
                context,
                R.drawable.background_dialogs_view_tortavik_lens
            )
            // Tinting uses the secondary color from the app settings on the wrapped drawable; if
            // the drawable can't be loaded, neither the background nor the styler is applied.
            val wrappedDrawable = drawable?.let { DrawableCompat.wrap(it) }
            wrappedDrawable?.let {
                DrawableCompat.setTint(it, ThemeColorHelper.getSecondaryColorFromTortavikSettings(context))
                b.dialogContainer.background = it

                // The styler gets the message text, with OK as the right button and try again as
                // the left; the instance is not stored.
                DialogColorStyler(
                    settings = TortavikLensHelper.settings,
                    isNightMode = context.isNightModeActive(),
                    messageTxtView = b.documentDetectedText,
                    rightBtn = b.okButton,
                    leftBtn = b.tryAgainButton
                )
            }
        }

        // With continue turned off, the sheet can't be closed by back or an outside touch, so the
        // user must use try again.
        isCancelable = allowSubmitUndetectedDocsIsOn
        bindButtons(b)
        applyFont()
    }

    private fun bindButtons(b: GlareDialogBinding) {
        // Resolved once here; if the parent fragment doesn't implement the listener, both buttons
        // do nothing when tapped.
        val parent = parentFragment as? GlareDetectionListener
        val dialog = this

        // Try again
        b.tryAgainButton.setOnClickListener(View.OnClickListener { view: View? ->
            if (parent != null && parent.onTryAgainGlareDetectionClicked()) {
                AnalyticsHelper.log(
                    LensEvent.SUBMIT_GLARE_ALERT_SHOW,
                    dialog.context,
                    EventParameter.ACTION,
                    "try_again"
                )
                // Only a handled try again reduces the gallery counter; continue leaves it alone.
                GalleryCounterReducer.reduceGalleryCounter()
                // Allowing state loss means a tap after the host saved its state doesn't throw.
                dialog.dismissAllowingStateLoss()
            }
        })

        // Hides continue with the same flag that makes the sheet non-cancelable.
        b.okButton.visibility =
            if (allowSubmitUndetectedDocsIsOn) View.VISIBLE else View.GONE

        b.okButton.setOnClickListener(View.OnClickListener { view: View? ->
            if (parent != null && parent.onOkGlareDetectionClicked()) {
                AnalyticsHelper.log(
                    LensEvent.SUBMIT_GLARE_ALERT_SHOW,
                    dialog.context,
                    EventParameter.ACTION,
                    "continue"
                )
                dialog.dismissAllowingStateLoss()
            }
        })
    }

    private fun applyFont() {
        val root = binding?.root
        FontHelper.applyCustomFont(root,null)
    }

    fun show(context: Context, manager: FragmentManager, tag: String?, listener: GlareDetectionListener?) {
        // Sheet style shows this fragment; the listener argument is then ignored and the parent
        // fragment gets the clicks instead.
        if (TortavikLensHelper.settings.alertSheetStyleIsOn) {
            super.show(manager, tag)
        } else {
            // Without the continue option no positive text is passed, matching the hidden OK
            // button in the sheet.
            val positiveText = if (allowSubmitUndetectedDocsIsOn)
                R.string.tortavik_lens_crop_confirm_fragment_document_detected_ok else null
            DialogHelper.askConfirm(context,
                context.getString(R.string.tortavik_lens_crop_confirm_fragment_glare_detected_text),
                context.getString(R.string.tortavik_lens_crop_confirm_fragment_glare_detected_text_subtitle),
                positiveText,
                {
                    // Logs continue only when the listener handled the click; a null listener
                    // counts as not handled.
                    if (listener?.onOkGlareDetectionClicked() == true)
                        AnalyticsHelper.log(LensEvent.SUBMIT_GLARE_ALERT_SHOW, context, EventParameter.ACTION, "continue")
                },
                R.string.tortavik_lens_crop_confirm_fragment_document_detected_try_again,
                {
                    if (listener?.onTryAgainGlareDetectionClicked() == true) {
                        AnalyticsHelper.log(LensEvent.SUBMIT_GLARE_ALERT_SHOW, context, EventParameter.ACTION, "try_again")
                        GalleryCounterReducer.reduceGalleryCounter()
                    }
                })
        }
    }
}
