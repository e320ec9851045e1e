/*
 * Hosts ContentFragments in one container view, updating the title and hiding the keyboard
 * whenever a fragment is shown or returned to. startFragment empties the back stack so the new
 * fragment becomes the root, while the stacking variants push onto it. Back navigation, from a
 * fragment's back() or the system back key, posts a pop to the main looper. If nothing is popped,
 * it logs, replaces the session and finishes the activity. A network broadcast receiver is
 * registered in onResume and unregistered in onPause.
 */
package com.tortavik.lens.customviews.contentFragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import com.tortavik.lens.R as AppResources
import com.tortavik.lens.helpers.AnimationTransition
import com.tortavik.lens.helpers.ExportLogsHelper
import com.tortavik.lens.helpers.KeyboardUtils
import com.tortavik.lens.helpers.SessionManager

/**
 * Abstract base activity that implement ContentFragmentHolder interface
 */
abstract class BaseContentActivity : AppCompatActivity(), ContentFragmentHolder {

    private var isActive = true
    private val networkReceiver: BroadcastReceiver = NetworkStateReceiver()

    /**
     * Must stay paired with onPause, because unregistering a receiver that was never registered
     * throws IllegalArgumentException.
     */
    private fun registerNetworkReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.wifi.STATE_CHANGE")
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        this.registerReceiver(this.networkReceiver, intentFilter)
    }

    /**
     * updateUI runs before the transaction, so the title comes from the incoming fragment.
     * commitAllowingStateLoss lets this run even after the state has been saved.
     */
    override fun startFragment(contentFragment: ContentFragment, animationTransition: AnimationTransition?) {
        updateUI(contentFragment)
        // The count is read once, so three entries give three synchronous pops and leave an empty
        // stack before the replace.
        val count = supportFragmentManager.backStackEntryCount
        for (i in 0 until count) {
            supportFragmentManager.popBackStackImmediate()
        }
        val transaction = supportFragmentManager.beginTransaction()
        applyAnimations(transaction, animationTransition)
        transaction.replace(fragmentHolderViewId, contentFragment).commitAllowingStateLoss()
    }



    override fun startFragmentWithStacking(contentFragment: ContentFragment, animationTransition: AnimationTransition) {
        updateUI(contentFragment)
        val transaction = supportFragmentManager.beginTransaction()
        applyAnimations(transaction, animationTransition)
        transaction.replace(fragmentHolderViewId, contentFragment).addToBackStack(null)
        // Unlike startFragment, plain commit throws IllegalStateException if called after the
        // activity's state is saved.
        transaction.commit()
    }

    /**
     * Skips updateUI and targets any view. currentFragment only looks in fragmentHolderViewId, so
     * fragments placed elsewhere are not found by back handling.
     */
    override fun startFragmentWithStacking(contentFragment: ContentFragment, animationTransition: AnimationTransition,
                                           @IdRes viewId: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        applyAnimations(transaction, animationTransition)
        transaction.replace(viewId, contentFragment).addToBackStack(null)
        transaction.commit()
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(networkReceiver)
    }

    override fun onResume() {
        super.onResume()
        registerNetworkReceiver()
    }

    /**
     * Posting runs the pop after the current work finishes. A pop that throws counts as nothing
     * popped and closes the screen.
     */
    override fun back() {
        Handler(Looper.getMainLooper()).post {
            val popped = try {
                supportFragmentManager.popBackStackImmediate()
            } catch (e: Exception) {
                false
            }
            if (popped) {
                currentFragment?.let {
                    updateUI(it)
                    it.notifyUiUpdatedOnBack()
                }
            } else {
                dropSessionAndFinish()
            }
        }
    }

    /**
     * The current fragment gets the first chance through onBack(false), and a true result consumes
     * the event. Otherwise progress is hidden and the same pop-or-finish logic as back() runs.
     */
    override fun onBackPressed() {
        var handled = false
        val fragment = currentFragment
        if (fragment != null) {
            handled = fragment.onBack(false)
        }
        if (!handled) {
            hideProgress()
            Handler(Looper.getMainLooper()).post {
                val popped = try {
                    supportFragmentManager.popBackStackImmediate()
                } catch (e: Exception) {
                    false
                }
                if (popped) {
                    currentFragment?.let {
                        updateUI(it)
                        it.notifyUiUpdatedOnBack()
                    }
                } else {
                    dropSessionAndFinish()
                }
            }

        }
    }

    /**
     * Title priority is the explicit string, then the resource id unless it is NO_ID, else empty.
     * A null string with id -1 gives an empty title.
     */
    protected open fun updateUI(fragmentToUpdate: ContentFragment?) {
        if (fragmentToUpdate == null) {
            title = ""
        } else if (fragmentToUpdate.getTitleString() != null) {
            title = fragmentToUpdate.getTitleString()
        } else if (fragmentToUpdate.getTitleStringId() != ContentFragment.NO_ID) {
            setTitle(fragmentToUpdate.getTitleStringId())
        } else {
            title = ""
        }
        KeyboardUtils.INSTANCE.hideKeyboard(this)
    }

    protected open val fragmentHolderViewId: Int
        get() = AppResources.id.tortavik_lens_lyt_content

    /**
     * The safe cast yields null when the container is empty or holds a different fragment type.
     */
    protected val currentFragment: ContentFragment?
        get() = supportFragmentManager.findFragmentById(fragmentHolderViewId) as? ContentFragment

    // Nothing left to go back to: end the session and close the screen
    private fun dropSessionAndFinish() {
        // Logs before the session is replaced and the activity closes.
        ExportLogsHelper.appendLog("sessionDropped()", application?.applicationContext)
        ExportLogsHelper.appendLog("showCamera()", application?.applicationContext)
        SessionManager.dropSession()                    // Drop current session
        SessionManager.startNewSession()                // Start new session
        finish()
    }

    /**
     * A null transition sets all four animations to 0, which means no animation.
     */
    private fun applyAnimations(transaction: FragmentTransaction, animationTransition: AnimationTransition?) {
        if (animationTransition != null) {
            transaction.setCustomAnimations(
                animationTransition.enter,
                animationTransition.exit,
                animationTransition.popEnter,
                animationTransition.popExit
            )
        }
        else {
            transaction.setCustomAnimations(0, 0, 0, 0)
        }
    }

    private class NetworkStateReceiver : BroadcastReceiver() {


        override fun onReceive(context: Context, intent: Intent) {
        }
    }
}
