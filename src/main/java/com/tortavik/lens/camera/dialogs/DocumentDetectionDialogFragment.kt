/*
 * Asks the user what to do when no document was detected, offering to try again or to continue
 * anyway. show picks either a bottom sheet or a plain confirm dialog from the settings. Both paths
 * route clicks to a DocumentDetectionListener whose Boolean result decides whether anything
 * further happens. In the sheet path the listener is the parent fragment and a true result also
 * dismisses the sheet, while the dialog path uses the listener passed to show. Each accepted
 * choice is logged with a try_again or continue action, and try again also calls
 * GalleryCounterReducer.
 */
package com.tortavik.lens.camera.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tortavik.lens.R
import com.tortavik.lens.camera.dialogs.base.GalleryCounterReducer
import com.tortavik.lens.camera.extensions.isNightModeActive
import com.tortavik.lens.databinding.DocumentDetectionBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.DialogHelper
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.TortavikLensHelper
import unnamed.FontHelper

class DocumentDetectionDialogFragment : BottomSheetDialogFragment() {

    /**
     * Each callback returns true to accept the choice; false leaves the sheet open and skips
     * logging.
     */
    interface DocumentDetectionListener {
        fun onTryAgainDocumentDetectionClicked(): Boolean
        fun onOkDocumentDetectionClicked(): Boolean
    }

    /**
     * Must be set before show, because show reads it for the confirm label and onViewCreated reads
     * it for cancelability and the continue button's visibility.
     */
    private var allowSubmitUndetectedDocsIsOn = true

    private var binding: DocumentDetectionBinding? = null

    fun setAllowSubmitUndetectedDocsIsOn(allowSubmitUndetectedDocsIsOn: Boolean) {
        this.allowSubmitUndetectedDocsIsOn = allowSubmitUndetectedDocsIsOn
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = DocumentDetectionBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops view references once the view is gone, so later binding?. calls do nothing.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.also {
            val background = ContextCompat.getDrawable(it,
                R.drawable.background_dialogs_view_tortavik_lens)?.let(DrawableCompat::wrap)
            // If the drawable cannot be loaded, neither the tint nor any DialogColorStyler colors
            // are applied.
            if (background != null) {
                DrawableCompat.setTint(background, ThemeColorHelper.getSecondaryColorFromTortavikSettings(it))
                binding?.dialogLayout?.background = background

                val dialogMessage: TextView? =
                    binding?.messageTextView
                val okBtn: Button? =
                    binding?.continueButton
                if (dialogMessage != null && okBtn != null) {
                    // The instance is not kept; its constructor applies every color.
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

        // When continuing is not allowed the sheet also cannot be cancelled by back press or
        // outside touch, leaving try again as the only way out.
        setCancelable(allowSubmitUndetectedDocsIsOn)
        setupClickListeners()
        applyFont()
    }

    private fun setupClickListeners() {
        // Null when the parent fragment does not implement the interface, in which case the
        // comparisons with true fail and both buttons do nothing.
        val listener = parentFragment as? DocumentDetectionListener

        binding?.tryAgainButton?.setOnClickListener {
            handleTryAgainClick(listener, it)

        }
        if (!allowSubmitUndetectedDocsIsOn) {
            binding?.continueButton?.visibility = View.GONE
        }

        binding?.continueButton?.setOnClickListener {
            handleContinueClick(listener, it)
        }
    }

    // Callbacks for the plain confirm dialog used when the sheet style is off
    private fun handleTryAgainNoDismissClick(listener: DocumentDetectionListener?, context: Context) {
        // Unlike handleTryAgainClick this never calls dismissAllowingStateLoss, since the fragment
        // itself is not shown in this path.
        if (listener?.onTryAgainDocumentDetectionClicked() == true) {
            AnalyticsHelper
                .log(
                    LensEvent.SUBMIT_NO_DOCUMENT_ALERT_SHOW,
                    context,
                    EventParameter.ACTION,
                    "try_again"
                )
            GalleryCounterReducer.reduceGalleryCounter()
        }
    }

    private fun handleOkClick(listener: DocumentDetectionListener?, context: Context) {
        if (listener?.onOkDocumentDetectionClicked() == true) {
            AnalyticsHelper
                .log(
                    LensEvent.SUBMIT_NO_DOCUMENT_ALERT_SHOW,
                    context,
                    EventParameter.ACTION,
                    "continue"
                )
        }
    }

    private fun handleTryAgainClick(listener: DocumentDetectionListener?, view: View) {
        if (listener?.onTryAgainDocumentDetectionClicked() == true) {
            AnalyticsHelper
                .log(
                    LensEvent.SUBMIT_NO_DOCUMENT_ALERT_SHOW,
                    context,
                    EventParameter.ACTION,
                    "try_again"
                )
            GalleryCounterReducer.reduceGalleryCounter()
            dismissAllowingStateLoss()
        }
    }

    private fun handleContinueClick(listener: DocumentDetectionListener?, view: View) {
        if (listener?.onOkDocumentDetectionClicked() == true) {
            AnalyticsHelper
                .log(
                    LensEvent.SUBMIT_NO_DOCUMENT_ALERT_SHOW,
                    context,
                    EventParameter.ACTION,
                    "continue"
                )
            dismissAllowingStateLoss()
        }
    }

    private fun applyFont() {
        FontHelper.applyCustomFont(binding?.root, null)
    }

    fun show(
        context: Context,
        manager: FragmentManager,
        tag: String?,
        listener: DocumentDetectionListener?,
    ) {
        // With the sheet style off the fragment is never shown; the confirm dialog gets null as
        // its continue label when submitting undetected documents is disallowed.
        if (TortavikLensHelper.settings.alertSheetStyleIsOn) {
            super.show(manager, tag)
        } else {
            DialogHelper.askConfirm(
                context,
                context.getString(R.string.tortavik_lens_crop_confirm_fragment_document_detected_title),
                context.getString(R.string.tortavik_lens_crop_confirm_fragment_document_detected_text),
                if (allowSubmitUndetectedDocsIsOn) R.string.tortavik_lens_crop_confirm_fragment_document_detected_ok else null,
                { handleOkClick(listener, context) },
                R.string.tortavik_lens_crop_confirm_fragment_document_detected_try_again
            ) { handleTryAgainNoDismissClick(listener, context) }
        }
    }
}
