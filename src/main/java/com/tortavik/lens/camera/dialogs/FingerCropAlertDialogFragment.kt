/*
 * Shows a single-button bottom sheet and records to analytics, under FINGER_CROP_ALERT_SHOW,
 * whether it was closed with the confirm button ("true") or cancelled ("false"). Once the view
 * exists it is tinted and colored through DialogColorStyler, with the title reusing the message
 * color rule, and fonts are applied last.
 */
package com.tortavik.lens.camera.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tortavik.lens.R
import com.tortavik.lens.camera.extensions.isNightModeActive
import com.tortavik.lens.databinding.FingerCropAlertBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.TortavikLensHelper
import unnamed.FontHelper

internal class FingerCropAlertDialogFragment : BottomSheetDialogFragment() {
    private var binding: FingerCropAlertBinding? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = FingerCropAlertBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.also {
            val background = ContextCompat.getDrawable(
                it,
                R.drawable.background_dialogs_view_tortavik_lens
            )?.let(DrawableCompat::wrap)
            if (background != null) {
                DrawableCompat.setTint(background, ThemeColorHelper.getSecondaryColorFromTortavikSettings(it))
                binding?.dialogLayout?.background = background

                val dialogMessage: TextView? =
                        binding?.messageTextView
                val confirmBtn: Button? =
                        binding?.confirmButton
                // No left button is passed, so only the message, the title and the confirm button
                // receive colors.
                if (dialogMessage != null && confirmBtn != null) {
                    val dialogColorStyler = DialogColorStyler(
                        TortavikLensHelper.settings,
                        it.isNightModeActive(),
                        dialogMessage,
                        null,
                        confirmBtn
                    )
                    // The styler's init has already colored the message; this gives the title the
                    // same color rule.
                    binding?.titleTextView?.also(dialogColorStyler::setMessageColor)
                }
            }
        }

        setupClickListeners()
        applyFonts()
    }

    /**
     * Runs on cancel, such as back press or outside touch, but not on dismissAllowingStateLoss, so
     * a confirm click and a cancel are never both logged.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        context?.also { context ->
            AnalyticsHelper
                .log(LensEvent.FINGER_CROP_ALERT_SHOW, context, EventParameter.ACTION, "false");
        }
    }

    private fun setupClickListeners() {
        binding?.confirmButton?.setOnClickListener {
            handleOkClick(it)
        }
    }

    private fun handleOkClick(view: View) {
        context?.also { context ->
            AnalyticsHelper
                .log(LensEvent.FINGER_CROP_ALERT_SHOW, context, EventParameter.ACTION, "true")
        }
        // Dismisses even without a context, so the sheet closes whether or not the event was
        // logged.
        dismissAllowingStateLoss()
    }

    private fun applyFonts() {
        FontHelper.applyCustomFont(binding?.root, null)
        // Set after applyCustomFont so the title typeface is the one that remains; a missing
        // binding stops here.
        val titleTv = binding?.titleTextView ?: return
        titleTv.typeface = FontHelper.getTitleTypeface()
    }
}
