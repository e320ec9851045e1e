/*
 * Adds the shipping-label type to the settings' list; does nothing if that list is null.
 */
package com.tortavik.lens.helpers

internal class AddShippingLabelType(private val settings: TortavikLensSettings) : () -> Unit {
    override fun invoke() {
        settings.documentTypes?.add(DocumentType.SHIPPING_LABEL)
    }
}
