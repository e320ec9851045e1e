/*
 * Shows the settings' cost codes in a filterable list, lets the user toggle one and writes it back
 * on save. The adapter rebuilds its list from settings.costCodes on every filter change. The
 * fragment keeps the selection in selectedCostCode, seeded by create; row taps change that field,
 * and Save copies it into the settings before leaving.
 */
package com.tortavik.lens.settings.costcode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.R
import com.tortavik.lens.customviews.contentFragment.BaseContentHolderActivity
import com.tortavik.lens.customviews.contentFragment.VisibilityTrackingFragment
import com.tortavik.lens.customviews.filterview.FilterView
import com.tortavik.lens.databinding.CustomerItemBinding
import com.tortavik.lens.databinding.CustomerSettingsBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.models.Job
import java.util.Locale

/**
 * Picks one cost code of settings.costCodes, listed by jobFormat and filtered by it. Save stores the
 * selection in settings.costCode (nothing selected leaves it as it was); close drops it.
 */
internal class CostCodeFragment : VisibilityTrackingFragment() {

    private lateinit var binding: CustomerSettingsBinding
    /**
     * Rows compare this selection by id, so a Job passed to create marks its row even when it is a
     * different instance.
     */
    private var selectedCostCode: Job? = null
    private val adapter = CostCodeAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CustomerSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        // An empty filter is contained in every name, so this fills the list with every cost code.
        adapter.setFilter("")
        binding.filter.setHint(getString(R.string.tortavik_lens_hint_filter_list_by_cost_code))
        binding.filter.setListener(object : FilterView.FilterListener {
            override fun onFilterChanged(filterText: CharSequence) {
                adapter.setFilter(filterText)
            }
        })
        // The toolbar becomes the action bar, with a close icon and secondary colours, only inside
        // a BaseContentHolderActivity.
        if (activity is BaseContentHolderActivity) {
            (activity as BaseContentHolderActivity).setSupportActionBar(binding.toolbar)
            binding.toolbar.setNavigationIcon(R.drawable.ic_tortavik_lens_close_shape)
            binding.toolbar.setNavigationOnClickListener { back() }
            ThemeColorHelper.setSecondaryColorToStatusBar(requireActivity())
            ThemeColorHelper.setSecondaryColorToMaterialToolbar(requireActivity(), binding.toolbarLayout)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears any items already in the menu, so only the save action shows.
        menu.clear()
        inflater.inflate(R.menu.menu_save_check, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_save) {
            selectedCostCode?.let { TortavikLensHelper.settings.costCode = it }
            back()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class CostCodeAdapter : RecyclerView.Adapter<CostCodeViewHolder>() {
        private var costCodes: List<Job> = emptyList()

        fun setFilter(text: CharSequence) {
            // Both the filter and each jobFormat are lowercased in the default locale, so matching
            // ignores case; a null jobFormat counts as empty and matches only an empty filter.
            val filterText = text.toString().lowercase(Locale.getDefault())
            // The filtered list is sorted by the original jobFormat, so the sort is
            // case-sensitive.
            costCodes = TortavikLensHelper.settings.costCodes.orEmpty()
                .filter { it.jobFormat.orEmpty().lowercase(Locale.getDefault()).contains(filterText) }
                .sortedBy { it.jobFormat.orEmpty() }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CostCodeViewHolder =
            CostCodeViewHolder(CustomerItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = costCodes.size

        /**
         * A tap selects the cost code, or clears the selection when it is the selected one.
         */
        override fun onBindViewHolder(holder: CostCodeViewHolder, position: Int) {
            val costCode = costCodes[position]
            holder.binding.name.text = costCode.jobFormat
            holder.binding.selected.visibility = if (costCode.id == selectedCostCode?.id) View.VISIBLE else View.GONE
            holder.binding.itemContainer.setOnClickListener {
                // The whole list is redrawn so that the previously selected row loses its mark as
                // well.
                selectedCostCode = if (costCode.id == selectedCostCode?.id) null else costCode
                notifyDataSetChanged()
            }
        }
    }

    private class CostCodeViewHolder(val binding: CustomerItemBinding) : RecyclerView.ViewHolder(binding.root)

    companion object {
        /**
         * The selection is set on the new instance rather than put into the arguments Bundle.
         */
        fun create(costCode: Job?): CostCodeFragment {
            val fragment = CostCodeFragment()
            fragment.arguments = Bundle()
            fragment.selectedCostCode = costCode
            return fragment
        }
    }
}
