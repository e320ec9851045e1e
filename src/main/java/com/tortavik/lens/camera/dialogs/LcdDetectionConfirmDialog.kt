/*
 * Tells the user that an LCD was detected and offers only try again, either as a non-cancelable
 * bottom sheet or as a plain confirm dialog, depending on the alertSheetStyleIsOn setting. In the
 * sheet path the parent fragment receives the click if it is an LcdDetectionListener. In the
 * dialog path the listener passed to show receives it. A handled try again is logged. Unlike the
 * glare and image size dialogs, this one never touches the gallery counter.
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
import com.tortavik.lens.camera.extensions.isNightModeActive
import com.tortavik.lens.databinding.LcdDialogBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.DialogHelper
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.TortavikLensHelper
import unnamed.FontHelper

class LcdDetectionConfirmDialog(): BottomSheetDialogFragment() {
    /**
     * Callback for the LCD dialog's try again button; returning true means the click was handled.
     */
    interface LcdDetectionListener {
        fun onTryAgainLCDDetectionClicked(): Boolean
    }

    private var binding: LcdDialogBinding? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = LcdDialogBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let { context ->
            val drawable = ContextCompat.getDrawable(
                context,
                R.drawable.background_dialogs_view_tortavik_lens
            )
            // Tint and background apply only if the drawable loads; the styler also needs the text
            // view and the try again button.
            val wrappedDrawable = drawable?.let { DrawableCompat.wrap(it) }
            wrappedDrawable?.let {
                DrawableCompat.setTint(it, ThemeColorHelper.getSecondaryColorFromTortavikSettings(context))
                binding?.dialogContainer?.setBackground(it)

                val messageView = binding?.lcdDetectedText ?: return@let
                val okView = binding?.tryAgainButton ?: return@let

                // This dialog's single action, try again, is passed as the right button, and no
                // left button is given.
                DialogColorStyler(
                    settings = TortavikLensHelper.settings,
                    isNightMode = context.isNightModeActive(),
                    messageTxtView = messageView,
                    rightBtn = okView
                )
            }
        }

        // Never cancelable, so closing the sheet needs a handled try again or the host dismissing
        // it.
        isCancelable = false
        bindButtons()
        applyFont()
    }

    private fun applyFont() {
        val root = binding?.root
        FontHelper.applyCustomFont(root,null)
    }

    private fun bindButtons() {
        binding?.tryAgainButton?.setOnClickListener {
            // The parent is looked up at click time rather than at creation; if it isn't a
            // listener, the tap does nothing.
            val parent = parentFragment
            if (parent != null && parent is LcdDetectionListener) {
                if (parent.onTryAgainLCDDetectionClicked()) {
                    AnalyticsHelper.log(LensEvent.SUBMIT_LCD_ALERT_SHOW, context, EventParameter.ACTION, "try_again")
                    // Dismisses only after a handled click, allowing state loss so a late tap
                    // doesn't throw.
                    dismissAllowingStateLoss()
                }
            }
        }
    }

    fun show(context: Context, manager: FragmentManager, tag: String?, listener: LcdDetectionListener?) {
        if (TortavikLensHelper.settings.alertSheetStyleIsOn) {
            // Sheet style ignores the listener argument and relies on the parent fragment.
            super.show(manager, tag)
        } else {
            // Positive text and action are both null, leaving try again as the only choice
            // supplied.
            DialogHelper.askConfirm(context,
                context.getString(R.string.tortavik_lens_crop_confirm_fragment_lcd_detected_title),
                context.getString(R.string.tortavik_lens_crop_confirm_fragment_lcd_detected_text),
                null, null,
                R.string.tortavik_lens_crop_confirm_fragment_document_detected_try_again,
                {
                    // A null listener or a false return skips logging.
                    if (listener?.onTryAgainLCDDetectionClicked() == true) {
                        AnalyticsHelper.log(LensEvent.SUBMIT_LCD_ALERT_SHOW, context, EventParameter.ACTION, "try_again")
                    }
                })
        }
    }
}
