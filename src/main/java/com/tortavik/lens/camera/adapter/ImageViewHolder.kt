/*
 * Binds one row of the stitch image list: it applies an optional theme background, finds the image
 * file by name, sizes the row and loads the image into a pinch-zoom view.
 */
package com.tortavik.lens.camera.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.R
import com.tortavik.lens.customviews.pinchview.ImageViewPinchZoom
import com.tortavik.lens.databinding.StitchImageItemBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.FilesHelper
import com.tortavik.lens.helpers.ImageLoader

class ImageViewHolder(
    private val binding: StitchImageItemBinding,
    private val itemHeight: Int,
    private val imageWidth: Int
) : RecyclerView.ViewHolder(binding.root) {
    private val imageView: ImageViewPinchZoom = binding.imgPhoto

    fun setItem(
        positionProvider: PositionProvider,
        callback: StitchImageAdapter.AdapterCallback,
        uploadItem: String
    ) {
        // The background is changed only when the theme helper returns a color; otherwise the
        // layout keeps its own background.
        ThemeColorHelper.getBackgroundConfirmationScreen(binding.container.context)?.let {
            binding.container.setBackgroundColor(it.toInt())
        }
        val image = FilesHelper.getFileByName(imageView.context, uploadItem)

        // Adds back the bottom margin that the adapter subtracted. With an item height of 600 and
        // a 24 px margin, the holder receives 576 and the row is set back to 600.
        binding.root.layoutParams.height =
            itemHeight +
                    binding.root.resources.getDimensionPixelSize(R.dimen.tortavik_lens_stitch_img_bottom_margin)

        ImageLoader.loadImage(
            imageView.context, imageView, image
        )

        // Taps on the image go through handleClick.
        imageView.setOnClickListener {
            handleClick(it)
        }
    }

    // Clicks on the image are consumed without any action.
    private fun handleClick(view: View) {
    }

    companion object
}
