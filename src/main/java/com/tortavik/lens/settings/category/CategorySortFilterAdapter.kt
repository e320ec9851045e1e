/*
 * Base list adapter that keeps categories sorted and filtered by name text. Subclasses supply the
 * holders and use the index lookups to redraw single rows. Both setValues and setFilter rebuild
 * the visible list through one sort-and-filter pass and then redraw everything.
 */
package com.tortavik.lens.settings.category

import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.helpers.models.Category
import java.util.LinkedList
import java.util.Locale

/**
 * allCategories holds every category passed to setValues, sorted in place. visibleCategories
 * holds the subset that matches the filter, in that order. All adapter positions refer to
 * visibleCategories.
 */
abstract class CategorySortFilterAdapter : RecyclerView.Adapter<CategoryViewHolder>() {
    private val allCategories: MutableList<Category> = LinkedList()
    private var visibleCategories: MutableList<Category> = LinkedList()

    private var filterText: String = ""
    /**
     * Nothing in this class changes the sort order, so every pass sorts by name.
     */
    private var sortOrder: CategoryComparators.SortOrder = CategoryComparators.SortOrder.NAME

    /**
     * Both lookups return the first matching visible position, or -1 when none matches, for
     * example a row the filter removed.
     */
    protected fun getIndexOf(id: Int?) = visibleCategories.indexOfFirst { it.id == id }
    protected fun getIndexOf(categoryName: String) =
        visibleCategories.indexOfFirst { it.name == categoryName }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.setItem(visibleCategories[position])
    }

    @Synchronized
    private fun applySortAndFilter() {
        visibleCategories.clear()
        when (sortOrder) {
            CategoryComparators.SortOrder.RECEIPTS_COUNT -> allCategories.sortWith(
                CategoryComparators.COUNT_SORTER,
            )
            CategoryComparators.SortOrder.SPENT -> allCategories.sortWith(CategoryComparators.SPENT_SORTER)
            CategoryComparators.SortOrder.NAME -> allCategories.sortWith(CategoryComparators.NAME_SORTER)
        }

        allCategories.forEach { category: Category ->
            if (category.name!!.lowercase(Locale.getDefault()).contains(filterText)) {
                visibleCategories.add(category)
            }
        }
        // Redraws everything after each rebuild, since any position may have moved.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return visibleCategories.size
    }

    fun setFilter(text: CharSequence) {
        // Lowercased with the default locale, the same way names are lowercased in
        // applySortAndFilter.
        filterText = text.toString().lowercase(Locale.getDefault())
        applySortAndFilter()
    }

    @Synchronized
    fun setValues(categories: Array<Category>) {
        allCategories.clear()
        allCategories.addAll(categories)
        applySortAndFilter()
    }
}
