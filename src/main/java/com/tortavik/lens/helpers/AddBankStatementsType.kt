/*
 * Adds the bank-statements type to the settings' list; does nothing if that list is null.
 */
package com.tortavik.lens.helpers

internal class AddBankStatementsType(private val settings: TortavikLensSettings) : () -> Unit {
    override fun invoke() {
        settings.documentTypes?.add(DocumentType.BANK_STATEMENTS)
    }
}
