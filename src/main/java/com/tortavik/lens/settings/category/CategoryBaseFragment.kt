/*
 * Shared base for the category screens. Once the view exists, it takes the adapter from the
 * subclass, fills it from the settings' category list, applies the custom font, and wires the
 * filter box so that each text change re-filters that adapter. Subclasses must assign binding
 * before onViewCreated runs, because every setup step reads it.
 */
package com.tortavik.lens.settings.category

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.tortavik.lens.customviews.contentFragment.VisibilityTrackingFragment
import com.tortavik.lens.customviews.filterview.FilterView
import com.tortavik.lens.databinding.CategoryFragmentBinding
import com.tortavik.lens.helpers.TortavikLensHelper
import unnamed.FontHelper

abstract class CategoryBaseFragment : VisibilityTrackingFragment() {
    protected lateinit var binding: CategoryFragmentBinding
    protected lateinit var mAdapter: CategorySortFilterAdapter

    private fun setupFilter() {
        binding.filterView.setListener(object : FilterView.FilterListener {
            override fun onFilterChanged(text: CharSequence) {
                mAdapter.setFilter(text)
            }
        })
    }

    private fun applyFont() {
        FontHelper.applyCustomFont(binding.root, null)
    }

    private fun setupRecyclerView() {
        // Reads the abstract adapter property once and keeps that instance. In
        // CategoryPickerFragment the getter builds a new CategorySelectAdapter on every read, so
        // later code must go through mAdapter.
        mAdapter = adapter
        binding.recyclerView.adapter = mAdapter
        binding.recyclerView.setHasFixedSize(true)
        val manager = LinearLayoutManager(context)
        binding.recyclerView.layoutManager = manager

        // When the settings hold no list, the adapter stays empty and shows no rows.
        if (TortavikLensHelper.settings.categoriesList != null) {
            mAdapter.setValues(TortavikLensHelper.settings.categoriesList!!.toTypedArray())
        }
        applyFont()
    }

    protected abstract val adapter: CategorySortFilterAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter must exist before setupFilter, because filter callbacks call
        // mAdapter.setFilter.
        setupRecyclerView()
        setupFilter()
    }
}
