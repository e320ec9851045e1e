/*
 * Adds the long-receipt type to the settings' list; does nothing if that list is null.
 */
package com.tortavik.lens.helpers

internal class AddLongReceiptType(private val settings: TortavikLensSettings) : () -> Unit {
    override fun invoke() {
        settings.documentTypes?.add(DocumentType.LONG_RECEIPT)
    }
}
