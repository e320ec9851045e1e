package com.tortavik.lens.helpers

object TimeFormatter {
    /**
     * The time rounded to the given decimals, e.g. format(1.26, 1) gives "1.3".
     */
    fun format(time: Double, decimals: Int): String = DoubleRounding.round(time, decimals).toString()
}
