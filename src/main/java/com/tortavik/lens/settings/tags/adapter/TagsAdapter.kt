/*
 * Shows a filterable, sortable list of tag names and keeps a caller-owned set of selected names in
 * step with taps. setValues and setFilter both lead to refilter, which sorts the full tag list,
 * keeps the names that contain the lowercase filter text, and redraws every row. Taps come back
 * from each row through onSelect, which edits the shared set and tells the change listener.
 */
package com.tortavik.lens.settings.tags.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.databinding.TagItemBinding
import com.tortavik.lens.helpers.models.ReceiptField
import com.tortavik.lens.helpers.models.Tag
import java.util.Collections
import java.util.LinkedList
import java.util.Locale

internal class TagsAdapter(private val mTags: MutableSet<String>,
                           private val mOnTagChange: OnTagChangeListener,
                           private val singleSelect: Boolean): RecyclerView.Adapter<TagViewHolder>(), TagViewHolder.OnSelectTagListener {
    interface OnTagChangeListener {
        fun addTag(tag: String)
        fun removeTag(tag: String)
    }

    private val tags = LinkedList<Tag>()
    private val filteredTags = LinkedList<String>()

    private var filterText = ""
    private var sortMode: ReceiptField = ReceiptField.NAME

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        holder.setItem(filteredTags[position], mTags)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        val binding = TagItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TagViewHolder(binding, this)
    }

    /**
     * Sorts the full list in place on every call; any sortMode other than NAME falls back to count
     * order.
     */
    @Synchronized
    private fun refilter() {
        filteredTags.clear()
        if (sortMode == ReceiptField.NAME)  Collections.sort(tags, TagSorters.getNameSorter()) else Collections.sort(tags, TagSorters.getCountSorter())
        for (v in tags) {
            // Both sides are lowercased with the default locale, so filter "ca" matches tag
            // "Cash", and an empty filter keeps every tag.
            if (v.name!!.lowercase(Locale.getDefault()).contains(filterText)) {
                filteredTags.add(v.name!!)
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = filteredTags.size

    override fun onSelect(tag: String) {
        if (mTags.contains(tag)) {
            mTags.remove(tag)
            mOnTagChange.removeTag(tag)
        } else {
            // In single-select mode each earlier selection is taken out of the set and its row
            // redrawn before the new tag is added.
            if (singleSelect) {
                // Remove all selected tags
                for (selectedTag in mTags) {
                    val previousIndex = filteredTags.indexOf(selectedTag)
                    mTags.remove(selectedTag)
                    notifyItemChanged(previousIndex)
                }
            }
            mTags.add(tag)
            mOnTagChange.addTag(tag)
        }
    }

    fun setFilter(text: CharSequence) {
        // Lowercased once here so that refilter can compare it directly against lowercased names.
        filterText = text.toString().lowercase(Locale.getDefault())
        refilter()
    }


    @Synchronized
    fun setValues(tags: Array<Tag>) {
        this.tags.clear()
        this.tags.addAll(tags.toList())
        refilter()
    }
}
