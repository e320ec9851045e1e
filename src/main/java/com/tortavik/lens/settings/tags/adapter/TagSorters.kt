/*
 * Supplies two shared tag comparators, one by name in ascending order and one by receipt count in
 * descending order; both force-unwrap the field they compare, so a tag with a null name or count
 * throws.
 */
package com.tortavik.lens.settings.tags.adapter

import com.tortavik.lens.helpers.models.Tag
import java.util.Comparator

object TagSorters {

    private val NAME_SORTER: Comparator<Tag> = Comparator { v1: Tag, v2: Tag ->
        compareByName(v1, v2)
    }
    private val COUNT_SORTER: Comparator<Tag> = Comparator { v1: Tag, v2: Tag ->
        compareByCount(v1, v2)
    }

    fun getNameSorter(): Comparator<Tag> {
        return NAME_SORTER
    }

    fun getCountSorter(): Comparator<Tag> {
        return COUNT_SORTER
    }

    private fun compareByName(a: Tag, b: Tag): Int {
        return a.name!!.compareTo(b.name!!)
    }

    private fun compareByCount(a: Tag, b: Tag): Int {
        // Reverses the natural order so higher counts sort first: counts 5 and 2 give -1, which
        // puts 5 ahead.
        return if (a.receiptsCount!! < b.receiptsCount!!) {
            1
        } else if (a.receiptsCount == b.receiptsCount) {
            0
        } else {
            -1
        }
    }
}
