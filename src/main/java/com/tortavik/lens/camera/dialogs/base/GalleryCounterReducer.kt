/*
 * Subtracts from the stored gallery counter, and only when the preferences have been initialized.
 */
package com.tortavik.lens.camera.dialogs.base

import com.tortavik.lens.helpers.TortavikLensHelper

object GalleryCounterReducer {
    fun reduceGalleryCounter() {
        TortavikLensHelper.runIfPreferencesAreInitialized { preferences ->
            var imagesCount = 1
            // The step is imagesCount only when it is positive and submitting undetected docs is
            // off; otherwise the step is one.
            if (preferences.imagesCount > 0 && !TortavikLensHelper.settings.allowSubmitUndetectedDocsIsOn) {
                imagesCount = preferences.imagesCount
            }
            preferences.galleryCounter = preferences.galleryCounter - imagesCount
        }
    }
}
