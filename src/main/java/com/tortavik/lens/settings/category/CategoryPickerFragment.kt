/*
 * Picker screen for the single category stored in settings. onCreate copies the stored category's
 * id and name into local fields, and the adapter built from those fields reports taps back through
 * addCategory and removeCategory. On save, getUpdateObject turns the fields into a new Category
 * for the base class to store. The toolbar close button leaves without saving.
 */
package com.tortavik.lens.settings.category

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tortavik.lens.R as AppResources
import com.tortavik.lens.customviews.contentFragment.BaseContentHolderActivity
import com.tortavik.lens.databinding.CategoryFragmentBinding
import com.tortavik.lens.extrahelpers.ThemeColorHelper
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.models.Category

class CategoryPickerFragment : CategoryEditBaseFragment(),
    CategorySelectAdapter.CategoryChangeListener {

    /**
     * A null id means nothing is selected; getUpdateObject then returns null, and save leaves the
     * stored category unchanged.
     */
    private var categoryId: Int? = null
    private var categoryName: String? = null

    private fun goBack(view: View) {
        back()
    }

    private fun setupToolbar() {
        // Toolbar wiring needs the host's setSupportActionBar, so under any other activity the
        // toolbar is left as inflated.
        if (activity !is BaseContentHolderActivity) {
            return
        }

        (activity as BaseContentHolderActivity).setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationIcon(AppResources.drawable.ic_tortavik_lens_close_shape)
        binding.toolbar.setNavigationOnClickListener { view: View -> goBack(view) }
        ThemeColorHelper.setSecondaryColorToStatusBar(requireActivity())
        ThemeColorHelper.setSecondaryColorToMaterialToolbar(requireActivity(), binding.toolbarLayout)
    }

    override fun addCategory(category: Category) {
        this.categoryId = category.id
        this.categoryName = category.name
    }

    override val adapter: CategorySortFilterAdapter
        get() = CategorySelectAdapter(categoryId, categoryName, this)

    override fun getUpdateObject(): Category? {
        return if (categoryId != null) {
            // Only id and name are copied; no other field of the stored category is carried into
            // the new object.
            val category = Category()
            category.id = categoryId
            category.name = categoryName
            category
        } else {
            null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val category = TortavikLensHelper.settings.category
        if (category != null) {
            categoryId = category.id
            categoryName = category.name
        } else {
            categoryId = null
            // A null id with an empty name is the unselected state; removeCategory resets to the
            // same pair.
            categoryName = ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The base call is kept because it calls setHasOptionsMenu. The view it returns is
        // discarded, and this binding's root is used instead.
        super.onCreateView(inflater, container, savedInstanceState)
        // binding must be set here, before onViewCreated, where the base setup reads it.
        binding = CategoryFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Runs after the base setup, so the list and filter are ready before the toolbar is
        // attached.
        setupToolbar()
    }

    override fun removeCategory(category: Category) {
        categoryId = null
        categoryName = ""
    }

    companion object CategoryFragmentFactory {
        fun create(): CategoryPickerFragment {
            val fragment = CategoryPickerFragment()
            CategoryEditBaseFragment.putReceipt(fragment)
            return fragment
        }
    }
}
