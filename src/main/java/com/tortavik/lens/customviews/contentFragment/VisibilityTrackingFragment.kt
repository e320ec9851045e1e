/*
 * Keeps a private visibility flag in step with the lifecycle: true from view creation through
 * resume, and false from pause through view destruction. Each override calls super before setting
 * the flag.
 */
package com.tortavik.lens.customviews.contentFragment

import android.os.Bundle
import android.view.View

/**
 * Fragment visibility tracking abstract class
 */
abstract class VisibilityTrackingFragment
/**
 * default construct
 */
    : ContentFragment() {

    private var visibleFlag = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        visibleFlag = true
    }

    override fun onStart() {
        super.onStart()
        visibleFlag = true
    }

    override fun onResume() {
        super.onResume()
        visibleFlag = true
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        visibleFlag = true
    }

    // The flag turns false at pause, while the view may still be on screen, and onResume sets it
    // back to true.
    override fun onPause() {
        super.onPause()
        visibleFlag = false
    }

    override fun onStop() {
        super.onStop()
        visibleFlag = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        visibleFlag = false
    }
}
