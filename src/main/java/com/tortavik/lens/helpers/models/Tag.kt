package com.tortavik.lens.helpers.models

/**
 * A tag offered for selection; receiptsCount drives the count sort order.
 */
class Tag {
    var name: String? = null
    var receiptsCount: Int? = null
}
