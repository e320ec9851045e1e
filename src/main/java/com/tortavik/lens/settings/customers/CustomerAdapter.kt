/*
 * A single-choice list of customers and projects. Each row asks this adapter for the selected id
 * and reports taps back to it. The adapter keeps the selection and tells the listener which item
 * was added or removed.
 */
package com.tortavik.lens.settings.customers

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.databinding.CustomerItemBinding
import com.tortavik.lens.helpers.models.CustomerProject

internal class CustomerAdapter(
    private var selectedCustomer: CustomerProject?,
    private val listener: CustomerChangeListener
) : CustomerProjectAdapter(),
    CustomerItemViewHolder.CustomerSelectListener,
    CustomerItemViewHolder.CurrentContactProvider {

    interface CustomerChangeListener {

        fun addContact(customerProject: CustomerProject)
        fun removeContact(customerProject: CustomerProject)
    }

    /**
     * Rows compare their item's id with this value to decide whether to show the selected mark;
     * null means nothing is selected.
     */
    override fun getCurrentContact(): Int? {
        return selectedCustomer?.id
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as CustomerItemViewHolder).apply {
            setIsRecyclable(false)
            setItem(mFilteredCustomerProject[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomerItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = CustomerItemBinding.inflate(inflater, parent, false)
        return CustomerItemViewHolder(binding, this, this)
    }

    override fun onSelect(customerProject: CustomerProject?) {
        if (selectedCustomer == null) {
            selectedCustomer = customerProject
            listener.addContact(customerProject!!)
            notifyDataSetChanged()
            return
        }
        // With a selection already present, tapping the same id deselects it and reports a
        // removal. Tapping a different id first reports removal of the old item, then addition of
        // the new one, so the listener never holds two at once.
        selectedCustomer?.let {
            if (it.id == customerProject!!.id) {
                selectedCustomer = null
                listener.removeContact(customerProject)
                notifyDataSetChanged()
            } else {
                listener.removeContact(it)
                selectedCustomer = customerProject
                listener.addContact(customerProject)
                notifyDataSetChanged()
            }
        }
    }
}
