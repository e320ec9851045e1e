/*
 * Asks the user whether to keep an image after a size check, either as a themed bottom sheet or as
 * a plain confirm dialog, depending on the alertSheetStyleIsOn setting. The sheet path sends
 * clicks to the parent fragment as an ImageSizeListener, and the dialog path sends them to the
 * listener given to show. A try again that the listener handles reduces the gallery counter. The
 * OK choice is offered only when the allowSubmitLowQualityDocsIsOn setting is on. No analytics are
 * logged here.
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
import com.tortavik.lens.databinding.ImageSizeDialogBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.DialogHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import unnamed.FontHelper

class ImageSizeConfirmDialog: BottomSheetDialogFragment() {
    /**
     * Callbacks for the image size dialog's buttons; returning true means the click was handled.
     */
    interface ImageSizeListener {
        fun onTryAgainImageSizeClicked(): Boolean
        fun onOkImageSizeClicked(): Boolean
    }

    /**
     * Valid only between onCreateView and onDestroyView; every use goes through a safe call, so
     * late callbacks become no-ops.
     */
    private var binding: ImageSizeDialogBinding? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ImageSizeDialogBinding.inflate(inflater, container, false)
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
            val wrappedDrawable = drawable?.let { DrawableCompat.wrap(it) }
            wrappedDrawable?.let {
                DrawableCompat.setTint(it, ThemeColorHelper.getSecondaryColorFromTortavikSettings(context))
                binding?.dialogContainer?.setBackground(it)

                // If the header text or the OK button is missing, styling is skipped, but the
                // background set above stays.
                val messageView = binding?.headerText ?: return@let
                val okView = binding?.okButton ?: return@let

                // headerText is styled as the message, with OK on the right and try again on the
                // left; messageText then gets the message color separately.
                DialogColorStyler(
                    settings = TortavikLensHelper.settings,
                    isNightMode = context.isNightModeActive(),
                    messageTxtView = messageView,
                    rightBtn = okView,
                    leftBtn = binding?.tryAgainButton
                ).also {
                    binding?.messageText?.let { titleView -> it.setMessageColor(titleView) }
                }
            }
        }

        bindButtons()
        applyFontAndTitle()
    }

    /**
     * parentFragment is read once when the view is created, so clicks go to whichever parent was
     * attached then.
     */
    private fun bindButtons() {
        val parent = parentFragment as? ImageSizeListener
        val dialog = this

        // Try again
        binding?.tryAgainButton?.setOnClickListener {
            if (parent != null && parent.onTryAgainImageSizeClicked()) {
                GalleryCounterReducer.reduceGalleryCounter()
                dialog.dismissAllowingStateLoss()
            }
        }

        // Ok (Allow to proceed anyway)
        binding?.okButton?.setOnClickListener {
            if (parent != null && parent.onOkImageSizeClicked()) {
                dialog.dismissAllowingStateLoss()
            }
        }
        // The OK button is hidden by the global setting rather than by a field on this dialog, and
        // the sheet stays cancelable either way.
        if (!TortavikLensHelper.settings.allowSubmitLowQualityDocsIsOn) {
            binding?.okButton?.visibility = View.GONE
        }
    }

    private fun applyFontAndTitle() {
        val root = binding?.root
        FontHelper.applyCustomFont(root,null)
        // Set after the custom font pass, so this typeface is the one messageText ends up with.
        binding?.messageText?.typeface = FontHelper.titleTypeface
    }

    fun show(context: Context, manager: FragmentManager, tag: String?, listener: ImageSizeListener?) {
        if (TortavikLensHelper.settings.alertSheetStyleIsOn) {
            super.show(manager, tag)
        } else {
            // No positive text is passed when low-quality submission is off, matching the hidden
            // OK button in the sheet.
            val positiveText = if (TortavikLensHelper.settings.allowSubmitLowQualityDocsIsOn)
                R.string.tortavik_lens_gallery_check_size_yes else null
            DialogHelper.askConfirm(context,
                context.getString(R.string.tortavik_lens_gallery_check_size_title),
                context.getString(R.string.tortavik_lens_gallery_check_size_body),
                positiveText, {
                    // The OK result is ignored; unlike try again, nothing follows it.
                    listener?.onOkImageSizeClicked()
                },
                R.string.tortavik_lens_gallery_check_size_no, {
                    if (listener?.onTryAgainImageSizeClicked() == true) {
                        GalleryCounterReducer.reduceGalleryCounter()
                    }
                })
        }
    }
}
