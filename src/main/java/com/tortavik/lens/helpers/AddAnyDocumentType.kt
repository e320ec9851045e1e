/*
 * Adds the any-document type to the settings' list; does nothing if that list is null.
 */
package com.tortavik.lens.helpers

internal class AddAnyDocumentType(private val settings: TortavikLensSettings) : () -> Unit {
    override fun invoke() {
        settings.documentTypes?.add(DocumentType.ANY_DOCUMENT)
    }
}
