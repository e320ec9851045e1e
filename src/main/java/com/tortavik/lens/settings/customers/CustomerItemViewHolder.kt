/*
 * Binds one customer or project to a row. The row shows the name, a selected mark when the item's
 * id matches the provider's current id, and a tap handler that passes the item to the select
 * listener.
 */
package com.tortavik.lens.settings.customers

import android.graphics.Typeface
import android.view.View
import com.tortavik.lens.databinding.CustomerItemBinding
import com.tortavik.lens.helpers.models.CustomerProject

internal class CustomerItemViewHolder(
    private val binding: CustomerItemBinding,
    private val customerSelectListener: CustomerSelectListener,
    private val contactProvider: CurrentContactProvider,
): CustomerViewHolder(binding.root) {

    internal companion object Factory

    internal interface CustomerSelectListener {

        fun onSelect(customerProject: CustomerProject?)
    }

    internal interface CurrentContactProvider {

        fun getCurrentContact(): Int?
    }

    private fun onItemClicked(customerProject: CustomerProject, view: View) {
        customerSelectListener.onSelect(customerProject)
    }

    fun setItem(customerProject: CustomerProject) {
        binding.name.text = customerProject.name
        if (customerProject.id == contactProvider.getCurrentContact()) {
            binding.selected.visibility = View.VISIBLE
        } else {
            binding.selected.visibility = View.GONE
        }
        // Projects are indented and drawn in normal weight; customers, including items whose
        // isProject is null, are drawn bold.
        if (customerProject.isProject == true) {
            binding.name.setPadding(40, 0, 0, 0)
            binding.name.setTypeface(binding.name.typeface, Typeface.NORMAL)
        } else {
            binding.name.setTypeface(binding.name.typeface, Typeface.BOLD)
        }
        // The click handler is replaced on each bind, so a tap always reports the item bound most
        // recently.
        binding.itemContainer.setOnClickListener {
            onItemClicked(customerProject, it)
        }
    }


}
