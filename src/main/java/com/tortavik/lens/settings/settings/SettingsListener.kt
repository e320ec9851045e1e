package com.tortavik.lens.settings.settings

import android.net.Uri

/**
 * Told by the settings sheet when a switch that the camera reads has changed, and when a file was
 * picked with the browse row.
 */
interface SettingsListener {
    fun onSettingsUpdate()

    fun onFileSelectedFromExplorer(uri: Uri)
}
