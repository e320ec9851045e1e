/*
 * Adds the bill type to the settings' list; does nothing if that list is null.
 */
package com.tortavik.lens.helpers

internal class AddBillType(private val settings: TortavikLensSettings) : () -> Unit {
    override fun invoke() {
        settings.documentTypes?.add(DocumentType.BILL)
    }
}
