package com.tortavik.lens.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.FileOutputStream

/**
 * Rotate photo image (90 degrees)
 *
 * @param imageFilePath path to the file
 */
class ImageRotator(private val imageFilePath : String) {
    /**
     * Rotates clockwise by 90 degrees and overwrites the same file as JPEG at quality 95, so each
     * call re-encodes and loses some quality. Always returns null.
     */
    fun doInBackground(): Void? {
        // rotate image 90 degrees
        val matrix = Matrix()
        matrix.setRotate(90.0f)

        // original bitmap
        val bitmap = BitmapFactory.decodeFile(imageFilePath)

        // rotated bitmap
        val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)

        // The source is recycled as soon as the rotated copy exists, so both full-size bitmaps are
        // not held past this point.
        bitmap.recycle()

        // write rotated bitmap to a file
        val fos = FileOutputStream(imageFilePath)
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)
        fos.close()
        rotatedBitmap.recycle()
        System.gc()
        return null
    }
}
