/*
 * Warns that a capture looks blurry and offers a retry or, if allowed, continuing; it shows as
 * this bottom sheet when alertSheetStyleIsOn is set and as a confirm dialog otherwise. A persisted
 * blurDialogCount in AppPreferences drives escalation. At 2 or more with tryAgainLightIsOn, the
 * retry becomes a light-on choice, and an accepted light-on retry (or any dialog retry at that
 * count) sets torchModeEnabled. Continuing resets the count to 0, and accepted retries reduce the
 * gallery counter. Every accepted choice logs SUBMIT_BLUR_ALERT_SHOW with action try_again or
 * continue.
 */
package com.tortavik.lens.camera.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tortavik.lens.R
import com.tortavik.lens.camera.dialogs.base.GalleryCounterReducer
import com.tortavik.lens.camera.extensions.isNightModeActive
import com.tortavik.lens.databinding.BlurDetectedSheetBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.DialogHelper
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.preferences.AppPreferences
import unnamed.FontHelper

class BlurDetectedSheet : BottomSheetDialogFragment() {

    companion object

    /**
     * A true return accepts the choice. False skips analytics and preference changes and, on the
     * sheet, keeps it open.
     */
    interface BlurDetectionListener {
        fun onTryAgainBlurDetectionClicked(): Boolean
        fun onOkBlurDetectionClicked(): Boolean
    }

    /**
     * Defaults to true. False hides the continue choice and makes the sheet non-cancelable;
     * onViewCreated and show both read it, so set it before show.
     */
    private var allowSubmitUndetectedDocs: Boolean = true
    private var binding: BlurDetectedSheetBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = BlurDetectedSheetBinding.inflate(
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

        context?.let { ctx ->
            ContextCompat.getDrawable(ctx, R.drawable.background_dialogs_view_tortavik_lens)?.let { backgroundDrawable ->
                DrawableCompat.wrap(backgroundDrawable)?.let { wrappedDrawable ->
                    DrawableCompat.setTint(
                        wrappedDrawable,
                        ThemeColorHelper.getSecondaryColorFromTortavikSettings(ctx),
                    )
                    binding?.background?.background = wrappedDrawable
                    binding?.retakeButton?.let { button ->
                        styleTryAgainButton(button)
                    }
                }
            }
        }

        // With submission disallowed, back presses and outside taps cannot dismiss the sheet, so
        // only a retry button can close it.
        setCancelable(allowSubmitUndetectedDocs)
        setupButtons()
        applyFont()
    }

    private fun applyFont() {
        FontHelper.applyCustomFont(
            binding?.root,
            null,
        )
    }

    /**
     * Starts from the plain retake layout and swaps in the light-on button when warranted. For
     * example, with tryAgainLightIsOn and a stored count of 1 the retake stays, while at 2 the
     * try-again button replaces it. The count is only read here.
     */
    private fun setupButtons() {
        binding?.retakeButton?.visibility = View.VISIBLE
        binding?.tryAgainButton?.visibility = View.GONE

        // After repeated blurry captures, offer retrying with the light on instead of a plain retake.
        if (TortavikLensHelper.settings.tryAgainLightIsOn) {
            context?.let { ctx ->
                if (AppPreferences(ctx).blurDialogCount >= 2) {
                    // Restyles with the try-again button on the left, replacing the styling
                    // onViewCreated applied to the retake button.
                    binding?.tryAgainButton?.let { button ->
                        styleTryAgainButton(button)
                    }
                    binding?.retakeButton?.visibility = View.GONE
                    binding?.tryAgainButton?.visibility = View.VISIBLE
                }
            }
        }

        // Retake and try-again share the same callback and analytics action; only try-again may
        // switch the torch on.
        binding?.retakeButton?.setOnClickListener {
            val listener = parentFragment
            if (listener !is BlurDetectionListener || listener.onTryAgainBlurDetectionClicked().not()) {
                return@setOnClickListener
            }
            AnalyticsHelper.log(
                LensEvent.SUBMIT_BLUR_ALERT_SHOW,
                context,
                EventParameter.ACTION,
                "try_again",
            )
            GalleryCounterReducer.reduceGalleryCounter()
            this.dismissAllowingStateLoss()
        }

        binding?.tryAgainButton?.setOnClickListener {
            val listener = parentFragment
            if (listener !is BlurDetectionListener || listener.onTryAgainBlurDetectionClicked().not()) {
                return@setOnClickListener
            }
            AnalyticsHelper.log(
                LensEvent.SUBMIT_BLUR_ALERT_SHOW,
                context,
                EventParameter.ACTION,
                "try_again",
            )

            context?.let { ctx ->
                val preferences = AppPreferences(ctx)

                // Rechecked from stored preferences at click time rather than reused from setup.
                if (preferences.blurDialogCount >= 2) {
                    preferences.torchModeEnabled = true
                }
            }

            GalleryCounterReducer.reduceGalleryCounter()
            this.dismissAllowingStateLoss()
        }

        // Without this choice the user can only retry.
        if (allowSubmitUndetectedDocs.not()) {
            binding?.continueButton?.visibility = View.GONE
        }

        binding?.continueButton?.setOnClickListener {
            val listener = parentFragment
            if (listener !is BlurDetectionListener || listener.onOkBlurDetectionClicked().not()) {
                return@setOnClickListener
            }
            AnalyticsHelper.log(
                LensEvent.SUBMIT_BLUR_ALERT_SHOW,
                context,
                EventParameter.ACTION,
                "continue",
            )

            // Ends the blur streak, so the next warning starts again from the plain retake layout.
            context?.let { ctx ->
                AppPreferences(ctx).blurDialogCount = 0
            }
            this.dismissAllowingStateLoss()
        }
    }

    /**
     * Passes the given retry button as the left button and continue as the right to
     * DialogColorStyler. Nothing is styled if the context, message text or continue button is
     * missing.
     */
    private fun styleTryAgainButton(button: Button) {
        context?.let { ctx ->
            binding?.messageText?.let { messageText ->
                binding?.continueButton?.let { continueButton ->
                    DialogColorStyler(
                        settings = TortavikLensHelper.settings,
                        isNightMode = ctx.isNightModeActive(),
                        messageTxtView = messageText,
                        leftBtn = button,
                        rightBtn = continueButton,
                    )
                }
            }
        }
    }

    /**
     * Only affects later reads in onViewCreated and show; it does not update a sheet that is
     * already shown.
     */
    fun setAllowSubmitUndetectedDocsIsOn(isOn: Boolean) {
        allowSubmitUndetectedDocs = isOn
    }

    fun show(
        context: Context,
        fragmentManager: FragmentManager,
        tag: String?,
        listener: BlurDetectionListener?,
    ) {
        if (TortavikLensHelper.settings.alertSheetStyleIsOn) {
            super.show(fragmentManager, tag)
        } else {
            // Null when submission is disallowed, so the dialog gets no continue label.
            val okButtonTextRes =
                if (allowSubmitUndetectedDocs) {
                    R.string.tortavik_lens_crop_confirm_fragment_document_detected_ok
                } else {
                    null
                }
            val title = context.getString(R.string.tortavik_lens_crop_confirm_fragment_blur_detected_text)
            val textSubtitle = context.getString(R.string.tortavik_lens_crop_confirm_fragment_glare_detected_text_subtitle)

            // The retry label follows the same rule as the sheet's button swap: tryAgainLightIsOn
            // with a stored count of 2 or more picks the light-on text.
            DialogHelper.askConfirm(
                context = context,
                title = title,
                message = textSubtitle,
                positiveTextRes = okButtonTextRes,
                onPositive = {
                    if (listener?.onOkBlurDetectionClicked() != true) {
                        // A declined or missing listener skips logging and leaves the count
                        // untouched.
                        return@askConfirm
                    }
                    AnalyticsHelper.log(
                        LensEvent.SUBMIT_BLUR_ALERT_SHOW,
                        context,
                        EventParameter.ACTION,
                        "continue",
                    )

                    AppPreferences(context).blurDialogCount = 0
                },
                negativeTextRes = if (TortavikLensHelper.settings.tryAgainLightIsOn && AppPreferences(context).blurDialogCount >= 2) {
                    R.string.tortavik_lens_crop_confirm_fragment_document_detected_try_again_light_on
                } else {
                    R.string.tortavik_lens_crop_confirm_fragment_document_detected_try_again
                },
                onNegative = {
                    if (listener?.onTryAgainBlurDetectionClicked() != true) {
                        return@askConfirm
                    }
                    AnalyticsHelper.log(
                        LensEvent.SUBMIT_BLUR_ALERT_SHOW,
                        context,
                        EventParameter.ACTION,
                        "try_again",
                    )

                    val preferences = AppPreferences(context)

                    if (preferences.blurDialogCount >= 2) {
                        // Decided by the stored count alone, read when the choice is made.
                        preferences.torchModeEnabled = true
                    }

                    GalleryCounterReducer.reduceGalleryCounter()
                },
            )
        }
    }
}
