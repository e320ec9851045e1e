/*
 * Holds the three comparators that the sort/filter adapter picks from by SortOrder. Count and
 * spent orders put larger values first, and name order is plain ascending string order.
 */
package com.tortavik.lens.settings.category

import com.tortavik.lens.helpers.models.Category

object CategoryComparators {
    val NAME_SORTER =
        java.util.Comparator<Category> { category: Category, category1: Category -> compareByName(category, category1) }

    val COUNT_SORTER =
        java.util.Comparator<Category> { category: Category, category1: Category ->
            compareByReceiptsCount(
                category,
                category1,
            )
        }

    val SPENT_SORTER = java.util.Comparator { category: Category, category1: Category ->
        compareBySpent(category, category1)
    }

    private fun compareByReceiptsCount(category: Category, category1: Category): Int {
        // The order is descending: a smaller count returns 1 so it sorts later. For example,
        // counts 3 and 7 give 1, which puts 7 first. Both counts must be non-null for the !! to
        // pass.
        return if (category.receiptsCount!! < category1.receiptsCount!!) {
            1
        } else if (category.receiptsCount == category1.receiptsCount) {
            0
        } else {
            -1
        }
    }

    private fun compareByName(category: Category, category1: Category): Int {
        // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones; 'Zoo'
        // comes before 'apple'.
        return category.name!!.compareTo(category1.name!!)
    }

    private fun compareBySpent(category: Category, category1: Category): Int {
        // Uses the same descending rule as the count comparator, and spent must be non-null on
        // both sides.
        return if (category.spent!! < category1.spent!!) {
            1
        } else if (category.spent == category1.spent) {
            0
        } else {
            -1
        }
    }

    enum class SortOrder {
        SPENT,
        RECEIPTS_COUNT,
        NAME
    }
}
