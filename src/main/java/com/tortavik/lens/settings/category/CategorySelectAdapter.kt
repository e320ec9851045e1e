/*
 * Adapter for picking a single category. It tracks the selected id and name, serves them to each
 * row holder as the current category, and receives row taps. Each tap clears, replaces or sets the
 * selection, redraws only the affected rows by position, and reports the change to the listener.
 */
package com.tortavik.lens.settings.category

import android.view.LayoutInflater
import android.view.ViewGroup
import com.tortavik.lens.databinding.CategoryItemBinding
import com.tortavik.lens.helpers.models.Category

class CategorySelectAdapter(
    private var selectedCategoryId: Int?,
    private var selectedCategoryName: String?,
    private val mOnCategoryChange: CategoryChangeListener
) :
    CategorySortFilterAdapter(),
    CategoryItemViewHolder.CategorySelectListener,
    CategoryItemViewHolder.CurrentCategoryProvider {
    /**
     * The adapter itself is passed as both the select listener and the current-category provider.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryItemViewHolder {
        val view =
            CategoryItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return CategoryItemViewHolder(view, this, this)
    }

    private fun removeSelection(category: Category) {
        selectedCategoryId = null
        selectedCategoryName = null
        mOnCategoryChange.removeCategory(category)

        // Rows are looked up by id, then by name when no visible row has that id. A row hidden by
        // the filter gives -1 and is not redrawn.
        var index = getIndexOf(category.id)
        if (index == -1) {
            index = getIndexOf(category.name!!)
        }
        if (index >= 0) {
            notifyItemChanged(index)
        }
    }

    private fun clearSelectionByName(category: Category) {
        category.name?.let {
            // Tapping a row whose name equals the selected name clears the selection; any other
            // name goes to selectCategory. A category with a null name does nothing.
            if (selectedCategoryName == category.name) {
                selectedCategoryId = null
                selectedCategoryName = null
                mOnCategoryChange.removeCategory(category)

                getIndexOf(category.name!!)
                    .takeIf { i -> i >= 0 }
                    ?.let { notifyItemChanged(it) }
            } else {
                selectCategory(category)
            }
        }
    }

    private fun selectCategory(category: Category) {
        // The old row is located before the fields are overwritten, so it can be redrawn without
        // its icon.
        if (selectedCategoryId != null) {
            var index = getIndexOf(selectedCategoryId)
            selectedCategoryId = null
            if (index == -1) {
                index = getIndexOf(selectedCategoryName!!)
            }

            if (index >= 0) {
                notifyItemChanged(index)
            }
        }

        selectedCategoryId = category.id
        selectedCategoryName = category.name

        // For example, with old id 3 at position 0 and new id 8 at position 2, positions 0 and 2
        // are redrawn, and then the listener gets the new category.
        var index = getIndexOf(selectedCategoryId)
        if (index == -1) {
            index = getIndexOf(selectedCategoryName!!)
        }

        if (index >= 0) {
            notifyItemChanged(index)
        }

        mOnCategoryChange.addCategory(category)
    }

    override val currentCategory: Int?
        get() = selectedCategoryId

    override val currentCategoryName: String?
        get() = selectedCategoryName

    override fun onSelect(category: Category?) {
        // Branches are tried in order. A tap on the selected id clears it. With any other id while
        // both id and name are set, the tap goes to name matching. With no selected id, the tap
        // selects.
        if (selectedCategoryId != null && selectedCategoryId == category!!.id) {
            removeSelection(category)
            return
        }

        if (selectedCategoryId != null && selectedCategoryName != null) {
            clearSelectionByName(category!!)
            return
        }

        selectCategory(category!!)
    }

    interface CategoryChangeListener {
        fun addCategory(category: Category)
        fun removeCategory(category: Category)
    }
}
