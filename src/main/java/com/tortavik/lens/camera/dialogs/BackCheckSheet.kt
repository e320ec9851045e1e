/*
 * Asks, once a check is detected, whether to capture its back, either as this bottom sheet or as a
 * confirm dialog. show picks the form from alertSheetStyleIsOn. The sheet reaches its listener
 * through the parent fragment, while the dialog uses the listener passed to show. In both forms, a
 * cancel the listener accepts reduces the gallery counter, and an accepted capture logs
 * SUBMIT_ADD_BACK_CHECK. When checksBackIsRequired is set, the sheet hides cancel and the dialog
 * gets no cancel label.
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
import com.tortavik.lens.databinding.BackCheckSheetBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.DialogHelper
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.TortavikLensHelper
import unnamed.FontHelper

class BackCheckSheet : BottomSheetDialogFragment() {

    /**
     * Each callback returns true to accept the choice. False skips the follow-up work (counter
     * reduction or analytics) and, on the sheet, also leaves it open.
     */
    interface BackCheckListener {
        fun onCancelBackCheck(): Boolean
        fun onCaptureBackCheck(): Boolean
    }

    /**
     * Non-null only between onCreateView and onDestroyView; every use goes through ?., so calls
     * outside that window do nothing.
     */
    private var binding: BackCheckSheetBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = BackCheckSheetBinding.inflate(
            inflater,
            container,
            false,
        )
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the view hierarchy be released while the fragment instance may
        // still live on.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A required back leaves capture as the only way out: there is no cancel button, and
        // neither a back press nor an outside tap dismisses the sheet.
        val shouldHideCancel = TortavikLensHelper.settings.checksBackIsRequired
        binding?.cancelButton?.visibility = if (shouldHideCancel) View.GONE else View.VISIBLE
        dialog?.setCancelable(shouldHideCancel.not())
        dialog?.setCanceledOnTouchOutside(shouldHideCancel.not())

        // Tints the dialog background with the secondary theme color, then hands the message text
        // and buttons to DialogColorStyler. If the context, drawable, message text or capture
        // button is missing, this styling is skipped, though the cancel button may be passed as
        // null.
        context?.let { ctx ->
            ContextCompat.getDrawable(ctx, R.drawable.background_dialogs_view_tortavik_lens)?.let { backgroundDrawable ->
                DrawableCompat.wrap(backgroundDrawable)?.let { wrappedDrawable ->
                    DrawableCompat.setTint(
                        wrappedDrawable,
                        ThemeColorHelper.getSecondaryColorFromTortavikSettings(ctx),
                    )
                    binding?.background?.background = wrappedDrawable
                    binding?.messageText?.let { messageText ->
                        binding?.captureButton?.let { captureButton ->
                            DialogColorStyler(
                                settings = TortavikLensHelper.settings,
                                isNightMode = ctx.isNightModeActive(),
                                messageTxtView = messageText,
                                leftBtn = binding?.cancelButton,
                                rightBtn = captureButton,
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
        binding?.cancelButton?.setOnClickListener {
            val listener = parentFragment
            // Short-circuit: onCancelBackCheck runs only when the parent fragment implements the
            // listener. A non-listener parent or a false return leaves the sheet open.
            if (listener !is BackCheckListener || listener.onCancelBackCheck().not()) {
                return@setOnClickListener
            }
            GalleryCounterReducer.reduceGalleryCounter()
            // dismissAllowingStateLoss still dismisses after the host has saved its state, instead
            // of throwing.
            this.dismissAllowingStateLoss()
        }
        binding?.captureButton?.setOnClickListener {
            val listener = parentFragment
            if (listener !is BackCheckListener || listener.onCaptureBackCheck().not()) {
                return@setOnClickListener
            }
            AnalyticsHelper.log(
                LensEvent.SUBMIT_ADD_BACK_CHECK,
                context,
                null,
                null,
            )
            this.dismissAllowingStateLoss()
        }
    }

    /**
     * context and listener are used only by the dialog path; the sheet path ignores the passed
     * listener.
     */
    fun show(
        context: Context,
        fragmentManager: FragmentManager,
        tag: String?,
        listener: BackCheckListener?,
    ) {
        if (TortavikLensHelper.settings.alertSheetStyleIsOn) {
            super.show(fragmentManager, tag)
        } else {
            // Null when the back is required, so the dialog receives no cancel label.
            val cancelButtonTextRes: Int? =
                if (TortavikLensHelper.settings.checksBackIsRequired) {
                    null
                } else {
                    R.string.tortavik_lens_crop_confirm_fragment_check_detected_cancel
                }
            val title = context.getString(R.string.tortavik_lens_crop_confirm_fragment_check_detected_text)
            DialogHelper.askConfirm(
                context = context,
                title = title,
                message = null,
                positiveTextRes = R.string.tortavik_lens_crop_confirm_fragment_check_detected_capture,
                onPositive = {
                    if (listener?.onCaptureBackCheck() == true) {
                        AnalyticsHelper.log(
                            LensEvent.SUBMIT_ADD_BACK_CHECK,
                            context,
                            null,
                            null,
                        )
                    }
                },
                negativeTextRes = cancelButtonTextRes,
                onNegative = {
                    if (listener?.onCancelBackCheck() == true) {
                        // Same counter reduction as the sheet's cancel, applied only when the
                        // listener accepts.
                        GalleryCounterReducer.reduceGalleryCounter()
                    }
                },
            )
        }
    }
}
