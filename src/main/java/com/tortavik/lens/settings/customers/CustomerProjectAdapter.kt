/*
 * Base adapter that keeps the full customer list and the subset shown. setValues replaces the list
 * and setFilter changes the filter text; both rebuild the shown subset and redraw all rows.
 */
package com.tortavik.lens.settings.customers

import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.helpers.models.CustomerProject
import com.tortavik.lens.settings.customers.CustomerSorter.SortOrder
import java.util.LinkedList
import java.util.Locale

internal abstract class CustomerProjectAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val allCustomers = LinkedList<CustomerProject>()
    private val filteredCustomers = mutableListOf<CustomerProject>()
    private var sortOrder: SortOrder = SortOrder.NAME
    /**
     * Starts empty, so every item shows until the user types.
     */
    private var filterText: String = ""

    val mFilteredCustomerProject: List<CustomerProject> get() = filteredCustomers

    @Synchronized
    private fun applyFilter() {
        filteredCustomers.clear()
        // Whichever order is set, the full list is sorted by name before filtering, so the shown
        // rows stay alphabetical.
        when (sortOrder) {
            SortOrder.SPENT -> {
                allCustomers.sortWith(CustomerSorter.nameSorter)
            }
            SortOrder.RECEIPTS_COUNT -> {
                allCustomers.sortWith(CustomerSorter.nameSorter)
            }
            SortOrder.NAME -> {
                allCustomers.sortWith(CustomerSorter.nameSorter)
            }
        }
        allCustomers.forEach {
            // Matching is a case-folded substring test: the filter "Ac" becomes "ac" and keeps
            // "Acme Ltd". An empty filter keeps every item.
            if (it.name!!.lowercase(Locale.getDefault()).contains(filterText)) {
                filteredCustomers.add(it)
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return filteredCustomers.size
    }

    fun setFilter(text: CharSequence) {
        filterText = text.toString().lowercase(Locale.getDefault())
        applyFilter()
    }

    fun setValues(contacts: List<CustomerProject>) {
        allCustomers.clear()
        allCustomers.addAll(contacts)
        applyFilter()
    }
}
