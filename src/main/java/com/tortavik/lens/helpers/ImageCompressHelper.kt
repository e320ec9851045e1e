package com.tortavik.lens.helpers

import android.content.Context
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object ImageCompressHelper {
    /**
     * Writes the bitmap as JPEG to fileName in the pictures directory, lowering the quality in
     * steps of 5 until the file fits settings.originalImageMaxSizeInMB (no limit when unset).
     */
    fun compressBitmapToSize(context: Context, bitmap: Bitmap, fileName: String?) {
        val maxBytes = TortavikLensHelper.settings.originalImageMaxSizeInMB?.let { (it * 1024 * 1024).toLong() }
        val stream = ByteArrayOutputStream()
        var quality = 100
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        while (maxBytes != null && stream.size() > maxBytes && quality > 5) {
            quality -= 5
            stream.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        }
        FilesHelper.getFileByName(context, fileName!!).writeBytes(stream.toByteArray())
        Logger.debug("ImageCompressHelper", "$fileName: ${stream.size()} bytes at quality $quality")
    }
}
