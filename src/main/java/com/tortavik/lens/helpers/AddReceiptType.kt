/*
 * Adds the receipt type to the settings' list; does nothing if that list is null.
 */
package com.tortavik.lens.helpers

internal class AddReceiptType(private val settings: TortavikLensSettings) : () -> Unit {
    override fun invoke() {
        settings.documentTypes?.add(DocumentType.RECEIPT)
    }
}
