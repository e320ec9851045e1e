/*
 * Shared screen setup for customer lists. Once the view exists, it builds the subclass's adapter
 * and fills it from the customers held in settings. It then wires the filter box so each text
 * change refilters that adapter. Subclasses must assign binding before onViewCreated runs, and
 * must supply the adapter through getAdapter.
 */
package com.tortavik.lens.settings.customers

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.tortavik.lens.R
import com.tortavik.lens.customviews.contentFragment.VisibilityTrackingFragment
import com.tortavik.lens.customviews.filterview.FilterView
import com.tortavik.lens.databinding.CustomerSettingsBinding
import com.tortavik.lens.helpers.TortavikLensHelper

internal abstract class BaseCustomersFragment: VisibilityTrackingFragment() {

    protected lateinit var binding: CustomerSettingsBinding
    protected lateinit var mAdapter: CustomerProjectAdapter

    private fun setupFilterView() {
        binding.filter.setHint(getString(R.string.tortavik_lens_hint_filter_list_by_customer_name))
        binding.filter.setListener(object : FilterView.FilterListener {
            override fun onFilterChanged(text: CharSequence) {
                mAdapter.setFilter(text)
            }
        })
    }

    private fun setupRecyclerView() {
        mAdapter = getAdapter()
        binding.recyclerView.adapter = mAdapter
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        // When settings hold no customer list, the adapter stays empty.
        TortavikLensHelper.settings.customers?.let {
            mAdapter.setValues(it)
        }
    }

    protected abstract fun getAdapter(): CustomerProjectAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters here: the recycler setup assigns mAdapter, and the filter listener later
        // calls into it.
        setupRecyclerView()
        setupFilterView()
    }
}
