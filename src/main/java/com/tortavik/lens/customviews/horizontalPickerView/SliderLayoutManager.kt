package com.tortavik.lens.customviews.horizontalPickerView

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Horizontal layout whose items snap to the middle; when scrolling stops, the position of the item
 * in the middle is passed to the callback, and so is the one the first layout centres, unless a
 * scroll is already under way to another.
 */
class SliderLayoutManager(context: Context) : LinearLayoutManager(context, HORIZONTAL, false) {

    interface Callback {
        fun onItemSelected(position: Int)
    }

    private var callback: Callback? = null
    private var recyclerView: RecyclerView? = null
    private var reportedFirstLayout = false

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        recyclerView = view
        LinearSnapHelper().attachToRecyclerView(view)
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        if (reportedFirstLayout || childCount == 0) return
        reportedFirstLayout = true
        // Posted: the callback changes views, which must not happen inside a layout pass.
        recyclerView?.post { if (!isSmoothScrolling) reportMiddle() }
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state != RecyclerView.SCROLL_STATE_IDLE || childCount == 0) return
        reportMiddle()
    }

    private fun reportMiddle() {
        val view = recyclerView ?: return
        val middle = view.width / 2
        val nearest = (0 until childCount).mapNotNull { getChildAt(it) }.minByOrNull { child ->
            abs((getDecoratedLeft(child) + getDecoratedRight(child)) / 2 - middle)
        } ?: return
        callback?.onItemSelected(view.getChildLayoutPosition(nearest))
    }
}
