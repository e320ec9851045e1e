package com.tortavik.lens.camera.views

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.camera.adapter.StitchImageAdapter
import com.tortavik.lens.helpers.AnalyticsHelper
import com.tortavik.lens.helpers.LensEvent
import kotlin.math.floor

class ConfirmFragment {

    private class CharSequenceMapper : Function1<String, CharSequence> {

        override fun invoke(value: String): CharSequence = value

    }

    /**
     * Turns the vertical scroll position of the pages list into a page index, then rebuilds the
     * options menu.
     */
    class PagesScrollListener(val context: Context, val fragment: ConfirmFragment, val adapter: StitchImageAdapter) : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            AnalyticsHelper.log(LensEvent.SUBMIT_DOCUMENT_SCROLLED, context)

            val verticalScrollOffset: Int = fragment.binding.pages.computeVerticalScrollOffset()
            val verticalScrollRange: Int = fragment.binding.pages.computeVerticalScrollRange()
            val verticalScrollExtent: Int = fragment.binding.pages.computeVerticalScrollExtent()
            // Offset 500, range 1500 and extent 500 give 500 * 100 / 1000 = 50 percent.
            val percent = (verticalScrollOffset * 100.0 / (verticalScrollRange - verticalScrollExtent).toFloat()).toInt().toFloat()
            val itemCount = adapter.itemCount.toFloat()
            // With 4 items each page covers 25 percent, so 50 / 25 = 2 and page 2 is current.
            val percentQuotient = percent.toDouble() / (100 / itemCount)
            val flooredPercentQuotient = floor(percentQuotient).toInt()
            // At the very bottom, 100 / 25 = 4 equals itemCount. The index is clamped to the last
            // page, 3.
            fragment.currentPosition = if (flooredPercentQuotient.toFloat() == itemCount) {
                flooredPercentQuotient - 1
            } else {
                flooredPercentQuotient
            }
            fragment.requireActivity().invalidateOptionsMenu()
        }

    }

}
