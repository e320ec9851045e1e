package com.tortavik.lens.helpers.models

/**
 * An expense category the user can pick for a document; receiptsCount and spent drive the sort
 * orders of the category list.
 */
class Category {
    var id: Int? = null
    var name: String? = null
    var type: String? = null
    var receiptsCount: Int? = null
    var spent: Double? = null
}
