/*
 * Lets the user pick tags from the core tag list and stores the choice in
 * TortavikLensHelper.settings.tagsSelected. onViewCreated seeds a working set from the stored
 * selection, hands it to a TagsAdapter and wires a FilterView to narrow the list. The adapter
 * reports each toggle back through addTag and removeTag. Only the save menu item writes the set
 * back, and the close icon leaves without saving.
 */
package com.tortavik.lens.settings.tags

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.tortavik.lens.R as AppResources
import com.tortavik.lens.customviews.contentFragment.BaseContentHolderActivity
import com.tortavik.lens.customviews.contentFragment.VisibilityTrackingFragment
import com.tortavik.lens.customviews.filterview.FilterView
import com.tortavik.lens.databinding.TagsFragmentBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.settings.tags.adapter.TagsAdapter

class TagsFragment : VisibilityTrackingFragment(), TagsAdapter.OnTagChangeListener {

    private lateinit var binding: TagsFragmentBinding
    private var adapter: TagsAdapter? = null
    /**
     * This is the working selection; because it is a set, selecting the same tag twice keeps a
     * single entry.
     */
    private val selectedTags = HashSet<String>()
    private var lastTag: String? = null

    private fun bindFilter() {
        // Each change of the filter text is passed to the adapter, which does the narrowing.
        binding.filterView.setListener(object : FilterView.FilterListener {
            override fun onFilterChanged(text: CharSequence) {
                adapter?.setFilter(text)
            }
        })
    }

    private fun onNavigationClick(view: View) {
        back()
    }

    private fun setupToolbar() {
        if (activity is BaseContentHolderActivity) {
            (activity as BaseContentHolderActivity).setSupportActionBar(binding.toolbar)
            binding.toolbar.setNavigationIcon(AppResources.drawable.ic_tortavik_lens_close_shape)
            binding.toolbar.setNavigationOnClickListener { onNavigationClick(it) }
            ThemeColorHelper.setSecondaryColorToStatusBar(requireActivity())
            ThemeColorHelper.setSecondaryColorToMaterialToolbar(requireActivity(), binding.toolbarLayout)
        }
    }

    override fun addTag(tag: String) {
        selectedTags.add(tag)
        lastTag = tag
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(AppResources.menu.menu_save_check, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = TagsFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == AppResources.id.menu_save) {
            // Copying a HashSet into a list does not keep the order in which tags were picked, so
            // picking B and then A may be stored as A, B.
            TortavikLensHelper.settings.tagsSelected = selectedTags.toList()
            back()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        setupToolbar()
        // The fragment object can outlive its view, so the set is cleared before reloading to drop
        // any toggles from an earlier view that were never saved. A null stored list loads
        // nothing.
        selectedTags.clear()
        for (tag in TortavikLensHelper.settings.tagsSelected.orEmpty()) {
            selectedTags.add(tag)
        }
        adapter = TagsAdapter(selectedTags, this, false)
        // With no core tags in settings, the adapter is given no values.
        TortavikLensHelper.settings.coreTags?.let {
            adapter?.setValues(it.toTypedArray())
        }
        val manager = LinearLayoutManager(context)
        binding.recyclerView.adapter = adapter
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = manager
        bindFilter()
    }

    override fun removeTag(tag: String) {
        selectedTags.remove(tag)
        lastTag = null
    }

    companion object TagsFragmentFactory {
        fun create(): TagsFragment {
            return TagsFragment()
        }
    }
}
