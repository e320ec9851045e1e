/*
 * Runs the views of the capture screen for CaptureFragment, reading that fragment's bindings,
 * camera manager and document-type list, and storing state in AppPreferences and the shared
 * TortavikLensHelper.settings. onViewCreated fills the horizontal document-type picker and wires
 * every button, and onResume restores zoom, torch, counters and the capture icon. A pick in the
 * picker goes through onDocumentTypeSelected, which may ask the user to confirm before
 * switchDocumentTypes sets the fragment's documentTypeSelected and shows or clears the
 * long-receipt stitching UI. The settings bottom sheet calls back through SettingsListener, which
 * reapplies all settings. preferences.galleryCounter, the number of captures in the running
 * session, decides confirm dialogs, torch layout and previews.
 */
package com.tortavik.lens.camera.capture

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.core.content.ContextCompat
import com.tortavik.lens.R
import com.tortavik.lens.camera.capture.CaptureFragment.CaptureDocumentType
import com.tortavik.lens.camera.views.InfoActivity
import com.tortavik.lens.customviews.focusview.FocusView
import com.tortavik.lens.customviews.horizontalPickerView.HorizontalPickerAdapter
import com.tortavik.lens.customviews.horizontalPickerView.SliderLayoutManager
import com.tortavik.lens.databinding.StitchingLayoutBinding
import com.tortavik.lens.databinding.CaptureFragmentBinding
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.DialogHelper
import com.tortavik.lens.helpers.DisplayHelper
import com.tortavik.lens.helpers.ScreenHelper
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.ImageLoader
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.SessionManager
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.events.JsonEvent
import com.tortavik.lens.helpers.preferences.AppPreferences
import com.tortavik.lens.extrahelpers.GalleryHelper
import com.tortavik.lens.settings.settings.SettingsFragment
import com.tortavik.lens.settings.settings.SettingsListener
import org.json.JSONObject
import org.greenrobot.eventbus.EventBus
import unnamed.FontHelper
import java.util.concurrent.Executors

/**
 * Implements SettingsListener so the settings bottom sheet opened by setupMenuButton can report
 * changes and explorer picks back to this manager.
 */
internal class CaptureFragmentUIManager(private val captureFragment: CaptureFragment, private val preferences: AppPreferences) : SettingsListener {

    /**
     * Both bindings are read once, at construction, so the manager must be built after the
     * fragment has inflated its views.
     */
    private val binding: CaptureFragmentBinding = captureFragment.binding
    private val stitchingBinding: StitchingLayoutBinding = captureFragment.lyStitchingBinding

    private var focusView: FocusView? = null
    /**
     * Height in pixels of the last stitched preview shown; 0 means no long-receipt image has been
     * shown yet, which heightAnimation treats as its own case.
     */
    private var lastPreviewHeight = 0f

    /**
     * Starts at -1 so that any valid first position counts as a change in switchDocumentTypes.
     */
    private var selectedDocumentTypeIndex = -1
    /**
     * Stops onDocumentTypeSelected from stacking a second confirm dialog while one is open; both
     * dialog buttons reset it.
     */
    private var cancelDialogShown = false
    /**
     * Cached guide animation; loaded once and restarted on later long-receipt selections.
     */
    private var frameAnimation: AnimationDrawable? = null

    fun closeCaptureFragment() {
        // A counter of 1 or more means the session holds captures, so leaving asks for
        // confirmation first; with 0 the camera closes at once.
        if (preferences.galleryCounter >= 1) {
            captureFragment.context?.run {
                DialogHelper.askConfirm(this,
                    getString(R.string.tortavik_lens_dlg_title_cancel_capturing),
                    getString(R.string.tortavik_lens_dlg_message_cancel_capturing),
                    R.string.tortavik_lens_cancel_capturing_button_ok,
                    {
                        // Confirm closes the camera; the cancel button below only logs and keeps
                        // the user on the screen.
                        AnalyticsHelper.log(LensEvent.CAMERA_BACK_CANCEL_SCAN_CONFIRM, this)
                        closeCamera()
                    },
                    R.string.tortavik_lens_cancel_capturing_button_cancel,
                    {
                        AnalyticsHelper.log(LensEvent.CAMERA_BACK_CANCEL_SCAN_IGNORE, this)
                    })
            }
        } else {
            closeCamera()
        }
    }

    /**
     * Expects a fraction from 0 to 1 and may be called from a non-UI thread, so the view update is
     * posted to the UI thread.
     */
    internal fun updateAutoCaptureProgress(progress: Float) {
        Logger.d(LOG_TAG, "progress auto-capture: $progress")
        captureFragment.activity?.runOnUiThread {
            // The posted block can run after the view is gone, so readiness is checked inside it
            // rather than before posting.
            if (captureFragment.isFragmentReady()) {
                // Scales to a whole percentage, truncating: 0.42 gives 42 and 0.999 gives 99.
                binding.progressAutoCapture.progress = (progress * 100).toInt()
            }
        }
    }

    override fun onFileSelectedFromExplorer(uri: Uri) {
        captureFragment.processFileSelected(uri)
    }

    override fun onSettingsUpdate() {
        // Reapplies every setting and then redraws the capture icon for the current hands-free
        // state.
        applyAllSettings()
        updateHandsFreeIcon()
    }

    fun onViewCreated() {
        // The document-type list is built first because the later steps and the picker read it.
        setupDocumentTypes()
        updateDetectIndicator()
        updateGalleryButton()
        applyAllSettings()
    }

    /**
     * The torch is set to its stored state on every resume (the blur sheet's "try again with
     * light" stores it on), and the flash buttons are redrawn to match.
     */
    fun onResume() {
        // Each resume starts with the still photo preview hidden and the live camera in view.
        binding.photoPreview.visibility = View.GONE
        applyZoomLevel()
        refreshCounters()
        updateCameraToast()
        setTorchEnabled(preferences.torchModeEnabled)
        updateFlashlight()
        captureFragment.context?.run {
            // Same icon choice as updateHandsFreeIcon: the plain camera icon with the progress
            // ring for hands-free capture, the white icon without it.
            if (preferences.handsFreeDocumentCapture) {
                binding.progressAutoCapture.visibility = View.VISIBLE
                binding.btnCapture.background =
                    ContextCompat.getDrawable(this, R.drawable.ic_tortavik_lens_camera)
            } else {
                binding.progressAutoCapture.visibility = View.GONE
                binding.btnCapture.background =
                    ContextCompat.getDrawable(this, R.drawable.ic_tortavik_lens_camera_white)
            }
        }
    }

    internal fun showStitchButton() {
        captureFragment.context?.run {
            binding.btnCapture.background =
                ContextCompat.getDrawable(this, R.drawable.ic_tortavik_lens_camera_stitching)
        }
    }

    private fun showStitchPreview() {
        stitchingBinding.stitchPreview.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE keeps the picker's space in the layout, so other controls don't move when it
     * hides.
     */
    internal fun hideDocumentTypesLayout() {
        binding.documentTypesRecyclerView.visibility = View.INVISIBLE
    }

    internal fun showDocumentTypesLayout() {
        // Only shown again when settings allow the picker at all.
        if (TortavikLensHelper.settings.showDocumentTypes) {
            binding.documentTypesRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Shows a new stitched bitmap at the preview's width and grows the preview so the latest part
     * stays in view. The bitmap is scaled to the view's width with its aspect ratio kept. Example:
     * a 600x1200 image in a 300 px wide view gives scaledHeight 300/600*1200 = 600. Three cases
     * follow: a result taller than the container, the first image, or a later image that still
     * fits.
     */
    internal fun heightAnimation(image: Bitmap) {
        val currentStitchingBinding = captureFragment.lyStitchingBinding
        val imageView = currentStitchingBinding.imgStitching
        val scaledHeight = imageView.width.toFloat() / image.width * image.height
        val width = imageView.width
        val height = scaledHeight.toInt()
        val resizedImage = Bitmap.createScaledBitmap(image, width, height, false)

        val heightLyMainStitchImgContainer = imageView.height.toFloat()

        when {
            // Taller than the container: the view is pinned to the container height and grows by
            // the overflow. With a container of 400 and scaledHeight 600, lastPreviewHeight is
            // raised to 400, delta is 200, and the view animates from 400 to 600 over 2000 ms (10
            // ms per pixel).
            scaledHeight > heightLyMainStitchImgContainer -> {
                // Raising lastPreviewHeight to the container height first keeps delta to the part
                // that overflows the container.
                if (lastPreviewHeight < heightLyMainStitchImgContainer) {
                    lastPreviewHeight = heightLyMainStitchImgContainer
                }
                imageView.setImageBitmap(resizedImage)
                imageView.layoutParams.height = heightLyMainStitchImgContainer.toInt()
                val delta = scaledHeight - lastPreviewHeight
                Logger.d(LOG_TAG, "Delta: $delta")
                animateHeight(imageView, height, delta.toInt(), 10L * delta.toInt())
                lastPreviewHeight = scaledHeight
            }

            // First image that fits: sized directly, with no animation, and recorded as the
            // starting height.
            lastPreviewHeight == 0f -> {
                lastPreviewHeight = scaledHeight
                imageView.setImageBitmap(resizedImage)
                imageView.layoutParams.height = height
                imageView.layoutParams.height = height
            }

            else -> {
                imageView.setImageBitmap(resizedImage)
                imageView.layoutParams = imageView.layoutParams.apply { this.height = height }
                val scrollView = currentStitchingBinding.scrollStitching
                val delta = (scaledHeight - lastPreviewHeight).toInt()
                animateHeight(scrollView, height, delta, 10L * delta)
                lastPreviewHeight = scaledHeight
            }
        }

        // After any case the scroll view is moved to its bottom so the newest stitched part is
        // visible.
        val scrollView = currentStitchingBinding.scrollStitching
        scrollView.smoothScrollTo(0, scrollView.bottom)
    }

    private fun startLongReceiptAnimation() {
        // Runs only when the configured document types include LONG_RECEIPT.
        if (TortavikLensHelper.settings.documentTypes?.contains(DocumentType.LONG_RECEIPT) == true) {
            // An animation already loaded is restarted if it has stopped, and no new load is
            // started.
            frameAnimation?.run {
                if (!isRunning) frameAnimation?.start()
            } ?: kotlin.run {
                captureFragment.context?.let { context ->
                    val executor = Executors.newSingleThreadExecutor()
                    val handler = Handler(Looper.getMainLooper())
                    // The animation frames are loaded off the main thread.
                    executor.execute {
                        try {
                            // If the loader returns null, nothing is shown and frameAnimation
                            // stays null, so the next call tries again.
                            AnimationDrawableLoader.getAnimationDrawable(context)?.let { animationDrawable ->
                                frameAnimation = animationDrawable
                                // Assigning the background and starting the animation are posted
                                // to the main looper because views may only be touched on the main
                                // thread.
                                handler.post {
                                    binding.imgGuideAnimation.background =
                                        frameAnimation
                                    frameAnimation?.start()
                                }
                            }
                        } catch (e: Exception) {
                            Logger.e(LOG_TAG, "Can't load long receipt animation", e)
                        }
                    }
                    // The executor ends its thread after this one load.
                    executor.shutdown()
                }
            }
        }
    }

    /**
     * Restores documentTypeSelected from the stored picker position. The position is looked up in
     * the fragment's label list, and the label in this map. Labels come from the same getString
     * calls that setupDocumentTypes uses, so both sides match for the current locale.
     */
    fun checkSelectedDocumentType() {
        val selectedType = mapOf(
            captureFragment.getString(R.string.tortavik_lens_long_receipt_label) to CaptureDocumentType.LONG_RECEIPT,
            captureFragment.getString(R.string.tortavik_lens_receipt_label) to CaptureDocumentType.RECEIPT,
            captureFragment.getString(R.string.tortavik_lens_bill_label) to CaptureDocumentType.BILL,
            captureFragment.getString(R.string.tortavik_lens_other_label) to CaptureDocumentType.OTHER,
            captureFragment.getString(R.string.tortavik_lens_any_document_label) to CaptureDocumentType.ANY_DOCUMENT,
            captureFragment.getString(R.string.tortavik_lens_credit_card_label) to CaptureDocumentType.CREDIT_CARD,
            captureFragment.getString(R.string.tortavik_lens_business_card_label) to CaptureDocumentType.BUSINESS_CARD,
            captureFragment.getString(R.string.tortavik_lens_check_label) to CaptureDocumentType.CHECK,
            captureFragment.getString(R.string.tortavik_lens_code_label) to CaptureDocumentType.CODE,
            captureFragment.getString(R.string.tortavik_lens_w2_label) to CaptureDocumentType.W2,
            captureFragment.getString(R.string.tortavik_lens_w9_label) to CaptureDocumentType.W9,
            captureFragment.getString(R.string.tortavik_lens_bank_statements_label) to CaptureDocumentType.BANK_STATEMENTS,
            captureFragment.getString(R.string.tortavik_lens_barcode_label) to CaptureDocumentType.BARCODES,
            captureFragment.getString(R.string.tortavik_lens_insurance_card_label) to CaptureDocumentType.INSURANCE_CARD,
            captureFragment.getString(R.string.tortavik_lens_passport_label) to CaptureDocumentType.PASSPORT,
            captureFragment.getString(R.string.tortavik_lens_driver_license_label) to CaptureDocumentType.DRIVER_LICENSE,
            captureFragment.getString(R.string.tortavik_lens_nutrition_facts_label) to CaptureDocumentType.NUTRITION_FACTS,
            captureFragment.getString(R.string.tortavik_lens_shipping_label_label) to CaptureDocumentType.SHIPPING_LABEL
        )

        // RECEIPT is used when the label has no entry in the map or the lookup fails.
        val defaultType = CaptureDocumentType.RECEIPT

        // A stored position outside the list throws, which lands in the catch. With two labels and
        // a stored position of 5, the type becomes RECEIPT.
        try {
            captureFragment.documentTypeSelected =
                selectedType[captureFragment.documentTypesList[captureFragment.preferences.lastSelectedDocumentType]]
                    ?: defaultType
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "lastSelectedDocumentType invalid", e)
            captureFragment.documentTypeSelected = defaultType
        }
    }

    /**
     * Applies a picker position. It ignores positions outside the list, calls made while the
     * fragment is not added, and repeats of the position already applied.
     */
    internal fun switchDocumentTypes(position: Int) {
        if (captureFragment.isAdded && position >= 0 && position < captureFragment.documentTypesList.size && position != selectedDocumentTypeIndex) {
            selectedDocumentTypeIndex = position
            // Hands-free capture is first reset to the general auto-capture setting; the OTHER and
            // CREDIT_CARD branches then override it.
            captureFragment.preferences.handsFreeDocumentCapture = TortavikLensHelper.settings.autoCaptureIsOn

            // Matched on the localized label, so the list must hold strings from the same
            // getString calls. A label matching no branch leaves documentTypeSelected unchanged,
            // and the analytics event below reports the earlier type.
            when (captureFragment.documentTypesList[position]) {
                // Long receipt shows the stitch preview and the guide and clears the detection
                // box; it is the only branch that does not reset the stitching UI.
                captureFragment.getString(R.string.tortavik_lens_long_receipt_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.LONG_RECEIPT
                    captureFragment.captureFragmentUIManager.showStitchPreview()
                    captureFragment.captureFragmentUIManager.setupGuide()
                    captureFragment.captureFragmentUIManager.clearGreenBox()
                }

                captureFragment.getString(R.string.tortavik_lens_receipt_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.RECEIPT
                    // Only RECEIPT, OTHER and CREDIT_CARD call onSettingsUpdate, which reapplies
                    // every setting and redraws the capture icon for the new hands-free value.
                    onSettingsUpdate()
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_bill_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.BILL
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_other_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.OTHER
                    captureFragment.preferences.handsFreeDocumentCapture = TortavikLensHelper.settings.autoCaptureOtherIsOn
                    onSettingsUpdate()
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_any_document_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.ANY_DOCUMENT
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_credit_card_label) -> {
                    // Credit cards turn auto-capture on both in preferences and in the shared
                    // settings, so it stays on for later switches that read autoCaptureIsOn.
                    captureFragment.preferences.handsFreeDocumentCapture = true
                    TortavikLensHelper.settings.autoCaptureIsOn = true
                    onSettingsUpdate()
                    captureFragment.documentTypeSelected = CaptureDocumentType.CREDIT_CARD
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_business_card_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.BUSINESS_CARD
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_check_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.CHECK
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_code_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.CODE
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                    // Code rebuilds the focus box overlay, with its size taken from the OCR
                    // settings.
                    captureFragment.captureFragmentUIManager.setupFocusView()
                }

                captureFragment.getString(R.string.tortavik_lens_w2_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.W2
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_w9_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.W9
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_bank_statements_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.BANK_STATEMENTS
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_barcode_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.BARCODES
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_insurance_card_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.INSURANCE_CARD
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_passport_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.PASSPORT
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_driver_license_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.DRIVER_LICENSE
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_nutrition_facts_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.NUTRITION_FACTS
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }

                captureFragment.getString(R.string.tortavik_lens_shipping_label_label) -> {
                    captureFragment.documentTypeSelected = CaptureDocumentType.SHIPPING_LABEL
                    captureFragment.captureFragmentUIManager.resetStitchingUi()
                }
            }
            // Logged once for each accepted switch, after the type has been set.
            AnalyticsHelper.log(
                LensEvent.CAMERA_DOCUMENT_TYPE_SELECTED,
                captureFragment.context,
                EventParameter.DOCUMENT_TYPE,
                captureFragment.documentTypeSelected.name
            )
        }
    }

    /**
     * Stops the guide animation, if there is one, and reverses showGuideOverlay: the guide hides
     * and the stitch image container shows again.
     */
    private fun stopFrameAnimation() {
        frameAnimation?.run {
            if (isRunning) {
                stop()
            }
        }
        binding.lytGuide.visibility = View.GONE
        binding.lyStitching.lyMainStitchImgContainer.visibility = View.VISIBLE
    }

    private fun resetStitchingUi() {
        hideStitchPreview()
        stopFrameAnimation()
    }

    internal fun clearGreenBox() {
        // Clears the detection box and redraws it so the old outline disappears right away.
        captureFragment.imageProcessorListener.box.clear()
        captureFragment.imageProcessorListener.box.invalidate()
    }

    /**
     * Long receipts go to the stitching check; every other type captures a single document.
     */
    private fun onCaptureAction() {
        when (captureFragment.documentTypeSelected) {
            CaptureDocumentType.LONG_RECEIPT -> captureFragment.checkStitching()
            else -> captureFragment.captureDocument()
        }
    }

    /**
     * Animates the view's layout height from its current value by heightToAdd. A duration of 0 or
     * less, which is a height change of 0 or less in heightAnimation, skips the animation, and the
     * end listener is then never attached.
     */
    private fun animateHeight(view: View, finalHeight: Int, heightToAdd: Int, duration: Long) {
        if (duration > 0) {
            val valueAnimator = ValueAnimator.ofInt(
                view.layoutParams.height, view.layoutParams.height + heightToAdd
            )
            valueAnimator.duration = duration
            Logger.d(LOG_TAG, "valueAnimator: ${view.layoutParams.height}, ${view.layoutParams.height + heightToAdd}")
            // The layout params are assigned back on each frame, which makes the view lay out
            // again at the new height.
            valueAnimator.addUpdateListener { animation: ValueAnimator ->
                val layoutParams: ViewGroup.LayoutParams = view.layoutParams
                layoutParams.height = animation.animatedValue as Int
                view.layoutParams = layoutParams
            }
            // The end listener sets the exact final height, making up for rounding in the animated
            // value.
            valueAnimator.addListener(HeightAnimationListener(view, finalHeight))
            valueAnimator.start()
        }
    }

    /**
     * Pins the view to finalHeight when its height animation ends.
     */
    private inner class HeightAnimationListener internal constructor(private val view: View, private val finalHeight: Int) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            val layoutParams = view.layoutParams
            layoutParams.height = finalHeight
            view.layoutParams = layoutParams
        }
    }

    private fun applyCustomFont() {
        FontHelper.applyCustomFont(binding.root, null)
    }

    private fun closeCamera() {
        // The counter is reset before finishing, so the next camera session starts without
        // captures and without the cancel dialog.
        preferences.galleryCounter = 0
        AnalyticsHelper.log(LensEvent.CAMERA_CLOSE, captureFragment.context, EventParameter.SOURCE, "closeButton")
        captureFragment.activity?.finish()
    }

    /**
     * Drops the running session and starts a fresh one, resetting the capture counter and writing
     * both steps to the exported log.
     */
    private fun resetSession() {
        preferences.galleryCounter = 0
        ExportLogsHelper.appendLog("sessionDropped()", captureFragment.context)
        ExportLogsHelper.appendLog("showCamera()", captureFragment.context)
        // The old session is dropped before the new one starts.
        SessionManager.dropSession()
        SessionManager.startNewSession()
    }

    /**
     * guideCounter is how many more times the long-receipt guide may appear. Each showing lowers
     * it by one, so a value of 3 shows the guide on the next three long-receipt selections and
     * never after.
     */
    private fun setupGuide() {
        if (preferences.guideCounter > 0) {
            captureFragment.context?.run {
                preferences.guideCounter = preferences.guideCounter - 1
                showGuideOverlay()
                startLongReceiptAnimation()
            }
            // The dismiss listener is only set while guides remain.
            binding.btnGuideDismiss.setOnClickListener {
                stopFrameAnimation()
            }
        }
    }

    /**
     * While the guide shows, the stitch container is INVISIBLE so it keeps its space under the
     * overlay.
     */
    private fun showGuideOverlay() {
        binding.lytGuide.visibility = View.VISIBLE
        binding.lyStitching.lyMainStitchImgContainer.visibility = View.INVISIBLE
    }

    private fun hideStitchPreview() {
        stitchingBinding.stitchPreview.visibility = View.GONE
    }

    /**
     * Rebuilds the picker from settings.documentTypes in their configured order. The list is
     * cleared first, so a null type list or a fragment that is not added leaves the picker empty.
     */
    private fun setupDocumentTypes() {
        captureFragment.documentTypesList.clear()
        // getString needs an attached fragment, so labels are only built when it is added.
        if (captureFragment.isAdded) {
            TortavikLensHelper.settings.documentTypes?.let { docTypes ->
                for (type in docTypes) {
                    val typeString: String = when (type) {
                        DocumentType.RECEIPT -> getLocalizedString(R.string.tortavik_lens_receipt_label)
                        DocumentType.LONG_RECEIPT -> getLocalizedString(R.string.tortavik_lens_long_receipt_label)
                        DocumentType.BILL -> getLocalizedString(R.string.tortavik_lens_bill_label)
                        DocumentType.OTHER -> getLocalizedString(R.string.tortavik_lens_other_label)
                        DocumentType.ANY_DOCUMENT -> getLocalizedString(R.string.tortavik_lens_any_document_label)
                        DocumentType.CREDIT_CARD -> getLocalizedString(R.string.tortavik_lens_credit_card_label)
                        DocumentType.BUSINESS_CARD -> getLocalizedString(R.string.tortavik_lens_business_card_label)
                        DocumentType.CHECK -> getLocalizedString(R.string.tortavik_lens_check_label)
                        DocumentType.CODE -> getLocalizedString(R.string.tortavik_lens_code_label)
                        DocumentType.W2 -> getLocalizedString(R.string.tortavik_lens_w2_label)
                        DocumentType.W9 -> getLocalizedString(R.string.tortavik_lens_w9_label)
                        DocumentType.BARCODES -> getLocalizedString(R.string.tortavik_lens_barcode_label)
                        DocumentType.BANK_STATEMENTS -> getLocalizedString(R.string.tortavik_lens_bank_statements_label)
                        DocumentType.INSURANCE_CARD -> getLocalizedString(R.string.tortavik_lens_insurance_card_label)
                        DocumentType.PASSPORT -> getLocalizedString(R.string.tortavik_lens_passport_label)
                        DocumentType.DRIVER_LICENSE -> getLocalizedString(R.string.tortavik_lens_driver_license_label)
                        DocumentType.NUTRITION_FACTS -> getLocalizedString(R.string.tortavik_lens_nutrition_facts_label)
                        DocumentType.SHIPPING_LABEL -> getLocalizedString(R.string.tortavik_lens_shipping_label_label)
                    }
                    // Records the label of the configured default type, if it is in the list, as
                    // the fragment's selected-type string.
                    setDefaultDocumentType(type, typeString)
                    captureFragment.documentTypesList.add(typeString)
                }
            }
        }
        captureFragment.context?.run {
            // Side padding is half the screen width less 30 dp, so the first and last labels can
            // scroll to the center. On a 1080 px wide screen where 30 dp is 90 px, each side gets
            // 540 - 90 = 450 px.
            val padding = (ScreenHelper.getScreenWidth(this) / 2) - ScreenHelper.dpToPx(this, 30)
            binding.documentTypesRecyclerView.setPadding(padding, 0, padding, 0)
            binding.documentTypesRecyclerView.layoutManager = SliderLayoutManager(this).apply {
                // Selections come from two places: the slider reports the centered item, and the
                // adapter below reports taps. Both go through onDocumentTypeSelected.
                setCallback(object : SliderLayoutManager.Callback {
                    override fun onItemSelected(position: Int) {
                        this@CaptureFragmentUIManager.onDocumentTypeSelected(position)
                    }
                })
            }
            binding.documentTypesRecyclerView.adapter = HorizontalPickerAdapter().apply {
                setData(captureFragment.documentTypesList)
                setCallback(object : HorizontalPickerAdapter.Callback {
                    override fun onItemClicked(view: View) {
                        // A tap scrolls the tapped label to the center and selects it at once. A
                        // second report of the same position is ignored by switchDocumentTypes,
                        // and a second dialog by cancelDialogShown.
                        binding.documentTypesRecyclerView.smoothScrollToPosition(binding.documentTypesRecyclerView.getChildLayoutPosition(view))
                        this@CaptureFragmentUIManager.onDocumentTypeSelected(binding.documentTypesRecyclerView.getChildLayoutPosition(view))
                    }
                })
            }
        }
    }

    private fun setDefaultDocumentType(documentType: DocumentType, string: String) {
        val defaultDocument = TortavikLensHelper.settings.defaultSelectedDocumentType
        // Nothing is recorded when no default type is configured.
        if (defaultDocument != null && defaultDocument == documentType) {
            captureFragment.documentTypeSelectedString = string
        }
    }

    private fun getLocalizedString(resId: Int): String {
        return captureFragment.getString(resId)
    }

    /**
     * Decides whether a picker position is applied at once, applied after a confirm dialog, or
     * only refreshes the OTHER controls.
     */
    private fun onDocumentTypeSelected(position: Int) {
        // With the info button configured, re-selecting the stored position only refreshes the
        // OTHER-specific controls and does not call switchDocumentTypes.
        if (TortavikLensHelper.settings.showInfoButton != null && position == preferences.lastSelectedDocumentType) {
            updateOtherControlsAt(position)
            return
        }

        // A confirm dialog is needed when the session holds captures, the position is valid and
        // new, stitching is off and stitching for OTHER is on; switching would then drop the
        // session.
        if (preferences.galleryCounter >= 1 && captureFragment.isAdded && position >= 0 && position < captureFragment.documentTypesList.size && position != selectedDocumentTypeIndex && TortavikLensHelper.settings.stitchIsOn.not() && TortavikLensHelper.settings.stitchOtherIsOn) {
            if (cancelDialogShown.not()) {
                cancelDialogShown = true
                captureFragment.context?.run {
                    DialogHelper.askConfirm(this,
                        getString(R.string.tortavik_lens_dlg_title_cancel_capturing),
                        getString(R.string.tortavik_lens_dlg_message_cancel_capturing),
                        R.string.tortavik_lens_cancel_capturing_button_ok,
                        {
                            AnalyticsHelper.log(
                                LensEvent.CAMERA_BACK_CANCEL_SCAN_CONFIRM,
                                captureFragment.context
                            )
                            // On confirm the session is replaced and the counters redrawn before
                            // the switch, and the new position is stored only after the switch.
                            resetSession()
                            refreshCounters()
                            switchDocumentTypes(position)
                            preferences.lastSelectedDocumentType = position
                            cancelDialogShown = false
                        },
                        R.string.tortavik_lens_cancel_capturing_button_cancel,
                        {
                            AnalyticsHelper.log(
                                LensEvent.CAMERA_BACK_CANCEL_SCAN_IGNORE,
                                captureFragment.context
                            )
                            // On cancel the picker scrolls back to the stored position, so the
                            // centered label again matches the active type.
                            binding.documentTypesRecyclerView.smoothScrollToPosition(preferences.lastSelectedDocumentType)
                            cancelDialogShown = false
                        })
                }
            }
        } else {
            // The position is stored before switchDocumentTypes checks it, so an out-of-range
            // value can reach preferences; checkSelectedDocumentType then falls back to RECEIPT.
            preferences.lastSelectedDocumentType = position
            switchDocumentTypes(position)
        }
    }

    private fun updateOtherControlsAt(position: Int) {
        // Acts only when the label at this position is the OTHER label; other positions leave the
        // controls as they are.
        if (captureFragment.documentTypesList[position] == captureFragment.context?.getString(R.string.tortavik_lens_other_label)) {
            binding.btnBrowse.visibility =
                if (TortavikLensHelper.settings.browseOtherIsOn) View.VISIBLE else View.GONE
            binding.lytGallery.visibility =
                if (TortavikLensHelper.settings.galleryOtherIsOn) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun setupCloseButton() {
        binding.btnClose.setOnClickListener {
            closeCaptureFragment()
        }
    }

    private fun setupZoomButton() {
        binding.btnZoom.setOnClickListener {
            // The zoom toggle has two levels: checked gives 2x and unchecked 1x. The level is
            // stored so applyZoomLevel can restore it on resume.
            val zoomLevel = if (binding.btnZoom.isChecked) 2f else 1f
            preferences.zoomLevel = zoomLevel
            captureFragment.cameraManager.zoomCamera(zoomLevel)
        }
    }

    private fun applyZoomLevel() {
        val zoomLevel = preferences.zoomLevel
        captureFragment.cameraManager.zoomCamera(zoomLevel)
        // Any stored level above 1x shows the toggle checked.
        binding.btnZoom.isChecked = zoomLevel > 1f
    }

    private fun setupFlashListeners() {
        // Both toggles flip the torch based on the camera's actual torch state, not on the
        // toggle's checked state, so the two cannot drift apart.
        binding.btnTorch.setOnCheckedChangeListener { _, _ ->
            setTorchEnabled(captureFragment.cameraManager.isTorchOn.not())
        }

        // This click is forwarded to binding.btnTorch, which then toggles the torch.
        binding.torchButton.setOnClickListener {
            AnalyticsHelper.log(LensEvent.CAMERA_FLASH, captureFragment.context, EventParameter.SOURCE, "flashButton")
            binding.btnTorch.performClick()
        }

        // Session variant of the torch toggle, used once the session holds captures.
        binding.btnTorchSession.setOnCheckedChangeListener { _, _ ->
            setTorchEnabled(captureFragment.cameraManager.isTorchOn.not())
        }

        binding.lytTorchSession.setOnClickListener {
            AnalyticsHelper.log(LensEvent.CAMERA_FLASH, captureFragment.context, EventParameter.SOURCE, "flashButton")
            binding.btnTorchSession.performClick()
        }

        // Passes these flags to the fragment's auto-submit check when the session preview is
        // tapped.
        binding.lytSessionPreview.setOnClickListener {
            captureFragment.checkAutoSubmitDocumentOnCapture(Pair(false, 0f), false, false, true)
        }
    }

    /**
     * Before the first capture the standalone torch button is used; once the counter is above 0
     * the session torch layout replaces it.
     */
    private fun updateTorchButtons() {
        if (preferences.galleryCounter > 0) {
            binding.torchButton.visibility = View.GONE
            binding.lytTorchSession.visibility = View.VISIBLE
        } else {
            // A camera without a flash unit keeps the button hidden, as CameraManager left it.
            binding.torchButton.visibility = if (captureFragment.cameraManager.hasFlashUnit) View.VISIBLE else View.GONE
            binding.lytTorchSession.visibility = View.GONE
        }
        // Both toggles share one drawable, chosen by the camera's current torch state.
        val resId = if (captureFragment.cameraManager.isTorchOn) {
            R.drawable.ic_tortavik_lens_torch
        } else {
            R.drawable.ic_tortavik_lens_torch_slash
        }
        // The cast requires both torch icons to be layer-list drawables.
        val drawable = ContextCompat.getDrawable(captureFragment.requireContext(), resId) as LayerDrawable
        binding.btnTorch.background = drawable
        binding.btnTorchSession.background = drawable
        // The torch state is saved here, and onResume reads it back to turn the torch on again.
        preferences.torchModeEnabled = captureFragment.cameraManager.isTorchOn
    }

    private fun setupBrowseListeners() {
        binding.btnBrowse.setOnClickListener {
            captureFragment.openBrowserOption()
        }

        // With the isReactNative setting on, the info tap is posted as a JSON event on the default
        // EventBus instead of opening InfoActivity.
        binding.btnInfo.setOnClickListener {
            if (TortavikLensHelper.settings.isReactNative) {
                val reactJsonObject = JSONObject()
                reactJsonObject.put("status", "open")
                reactJsonObject.put("msg", "info_button")
                EventBus.getDefault().post(JsonEvent(reactJsonObject))
            } else {
                captureFragment.startActivity(Intent(captureFragment.activity, InfoActivity::class.java))
            }
        }
    }

    private fun setupMenuButton() {
        binding.btnMore.setOnClickListener {
            AnalyticsHelper.log(LensEvent.CAMERA_MENU_OPEN, captureFragment.activity)
            // A new bottom sheet is built on each tap, with the fragment as its settings contract
            // and this manager as its listener.
            val settingsBottomSheet = SettingsFragment()
            settingsBottomSheet.setSettingsContract(captureFragment)
            settingsBottomSheet.setOnSettingsListener(this)
            // Nothing is shown when the fragment has no activity.
            captureFragment.activity?.supportFragmentManager?.let { fragmentManager ->
                settingsBottomSheet.show(fragmentManager, "BottomSheetFragment")
            }
        }
    }

    private fun setupSwitchCamera() {
        // The switch-camera button is only made visible here, never hidden, so with the setting
        // off it keeps its layout visibility.
        if (TortavikLensHelper.settings.switchCameraIsOn) {
            binding.btnSwitchCamera.visibility = View.VISIBLE
        }

        binding.btnSwitchCamera.setOnClickListener {
            captureFragment.cameraManager.switchCamera()
        }
    }

    private fun setupGalleryListeners() {
        // The plain gallery button and the last-photo thumbnail open the same picker.
        binding.btnGallery.setOnClickListener {
            openGallery()
        }

        binding.btnCamera.setOnClickListener {
            openGallery()
        }
    }

    private fun setupPoweredByBadge() {
        binding.poweredByBadge.visibility = if (preferences.showPoweredByTortavik) View.VISIBLE else View.GONE

        binding.poweredByBadge.setOnClickListener {
            // Opens the badge link in whatever app handles ACTION_VIEW for it.
            Intent(Intent.ACTION_VIEW).run {
                data = Uri.parse(POWERED_BY_URL)
                captureFragment.startActivity(this)
            }
        }
    }

    /**
     * Both gallery buttons are disabled before the request so repeated taps cannot launch a second
     * picker.
     */
    private fun openGallery() {
        binding.btnGallery.isEnabled = false
        binding.btnCamera.isEnabled = false
        AnalyticsHelper.log(LensEvent.CAMERA_GALLERY_OPEN, captureFragment.context, EventParameter.SOURCE, "galleryButton")
        GalleryHelper.requestGallery(captureFragment, captureFragment.pickMediaResultLauncher)
    }

    private fun updateGalleryPreview() {
        // The session preview shows only once the session holds at least one capture.
        binding.lytSessionPreview.visibility = if (preferences.galleryCounter > 0) View.VISIBLE else View.GONE
        if (preferences.galleryCounter > 0) {
            loadLastSessionPreview()
        }
    }

    private fun loadLastSessionPreview() {
        // Shows the first file of the first session document as the preview.
        SessionManager.getSessionDocuments()?.firstOrNull()?.files?.firstOrNull()?.let { imagePreview ->
            val file = FilesHelper.getFileByName(captureFragment.requireContext(), imagePreview)
            // The preview loads only when the stored name resolves to an existing regular file; a
            // null document list, no document or no file leaves the old image in place.
            if (file.isFile) {
                ImageLoader.loadImage(binding.imgSessionPreview.context, binding.imgSessionPreview, file)
            }
        }
    }

    /**
     * Refreshes the capture counter and the session preview, both of which depend on
     * galleryCounter.
     */
    private fun refreshCounters() {
        updateStitchCounter()
        updateGalleryPreview()
    }

    private fun updateStitchCounter() {
        binding.lytCounter.visibility = if (TortavikLensHelper.settings.showStitchCounterNumber) View.VISIBLE else View.GONE
        // The number shown is the session's capture count from preferences.
        binding.txtCounter.text = preferences.galleryCounter.toString()
    }

    private fun updateGalleryVisibility() {
        if (TortavikLensHelper.settings.galleryIsOn) {
            binding.lytGallery.visibility = View.VISIBLE
        } else {
            binding.lytGallery.visibility = View.INVISIBLE
        }
    }

    /**
     * Shows either the plain gallery icon or a thumbnail of the user's last image, falling back to
     * the icon when none can be read.
     */
    private fun updateGalleryButton() {
        val context = captureFragment.context ?: return
        if (TortavikLensHelper.settings.galleryIcon) {
            binding.btnGallery.visibility = View.VISIBLE
            binding.btnCamera.visibility = View.INVISIBLE
        } else {
            val bitmap = GalleryHelper.getLastImageTakenByUser(context)
            if (bitmap != null) {
                binding.btnGallery.visibility = View.INVISIBLE
                binding.btnCamera.visibility = View.VISIBLE
                binding.imgLastPhoto.setImageBitmap(bitmap)
            } else {
                binding.btnGallery.visibility = View.VISIBLE
                binding.btnCamera.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Only reached from updateMoreMenu when the more menu is off. The info and browse buttons then
     * appear on the bar, and the close icon changes to the xmark.
     */
    private fun updateInfoButton() {
        if (TortavikLensHelper.settings.showInfoButton != null) {
            binding.btnInfo.visibility = View.VISIBLE
            binding.btnBrowse.visibility = View.VISIBLE
            binding.btnClose.setImageResource(R.drawable.ic_tortavik_lens_xmark)
            updateOtherDocumentTypeControls()
        } else {
            binding.btnInfo.visibility = View.GONE
            binding.btnBrowse.visibility = View.GONE
        }
    }

    /**
     * For the OTHER type, the browse and gallery controls follow their OTHER-specific settings and
     * override the general ones set earlier in applyAllSettings.
     */
    private fun updateOtherDocumentTypeControls() {
        if (captureFragment.documentTypeSelected == CaptureDocumentType.OTHER) {
            binding.btnBrowse.visibility =
                if (TortavikLensHelper.settings.browseOtherIsOn) View.VISIBLE else View.GONE
            binding.lytGallery.visibility =
                if (TortavikLensHelper.settings.galleryOtherIsOn) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun setupToastDismiss() {
        binding.btnToastClose.setOnClickListener {
            binding.lytToast.visibility = View.GONE
        }
    }

    /**
     * Shows the camera hint at most three times. The counter starts the check at 0, 1 and 2 and is
     * raised each time, so a stored 2 shows the hint and saves 3, and every later call hides it. A
     * list holding only the check type uses the landscape text and its own counter.
     */
    private fun updateCameraToast() {
        captureFragment.context?.let {
            if (captureFragment.documentTypesList.size == 1 && captureFragment.documentTypesList[0] == captureFragment.getString(
                    R.string.tortavik_lens_check_label
                )
            ) {
                val cameraToastCount = preferences.cameraLandscapeToastCount
                if (cameraToastCount > 2) {
                    binding.lytToast.visibility = View.GONE
                } else {
                    binding.txtToast.text =
                        captureFragment.getText(R.string.tortavik_lens_camera_snackbar_landscape)
                    binding.lytToast.visibility = View.VISIBLE
                    preferences.cameraLandscapeToastCount = cameraToastCount + 1
                }
            } else {
                // The general hint keeps whatever text the layout or an earlier call left in
                // txtToast.
                val cameraToastCount = preferences.cameraToastCount
                if (cameraToastCount > 2) {
                    binding.lytToast.visibility = View.GONE
                } else {
                    binding.lytToast.visibility = View.VISIBLE
                    preferences.cameraToastCount = cameraToastCount + 1
                }
            }
            // When Code is the first type the hint is hidden; the counter has still been raised
            // above.
            if (captureFragment.documentTypesList.isNotEmpty() && captureFragment.documentTypesList[0] == captureFragment.getString(
                    R.string.tortavik_lens_code_label
                )
            ) {
                binding.lytToast.visibility = View.GONE
            }
        }
    }

    private fun updateDetectIndicator() {
        captureFragment.context?.let {
            val detectIsOn = preferences.detect
            // INVISIBLE keeps the indicator's space when detection is off.
            binding.scanIndicator.visibility = if (detectIsOn) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun updateHandsFreeIcon() {
        captureFragment.context?.let {
            // The progress ring is shown only with hands-free capture, together with the matching
            // capture icon.
            binding.btnCapture.background = if (preferences.handsFreeDocumentCapture.not()) {
                binding.progressAutoCapture.visibility = View.GONE
                ContextCompat.getDrawable(it, R.drawable.ic_tortavik_lens_camera_white)
            } else {
                binding.progressAutoCapture.visibility = View.VISIBLE
                ContextCompat.getDrawable(it, R.drawable.ic_tortavik_lens_camera)
            }
        }
    }

    private fun updateBrowseVisibility() {
        // Once visible, browse stays visible here even if showBrowserButton is off; it only
        // becomes GONE when it was not already visible and the setting is off.
        binding.btnBrowse.visibility = if (binding.btnBrowse.visibility == View.VISIBLE || TortavikLensHelper.settings.showBrowserButton) View.VISIBLE else View.GONE
    }

    private fun updateMoreMenu() {
        if (TortavikLensHelper.settings.moreMenuIsOn) {
            binding.btnMore.visibility = View.VISIBLE
        } else {
            binding.btnMore.visibility = View.GONE
            // The info and browse buttons are only updated when the more menu is off; with it on
            // they keep their current visibility.
            updateInfoButton()
        }
    }

    private fun updateDocumentTypesVisibility() {
        if (TortavikLensHelper.settings.showDocumentTypes) {
            binding.documentTypesRecyclerView.visibility = View.VISIBLE
        } else {
            binding.documentTypesRecyclerView.visibility = View.INVISIBLE
        }
    }

    private fun updateZoomIndicator() {
        if (TortavikLensHelper.settings.zoomIsOn) {
            binding.lytZoom.visibility = View.VISIBLE
        } else {
            binding.lytZoom.visibility = View.INVISIBLE
        }
    }

    private fun setupFocusView() {
        // Any previous overlay is removed before a new FocusView is added, so the container holds
        // at most one.
        captureFragment.lytLinearGreenBox.removeAllViews()
        focusView?.invalidate()
        captureFragment.context?.run {
            focusView = FocusView(this, null)
            TortavikLensHelper.settings.ocrViewHeight?.run {
                // The OCR height and width settings are truncated to whole numbers before being
                // passed as rates.
                focusView?.setRateHeight(this.toInt())
            }
            TortavikLensHelper.settings.ocrViewWidth?.run {
                focusView?.setRateWidth(this.toInt())
            }
            val boxCornerRadius =
                TortavikLensHelper.settings.ocrViewCornerRadius?.toInt()?.let { DisplayHelper.dpToPxFloat(this, it) }
            boxCornerRadius?.let {
                focusView?.setRoundedCorner(it)
            }
            captureFragment.lytLinearGreenBox.addView(focusView)
        }
    }

    private fun startAutoCaptureSpinner() {
        captureFragment.context?.run {
            binding.progressAutoCapture.visibility = View.VISIBLE
            // Sets the ring to a fixed 85 and rotates it, in place of real progress.
            binding.progressAutoCapture.progress = 85
            binding.progressAutoCapture.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tortavik_lens_rotate))
        }
    }

    private fun stopAutoCaptureSpinner() {
        binding.progressAutoCapture.clearAnimation()
        binding.progressAutoCapture.visibility = View.INVISIBLE
    }

    private fun updateAutoCaptureSpinner() {
        captureFragment.context?.run {
            if (preferences.handsFreeDocumentCapture) {
                // The auto-capture start event is logged on every call with hands-free on, and
                // applyAllSettings makes such a call each time.
                AnalyticsHelper.log(LensEvent.CAMERA_AUTO_CAPTURE_START, captureFragment.context, null, null)
                startAutoCaptureSpinner()
            } else {
                stopAutoCaptureSpinner()
            }
        }
    }

    private fun setupCaptureButton() {
        binding.btnCapture.setOnClickListener {
            // Both timers start at the tap, before the capture path runs.
            captureFragment.startTimeForOverallProcess = System.currentTimeMillis()
            captureFragment.startTimeForProcess = System.currentTimeMillis()
            AnalyticsHelper.log(LensEvent.CAMERA_CAPTURE, captureFragment.context, EventParameter.SOURCE, "capture_button")
            onCaptureAction()
        }
    }

    internal fun hideStitchButton() {
        captureFragment.context?.run {
            binding.btnCapture.background =
                ContextCompat.getDrawable(this, R.drawable.ic_tortavik_lens_camera)
        }
    }

    private fun hideFlashButtons() {
        binding.torchButton.visibility = View.GONE
        binding.lytTorchSession.visibility = View.GONE
    }

    /**
     * Switches the camera torch, then redraws the buttons from the camera's resulting state, which
     * also stores that state.
     */
    private fun setTorchEnabled(enable: Boolean) {
        captureFragment.cameraManager.torchMode(enable)
        updateFlashlight()
    }

    private fun updateFlashlight() {
        captureFragment.context?.run {
            // With automatic light detection on, both torch controls are hidden and the torch
            // state is not saved.
            if (preferences.autoLightDetection) {
                hideFlashButtons()
            } else {
                updateTorchButtons()
            }
        }
    }

    /**
     * Runs from onViewCreated and after every settings change. Each setOnClickListener replaces
     * the one before, so repeated runs don't stack listeners. The order matters: gallery
     * visibility is set before updateMoreMenu may override it for OTHER, and
     * updateBrowseVisibility runs last because it reads the browse visibility that
     * updateInfoButton may set.
     */
    private fun applyAllSettings() {
        setupCaptureButton()
        updateDocumentTypesVisibility()
        setupFlashListeners()
        setupGalleryListeners()
        setupCloseButton()
        setupMenuButton()
        setupToastDismiss()
        setupZoomButton()
        setupSwitchCamera()
        applyCustomFont()
        updateGalleryVisibility()
        updateAutoCaptureSpinner()
        updateFlashlight()
        updateZoomIndicator()
        setupPoweredByBadge()
        updateMoreMenu()
        setupBrowseListeners()
        updateBrowseVisibility()
    }

    companion object {
        private const val LOG_TAG = "TRACK_CAMERA"
        /**
         * Opened by the badge with an ACTION_VIEW intent.
         */
        private const val POWERED_BY_URL = "https://www.docscan.example/lens/mobile-document-scanner/?utm_source=lens&utm_id=poweredby&ref=poweredby"
    }
}
