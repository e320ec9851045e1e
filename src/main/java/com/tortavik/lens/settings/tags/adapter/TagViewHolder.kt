/*
 * Binds one tag row: it shows the name, and shows a check mark when that name is in the selected
 * set; on tap it reports the name to the listener and then flips the mark locally, without waiting
 * for a rebind.
 */
package com.tortavik.lens.settings.tags.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.databinding.TagItemBinding

internal class TagViewHolder(private val binding: TagItemBinding,
                             private val onSelectTag: OnSelectTagListener): RecyclerView.ViewHolder(binding.root) {

    fun setItem(tagName: String,
                tags: Set<String>) {
        binding.tagName.text = tagName
        if (tags.contains(tagName)) {
            binding.checkMark.visibility = View.VISIBLE
        } else {
            binding.checkMark.visibility = View.GONE
        }
        binding.tagContainer.setOnClickListener(View.OnClickListener { handleClick(this, it) })
    }

    fun interface OnSelectTagListener {
        fun onSelect(tag: String)
    }

    /**
     * The mark is toggled from its current visibility, so the next bind agrees only if the
     * listener changed the selected set the same way.
     */
    private fun handleClick(holder: TagViewHolder, view: View?) {
        holder.onSelectTag.onSelect(holder.binding.tagName.text.toString())
        if (holder.binding.checkMark.visibility == View.VISIBLE) {
            holder.binding.checkMark.visibility = View.GONE
        } else {
            holder.binding.checkMark.visibility = View.VISIBLE
        }
    }
}
