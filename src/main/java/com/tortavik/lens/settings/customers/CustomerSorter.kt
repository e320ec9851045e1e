package com.tortavik.lens.settings.customers

import com.tortavik.lens.helpers.models.CustomerProject

internal object CustomerSorter {

    internal enum class SortOrder {
        SPENT,
        RECEIPTS_COUNT,
        NAME
    }

    private val nameComparator = Comparator<CustomerProject> { o1, o2 ->
        compareByName(o1, o2)
    }

    val nameSorter: Comparator<CustomerProject>
        get() = nameComparator

    private fun compareByName(o1: CustomerProject, o2: CustomerProject): Int {
        // String.compareTo is case-sensitive and compares by code unit, so "Zed" sorts before
        // "apple". ignoreCase puts the names in alphabetical order whatever their case.
        return o1.name!!.compareTo(o2.name!!, ignoreCase = true)
    }
}
