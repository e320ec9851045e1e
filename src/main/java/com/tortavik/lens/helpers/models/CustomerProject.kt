package com.tortavik.lens.helpers.models

/**
 * A customer, or a project of a customer when isProject is true. customerId is sent as
 * contact_id, and id as project_id for a project.
 */
class CustomerProject {
    var id: Int? = null
    var customerId: Int? = null
    var name: String? = null
    var isProject: Boolean? = null
}
