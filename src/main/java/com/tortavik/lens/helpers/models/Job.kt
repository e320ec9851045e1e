package com.tortavik.lens.helpers.models

/**
 * A cost code; id is sent as cost_code_id and jobFormat is the label shown for it.
 */
class Job {
    var id: Int? = null
    var jobFormat: String? = null
}
