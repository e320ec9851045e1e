/*
 * Adds a save-check menu to category edit screens. When the save item is picked, the subclass's
 * getUpdateObject result is written to the settings' category if it is non-null, and the screen
 * goes back. A null result leaves the screen without writing anything.
 */
package com.tortavik.lens.settings.category

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.tortavik.lens.R as AppResources
import com.tortavik.lens.customviews.contentFragment.VisibilityTrackingFragment
import com.tortavik.lens.helpers.TortavikLensHelper
import com.tortavik.lens.helpers.models.Category

abstract class CategoryEditBaseFragment : CategoryBaseFragment() {
    override fun hasLeftMenu(): Boolean {
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears whatever items the menu already holds, so only the save item shows.
        menu.clear()
        inflater.inflate(AppResources.menu.menu_save_check, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Opting into the options menu here is what makes onCreateOptionsMenu and
        // onOptionsItemSelected get called.
        setHasOptionsMenu(true)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == AppResources.id.menu_save) {
            // getUpdateObject is called twice. In the picker it builds a fresh Category on each
            // call, so the stored object is the one from the second call.
            if (getUpdateObject() != null) {
                TortavikLensHelper.settings.category = getUpdateObject()!!
            }
            back()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    protected abstract fun getUpdateObject(): Category?

    companion object ReceiptFragmentHelper {
        fun putReceipt(fragment: VisibilityTrackingFragment) {
            // Gives the fragment an empty argument bundle; nothing is put in it.
            fragment.arguments = Bundle()
        }
    }
}
