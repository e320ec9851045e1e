/*
 * Lets the user crop a saved photo in two stages. First they draw a rectangle on a paint overlay
 * placed over the image. Then an adjustable crop view opens on that region, and the result
 * overwrites the same file. onViewCreated decodes the file named in the arguments, sizes the
 * overlay to the image's on-screen rectangle and records the view-to-bitmap scale. onCropReady
 * converts the drawn rectangle to bitmap pixels for the crop view. Submit opens a retry dialog,
 * and its OK callback saves and moves to ConfirmFragment. Try again and the reset menu item both
 * return to drawing.
 */
package com.tortavik.lens.camera.views

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.tortavik.lens.R
import com.tortavik.lens.camera.dialogs.FingerCropAlertDialogFragment
import com.tortavik.lens.camera.dialogs.RetryDialogFragment
import com.tortavik.lens.camera.extensions.isNightModeActive
import com.tortavik.lens.customviews.contentFragment.BaseContentHolderActivity
import com.tortavik.lens.customviews.contentFragment.VisibilityTrackingFragment
import com.tortavik.lens.customviews.fingercropview.CropListener
import com.tortavik.lens.customviews.helpers.AnimationsHelper
import com.tortavik.lens.databinding.FragmentCropBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.ColorParser
import com.tortavik.lens.helpers.DisplayHelper
import com.tortavik.lens.helpers.EventParameter
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.LensEvent
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.preferences.AppPreferences
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import unnamed.FontHelper

/**
 * Receives the drawn rectangle as a CropListener and the confirm dialog's OK and try-again choices
 * as a RetryDialogListener.
 */
internal class CropFingerImageFragment : VisibilityTrackingFragment(), CropListener, RetryDialogFragment.RetryDialogListener {

    private lateinit var binding: FragmentCropBinding
    /**
     * Resolved from the "file" argument in onCreate; it is both the image source and the
     * destination that onOkClicked overwrites.
     */
    private var imageFile: File? = null
    /**
     * Bitmap size used as the clamp bounds in onCropReady. onCropReady overwrites it with the crop
     * size, so it describes the full image again only after loadBitmapFromFile runs.
     */
    private var bitmapWidth: Int = 0
    private var bitmapHeight: Int = 0
    /**
     * Holds the full decoded bitmap until the submit button replaces it with the crop view's
     * output; onOkClicked writes and recycles whatever it holds.
     */
    private var croppedBitmap: Bitmap? = null
    /**
     * Displayed image width divided by bitmap width, set in updateImageLayout and divided out in
     * onCropReady.
     */
    private var scale: Double = 1.0
    /**
     * Passed to ConfirmFragment on every exit that starts it; it is null only if onCreate ran with
     * a context but no arguments.
     */
    private var position: Int? = 0

    /**
     * Maps the drawable's bounds through the ImageView's image matrix to get where the bitmap is
     * actually drawn inside the view. If there is no drawable, the result is an empty RectF.
     */
    private fun getDisplayedImageRect(imageView: ImageView): RectF {
        val displayedImageRect = RectF()
        val bitmapDrawable = imageView.drawable
        if (bitmapDrawable != null) {
            val displayedImageMatrix = imageView.imageMatrix
            val drawableBounds = RectF(bitmapDrawable.bounds)
            displayedImageMatrix.mapRect(displayedImageRect, drawableBounds)
        }
        return displayedImageRect
    }

    /**
     * Returns to the drawing stage. Reloading the file restores the full-size bitmap and the
     * dimensions that onCropReady overwrote, and the overlay is then sized again.
     */
    private fun showPaintView() {
        binding.imageView.visibility = View.VISIBLE
        binding.paintCropView.visibility = View.VISIBLE
        binding.cropImageView.visibility = View.GONE

        loadBitmapFromFile()
        updateImageLayout()
    }

    /**
     * If decodeFile cannot decode the file it returns null, and reading its width throws. The
     * generic catch turns that into back(), just like a missing file.
     */
    private fun loadBitmapFromFile() {
        try {
            imageFile?.let {
                val bmp = BitmapFactory.decodeFile(it.absolutePath)
                bitmapWidth = bmp.width
                bitmapHeight = bmp.height

                binding.imageView.setImageBitmap(bmp)
                croppedBitmap = bmp

                Logger.d("CropFingerImageFragment", "result bitmap width: ${croppedBitmap?.width}")
                Logger.d("CropFingerImageFragment", "result bitmap height: ${croppedBitmap?.height}")
            } ?: run {
                Logger.d("CropFingerImageFragment", "File was not created")
                back()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            back()
        }
    }

    private fun logCropScreenShown() {
        AnalyticsHelper.log(LensEvent.FINGER_CROP_SHOW, context)
        AnalyticsHelper.log(LensEvent.SCREEN_SHOW, context, EventParameter.TYPE, "crop")
    }

    override fun getTitleStringId(): Int {
        return R.string.tortavik_lens_title_crop
    }

    override fun hasFab(): Boolean {
        return false
    }

    override fun onBack(fromBackPress: Boolean): Boolean {
        position?.let {
            startFragment(ConfirmFragment.createConfirmCropFragment(it), AnimationsHelper.APPEAR_FROM_LEFT)
        }

        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        context?.let {
            // The file is looked up only when a context is available. A missing "pos" key yields 0
            // from getInt rather than null.
            imageFile = arguments?.getString("file")?.let { fileName -> FilesHelper.getFileByName(it, fileName) }
            position = arguments?.getInt("pos")
        }
    }

    private fun applyFont() {
        FontHelper.applyCustomFont(binding.root, null)
    }

    /**
     * Sizes the paint overlay to the displayed image and derives the scale from it. It needs the
     * bitmap loaded and the view laid out, so callers follow it with a 500 ms delayed repeat.
     */
    private fun updateImageLayout() {
        activity?.applicationContext?.resources?.displayMetrics?.let { displayMetrics ->
            binding.paintCropView.init(displayMetrics)

            binding.paintCropView.visibility = View.VISIBLE

            val imageRect = getDisplayedImageRect(binding.imageView)
            val imageWidth = imageRect.width().toInt()
            val imageHeight = imageRect.height().toInt()

            // The cast requires the overlay's parent to be a FrameLayout.
            val layoutParams = binding.paintCropView.layoutParams as FrameLayout.LayoutParams
            layoutParams.width = imageWidth
            layoutParams.height = imageHeight

            // Only the width ratio is stored and onCropReady applies it to both axes. For example,
            // a 3000 px wide bitmap shown 1080 px wide gives a scale of 0.36.
            scale = (imageWidth.toDouble() / bitmapWidth.toDouble())

            Logger.d("CropFingerImageFragment", "image width: $imageWidth")
            Logger.d("CropFingerImageFragment", "image height: $imageHeight")

            layoutParams.gravity = Gravity.CENTER

            binding.paintCropView.layoutParams = layoutParams
            // The listener is attached last, so the overlay reports drawn rectangles to
            // onCropReady.
            binding.paintCropView.mListener = this
        }
    }


    private fun styleSubmitButton() {
        binding.submitButton.setOnClickListener {
            // Reads the user's final crop from the crop view, so croppedBitmap stops being the
            // full image here.
            croppedBitmap = binding.cropImageView.getCroppedImage()
            showConfirmDialog()
        }

        val height = DisplayHelper.dpToPx(requireContext(), TortavikLensHelper.settings.buttonHeight)
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            height,
        )

        val marginHorizontal = DisplayHelper.dpToPx(requireContext(), TortavikLensHelper.settings.buttonHorizontalPadding)
        val marginTop = DisplayHelper.dpToPx(requireContext(), TortavikLensHelper.settings.buttonTopPadding)

        // Left and right use the horizontal padding, while top and bottom both use the top padding
        // setting.
        layoutParams.setMargins(
            marginHorizontal,
            marginTop,
            DisplayHelper.dpToPx(requireContext(), TortavikLensHelper.settings.buttonHorizontalPadding),
            DisplayHelper.dpToPx(requireContext(), TortavikLensHelper.settings.buttonTopPadding),
        )

        binding.submitButton.layoutParams = layoutParams
        binding.submitButton.textSize = TortavikLensHelper.settings.buttonFontSize.toFloat()
        binding.submitButton.typeface = FontHelper.buttonTypeface
        binding.submitButton.setTextColor(ThemeColorHelper.getSubmitButtonFontColor(requireContext()))

        // The cast requires the button's background in the layout to be a GradientDrawable.
        val submitButtonDrawable = binding.submitButton.background as GradientDrawable

        submitButtonDrawable.cornerRadius = DisplayHelper.dpToPx(requireContext(), TortavikLensHelper.settings.submitButtonCornerRadius).toFloat()

        submitButtonDrawable.setColor(ThemeColorHelper.getSubmitButtonBackgroundColor(requireContext()))

        // A 2 dp border is drawn only when the configured border color parses.
        ColorParser.colorFromString(TortavikLensHelper.settings.submitButtonBorderColor)?.let {
            submitButtonDrawable.setStroke(DisplayHelper.dpToPx(requireContext(), 2), it)
        }
    }

    /**
     * The cast requires the hosting activity to be a BaseContentHolderActivity. The close icon
     * routes through onBack just like a back press.
     */
    private fun setupToolbar() {
        (activity as BaseContentHolderActivity).setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationIcon(R.drawable.ic_tortavik_lens_close)
        binding.toolbar.setNavigationOnClickListener {
            onBack(true)
        }

        activity?.let {
            ThemeColorHelper.setSecondaryColorToStatusBar(it)
            ThemeColorHelper.setSecondaryColorToMaterialToolbar(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps repeated menu creation from stacking duplicate items.
        menu.clear()
        inflater.inflate(R.menu.menu_crop, menu)

        val iconColor = if (requireContext().isNightModeActive()) {
            ColorParser.colorFromString(TortavikLensHelper.settings.toolbarIconsDarkColor)
        } else {
            ColorParser.colorFromString(TortavikLensHelper.settings.toolbarIconsColor)
        }

        iconColor?.let {
            val colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                it,
                BlendModeCompat.SRC_ATOP,
            )

            // mutate() gives the icon its own drawable state, so the tint does not spread to other
            // users of the same resource.
            binding.toolbar.navigationIcon?.mutate()
            binding.toolbar.navigationIcon?.colorFilter = colorFilter

            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                val icon = item.icon
                if (icon != null) {
                    icon.mutate()
                    icon.colorFilter = colorFilter
                }
            }
        }
    }

    private fun showConfirmDialog() {
        val retryDialogFragment = RetryDialogFragment()
        // The guide dialog in showGuideToastIfNeeded uses this same tag.
        retryDialogFragment.show(childFragmentManager, "crop_confirm_tag")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentCropBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Example: with a scale of 0.36, a drawn rect at left 36, top 72, size 360x180 becomes left
     * 100, top 200, size 1000x500 in bitmap pixels. Dividing and then toInt truncates each value
     * toward zero.
     */
    override fun onCropReady(rect: Rect) {
        try {
            Logger.d("CropFingerImageFragment", "Scale: $scale")

            Logger.d("CropFingerImageFragment", "Rect width: ${rect.width()}")
            Logger.d("CropFingerImageFragment", "Rect height: ${rect.height()}")

            Logger.d("CropFingerImageFragment", "Rect X center: ${rect.centerX()}")
            Logger.d("CropFingerImageFragment", "Rect Y center: ${rect.centerY()}")

            // Map the drawn rect from view coordinates to bitmap pixels
            val scaledLeft = rect.left / scale
            val scaledTop = rect.top / scale
            val scaledWidth = rect.width() / scale
            val scaledHeight = rect.height() / scale

            var scaledX = scaledLeft.toInt()
            var scaledY = scaledTop.toInt()
            var rectWidth = scaledWidth.toInt()
            var rectHeight = scaledHeight.toInt()

            // Keep the crop rect inside the bitmap
            if (scaledX < 0) {
                scaledX = 0
            }

            if (scaledY < 0) {
                scaledY = 0
            }

            if (scaledX >= bitmapWidth) {
                scaledX = bitmapWidth - 1
            }

            if (scaledY >= bitmapHeight) {
                scaledY = bitmapHeight - 1
            }

            // Example: on a 3000 px wide bitmap, a left of 2800 with a width of 1000 is cut to a
            // width of 200.
            if ((scaledX + rectWidth) > bitmapWidth) {
                rectWidth = bitmapWidth - scaledX
            }

            if ((scaledY + rectHeight) > bitmapHeight) {
                rectHeight = bitmapHeight - scaledY
            }

            Logger.d("CropFingerImageFragment", "Original Width bitmap: $bitmapWidth")
            Logger.d("CropFingerImageFragment", "Original Height bitmap: $bitmapHeight")

            Logger.d("CropFingerImageFragment", "Rect Width scaled: $rectWidth")
            Logger.d("CropFingerImageFragment", "Rect Height scaled: $rectHeight")

            Logger.d("CropFingerImageFragment", "X left rect scaled: $scaledX")
            Logger.d("CropFingerImageFragment", "Y top rect scaled: $scaledY")

            // From here the bitmap fields hold the crop size, not the bitmap size, until the next
            // reload.
            bitmapWidth = rectWidth
            bitmapHeight = rectHeight

            val right = rectWidth + scaledX
            val bottom = rectHeight + scaledY
            val left = scaledX
            val top = scaledY

            val cropRect = Rect(
                left,
                top,
                right,
                bottom,
            )

            Logger.d("CropFingerImageFragment", "left rect scaled: $left")
            Logger.d("CropFingerImageFragment", "top rect scaled: $top")
            Logger.d("CropFingerImageFragment", "right rect scaled: $right")
            Logger.d("CropFingerImageFragment", "bottom rect scaled: $bottom")

            binding.imageView.visibility = View.GONE
            binding.paintCropView.visibility = View.GONE

            // The crop view gets the full bitmap with the computed rect as its starting selection,
            // so the user can still adjust it.
            binding.cropImageView.setImageBitmap(croppedBitmap)
            binding.cropImageView.cropRect = cropRect
            binding.cropImageView.visibility = View.VISIBLE
        } catch (e: Exception) {
            position?.let {
                startFragment(ConfirmFragment.createConfirmCropFragment(it), AnimationsHelper.APPEAR_FROM_LEFT)
            }
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 over the source file. Only FileNotFoundException is
     * caught. The bitmap is then recycled, so it must not be drawn again.
     */
    override fun onOkClicked(): Boolean {
        try {
            croppedBitmap?.let {
                FileOutputStream(imageFile!!).use { out ->
                    it.compress(Bitmap.CompressFormat.JPEG, 100, out)
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        croppedBitmap?.recycle()

        position?.let {
            startFragment(ConfirmFragment.createConfirmCropFragment(it), AnimationsHelper.APPEAR_FROM_LEFT)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Reset goes back to drawing on a freshly loaded image, and the call still passes through
        // to the superclass.
        if (item.itemId == R.id.menu_reset) {
            showPaintView()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloads and redraws, then measures again after 500 ms so the overlay matches the image as
     * displayed.
     */
    override fun onTryAgainClicked(): Boolean {
        showPaintView()

        Handler(Looper.getMainLooper()).postDelayed({
            updateImageLayout()
        }, 500)

        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        logCropScreenShown()

        // Loading must come before updateImageLayout, because the scale and the displayed rect
        // both depend on the decoded bitmap.
        loadBitmapFromFile()
        updateImageLayout()

        applyFont()

        showGuideToastIfNeeded()

        styleSubmitButton()

        Handler(Looper.getMainLooper()).postDelayed({
            updateImageLayout()
        }, 500)
    }

    /**
     * Shows the cropping guide on the first two visits only. The stored count is incremented
     * before the dialog is shown.
     */
    private fun showGuideToastIfNeeded() {
        context?.let {
            val appPreferences = AppPreferences(it)
            val numberTimeToast = appPreferences.getCropToastCount()

            if (numberTimeToast < 2) {
                AnalyticsHelper.log(LensEvent.FINGER_CROP_GUIDE_SHOW, context)

                appPreferences.setCropToastCount(numberTimeToast + 1)
                val confirmDialog = FingerCropAlertDialogFragment()
                confirmDialog.show(childFragmentManager, "crop_confirm_tag")
            }
        }
    }

    companion object Factory {
        /**
         * The "file" and "pos" keys must match the ones read in onCreate.
         */
        fun createCropFingerImageFragment(fileName: String, position: Int): VisibilityTrackingFragment {
            val cropFingerImageFragment = CropFingerImageFragment()
            val bundle = Bundle()

            bundle.putString("file", fileName)
            bundle.putInt("pos", position)

            cropFingerImageFragment.arguments = bundle

            return cropFingerImageFragment
        }
    }
}
