/*
 * Binds one category row. It shows the name and a money-direction and kind label derived from the
 * type code, shows the selected icon when the row matches the provider's current category, and
 * forwards taps to the select listener. In CategorySelectAdapter the adapter acts as both listener
 * and provider, so the icon reflects the adapter's selection at each bind.
 */
package com.tortavik.lens.settings.category

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import com.tortavik.lens.R as AppResources
import com.tortavik.lens.databinding.CategoryItemBinding
import com.tortavik.lens.helpers.models.Category

class CategoryItemViewHolder(
    private val binding: CategoryItemBinding,
    private val onSelectCategory: CategorySelectListener,
    private val currentCategoryProvider: CurrentCategoryProvider
) :
    CategoryViewHolder(binding.root) {
    /**
     * Set on each bind and read by the click handler, so a recycled holder reports the category it
     * last showed.
     */
    private var category: Category? = null

    private val context: Context = itemView.context

    private fun getTypeLabel(type: String): String {
        // Known type codes map to an in/out label plus a kind label joined by ' : '. Any unknown
        // code gets the same label as mo_expense.
        return when (type) {
            "mi_income" -> context.getString(AppResources.string.tortavik_lens_money_in) + " : " + context.getString(
                AppResources.string.tortavik_lens_money_income,
            )

            "mo_expense" -> context.getString(AppResources.string.tortavik_lens_money_out) + " : " + context.getString(
                AppResources.string.tortavik_lens_money_expense,
            )

            "mo_cogs" -> context.getString(AppResources.string.tortavik_lens_money_out) + " : " + context.getString(
                AppResources.string.tortavik_lens_money_cost,
            )

            "mi_refund" -> context.getString(AppResources.string.tortavik_lens_money_in) + " : " + context.getString(
                AppResources.string.tortavik_lens_money_refund,
            )

            else -> context.getString(AppResources.string.tortavik_lens_money_out) + " : " + context.getString(
                AppResources.string.tortavik_lens_money_expense,
            )
        }
    }

    private fun onItemClicked(view: View) {
        onSelectCategory.onSelect(category)
    }

    @SuppressLint("ResourceAsColor")
    override fun setItem(category: Category) {
        this.category = category
        binding.categoryName.text = category.name
        if (this.category != null) {
            // When type is null, the type label view is not updated on this bind.
            category.type?.let {
                binding.categoryType.text = getTypeLabel(it)
            }
            // Matches by id first. When the ids differ, it falls back to the name. For example,
            // with current id 5 and name 'Food', a row with id 7 named 'Food' still shows the
            // icon.
            if (category.id == currentCategoryProvider.currentCategory) {
                if (category.id == currentCategoryProvider.currentCategory) {
                    binding.selectedIcon.visibility = View.VISIBLE
                } else {
                    binding.selectedIcon.visibility = View.GONE
                }
            } else {
                if (category.name == currentCategoryProvider.currentCategoryName) {
                    binding.selectedIcon.visibility = View.VISIBLE
                } else {
                    binding.selectedIcon.visibility = View.GONE
                }
            }
            // The listener is reattached on every bind, and it reads the category field at click
            // time.
            binding.categoryContainer.setOnClickListener { view: View ->
                this.onItemClicked(
                    view,
                )
            }
        }
    }

    interface CategorySelectListener {
        fun onSelect(category: Category?)
    }

    interface CurrentCategoryProvider {
        val currentCategory: Int?
        val currentCategoryName: String?
    }
}
