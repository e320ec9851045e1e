/*
 * Asks whether to upload multiple documents, as this bottom sheet when alertSheetStyleIsOn is set
 * and as a yes/no confirm dialog otherwise. The sheet sends clicks to its host activity when it
 * implements YesNoListener and dismisses only when that callback returns true. The dialog calls
 * the listener passed to show and ignores its return values.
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
import com.tortavik.lens.databinding.MultipleDocumentSheetBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.DialogHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import unnamed.FontHelper

internal class MultipleDocumentSheet : BottomSheetDialogFragment() {

    /**
     * On the sheet, true lets it dismiss and false keeps it open; the dialog path discards the
     * result.
     */
    interface YesNoListener {
        fun onYesClick(): Boolean
        fun onNoClicked(): Boolean
    }

    /**
     * Non-null only between onCreateView and onDestroyView; all uses go through ?., so late clicks
     * or calls are no-ops.
     */
    private var binding: MultipleDocumentSheetBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = MultipleDocumentSheetBinding.inflate(
            inflater,
            container,
            false,
        )
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tints the background with the secondary theme color and styles the message with no on
        // the left and yes on the right. Styling is skipped if the context, drawable, message text
        // or yes button is missing.
        context?.let { ctx ->
            ContextCompat.getDrawable(ctx, R.drawable.background_dialogs_view_tortavik_lens)?.let { backgroundDrawable ->
                DrawableCompat.wrap(backgroundDrawable)?.let { wrappedDrawable ->
                    DrawableCompat.setTint(
                        wrappedDrawable,
                        ThemeColorHelper.getSecondaryColorFromTortavikSettings(ctx),
                    )
                    binding?.background?.background = wrappedDrawable
                    binding?.messageText?.let { messageText ->
                        binding?.yesButton?.let { yesButton ->
                            DialogColorStyler(
                                settings = TortavikLensHelper.settings,
                                isNightMode = ctx.isNightModeActive(),
                                messageTxtView = messageText,
                                leftBtn = binding?.noButton,
                                rightBtn = yesButton,
                            )
                        }
                    }
                }
            }
        }

        setupClickListeners()
        applyFont()
    }

    private fun applyFont() {
        FontHelper.applyCustomFont(binding?.root, null)
    }

    private fun setupClickListeners() {
        binding?.yesButton?.setOnClickListener {
            // The host activity, not a parent fragment, must implement YesNoListener; otherwise
            // the tap does nothing and the sheet stays open.
            val activity = this.activity
            if (activity !is YesNoListener || activity.onYesClick().not()) {
                return@setOnClickListener
            }
            // dismissAllowingStateLoss still dismisses after the activity has saved its state,
            // instead of throwing.
            this.dismissAllowingStateLoss()
        }
        binding?.noButton?.setOnClickListener {
            val activity = this.activity
            if (activity !is YesNoListener || activity.onNoClicked().not()) {
                return@setOnClickListener
            }
            this.dismissAllowingStateLoss()
        }
    }

    /**
     * context and listener are used only by the dialog path; the sheet path reaches the activity
     * instead.
     */
    fun show(
        context: Context,
        fragmentManager: FragmentManager,
        tag: String?,
        listener: YesNoListener?,
    ) {
        if (TortavikLensHelper.settings.alertSheetStyleIsOn) {
            super.show(fragmentManager, tag)
        } else {
            // Neither answer's return value is checked here, unlike the sheet, where a false
            // return keeps it open.
            DialogHelper.askConfirm(
                context = context,
                title = context.getString(R.string.tortavik_lens_multiple_document_upload),
                message = null,
                positiveTextRes = R.string.tortavik_lens_yes,
                onPositive = {
                    listener?.onYesClick()
                },
                negativeTextRes = R.string.tortavik_lens_no,
                onNegative = {
                    listener?.onNoClicked()
                },
            )
        }
    }
}
