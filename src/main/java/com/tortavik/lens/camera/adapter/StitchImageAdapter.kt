/*
 * Shows the file names of the first session document as ImageViewHolder rows. The list is read
 * when the adapter is built, and delete and deleteImages change it and notify the view.
 */
package com.tortavik.lens.camera.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.R
import com.tortavik.lens.databinding.StitchImageItemBinding
import com.tortavik.lens.helpers.SessionManager

class StitchImageAdapter(
    private val callback: AdapterCallback,
    private val itemHeight: Int,
    private val itemWidth: Int,
) : RecyclerView.Adapter<ImageViewHolder>(), PositionProvider {
    /**
     * Falls back to an empty list when getSessionDocuments returns null, which shows no rows;
     * first() throws if a document list is returned but empty.
     */
    private var imagePaths = SessionManager.getSessionDocuments()
        ?.first()?.files ?: arrayListOf()

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.setItem(this, callback, imagePaths[position])
    }

    override fun getItemCount() = imagePaths.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {

        val binding = StitchImageItemBinding
            .inflate(LayoutInflater.from(parent.context), parent, false)

        binding.root.layoutParams.height = itemHeight

        // The holder gets the height minus the bottom margin and adds the margin back when
        // binding.
        return ImageViewHolder(
            binding,
            itemHeight -
                    parent.resources.getDimensionPixelSize(R.dimen.tortavik_lens_stitch_img_bottom_margin),
            itemWidth
        )
    }

    fun delete(currentPosition: Int) {
        // Positions at or past the end are ignored, and a removal notifies only the removed row.
        if (imagePaths.size > currentPosition) {
            imagePaths.removeAt(currentPosition)
            notifyItemRemoved(currentPosition)
        }
    }

    fun deleteImages() {
        imagePaths.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns an empty string past the end instead of throwing.
     */
    fun getItemByPosition(position: Int) =
        if (position < imagePaths.size) {
            imagePaths[position]
        } else {
            ""
        }

    interface AdapterCallback {
        fun onDelete(i: Int, uploadItem: String)
    }
}
