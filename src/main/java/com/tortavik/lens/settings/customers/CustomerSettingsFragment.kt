/*
 * Lets the user pick one customer for settings. onCreate loads the stored customer, which
 * getAdapter then hands to the list so the current choice shows as marked. Adapter callbacks keep
 * a pending selection here. The save menu item writes that selection back to settings and closes;
 * the close icon leaves without saving.
 */
package com.tortavik.lens.settings.customers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.tortavik.lens.R
import com.tortavik.lens.customviews.contentFragment.BaseContentHolderActivity
import com.tortavik.lens.databinding.CustomerSettingsBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.models.CustomerProject

internal class CustomerSettingsFragment :
    BaseCustomersFragment(),
    CustomerAdapter.CustomerChangeListener {

    companion object {

        fun create(): CustomerSettingsFragment {
            val fragment = CustomerSettingsFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * The pending choice, written to settings only when save is tapped.
     */
    private var selectedCustomer: CustomerProject? = null

    private fun onCloseClicked(view: View) {
        back()
    }

    private fun setupToolbar() {
        // The toolbar becomes the action bar, and the close icon and theme colours apply, only
        // when the host is a BaseContentHolderActivity.
        if (activity is BaseContentHolderActivity) {
            (activity as BaseContentHolderActivity).setSupportActionBar(binding.toolbar)
            binding.toolbar.setNavigationIcon(R.drawable.ic_tortavik_lens_close_shape)
            binding.toolbar.setNavigationOnClickListener { onCloseClicked(it) }
            ThemeColorHelper.setSecondaryColorToStatusBar(requireActivity())
            ThemeColorHelper.setSecondaryColorToMaterialToolbar(requireActivity(), binding.toolbarLayout)
        }
    }

    override fun addContact(customerProject: CustomerProject) {
        selectedCustomer = customerProject
    }

    override fun removeContact(customerProject: CustomerProject) {
        selectedCustomer = null
    }

    /**
     * Called from the base onViewCreated, which runs after onCreate, so the adapter starts with
     * the stored customer already loaded.
     */
    override fun getAdapter(): CustomerProjectAdapter {
        return CustomerAdapter(selectedCustomer, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (TortavikLensHelper.settings.customer != null) {
            selectedCustomer = TortavikLensHelper.settings.customer!!
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first leaves only the save item in the menu.
        menu.clear()
        inflater.inflate(R.menu.menu_save_check, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CustomerSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_save -> {
                // With nothing selected, the stored customer is left as it was rather than
                // cleared.
                selectedCustomer?.let { TortavikLensHelper.settings.customer = it }
                back()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needed so that onCreateOptionsMenu is called and the save item appears.
        setHasOptionsMenu(true)
        setupToolbar()
    }
}
