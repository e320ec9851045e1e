/*
 * Base fragment whose open methods describe toolbar, FAB, tabs, menu, title and back behaviour,
 * with defaults the hosting activity can query. Progress and navigation calls are forwarded to the
 * host activity. The host is captured in onAttach through a weak reference, so before attach or
 * after the host is collected, forwarded calls do nothing.
 */
package com.tortavik.lens.customviews.contentFragment

import android.app.Application
import android.content.Context
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.tortavik.lens.helpers.AnimationTransition
import java.lang.ref.WeakReference

/**
 * App base fragment class
 */
abstract class ContentFragment : Fragment() {

    /**
     * Null until onAttach copies it from the holder.
     */
    var application: Application? = null
        private set

    /**
     * A weak reference so the fragment does not keep its activity alive.
     */
    private var mHolder: WeakReference<ContentFragmentHolder>? = null

    open fun hasFab(): Boolean {
        return false
    }

    open fun getFabIcon(): Int {
        return android.R.drawable.ic_dialog_info
    }

    open fun getFabColor(context: Context): Int {
        return context.resources.getColor(android.R.color.holo_red_dark)
    }

    open fun onFab() {}

    open fun hasTabs(): Boolean {
        return false
    }

    open fun onTab(position: Int) {}

    open fun getTabs(context: Context): Array<String>? {
        return null
    }

    open fun getTab(): Int {
        return 0
    }

    /**
     * Throws when there is no holder, for example before attach.
     */
    open fun getTabLayout(): TabLayout {
        holder?.let {
            return it.tabLayout
        }
        throw RuntimeException("Should have TabLayout")
    }

    open fun hasCustomItem(): Boolean {
        return false
    }

    open fun onCustomClicked() {}

    open fun onSearch(searchString: String) {}

    open fun searchDone(isSuccess: Boolean) {}

    open fun onSwitchChanged(checked: Boolean) {}

    open fun hasLeftMenu(): Boolean {
        return true
    }

    open fun getCurrentMenuId(): Int {
        return NO_ID
    }

    open fun notifyHasOngoing(hasOngoing: Boolean) {}

    open fun showProgress() {
        holder?.showProgress()
    }

    open fun showProgress(title: String) {
        holder?.showProgress(title)
    }

    open fun showProgress(progress: Int) {
        holder?.showProgress(progress)
    }

    open fun hideProgress() {
        holder?.hideProgress()
    }

    /**
     * Return true to consume a back press. BaseContentActivity calls this with false.
     */
    open fun onBack(backPressed: Boolean): Boolean {
        return false
    }

    open fun notifyUiUpdatedOnBack() {}

    open fun back() {
        holder?.back()
    }

    /**
     * BaseContentActivity uses this first for the title, and falls back to getTitleStringId when
     * it is null.
     */
    open fun getTitleString(): String? {
        return null
    }

    open fun getTitleStringId(): Int {
        return NO_ID
    }

    open fun hasToolbar(): Boolean {
        return true
    }

    open fun isToolbarCollapsible(): Boolean {
        return false
    }

    protected val holder: ContentFragmentHolder?
        get() = if (mHolder != null) mHolder!!.get() else null

    fun startFragment(contentFragment: ContentFragment, animationTransition: AnimationTransition?) {
        holder?.startFragment(contentFragment, animationTransition)
    }

    fun startFragmentWithStacking(contentFragment: ContentFragment, animationTransition: AnimationTransition) {
        holder?.startFragmentWithStacking(contentFragment, animationTransition)
    }


    /**
     * Attaching to any activity that is not a ContentFragmentHolder throws, so the holder casts
     * below cannot fail.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (activity !is ContentFragmentHolder) {
            throw RuntimeException("Can be used only in ContentFragmentHolder")
        }
        mHolder = WeakReference(activity as ContentFragmentHolder)
        application = (activity as ContentFragmentHolder).applicationFragment
    }


    companion object {

        /**
         * A sentinel meaning no resource or menu id, compared against by the activity's title
         * logic.
         */
        val NO_ID = -1
    }
}
