/*
 * Adds the passport type to the settings' list; does nothing if that list is null.
 */
package com.tortavik.lens.helpers

internal class AddPassportType(private val settings: TortavikLensSettings) : () -> Unit {
    override fun invoke() {
        settings.documentTypes?.add(DocumentType.PASSPORT)
    }
}
