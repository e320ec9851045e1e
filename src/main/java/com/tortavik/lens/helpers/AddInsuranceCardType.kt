/*
 * Adds the insurance-card type to the settings' list; does nothing if that list is null.
 */
package com.tortavik.lens.helpers

internal class AddInsuranceCardType(private val settings: TortavikLensSettings) : () -> Unit {
    override fun invoke() {
        settings.documentTypes?.add(DocumentType.INSURANCE_CARD)
    }
}
