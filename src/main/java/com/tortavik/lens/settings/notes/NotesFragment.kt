/*
 * Edits free-text notes and an external ID held in TortavikLensHelper.settings, showing only the
 * fields that AppPreferences enables. onCreateView must run first, since it creates the
 * preferences and binding that onViewCreated reads when it sets field visibility, the toolbar
 * title and the save button listener. Both the save button and the save menu item lead to
 * saveNotes, which writes the fields, hides the keyboard and leaves the screen. The close icon
 * leaves without writing anything.
 */
package com.tortavik.lens.settings.notes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.tortavik.lens.R as AppResources
import com.tortavik.lens.customviews.contentFragment.BaseContentHolderActivity
import com.tortavik.lens.customviews.contentFragment.ContentFragment
import com.tortavik.lens.databinding.NotesFragmentBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.KeyboardUtils
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.preferences.AppPreferences

class NotesFragment : ContentFragment() {

    /**
     * This is created only when a context is present in onCreateView, and updateVisibility reads
     * it under the same context check.
     */
    private lateinit var preferences: AppPreferences
    private lateinit var binding: NotesFragmentBinding

    /**
     * A field left empty keeps its earlier stored value rather than clearing it, so emptying the
     * notes box and saving leaves the old notes in settings.
     */
    private fun saveNotes() {
        if (binding.notesEditText.text?.isNotEmpty() == true) {
            TortavikLensHelper.settings.notes = binding.notesEditText.text.toString()
        }
        if (binding.externalIdEditText.text?.isNotEmpty() == true) {
            TortavikLensHelper.settings.externalId = binding.externalIdEditText.text.toString()
        }
        KeyboardUtils.INSTANCE.hideKeyboard(activity)
        back()
    }

    /**
     * This does nothing unless the host is a BaseContentHolderActivity. It can run up to three
     * times per view, and each call re-registers the toolbar and replaces the title.
     */
    private fun setupToolbar(title: Int) {
        if (activity is BaseContentHolderActivity) {
            (activity as BaseContentHolderActivity).setSupportActionBar(binding.toolbar)
            binding.toolbar.setNavigationIcon(AppResources.drawable.ic_tortavik_lens_close_shape)
            binding.toolbar.setNavigationOnClickListener { onNavigationClick(it) }
            binding.toolbar.setTitle(title)
            ThemeColorHelper.setSecondaryColorToStatusBar(requireActivity())
            ThemeColorHelper.setSecondaryColorToMaterialToolbar(requireActivity(), binding.toolbarLayout)
        }
    }

    private fun onSaveClick(view: View) {
        saveNotes()
    }

    private fun bindListeners() {
        binding.saveButton.setOnClickListener { onSaveClick(it) }
    }

    private fun onNavigationClick(view: View) {
        back()
    }

    /**
     * With neither preference enabled, both layouts are gone and setupToolbar is never reached, so
     * the toolbar keeps its layout defaults. For example, with both enabled activeCount reaches 2,
     * so the generic title overwrites the external ID title set just before it.
     */
    private fun updateVisibility() {
        context?.let {
            // The title names the single visible field, or a generic title when both are shown
            var activeCount = 0
            if (preferences.collectNotes) {
                binding.notesLayout.visibility = View.VISIBLE
                activeCount++
                setupToolbar(AppResources.string.tortavik_lens_notes)
            } else {
                binding.notesLayout.visibility = View.GONE
            }
            if (preferences.collectExternalId) {
                binding.externalIdLayout.visibility = View.VISIBLE
                activeCount++
                setupToolbar(AppResources.string.tortavik_lens_external_id)
            } else {
                binding.externalIdLayout.visibility = View.GONE
            }
            if (activeCount > 1) {
                setupToolbar(AppResources.string.tortavik_lens_add_extra_data_scanner)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(AppResources.menu.menu_save_check, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        context?.let {
            preferences = AppPreferences(it)
        }
        binding = NotesFragmentBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            AppResources.id.menu_save -> {
                saveNotes()
            }
            else -> {}
        }
        // The save branch falls through to here as well, so the returned result always comes from
        // the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        updateVisibility()
        bindListeners()
    }

    companion object NotesFragmentFactory {
        fun create(): NotesFragment {
            val fragment = NotesFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
