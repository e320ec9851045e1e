/*
 * Adds the W9 type to the settings' list; does nothing if that list is null.
 */
package com.tortavik.lens.helpers

internal class AddW9Type(private val settings: TortavikLensSettings) : () -> Unit {
    override fun invoke() {
        settings.documentTypes?.add(DocumentType.W9)
    }
}
