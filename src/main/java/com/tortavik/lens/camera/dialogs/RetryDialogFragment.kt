/*
 * Offers try again and ok choices in a bottom sheet and hands each click to the parent fragment
 * through RetryDialogListener. The sheet closes only when the matching callback returns true, so
 * the parent can keep it open by returning false. Background tint and colors are applied through
 * DialogColorStyler once the view exists, followed by the custom font.
 */
package com.tortavik.lens.camera.dialogs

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
import com.tortavik.lens.databinding.RetryDialogBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import unnamed.FontHelper

internal class RetryDialogFragment : BottomSheetDialogFragment() {

    /**
     * Implemented by the parent fragment; each method returns true to let the sheet dismiss.
     */
    interface RetryDialogListener {

        fun onTryAgainClicked(): Boolean

        fun onOkClicked(): Boolean
    }

    private var binding: RetryDialogBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = RetryDialogBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears view references once the view is destroyed so binding?. calls after this do
        // nothing.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.also {
            val background = ContextCompat.getDrawable(it,
                R.drawable.background_dialogs_view_tortavik_lens)?.let(DrawableCompat::wrap)
            // Styling is skipped entirely when the background drawable cannot be loaded.
            if (background != null) {
                DrawableCompat.setTint(background, ThemeColorHelper.getSecondaryColorFromTortavikSettings(it))
                binding?.dialogLayout?.background = background

                val dialogMessage: TextView? =
                    binding?.messageTextView
                val okBtn: Button? =
                    binding?.okButton
                if (dialogMessage != null && okBtn != null) {
                    // Constructed only for its side effects; the constructor colors the message
                    // and both buttons.
                    DialogColorStyler(
                        TortavikLensHelper.settings,
                        it.isNightModeActive(),
                        dialogMessage,
                        binding?.tryAgainButton,
                        okBtn
                    )
                }
            }
        }

        setupClickListeners()
        applyFont()
    }

    private fun setupClickListeners() {
        // If the parent does not implement the interface this is null and neither button does
        // anything.
        val listener = parentFragment as? RetryDialogListener

        binding?.tryAgainButton?.setOnClickListener {
            handleTryAgainClick(listener, it)
        }
        binding?.okButton?.setOnClickListener {
            handleOkClick(listener, it)
        }
    }

    private fun handleTryAgainClick(listener: RetryDialogListener?, view: View) {
        if (listener?.onTryAgainClicked() == true) {
            dismissAllowingStateLoss()
        }
    }

    private fun handleOkClick(listener: RetryDialogListener?, view: View) {
        if (listener?.onOkClicked() == true) {
            dismissAllowingStateLoss()
        }
    }

    private fun applyFont() {
        FontHelper.applyCustomFont(binding?.root, null)
    }
}
