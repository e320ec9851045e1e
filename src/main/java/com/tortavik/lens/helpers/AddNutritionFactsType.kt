/*
 * Adds the nutrition-facts type to the settings' list; does nothing if that list is null.
 */
package com.tortavik.lens.helpers

internal class AddNutritionFactsType(private val settings: TortavikLensSettings) : () -> Unit {
    override fun invoke() {
        settings.documentTypes?.add(DocumentType.NUTRITION_FACTS)
    }
}
