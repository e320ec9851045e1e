package com.tortavik.lens.helpers

import android.content.Context
import android.util.DisplayMetrics
import kotlin.math.roundToInt

object DisplayHelper {
    fun dpToPx(context: Context, dp: Int): Int {
        // Scales by the physical horizontal dpi over 160. For example, xdpi 320 and 10 dp give 20
        // px.
        return (dp * (context.resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()
    }

    fun dpToPxFloat(context: Context, dp: Int): Float {
        return dp * (context.resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)
    }
}
