/*
 * Adds the driver-license type to the settings' list; does nothing if that list is null.
 */
package com.tortavik.lens.helpers

internal class AddDriverLicenseType(private val settings: TortavikLensSettings) : () -> Unit {
    override fun invoke() {
        settings.documentTypes?.add(DocumentType.DRIVER_LICENSE)
    }
}
