/*
 * Base row holder for the category list. onBindViewHolder passes each visible category to setItem,
 * which subclasses implement to fill the row.
 */
package com.tortavik.lens.settings.category

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.helpers.models.Category

abstract class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun setItem(category: Category)
}
