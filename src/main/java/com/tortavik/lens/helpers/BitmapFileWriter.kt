package com.tortavik.lens.helpers

import android.content.Context
import android.graphics.Bitmap
import java.util.UUID

/**
 * Writes the bitmap to a compressed JPEG file and returns the file name.
 * A random file name is generated when none has been set.
 * @param context
 * @param bitmap
 */
class BitmapFileWriter (
    private val context: Context,
    private val bitmap: Bitmap,
) {
    /**
     * Set this before doInBackground to choose the name. Otherwise a name is generated on the
     * first call and reused on later calls.
     */
    var fileName : String? = null

    fun doInBackground() : String {
        if (fileName == null) {
            var fileName = UUID.randomUUID().toString()
            // Keeps the first 16 characters of the UUID, including its first hyphen, e.g.
            // "1a2b3c4d-5e6f-7a" becomes "1a2b3c4d-5e6f-7a.jpeg".
            fileName = fileName.substring(0, 16)
            this.fileName = "$fileName.jpeg"
        }
        ImageCompressHelper.compressBitmapToSize(context, bitmap, fileName)
        return fileName!!
    }
}
