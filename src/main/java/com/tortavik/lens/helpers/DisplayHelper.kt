package com.tortavik.lens.helpers

import android.content.Context
import kotlin.math.roundToInt

object DisplayHelper {
    fun dpToPx(context: Context, dp: Int): Int {
        // Scales by the display density. For example, density 2 and 10 dp give 20 px.
        return (dp * context.resources.displayMetrics.density).roundToInt()
    }

    fun dpToPxFloat(context: Context, dp: Int): Float {
        return dp * context.resources.displayMetrics.density
    }

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
