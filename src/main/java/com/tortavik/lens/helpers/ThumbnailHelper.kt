/*
 * Decodes an image file, scales and center-crops it to a thumbnail of fixed height, and saves it
 * as JPEG under the fixed name thumbnail.jpg. Returns the saved file's path, or an empty string on
 * any failure.
 */
package com.tortavik.lens.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import java.io.ByteArrayOutputStream

object ThumbnailHelper {
    fun createThumbnail(filePath: String, context: Context): String {
        val logTag = "ThumbnailHelper"

        return try {
            val bitmap = BitmapFactory.decodeFile(filePath)
            val height = if (TortavikLensHelper.settings.highQualityThumbnail) 400 else 200
            // Width keeps the aspect ratio: 3000x4000 at height 400 gives (3000*400)/4000 = 300. A
            // file that cannot be decoded gives a null bitmap, and the exception this raises is
            // caught below.
            val thumbnail = ThumbnailUtils.extractThumbnail(bitmap, (bitmap.width * height) / bitmap.height, height)
            val bytes = ByteArrayOutputStream()
            if (thumbnail != null) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 95, bytes)
            } else {
                return ""
            }

            val name = "thumbnail.jpg"
            BitmapHelper.saveBitmap(thumbnail, name, context)
            val file = FilesHelper.getFileByName(context, name)
            file.path
        } catch (e: Exception) {
            Logger.error(logTag, "createThumbnail(): ${e.stackTraceToString()}")
            ""
        }
    }
}
